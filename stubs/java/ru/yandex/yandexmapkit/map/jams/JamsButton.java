package ru.yandex.yandexmapkit.map.jams;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the state of
 * the traffic button that JamsButtonBlinker blinks (state 5: loading; drawables[5] is a level
 * list of the two blink pictures).
 */
public class JamsButton {
    public static final int STATE_LOADING = 5;

    public boolean blinkingStopped;
    public int state;
    public Drawable[] drawables = new Drawable[6];
    public int blinkLevel;
    public Handler handler = new Handler(Looper.getMainLooper());
}
