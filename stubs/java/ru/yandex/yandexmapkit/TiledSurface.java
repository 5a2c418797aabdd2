package ru.yandex.yandexmapkit;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: the map cut in
 * tiles (Tile) at the MapModel's zoom. Each drawing of the view hands every tile that covers
 * the view to each TileRenderListener, which draws on the tile's square.
 */
public class TiledSurface {
    public interface TileRenderListener {
        void onTileRender(Canvas canvas, Tile tile);
    }

    private final MapController mapController;
    private final List<TileRenderListener> listeners = new ArrayList<TileRenderListener>();

    TiledSurface(MapController mapController) {
        this.mapController = mapController;
    }

    public void addTileRenderListener(TileRenderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void render(Canvas canvas) {
        int w = mapController.getWidth();
        int h = mapController.getHeight();
        if (listeners.isEmpty() || w == 0 || h == 0) return;
        int zoom = mapController.getMapModel().getZoom();
        double size = (double) Tile.getSizeTile() * Tile.getFactorScaleTile() * Math.pow(2, 23 - zoom);
        Point tl = CoordConversion.toXY(mapController.getGeoPoint(new ScreenPoint(0, 0)), null);
        Point br = CoordConversion.toXY(mapController.getGeoPoint(new ScreenPoint(w, h)), null);
        for (int i = (int) Math.floor(tl.x / size); i <= (int) Math.floor(br.x / size); i++) {
            for (int j = (int) Math.floor(tl.y / size); j <= (int) Math.floor(br.y / size); j++) {
                Tile tile = new Tile(zoom, i, j);
                for (TileRenderListener listener : listeners) {
                    listener.onTileRender(canvas, tile);
                }
            }
        }
    }

    /** The place of a point of the world (zoom-23 units) on the view. */
    public ScreenPoint toScreen(double x, double y) {
        Point p = new Point();
        p.x = x;
        p.y = y;
        GeoPoint g = CoordConversion.toLL(p);
        return mapController.getScreenPoint(g);
    }
}
