package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class JamTrack {

	/** Track coordinates as x/y pairs. */
	int[] coords;

	/** Number of coordinate values stored. */
	int count;

	/** Storing bounding rectangle while creating track */
	int minX, minY, maxX, maxY;

	/** Temporary object used in parsing */
	Point scratchPoint;

	/** Style id this jams track should be rendered with. */
	int styleId;

	float avgSpeed;

	/** Road category. */
	int streetCategory;

	/** Parts of the track to render. */
	TrackSegment[] segments;

	public JamTrack( int styleId, float avgSpeed, int streetCategory, int pointsCount ) {
		// At least 2 ints, room for one x/y pair.
		coords = new int[pointsCount < 2 ? 2 : pointsCount];
		count = 0;
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = 0;
		maxY = 0;
		scratchPoint = new Point();
		this.styleId = styleId;
		this.avgSpeed = avgSpeed;
		this.streetCategory = streetCategory;
	}

	public void addPoint( GeoPoint point ) {
		// Grows while fewer than two free slots remain, so both ints of a pair always fit.
		if( count >= coords.length - 1 ) {
			int tmp[] = new int[coords.length << 1];
			System.arraycopy( coords, 0, tmp, 0, coords.length );
			coords = tmp;
		}
		Point xy = CoordConversion.toXY( point, scratchPoint );
		int x = ( int )xy.x, y = ( int )xy.y;
		if( x < minX ) {
			minX = x;
		}
		if( y < minY ) {
			minY = y;
		}
		if( x > maxX ) {
			maxX = x;
		}
		if( y > maxY ) {
			maxY = y;
		}
		coords[count++] = x;
		coords[count++] = y;
	}
}
