/*
 * Drives the bulletin screens in Robolectric against the backend that AppTestCase starts, then
 * checks both what the screens show and what the backend's "bulletins" store holds afterwards.
 * Each test builds activities with start and waits for rows or dialogs with row or alert, which
 * spin the main looper through waitFor. It follows screen changes by taking the next started
 * intent with next and feeding it to a new activity, or by handing a result back with
 * receiveResult. Tests that need an owner call verified first, so own lists and the add form load
 * instead of sending the user to VerificationActivity. Store lookups read the live JSON, so
 * changes made through the screens show without reloading anything.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BulletinsTest extends AppTestCase {

    /**
     * Fetched anew on every call from the backend's live store, so edits made by the app's
     * requests are seen at once; getJSONObject throws if the store has no "bulletins" entry.
     */
    private JSONObject store() throws Exception {
        return backend.store.getJSONObject("bulletins");
    }

    /**
     * Linear scan by id that returns null when no bulletin carries it, which is how the delete
     * test sees its effect: stored("104") turns null once the confirmed delete reaches the
     * backend. getString throws if an entry has no "id".
     */
    private JSONObject stored(String id) throws Exception {
        for (int i = 0; i < store().getJSONArray("bulletins").length(); i++) {
            JSONObject b = store().getJSONArray("bulletins").getJSONObject(i);
            if (b.getString("id").equals(id)) return b;
        }
        return null;
    }

    /**
     * Same scan keyed on the title, where the first match wins, so with duplicate titles the
     * earliest stored bulletin is returned. A null result is what
     * addFormNeedsVerificationAndATitle expects for an empty title.
     */
    private JSONObject storedByTitle(String title) throws Exception {
        for (int i = 0; i < store().getJSONArray("bulletins").length(); i++) {
            JSONObject b = store().getJSONArray("bulletins").getJSONObject(i);
            if (b.getString("title").equals(title)) return b;
        }
        return null;
    }

    /** The seller of bulletins 101, 104 and 105, verified. */
    private void verified() {
        // Goes through AppTestCase.verified, which sends checkPhone, reads the code the backend
        // kept under account.sent, sends checkKey and registers the returned key in PhonesManager.
        verified("+79990001122");
    }

    /** The extras openActivity gives a main-menu or server entry of type "bulletins". */
    private static Intent listIntent(String id, String title) {
        // The city comes from Config.appCity rather than a literal, matching what the app itself
        // passes. A null title, as in emptyListsSayWhy, is still put as an extra with a null
        // value.
        return new Intent(RuntimeEnvironment.getApplication(), BulletinListActivity.class)
                .putExtra("id", id).putExtra("title", title).putExtra("city", Config.appCity);
    }

    /**
     * setup takes the activity through create, start, resume and visible. The controller is
     * dropped, so unlike ForumTest's start nothing here pauses or destroys these screens after the
     * test.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The list's row (or header part) showing text, once it shows. */
    private static View row(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        // Rows arrive from a background load, so the text is polled for on the main looper;
        // waitFor fails the test after ten seconds.
        waitFor(() -> findText(root, text) != null);
        View v = findText(root, text);
        // The climb stops at the list's direct child, the view that getPositionForView and the
        // row's own findViewById calls need. For text outside the list it ends at the top view,
        // whose parent is not a View.
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        while (v.getParent() != lv && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /**
     * Delivers the tap with the row's position and the adapter's item id for it, the same
     * arguments a real tap would hand to the list's OnItemClickListener.
     */
    private static void clickRow(Activity a, String text) {
        View v = row(a, text);
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // getPositionForView counts header rows too, so the position matches the adapter the list
        // click handler sees.
        int pos = lv.getPositionForView(v);
        lv.performItemClick(v, pos, lv.getItemIdAtPosition(pos));
    }

    /**
     * A single check with no waiting, meant for absence checks made after row has already waited
     * for the list to fill.
     */
    private static boolean shows(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text) != null;
    }

    /** The latest dialog that is not a progress spinner, once it shows. */
    private static AlertDialog alert() {
        // ProgressDialog extends AlertDialog, so without the second test a loading spinner would
        // satisfy the wait and be returned in place of the real alert.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each call consumes one intent from the shadow's queue of started activities, so two calls in
     * a row see two different starts. It asserts on the component's class name.
     */
    private static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void mainMenuOpensTheCategoryListAndABulletin() {
        MainActivity m = start(MainActivity.class, new Intent());
        View root = m.getWindow().getDecorView();
        // Main menu entries come from a background load, so the entry text is waited for; its
        // parent is the clickable entry view.
        waitFor(() -> findText(root, "Объявления") != null);
        ((View) findText(root, "Объявления").getParent()).performClick();
        // The intent the menu started is fed into a new list activity, as the system would do with
        // it.
        BulletinListActivity a = start(BulletinListActivity.class, next(m, BulletinListActivity.class));
        row(a, "Квартира на Светланской");
        // The category list shows only its own bulletins; a bulletin from another category must be
        // absent.
        assertFalse(shows(a, "Телевизор Samsung"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // Tapping the first child at position 0 must start no screen; only the bulletin row
        // clicked next opens BulletinActivity with its id and title.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        clickRow(a, "Toyota Corolla 2008");
        Intent open = next(a, BulletinActivity.class);
        assertEquals("101", open.getStringExtra("id"));
        assertEquals("Toyota Corolla 2008", open.getStringExtra("title"));
    }

    @Test
    public void ownListEditsAndDeletes() throws Exception {
        verified();
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("my", "Мои объявления"));
        View toyota = row(a, "Toyota Corolla 2008");
        assertFalse(shows(a, "Телевизор Samsung"));
        // The edit button is looked up inside the Toyota row, so the editid asserted next must
        // belong to that bulletin.
        toyota.findViewById(R.id.editbulletin).performClick();
        Intent edit = next(a, BulletinAddActivity.class);
        assertEquals("101", edit.getStringExtra("editid"));

        row(a, "Квартира на Светланской").findViewById(R.id.deletebulletin).performClick();
        // Deletion needs the confirmation dialog's positive button; the request then runs in the
        // background, hence the store is polled next.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            try {
                return stored("104") == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Only the chosen bulletin is removed from the store.
        assertNotNull(stored("101"));
    }

    @Test
    public void ownListsNeedVerification() {
        // Without a registered phone the archive list first starts VerificationActivity. After
        // verifying, returning RESULT_OK to the same screen makes it load the archive.
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("archive", "Архив"));
        Intent verify = next(a, VerificationActivity.class);
        verified();
        shadowOf(a).receiveResult(verify, Activity.RESULT_OK, null);
        row(a, "Телевизор Samsung");
        assertFalse(shows(a, "Toyota Corolla 2008"));
    }

    @Test
    public void usersBulletinsFromTheForum() {
        // The "user" extra switches the list to one user's bulletins, which come from the
        // "bulletinsUser" request type that the next test holds.
        Intent i = listIntent("1", "Объявления пользователя").putExtra("user", "1");
        BulletinListActivity a = start(BulletinListActivity.class, i);
        row(a, "Honda CB400");
        assertTrue(shows(a, "Nissan Note 2010"));
        assertFalse(shows(a, "Toyota Corolla 2008"));
    }

    @Test
    public void listLeftWhileLoadingLoadsOnReturn() {
        // The bulletinsUser load is held while the screen is paused and stopped; the row must
        // still show after the screen resumes, so a load cut short by leaving is not lost.
        row(leftWhileLoading(BulletinListActivity.class, listIntent("1", "Объявления пользователя").putExtra("user", "1"), "bulletinsUser"), "Honda CB400");
    }

    @Test
    public void searchFromTheListAndFromTheSystemSearch() {
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("10", "Транспорт"));
        row(a, "Honda CB400");
        EditText query = (EditText) a.findViewById(R.id.editText1);
        query.setText("honda");
        // IME_ACTION_DONE on the query field starts a new list screen carrying the typed text in
        // the "search" extra instead of filtering in place.
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent search = next(a, BulletinListActivity.class);
        assertEquals("honda", search.getStringExtra("search"));
        BulletinListActivity found = start(BulletinListActivity.class, search);
        row(found, "Honda CB400");
        assertFalse(shows(found, "Nissan Note 2010"));

        Bundle appData = new Bundle();
        appData.putBoolean("isBulletin", true);
        // A system ACTION_SEARCH with isBulletin set in APP_DATA reaches ItemListActivity, which
        // must pass the query on to BulletinListActivity.
        Intent system = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), ItemListActivity.class)
                .putExtra(SearchManager.QUERY, "залив").putExtra(SearchManager.APP_DATA, appData);
        ItemListActivity items = start(ItemListActivity.class, system);
        row(start(BulletinListActivity.class, next(items, BulletinListActivity.class)), "Квартира на Светланской");
    }

    @Test
    public void filterByTheCategoryFields() {
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("11", "Авто"));
        row(a, "Toyota Corolla 2008");
        ((View) findText(a.fieldsLL, "Марка").getParent()).performClick();
        // Item 1 of the field's choice list is picked and confirmed; the list then reloads with
        // the filter, so the wait is for the old row to go and the other one to show.
        AlertDialog d = alert();
        shadowOf(d).clickOnItem(1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shows(a, "Toyota Corolla 2008") && shows(a, "Nissan Note 2010"));
        // The chosen value is written back into the first field row's value text.
        assertEquals("Nissan", ((TextView) a.fieldsLL.getChildAt(0).findViewById(R.id.textView34)).getText().toString());
    }

    @Test
    public void listWithAnInlineAdScrollsAndAFilterThatFailsLeavesNoOldRows() throws Exception {
        JSONArray rows = new JSONArray();
        // Twelve rows with ids 90 to 911 give a list long enough to scroll.
        for (int k = 0; k < 12; k++) {
            rows.put(new JSONObject().put("id", "9" + k).put("title", "Row " + k).put("smallphoto", "").put("price", "100"));
        }
        // One inline ad has a width and a height, the other neither, so rows and ads of both kinds
        // are mixed into the list.
        JSONObject reply = new JSONObject().put("data", rows)
                .put("inlineAds", new JSONObject().put("idx1", new JSONObject().put("img", "").put("w", 640).put("h", 100))
                        .put("idx3", new JSONObject().put("img", "")));
        AtomicBoolean first = new AtomicBoolean(true);
        // Every bulletinsList request matches; the AtomicBoolean hands the prepared reply to the
        // first one only, and each later one gets "error0".
        backend.share("bulletinsList", r -> true, r -> first.getAndSet(false) ? reply : "error0");
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("11", "Авто"));
        row(a, "Row 0");
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // Ten scrolls of 60 pixels each must lay out later rows, Row 6 among them, with the ads in
        // between.
        for (int k = 0; k < 10; k++) {
            lv.scrollListBy(60);
        }
        assertNotNull(findText(lv, "Row 6"));

        ((View) findText(a.fieldsLL, "Марка").getParent()).performClick();
        AlertDialog d = alert();
        shadowOf(d).clickOnItem(1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filtered reload gets "error0", which must show the server error message, not the
        // connection error.
        assertEquals(a.getString(R.string.error_server), shadowOf(alert()).getMessage().toString());
        // The failed reload also clears the rows that were showing before.
        assertNull(findText(lv, "Row 6"));
    }

    @Test
    public void subscribeAndAddFromACategory() throws Exception {
        BulletinListActivity a = start(BulletinListActivity.class, listIntent("11", "Авто"));
        row(a, "Toyota Corolla 2008");
        // The subscription is saved in the background; the store's "bulletins:11" counter reaching
        // 1 shows the request landed.
        a.findViewById(R.id.subCheckbox).performClick();
        waitFor(() -> {
            try {
                return store().getJSONObject("subscriptions").optInt("bulletins:11") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The reply menu item opens the add form with this category's id and its title, the title
        // passed as a CharSequence extra.
        shadowOf(a).clickMenuItem(R.id.action_reply);
        Intent add = next(a, BulletinAddActivity.class);
        assertEquals("11", add.getStringExtra("categoryid"));
        assertEquals("Легковые автомобили", add.getCharSequenceExtra("categorytitle").toString());

        // a request that fails leaves the box as stored
        Config.apiURL = "http://127.0.0.1:1/";
        // Port 1 on localhost refuses the connection, so the next subscription request fails
        // before any reply.
        CheckBox box = (CheckBox) a.findViewById(R.id.subCheckbox);
        box.performClick();
        // A refused connection is reported with the connection error text, and the box reverts to
        // checked, the state stored before the click.
        assertEquals(a.getString(R.string.error_connection), shadowOf(alert()).getMessage().toString());
        assertTrue(box.isChecked());
    }

    @Test
    public void categorySelectorPicksInLevels() {
        // Set before the screen is created so the selector is built under a dark theme.
        RuntimeEnvironment.getApplication().setTheme(android.R.style.Theme_Holo);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BulletinCategorySelectorActivity.class).putExtra("city", "1");
        BulletinCategorySelectorActivity root = start(BulletinCategorySelectorActivity.class, i);
        // A category with children opens another selector level carrying that category's id
        // instead of finishing.
        clickRow(root, "Транспорт");
        Intent level = next(root, BulletinCategorySelectorActivity.class);
        assertEquals("10", level.getStringExtra("id"));
        BulletinCategorySelectorActivity sub = start(BulletinCategorySelectorActivity.class, level);
        // A leaf category finishes its level with the picked id as the result.
        clickRow(sub, "Мотоциклы");
        assertTrue(sub.isFinishing());
        Intent picked = shadowOf(sub).getResultIntent();
        assertEquals("12", picked.getStringExtra("sId"));
        // The first level takes the deeper level's result and passes it on as its own, title
        // included.
        shadowOf(root).receiveResult(level, Activity.RESULT_OK, picked);
        assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
        assertEquals("Мотоциклы", shadowOf(root).getResultIntent().getStringExtra("sTitle"));
        // Dark theme: the gray twin of each icon.
        waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().toString().contains("/icons/gray/bcat.png"));
    }

    @Test
    public void bulletinShowsCallsAsksAndKeepsFavourites() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BulletinActivity.class)
                .putExtra("id", "101").putExtra("title", "Toyota Corolla 2008");
        BulletinActivity a = start(BulletinActivity.class, i);
        View root = a.getWindow().getDecorView();
        waitFor(() -> findText(root, "Один хозяин, не бита, не крашена.") != null);
        // Only the start is checked, as the shown price may carry formatting after the digits.
        assertTrue(((TextView) a.findViewById(R.id.bulletinPrice)).getText().toString().startsWith("450"));
        assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.bulletinPhotos)).getChildCount());
        assertEquals("+7 (999) 000-11-22", ((TextView) a.findViewById(R.id.bulletinPhone)).getText().toString());

        a.findViewById(R.id.bulletinCall).performClick();
        // The call button starts an activity whose data is a tel: URI.
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().startsWith("tel:"));
        ((View) findText(root, a.getString(R.string.bulletin_ask))).performClick();
        // Asking about a bulletin opens AddComment with the id prefixed by "bulletin".
        assertEquals("bulletin101", next(a, AddComment.class).getStringExtra("id"));

        a.findViewById(R.id.bulletinFavorite).performClick();
        // Toggling the favourite sets result code 127 on the screen and saves the id list in
        // default preferences as a JSON array.
        assertEquals(127, shadowOf(a).getResultCode());
        assertEquals("[\"101\"]", PreferenceManager.getDefaultSharedPreferences(a).getString("bulletinfavorites", ""));
        // The "fav" list reads those stored ids, so only the favoured bulletin shows.
        BulletinListActivity fav = start(BulletinListActivity.class, listIntent("fav", "Избранное"));
        row(fav, "Toyota Corolla 2008");
        assertFalse(shows(fav, "Nissan Note 2010"));
    }

    @Test
    public void addBulletinIsStoredAndShowsInOwnList() throws Exception {
        verified();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BulletinAddActivity.class).putExtra("city", "1");
        BulletinAddActivity a = start(BulletinAddActivity.class, i);
        // The category button opens the selector; the result is then given by hand as if category
        // 11 were picked.
        a.findViewById(R.id.bulletinCategory).performClick();
        Intent pick = next(a, BulletinCategorySelectorActivity.class);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("sId", "11").putExtra("sTitle", "Легковые автомобили"));
        // The category's own fields load after the pick, so their rows are waited for.
        waitFor(() -> findText(a.findViewById(R.id.bulletinFields), "Марка") != null);
        ((View) findText(a.findViewById(R.id.bulletinFields), "Марка").getParent()).performClick();
        // Picking item 0 of the make choices is what later makes the stored fields.make "Toyota".
        shadowOf(alert()).clickOnItem(0);

        ((EditText) a.findViewById(R.id.bulletinTitle)).setText("Toyota Vitz 2012");
        ((EditText) a.findViewById(R.id.bulletinText)).setText("Маленькая и экономичная.");
        ((EditText) a.findViewById(R.id.bulletinPrice)).setText("300000");

        View root = a.getWindow().getDecorView();
        ((View) findText(root, a.getString(R.string.bulletinadd_selectplace))).performClick();
        // The map screen's result brings latitude and longitude as strings, and they are stored as
        // given.
        Intent map = next(a, SelectOnMapAcitivty.class);
        shadowOf(a).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", "43.1").putExtra("lon", "131.9"));

        ((View) findText(root, a.getString(R.string.bulletinadd_addphoto))).performClick();
        Intent picker = next(a, nl.changer.polypicker.ImagePickerActivity.class);
        // A three-byte file is enough: the check is that the backend serves back exactly the
        // uploaded bytes.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                "nl.changer.changer.nl.polypicker.extra.selected_image_uris", new Parcelable[] {Uri.parse(photo.getPath())}));

        ((View) findText(root, a.getString(R.string.bulletinadd_submit))).performClick();
        // Submission runs in the background and finishes the form on success.
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject b = storedByTitle("Toyota Vitz 2012");
        assertEquals("43.1", b.getString("lat"));
        assertEquals("131.9", b.getString("lon"));
        assertEquals("Toyota", b.getJSONObject("fields").getString("make"));
        assertArrayEquals(new byte[] {1, 2, 3}, served(b.getJSONArray("photos").getString(0)));
        // The typed price text is stored as the number 300000.
        assertEquals(300000, b.getInt("price"));

        // After adding, the form also starts the own list, where the new bulletin must show.
        BulletinListActivity my = start(BulletinListActivity.class, next(a, BulletinListActivity.class));
        row(my, "Toyota Vitz 2012");
    }

    @Test
    public void editBulletinChangesTheStoredOne() throws Exception {
        verified();
        // editid loads bulletin 101 into the form; showMy false keeps the form from opening the
        // own list afterwards, as the last check shows.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BulletinAddActivity.class)
                .putExtra("city", "1").putExtra("showMy", false).putExtra("editid", "101");
        BulletinAddActivity a = start(BulletinAddActivity.class, i);
        EditText title = (EditText) a.findViewById(R.id.bulletinTitle);
        // The form fills from a background load, so the loaded title is waited for before any
        // field is changed.
        waitFor(() -> title.getText().toString().equals("Toyota Corolla 2008"));
        ((EditText) a.findViewById(R.id.bulletinPrice)).setText("420000");
        // submit is the button's click handler, called directly with a null view.
        a.submit(null);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(420000, stored("101").getInt("price"));
        // Fields the test leaves alone, such as the latitude, are sent back as loaded.
        assertEquals("43.1155", stored("101").getString("lat"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void addFormNeedsVerificationAndATitle() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BulletinAddActivity.class)
                .putExtra("city", "1").putExtra("categoryid", "30").putExtra("categorytitle", "Электроника");
        BulletinAddActivity a = start(BulletinAddActivity.class, i);
        // Cancelling verification finishes the add form.
        shadowOf(a).receiveResult(next(a, VerificationActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());

        verified();
        // A new form is built after verifying, as the first one is finishing.
        BulletinAddActivity b = start(BulletinAddActivity.class, i);
        ((EditText) b.findViewById(R.id.bulletinText)).setText("Без заголовка");
        b.submit(null);
        // A bulletin with no title is refused with a dialog, and nothing is stored.
        assertEquals(b.getString(R.string.bulletinadd_notitle), shadowOf(alert()).getMessage().toString());
        assertNull(storedByTitle(""));
        assertFalse(b.isFinishing());
    }

    @Test
    public void emptyListsSayWhy() {
        // The phone is registered straight into PhonesManager without the backend's checkPhone and
        // checkKey steps.
        new PhonesManager(RuntimeEnvironment.getApplication()).registerPhone("+79000000000", "k0000");
        BulletinListActivity my = start(BulletinListActivity.class, listIntent("my", "Мои объявления"));
        AlertDialog d = alert();
        assertEquals(my.getString(R.string.bulletinlistactivity_3), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's action run, which starts the add form for city 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", next(my, BulletinAddActivity.class).getStringExtra("city"));

        BulletinListActivity fav = start(BulletinListActivity.class, listIntent("fav", "Избранное"));
        assertEquals(fav.getString(R.string.bulletinlistactivity_1), shadowOf(alert()).getMessage().toString());

        // A search with no matches shows the no-results message; the list's title is null here.
        Intent s = listIntent("11", null).putExtra("search", "яхта");
        BulletinListActivity search = start(BulletinListActivity.class, s);
        assertEquals(search.getString(R.string.noresults), shadowOf(alert()).getMessage().toString());
    }
}
