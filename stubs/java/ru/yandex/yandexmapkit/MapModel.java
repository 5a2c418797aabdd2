package ru.yandex.yandexmapkit;

import ru.yandex.MapPosition;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: where the map
 * looks in the world's zoom-23 units (CoordConversion) and at which whole zoom, the one at
 * which a pixel of the view is about a pixel of the world.
 */
public class MapModel {
    private final MapController mapController;

    MapModel(MapController mapController) {
        this.mapController = mapController;
    }

    public int getX() {
        return (int) center().x;
    }

    public int getY() {
        return (int) center().y;
    }

    public int getZoom() {
        double z = mapController.getZoomCurrent()
                + Math.log(mapController.getMapView().getResources().getDisplayMetrics().density) / Math.log(2);
        return (int) Math.max(0, Math.min(22, Math.round(z)));
    }

    public MapPosition getPosition() {
        return new MapPosition(getX(), getY(), getZoom());
    }

    private Point center() {
        return CoordConversion.toXY(mapController.getMapCenter(), null);
    }
}
