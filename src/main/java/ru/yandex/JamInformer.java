package ru.yandex;

public final class JamInformer {

	public final double lat, lon;

	public final int value;

	public final int colorCode;

	JamInformer( double latitude, double longitude, int value, String color ) {
		this.lat = latitude;
		this.lon = longitude;
		this.value = value;

		// Maps the color string to a code: "red" gives 1, "yellow" 2, "green" 3, and any other
		// text gives 6. Null also gives 6, because equals is called on the literal.
		int tempColorCode;
		if( "red".equals( color ) ) {
			tempColorCode = 1;
		} else if( "yellow".equals( color ) ) {
			tempColorCode = 2;
		} else if( "green".equals( color ) ) {
			tempColorCode = 3;
		} else if( "false".equals( color ) ) {
			tempColorCode = 6;
		} else {
			tempColorCode = 6;
		}
		colorCode = tempColorCode;

		StringBuilder sb = new StringBuilder( 11 );
		if( this.value < 0  ||  tempColorCode == 0 ) {
			sb.append( "\u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445" );
		} else {
			sb.append( "\u0431\u0430\u043b\u043b" );
			// The suffix depends on value. From 2 to 4 one character is appended, for 0 or 5 and
			// above two, and for 1 none. For example, 3 takes the single-character branch.
			if( this.value >= 2 && this.value <= 4 ) {
				sb.append( '\u0430' );
			} else if( this.value == 0 || this.value >= 5 ) {
				sb.append( "\u043e\u0432" );
			}
		}

		String textToDraw = sb.toString();
	}
}
