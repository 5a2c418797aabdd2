/*
 * Lets the user pick a point on a Yandex map and returns it to the caller as lat and lon string
 * extras. The map opens at a fixed point and moves once to the first location fix. Each tap
 * replaces the single marker on one overlay and records the tapped coordinates. Confirm returns
 * RESULT_OK with the point, or shows an alert if nothing has been tapped yet. Cancel just finishes
 * the activity.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class SelectOnMapAcitivty extends BaseActivity implements OnMapListener,
        OnMyLocationListener {
    private MapController mapController;
    private MapView mapView;
    Overlay overlay;
    OverlayManager mOverlayManager;
    /**
     * Null until the first tap, which is what onConfirm checks.
     */
    GeoPoint selected;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectonmap);
        mapView = (MapView) findViewById(R.id.map);
        mapView.showFindMeButton(true);
        mapView.showBuiltInScreenButtons(true);
        mapController = mapView.getMapController();
        // Starting view at zoom 14, used until a location fix arrives.
        mapController.setPositionAnimationTo(new GeoPoint(51.83679487693789, 107.5874936958007), 14.0F);
        mapController.showZoomButtons(true);
        mapController.addMapListener(this);
        mOverlayManager = mapController.getOverlayManager();
        // Enabling my-location makes the manager report fixes to onMyLocationChange through the
        // listener added next.
        mOverlayManager.getMyLocation().setEnabled(true);
        mOverlayManager.getMyLocation().addMyLocationListener(this);
        overlay = new Overlay(mapController);
        mOverlayManager.addOverlay(overlay);

        Button button1 = (Button)findViewById(R.id.button7);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        Button button2 = (Button)findViewById(R.id.button8);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });


    }
    /**
     * Ensures the map moves only on the first fix, so later fixes do not pull it away from where
     * the user has panned.
     */
    boolean setup = false;
    @Override
    public void onMyLocationChange(MyLocationItem myLocationItem) {
        if(!setup){
            setup = true;
            mapController.setPositionAnimationTo(myLocationItem.getGeoPoint(), 14.0F);
        }
    }

    @Override
    public void onMapActionEvent(MapEvent mapEvent) {
        // a tap places the marker at the touched point
        if(mapEvent.getMsg() == MapEvent.MSG_TAP)
        {
            // Clearing first keeps at most one marker on the overlay.
            overlay.clearOverlayItems();
            // Converts the tapped screen pixel to map coordinates.
            GeoPoint pt = mapController.getGeoPoint(new ScreenPoint(mapEvent.getX(), mapEvent.getY()));
            selected = new GeoPoint(pt.getLat(), pt.getLon());
            OverlayItem marker = new OverlayItem(selected, getResources().getDrawable(R.drawable.a));
            overlay.addOverlayItem(marker);

        }
    }
    public void onCancel(){
        finish();
    }
    public void onConfirm(){
        if(selected == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectOnMapAcitivty.this);
            builder.setMessage("Вы не выбрали место");
            builder.setCancelable(true);
            builder.setNeutralButton("Ок", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }else {
            Intent data = new Intent();
            // Coordinates go out as decimal strings, so the receiver has to parse them.
            data.putExtra("lat", ""+selected.getLat());
            data.putExtra("lon", ""+selected.getLon());
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
