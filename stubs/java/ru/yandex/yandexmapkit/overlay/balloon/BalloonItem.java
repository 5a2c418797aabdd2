package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the text box a
 * marker shows above itself when it is tapped. The map view draws it and reports taps on it.
 */
public class BalloonItem {
    private final Context context;
    private final GeoPoint geoPoint;
    private String text = "";
    private OnBalloonListener listener;

    public BalloonItem(Context context, GeoPoint geoPoint) {
        this.context = context;
        this.geoPoint = geoPoint;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Context getContext() {
        return context;
    }

    public void setOnBalloonListener(OnBalloonListener listener) {
        this.listener = listener;
    }

    public OnBalloonListener getOnBalloonListener() {
        return listener;
    }
}
