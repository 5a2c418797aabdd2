package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Stand-in for the map library (ru.yandex.yandexmapkit), which no registry serves: where the map
 * looks (centre and zoom), the map layers and the listeners. Its projection is linear around the
 * centre: at zoom z one degree of longitude is 256 * density * 2^z / 360 pixels, and one degree of
 * latitude that much divided by cos(centre latitude), so shapes keep their proportions near the
 * centre. getScreenPoint and getGeoPoint are exact inverses. A move, a zoom and a new position
 * reach the OnMapListeners as MapEvents 3, 6 and 9. It also holds what the traffic layer uses:
 * the MapModel, the TiledSurface, the StartupController, the Downloader and the last informer.
 */
public class MapController {
    public static final float MIN_ZOOM = 1;
    public static final float MAX_ZOOM = 19;
    private static final double TILE_SIZE = 256;
    private static final double MAX_LAT = 85;
    /** Share of the view that setZoomToSpan fills, leaving room for the markers at the edges. */
    private static final double SPAN_FILL = 0.8;

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final List<MapLayer> layers = new ArrayList<MapLayer>();
    private final List<OnMapListener> mapListeners = new ArrayList<OnMapListener>();
    private MapLayer currentLayer;
    private double centerLat;
    private double centerLon;
    private float zoom = 12;
    private boolean zoomButtons;
    private double[] pendingSpan;
    private final MapModel mapModel = new MapModel(this);
    private final TiledSurface tiledSurface = new TiledSurface(this);
    private final StartupController startupController = new StartupController();
    private final Downloader downloader = new Downloader();
    private Object jamsInformer;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.overlayManager = new OverlayManager(this);
        layers.add(new MapLayer("Схема", 0xFFF1EEE6));
        layers.add(new MapLayer("Народная карта", 0xFFEAF1E4));
        currentLayer = layers.get(0);
    }

    public MapView getMapView() {
        return mapView;
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void showZoomButtons(boolean show) {
        zoomButtons = show;
        notifyRepaint();
    }

    boolean isZoomButtonsShown() {
        return zoomButtons;
    }

    /**
     * Centres the map on the point (at once: the stand-in does not animate).
     */
    public void setPositionAnimationTo(GeoPoint point) {
        if (!isFinite(point.getLat()) || !isFinite(point.getLon())) return;
        centerLat = clampLat(point.getLat());
        centerLon = wrapLon(point.getLon());
        notifyRepaint();
        sendEvent(MapEvent.MSG_POSITION);
    }

    public void setPositionAnimationTo(GeoPoint point, float zoom) {
        setZoomCurrent(zoom);
        setPositionAnimationTo(point);
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLat, centerLon);
    }

    public List<MapLayer> getListMapLayer() {
        return Collections.unmodifiableList(layers);
    }

    public void setCurrentMapLayer(MapLayer layer) {
        if (layer != null) {
            currentLayer = layer;
            notifyRepaint();
        }
    }

    public MapLayer getCurrentMapLayer() {
        return currentLayer;
    }

    public void setZoomCurrent(float zoom) {
        if (Float.isNaN(zoom) || Float.isInfinite(zoom)) return;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        notifyRepaint();
        sendEvent(MapEvent.MSG_ZOOM);
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void zoomIn() {
        setZoomCurrent(zoom + 1);
    }

    public void zoomOut() {
        setZoomCurrent(zoom - 1);
    }

    /**
     * Picks the largest zoom at which a box of the given spans (degrees) fits in the view. Before
     * the view has a size the spans are kept and applied when it gets one. Spans that are not
     * numbers, or both zero, leave the zoom as it is.
     */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            pendingSpan = new double[] { latSpan, lonSpan };
            return;
        }
        pendingSpan = null;
        double ppdLon = Double.POSITIVE_INFINITY;
        double ppdLat = Double.POSITIVE_INFINITY;
        if (isFinite(lonSpan) && lonSpan > 0) {
            ppdLon = mapView.getWidth() * SPAN_FILL / lonSpan;
        }
        if (isFinite(latSpan) && latSpan > 0) {
            ppdLat = mapView.getHeight() * SPAN_FILL * Math.cos(Math.toRadians(centerLat)) / latSpan;
        }
        double ppd = Math.min(ppdLon, ppdLat);
        if (Double.isInfinite(ppd)) return;
        float z = (float) Math.floor(log2(ppd * 360 / (TILE_SIZE * density())));
        setZoomCurrent(z);
    }

    private void sendEvent(int msg) {
        MapEvent event = new MapEvent(msg, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        for (OnMapListener listener : getMapListeners()) {
            listener.onMapActionEvent(event);
        }
    }

    public MapModel getMapModel() {
        return mapModel;
    }

    public TiledSurface getTiledSurface() {
        return tiledSurface;
    }

    public StartupController getStartupController() {
        return startupController;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    /** The stand-in does not rotate the map: there is no rotator. */
    public Object getMapRotator() {
        return null;
    }

    /** Keeps the traffic informer nearest the centre (a ru.yandex.JamInformer, or null). */
    public void jamsInformerIsUpdated(Object informer) {
        jamsInformer = informer;
    }

    public Object getJamsInformer() {
        return jamsInformer;
    }

    void onSizeChanged() {
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            startupController.onMapReady();
        }
        if (pendingSpan != null) {
            double[] span = pendingSpan;
            setZoomToSpan(span[0], span[1]);
        }
    }

    public void addMapListener(OnMapListener listener) {
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    public void removeMapListener(OnMapListener listener) {
        mapListeners.remove(listener);
    }

    List<OnMapListener> getMapListeners() {
        return new ArrayList<OnMapListener>(mapListeners);
    }

    /**
     * The place under a point of the view.
     */
    public GeoPoint getGeoPoint(ScreenPoint point) {
        // The degree scale here is fixed by the centre's latitude, unlike the library's Mercator
        // projection, so far from the centre a pixel maps to a different place than on the real
        // map.
        double ppd = pixelsPerDegree();
        double lon = centerLon + (point.getX() - mapView.getWidth() / 2.0) / ppd;
        double lat = centerLat - (point.getY() - mapView.getHeight() / 2.0) / (ppd * latStretch());
        return new GeoPoint(lat, lon);
    }

    /**
     * Where a place is on the view (it may be outside it).
     */
    public ScreenPoint getScreenPoint(GeoPoint point) {
        double ppd = pixelsPerDegree();
        double dLon = point.getLon() - centerLon;
        if (dLon > 180) dLon -= 360;
        if (dLon < -180) dLon += 360;
        double x = mapView.getWidth() / 2.0 + dLon * ppd;
        double y = mapView.getHeight() / 2.0 - (point.getLat() - centerLat) * ppd * latStretch();
        return new ScreenPoint((float) x, (float) y);
    }

    /**
     * Moves the view by a number of pixels, as a drag does (dx &gt; 0 shows more of the east).
     */
    public void scrollBy(float dx, float dy) {
        double ppd = pixelsPerDegree();
        centerLon = wrapLon(centerLon + dx / ppd);
        centerLat = clampLat(centerLat - dy / (ppd * latStretch()));
        notifyRepaint();
        sendEvent(MapEvent.MSG_MOVE);
    }

    /**
     * Pixels per degree of longitude at the current zoom.
     */
    public double pixelsPerDegree() {
        return TILE_SIZE * density() * Math.pow(2, zoom) / 360.0;
    }

    public int getWidth() {
        return mapView.getWidth();
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    /**
     * Redraws the map after its markers or position changed.
     */
    public void notifyRepaint() {
        mapView.onContentChanged();
    }

    private double latStretch() {
        return 1.0 / Math.cos(Math.toRadians(centerLat));
    }

    private float density() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static double clampLat(double lat) {
        return Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
    }

    private static double wrapLon(double lon) {
        while (lon > 180) lon -= 360;
        while (lon < -180) lon += 360;
        return lon;
    }
}
