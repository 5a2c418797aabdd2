package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: a layer of
 * markers. Once added to the OverlayManager its markers are drawn by the map view.
 */
public class Overlay {
    private final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        mapController.notifyRepaint();
    }

    /**
     * The markers in the order they were added (a copy).
     */
    public List<OverlayItem> getOverlayItems() {
        return new ArrayList<OverlayItem>(items);
    }

    public void clearOverlayItems() {
        items.clear();
        mapController.notifyRepaint();
    }
}
