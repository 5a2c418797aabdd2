package ru.yandex.yandexmapkit.overlay.location;

import android.location.Location;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the device's
 * position, drawn by the map view as a blue dot.
 */
public class MyLocationItem extends OverlayItem {
    private final Location location;

    public MyLocationItem(Location location) {
        super(new GeoPoint(location.getLatitude(), location.getLongitude()), null);
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
