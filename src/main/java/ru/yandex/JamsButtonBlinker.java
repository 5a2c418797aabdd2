package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

public class JamsButtonBlinker implements Runnable {

	final JamsButton button;

	public JamsButtonBlinker( JamsButton jamsButton ) {
		button = jamsButton;
	}

	@Override
	public void run() {
		// Stops rescheduling itself once blinking is stopped or the state leaves STATE_LOADING.
		// It toggles between levels 0 and 1 every 750 ms.
		if( !button.blinkingStopped && button.state == JamsButton.STATE_LOADING ) {
			LevelListDrawable ld = ( LevelListDrawable )button.drawables[5];
			button.blinkLevel = 1 - button.blinkLevel;
			ld.setLevel( button.blinkLevel );
			button.handler.postDelayed( this, 750 );
		}
	}
}
