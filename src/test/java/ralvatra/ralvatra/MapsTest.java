/*
 * Robolectric tests of the three map screens and their traffic layer. Each test builds a screen
 * from an intent, waits until the MapView has been laid out, then reads its MapController: markers
 * collects every overlay's items, jams finds the JamsOverlay, and tap sends a down and an up event
 * at a screen point. Positions are checked by converting geo points to screen points and back, so
 * the checks hold whatever size the view gets. The jams tests read the tile kept for the current
 * zoom, and one of them changes the backend's store before the map is built.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.yandex.JamInformer;
import ru.yandex.JamsOverlay;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsTest extends AppTestCase {

    /** MapActivity as a place card opens it: the place's point and a zoom. */
    private static MapActivity placeMap(String zoom) {
        // All three extras are passed as strings; the coordinates here are the ones the marker
        // test below expects back.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        i.putExtra("latitude", "43.1155");
        i.putExtra("longtitude", "131.8855");
        i.putExtra("mapzoom", zoom);
        return Robolectric.buildActivity(MapActivity.class, i).setup().get();
    }

    @Test
    public void mapOfAPlaceHasItsMarkerAtThePoint() {
        MapActivity a = placeMap("15");
        MapView map = a.findViewById(R.id.map);
        MapController mc = map.getMapController();
        // Screen points are only meaningful after layout, so each map test waits for a non-zero
        // width before reading them.
        waitFor(() -> map.getWidth() > 0);
        List<OverlayItem> items = markers(mc);
        assertEquals(1, items.size());
        GeoPoint p = items.get(0).getGeoPoint();
        assertEquals(43.1155, p.getLat(), 1e-9);
        assertEquals(131.8855, p.getLon(), 1e-9);
        ScreenPoint s = mc.getScreenPoint(p);
        // The marker lies at the view's centre within one pixel, so the map is centred on the
        // place, and the zoom equals the "15" extra.
        assertEquals(map.getWidth() / 2f, s.getX(), 1);
        assertEquals(map.getHeight() / 2f, s.getY(), 1);
        assertEquals(15f, mc.getZoomCurrent(), 0);
    }

    @Test
    public void placesNearMeFitTheMapAndABalloonOpensItsItem() {
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        data.add(place("7", "Аптека", "Светланская, 1", "43.10", "131.87"));
        data.add(place("9", "Кафе", "Алеутская, 5", "43.13", "131.91"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowOnMapActivity.class);
        i.putExtra("data", data);
        ShowOnMapActivity a = Robolectric.buildActivity(ShowOnMapActivity.class, i).setup().get();
        MapView map = a.findViewById(R.id.map);
        MapController mc = map.getMapController();
        waitFor(() -> map.getWidth() > 0);
        List<OverlayItem> items = markers(mc);
        assertEquals(2, items.size());
        for (OverlayItem item : items) {
            ScreenPoint s = mc.getScreenPoint(item.getGeoPoint());
            // Both points fall strictly inside the view, so the map was fitted to show every
            // place.
            assertTrue(s.getX() > 0 && s.getX() < map.getWidth() && s.getY() > 0 && s.getY() < map.getHeight());
        }
        // The centre latitude is the midpoint of the two places: (43.10 + 43.13) / 2 = 43.115.
        assertEquals(43.115, mc.getMapCenter().getLat(), 1e-6);

        ScreenPoint kafe = mc.getScreenPoint(items.get(1).getGeoPoint());
        int h = a.getResources().getDrawable(R.drawable.a).getIntrinsicHeight();
        // The tap lands half the marker image's height above Кафе's point, on the marker's body if
        // its image stands above the point; this first tap only opens the balloon, so no activity
        // starts.
        tap(map, kafe.getX(), kafe.getY() - h / 2f);
        assertNull(shadowOf(a).getNextStartedActivity());
        RectF balloon = map.getBalloonBounds();
        assertTrue(!balloon.isEmpty());
        // A second tap on the balloon's centre opens the item, carrying the id "9" that place()
        // put in Кафе's map.
        tap(map, balloon.centerX(), balloon.centerY());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("id"));
    }

    @Test
    public void aTapPicksThePlaceAndConfirmReturnsIt() {
        SelectOnMapAcitivty a = Robolectric.buildActivity(SelectOnMapAcitivty.class).setup().get();
        MapView map = a.findViewById(R.id.map);
        MapController mc = map.getMapController();
        waitFor(() -> map.getWidth() > 0);
        // Two taps leave a single marker, at the second tap's point; its geo point at (50, 70) is
        // compared with the marker's latitude.
        tap(map, 40, 60);
        tap(map, 50, 70);
        List<OverlayItem> items = markers(mc);
        assertEquals(1, items.size());
        GeoPoint picked = mc.getGeoPoint(new ScreenPoint(50, 70));
        assertEquals(picked.getLat(), items.get(0).getGeoPoint().getLat(), 1e-9);

        // button8 confirms: the result is RESULT_OK with lat and lon as strings that parse back to
        // the picked point, and the screen finishes.
        a.findViewById(R.id.button8).performClick();
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(picked.getLat(), Double.parseDouble(sa.getResultIntent().getStringExtra("lat")), 1e-9);
        assertEquals(picked.getLon(), Double.parseDouble(sa.getResultIntent().getStringExtra("lon")), 1e-9);
        assertTrue(a.isFinishing());
    }

    @Test
    public void confirmWithNoPlaceAsksForOneAndCancelCloses() {
        SelectOnMapAcitivty a = Robolectric.buildActivity(SelectOnMapAcitivty.class).setup().get();
        // With nothing picked the confirm shows a dialog and keeps the screen open; button7 then
        // finishes it with RESULT_CANCELED.
        a.findViewById(R.id.button8).performClick();
        assertEquals("Вы не выбрали место", dialogMessage());
        assertTrue(!a.isFinishing());
        a.findViewById(R.id.button7).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapOfAPlaceShowsTheTracksOfItsBox() {
        // The NATIVE graphics mode above makes map.draw render real pixels, which the colour
        // checks below read back.
        MapActivity a = placeMap("14");
        MapView map = a.findViewById(R.id.map);
        MapController mc = map.getMapController();
        JamsOverlay j = jams(mc);
        int zoom = mc.getMapModel().getZoom();
        // tiles is indexed by zoom level; the slot for the map's current zoom stays null until a
        // tile for it has arrived.
        waitFor(() -> j.tiles[zoom] != null);
        // two of the stand-in's three tracks and one of its two informers lie in the box
        assertEquals(2, j.tiles[zoom].trackCount);
        assertEquals(1, j.tiles[zoom].informerCount);
        assertEquals(6, ((JamInformer) mc.getJamsInformer()).value);

        // The whole view is drawn into a bitmap of its own size, and the pixels at the screen
        // points of two track positions must have exactly the colours given, alpha included.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        ScreenPoint red = mc.getScreenPoint(new GeoPoint(43.1155, 131.8760));
        assertEquals(0xFFE53935, bitmap.getPixel((int) red.getX(), (int) red.getY()));
        ScreenPoint green = mc.getScreenPoint(new GeoPoint(43.1050, 131.8850));
        assertEquals(0xFF43A047, bitmap.getPixel((int) green.getX(), (int) green.getY()));
    }

    @Test
    public void aJamsTileWithAnErrorDoesNotHoldBackTheNextOne() throws Exception {
        // The backend's jams entry gets errors set to 1 before the map is built; the test only
        // passes if a tile still lands for the current zoom.
        backend.store.getJSONObject("jams").put("errors", 1);
        MapController mc = ((MapView) placeMap("14").findViewById(R.id.map)).getMapController();
        JamsOverlay j = jams(mc);
        int zoom = mc.getMapModel().getZoom();
        // each nudge of the map asks for a tile unless one is still awaited for this place
        waitFor(() -> {
            // scrollBy(0, 0) moves nothing but still nudges the map, so each poll gives the
            // overlay another chance to ask.
            mc.scrollBy(0, 0);
            return j.tiles[zoom] != null;
        });
    }

    static JamsOverlay jams(MapController mc) {
        for (Overlay o : mc.getOverlayManager().getOverlays()) {
            if (o instanceof JamsOverlay) return (JamsOverlay) o;
        }
        return null;
    }

    /**
     * Builds one row of the data extra ShowOnMapActivity takes; the longitude goes under the key
     * long, and every value is a string.
     */
    static HashMap<String, String> place(String id, String name, String text, String lat, String lon) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("id", id);
        m.put("name", name);
        m.put("text", text);
        m.put("lat", lat);
        m.put("long", lon);
        return m;
    }

    /**
     * Gathers the items of every overlay in overlay order, so a marker added by any layer is
     * counted.
     */
    static List<OverlayItem> markers(MapController mc) {
        List<OverlayItem> all = new ArrayList<OverlayItem>();
        for (Overlay o : mc.getOverlayManager().getOverlays()) {
            all.addAll(o.getOverlayItems());
        }
        return all;
    }

    /** A finger's tap on the map view at (x, y). */
    static void tap(MapView map, float x, float y) {
        // Both events share the down time t and the up comes 50 ms later; they are recycled after
        // dispatch and must not be used again.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        map.dispatchTouchEvent(down);
        map.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
