package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the layers of
 * markers on a map, drawn in the order they were added, plus the my-location layer on top.
 */
public class OverlayManager {
    private final MapController mapController;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation;

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        this.myLocation = new MyLocationOverlay(mapController);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
        mapController.notifyRepaint();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        mapController.notifyRepaint();
    }

    /**
     * The layers in drawing order (a copy).
     */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }
}
