/*
 * Shows a map that animates to coordinates passed in the starting intent and marks that point with
 * a drawable. It also turns on the own-location indicator and adds a visible traffic layer on top
 * of the marker layer.
 */
package ralvatra.ralvatra;

import android.content.res.Resources;
import android.os.Bundle;

import ru.yandex.JamsOverlay;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapActivity extends BaseActivity {
    private MapController mapController;
    private MapView mapView;
    OverlayManager mOverlayManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        Bundle b = getIntent().getExtras();
        // All three extras must be present as numeric strings. A missing bundle or value, or text
        // that does not parse, throws here in onCreate.
        double latitude = new Double(b.getString("latitude")).doubleValue();
        double longtitude = new Double(b.getString("longtitude")).doubleValue();
        double mapzoom = new Double(b.getString("mapzoom")).doubleValue();

        mapView = (MapView) findViewById(R.id.map);
        mapController = mapView.getMapController();
        mapController.showZoomButtons(true);
        mOverlayManager = mapController.getOverlayManager();
        mOverlayManager.getMyLocation().setEnabled(true);

        // Получаем ссылки на ресурсы
        Resources res = getResources();

        // Добавляем слой со своими отметками местоположений
        Overlay overlay = new Overlay(mapController);

        // Точка по переданным координатам
        GeoPoint item = new GeoPoint(latitude, longtitude);
        // The zoom arrives as a double and is narrowed to float for the map controller.
        mapController.setPositionAnimationTo(item, (float) mapzoom);

        // Создаем отметку
        OverlayItem marker = new OverlayItem(item, res.getDrawable(R.drawable.a));

        // Добавляем отметку на слой
        overlay.addOverlayItem(marker);

        // Добавляем слой на карту
        mOverlayManager.addOverlay(overlay);

        // Слой пробок
        JamsOverlay jams = new JamsOverlay(mapController);
        mOverlayManager.addOverlay(jams);
        jams.setVisible(true);
    }

    /**
     * Always reports that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
}
