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
    private boolean visible = true;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Shows or hides the layer's markers. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        mapController.notifyRepaint();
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
