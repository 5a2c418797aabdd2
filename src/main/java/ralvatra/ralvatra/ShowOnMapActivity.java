/*
 * Shows a list of points on a Yandex map, each as a marker whose balloon opens ItemActivity for
 * that point. Points arrive in the data extra as maps with lat, long, name, text and id. The map
 * then either centers at zoom 14 on the latitude and longtitude extras or fits all markers in
 * view, and a traffic jams overlay is added on top.
 */
package ralvatra.ralvatra;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.yandex.JamsOverlay;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ShowOnMapActivity extends BaseActivity {
	private MapController mapController;
	private MapView mapView;
	ArrayList<HashMap<String, String>> points;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		Bundle b = getIntent().getExtras();
		points = (ArrayList<HashMap<String, String>>) b.getSerializable("data");

		mapView = (MapView) findViewById(R.id.map);
		mapController = mapView.getMapController();
		mapController.showZoomButtons(true);

		List<MapLayer> list = mapController.getListMapLayer();
		// Selects the last layer in the controller's list.
		mapController.setCurrentMapLayer(list.get(list.size() - 1));

		mOverlayManager = mapController.getOverlayManager();

		mOverlayManager.getMyLocation().setEnabled(true);
		Resources res = getResources();
		Overlay overlay = new Overlay(mapController);

		for (final HashMap<String, String> point : points) {
			// Coordinates arrive as strings; new Double throws on a missing or non-numeric value,
			// which ends onCreate.
			final GeoPoint item = new GeoPoint(new Double(point.get("lat")),
					new Double(point.get("long")));

			OverlayItem marker = new OverlayItem(item, res.getDrawable(R.drawable.a));
			BalloonItem balloon = new BalloonItem(this, marker.getGeoPoint());
			balloon.setText(point.get("name") + "\n" + point.get("text"));
			balloon.setOnBalloonListener(new OnBalloonListener() {
				@Override
				public void onBalloonViewClick(BalloonItem balloonItem, View view) {
					// The balloon click passes the point's id and name as the id and title extras.
					String positionid = point.get("id");
					Intent intent = new Intent();
					intent.setClass(ShowOnMapActivity.this, ItemActivity.class);
					Bundle b = new Bundle();
					b.putString("id", positionid);
					b.putString("title", point.get("name"));
					intent.putExtras(b);
					startActivity(intent);
				}

				@Override
				public void onBalloonShow(BalloonItem balloonItem) {
				}

				@Override
				public void onBalloonHide(BalloonItem balloonItem) {
				}

				@Override
				public void onBalloonAnimationStart(BalloonItem balloonItem) {
				}

				@Override
				public void onBalloonAnimationEnd(BalloonItem balloonItem) {
				}
			});
			marker.setBalloonItem(balloon);

			overlay.addOverlayItem(marker);
		}
		mOverlayManager.addOverlay(overlay);
		JamsOverlay jams = new JamsOverlay(mapController);
		mOverlayManager.addOverlay(jams);
		jams.setVisible(true);

		// The key is checked under the spelling longtitude, the same spelling used to read the
		// longitude below.
		if (b.containsKey("longtitude")) {
			mapController.setZoomCurrent(14);
			mapController.setPositionAnimationTo(new GeoPoint(b
					.getDouble("latitude"), b.getDouble("longtitude")));
		} else {
			int count = overlay.getOverlayItems().size();
			List<OverlayItem> mlist = overlay.getOverlayItems();

			// Bounding box of all markers: the span is max minus min and the center is the
			// midpoint. For example, latitudes 55.70 and 55.80 give a span of 0.10 centered on
			// 55.75.
			double maxLon = -Double.MAX_VALUE;
			double minLon = Double.MAX_VALUE;
			double maxLat = -Double.MAX_VALUE;
			double minLat = Double.MAX_VALUE;
			for (int i = 0; i < count; i++) {
				GeoPoint geoPoint = mlist.get(i).getGeoPoint();
				double lat = geoPoint.getLat();
				double lon = geoPoint.getLon();
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}
			mapController.setZoomToSpan(maxLat - minLat, maxLon - minLon);
			mapController.setPositionAnimationTo(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		}

	}

	OverlayManager mOverlayManager;
}
