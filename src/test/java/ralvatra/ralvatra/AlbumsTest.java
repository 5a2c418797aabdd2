/*
 * Exercises the photo album screens under Robolectric against the backend's albums data. It covers
 * album and sub-album lists, search, subscriptions, the add-album and add-photo forms, the photo
 * grid with its viewer, likes and report actions, and the markers for unseen photos. Screens are
 * built from intents made by list or taken from the previous screen with next. Since lists load
 * asynchronously, open and the waitFor polls hold each test until content appears. Rows are
 * clicked by their visible text through clickRow, and saved state is read back from backend.store.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import nl.changer.polypicker.ImagePickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumsTest extends AppTestCase {

    /**
     * Builds a GalleryListActivity intent carrying the list id, its title and the configured city.
     */
    private static Intent list(String id, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class)
                .putExtra("id", id).putExtra("title", title).putExtra("city", Config.appCity);
    }

    /** Starts a screen and waits until the text shows in it. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent, String text) {
        // Builds the screen through its full start-up, then polls its window until the text is
        // found.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> findText(a.getWindow().getDecorView(), text) != null);
        return a;
    }

    /** Clicks the list row that shows the text. */
    private static void clickRow(Activity a, String text) {
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // getPositionForView gives the adapter position, but getChildAt counts only visible
        // children, so the first visible position is subtracted: position 7 with first visible 5
        // is child 2.
        int position = lv.getPositionForView(findText(lv, text));
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
    }

    /**
     * Pops the next started intent and fails unless it targets the given screen.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Reads one array of the backend's albums data; getJSONArray throws if the key is missing.
     */
    private JSONArray stored(String list) throws Exception {
        return backend.store.getJSONObject("albums").getJSONArray(list);
    }

    /**
     * Opening the album entry from the main menu shows the top list. A sub-album row opens a
     * nested list with its own contents, an album row opens the album with its id, title and city,
     * and row 0, the search box, starts nothing.
     */
    @Test
    public void mainMenuOpensTheAlbumsAndTheirRowsOpenOn() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> findText(m.getWindow().getDecorView(), "Фотоальбомы") != null);
        ((View) findText(m.getWindow().getDecorView(), "Фотоальбомы").getParent()).performClick();
        GalleryListActivity a = open(GalleryListActivity.class, next(m, GalleryListActivity.class), "Набережная вечером");
        assertNotNull(findText(a.getWindow().getDecorView(), "Фото: 2, 10.12.2026"));

        clickRow(a, "Природа Приморья");
        Intent sub = next(a, GalleryListActivity.class);
        assertEquals("2", sub.getStringExtra("id"));
        GalleryListActivity s = open(GalleryListActivity.class, sub, "Остров Русский");
        // The nested list must not contain albums of the top list.
        assertNull(findText(s.getWindow().getDecorView(), "Набережная вечером"));

        clickRow(a, "Набережная вечером");
        Intent album = next(a, GalleryMainActivity.class);
        assertEquals("101", album.getStringExtra("id"));
        assertEquals("Набережная вечером", album.getStringExtra("title"));
        assertEquals(Config.appCity, album.getStringExtra("city"));

        // a tap on the search box row opens nothing
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Each screen comes from leftWhileLoading with a request name. The test then only needs the
     * screen's rows to appear and the latest dialog to be closed.
     */
    @Test
    public void listsLeftWhileLoadingLoadOnReturn() throws Exception {
        GalleryListActivity a = leftWhileLoading(GalleryListActivity.class, list("1", "Фотоальбомы"), "gallerylist");
        waitFor(() -> findText(a.getWindow().getDecorView(), "Мосты города") != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryLikesActivity.class).putExtra("id", "1001");
        GalleryLikesActivity likes = leftWhileLoading(GalleryLikesActivity.class, intent, "likes");
        waitFor(() -> findText(likes.getWindow().getDecorView(), "Олег") != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchOpensTheAlbumsWhoseTitleMatches() {
        GalleryListActivity a = open(GalleryListActivity.class, list("1", "Фотоальбомы"), "Мосты города");
        EditText query = (EditText) a.findViewById(R.id.editText1);
        // The query is in a different case from the title it should find. Searching starts a new
        // list with the query as its search extra, and that list shows only matches and no search
        // box.
        query.setText("ОСТРОВ");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = next(a, GalleryListActivity.class);
        assertEquals("ОСТРОВ", search.getStringExtra("search"));
        GalleryListActivity s = open(GalleryListActivity.class, search, "Остров Русский");
        assertNull(findText(s.getWindow().getDecorView(), "Мосты города"));
        assertNull(s.findViewById(R.id.editText1));
    }

    @Test
    public void subscriptionIsStoredAndShownOnReload() throws Exception {
        GalleryListActivity a = open(GalleryListActivity.class, list("1", "Фотоальбомы"), "Мосты города");
        CheckBox sub = (CheckBox) a.findViewById(R.id.subCheckbox);
        assertFalse(sub.isChecked());
        sub.performClick();
        // The checkbox saves the subscription in the background under the key gallerylist:1, so
        // the store is polled.
        waitFor(() -> backend.store.optJSONObject("albums").optJSONObject("subscriptions").optInt("gallerylist:1") == 1);
        GalleryListActivity again = open(GalleryListActivity.class, list("1", "Фотоальбомы"), "Мосты города");
        CheckBox box = (CheckBox) again.findViewById(R.id.subCheckbox);
        assertTrue(box.isChecked());

        // a request that fails leaves the box as stored
        Config.apiURL = "http://127.0.0.1:1/";
        box.performClick();
        assertEquals(again.getString(R.string.error_connection), dialogMessage());
        assertTrue(box.isChecked());
    }

    /**
     * The add-album button is absent in list 2 and present in list 1, where it opens AddAlbum with
     * the list id and city.
     */
    @Test
    public void addAlbumButtonShowsWhereAddingIsAllowed() {
        String add = RuntimeEnvironment.getApplication().getString(R.string.gallerybuttons_addalbum);
        GalleryListActivity sub = open(GalleryListActivity.class, list("2", "Природа Приморья"), "Остров Русский");
        assertNull(findText(sub.getWindow().getDecorView(), add));
        GalleryListActivity a = open(GalleryListActivity.class, list("1", "Фотоальбомы"), add);
        findText(a.getWindow().getDecorView(), add).performClick();
        Intent form = next(a, AddAlbum.class);
        assertEquals("1", form.getStringExtra("id"));
        assertEquals(Config.appCity, form.getStringExtra("city"));
    }

    /**
     * The album's grid holds two photos. A tap opens the viewer at that position, a long press
     * offers likes and report, and the reply menu item opens AddPhoto for the album.
     */
    @Test
    public void albumShowsItsPhotosAndLeadsToViewerLikesReportAndAdd() {
        Intent intent = list("101", "Набережная вечером").setClass(RuntimeEnvironment.getApplication(), GalleryMainActivity.class);
        GalleryMainActivity a = Robolectric.buildActivity(GalleryMainActivity.class, intent).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.gallerygrid);
        // The adapter count is polled because the grid fills only after its request returns.
        waitFor(() -> grid.getAdapter().getCount() == 2);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = next(a, GalleryActivity.class);
        assertEquals(1, viewer.getIntExtra("position", -1));
        // Each URL is the backend host plus the image path; they are joined by a bar in grid
        // order.
        assertEquals(backend.host() + "/images/album-sea.png|" + backend.host() + "/images/album-sunset.png",
                viewer.getStringExtra("images"));

        // The long-click listener is invoked directly. Item 0 of its dialog opens the likes screen
        // and item 1 opens WriteMention, both for photo 1001.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("1001", next(a, GalleryLikesActivity.class).getStringExtra("id"));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1001", next(a, WriteMention.class).getStringExtra("image"));

        shadowOf(a).clickMenuItem(R.id.action_reply);
        assertEquals("101", next(a, AddPhoto.class).getStringExtra("id"));
    }

    /**
     * The backend's gallerylist answer is replaced by one album plus an inline ad at index 0 that
     * has an img field and no size fields. The test passes once the album title shows.
     */
    @Test
    public void inlineAdWithoutItsSizeStillLetsTheListShow() throws Exception {
        JSONObject album = new JSONObject().put("id", "101").put("title", "Набережная вечером").put("count", "2").put("time", "10.12.2026");
        backend.share("gallerylist", r -> true, r -> new JSONObject().put("data", new JSONArray().put(album))
                .put("inlineAds", new JSONObject().put("idx0", new JSONObject().put("img", ""))));
        open(GalleryListActivity.class, list("1", "Фотоальбомы"), "Набережная вечером");
    }

    /**
     * The first liker's row only shows a message dialog. The second row opens that user's photos,
     * with id set to user and the user number, and that screen is titled with the liker's name.
     */
    @Test
    public void likesListWhoLikedAndOpenTheirPhotos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryLikesActivity.class)
                .putExtra("id", "1001").putExtra("title", "Кому понравилось");
        GalleryLikesActivity a = open(GalleryLikesActivity.class, intent, "Олег");
        clickRow(a, "Олег");
        assertEquals(a.getString(R.string.gallerylikesactivity_1), dialogMessage());

        clickRow(a, "Пётр");
        Intent user = next(a, GalleryMainActivity.class);
        assertEquals("user", user.getStringExtra("id"));
        assertEquals("2", user.getStringExtra("user"));
        GalleryMainActivity photos = Robolectric.buildActivity(GalleryMainActivity.class, user).setup().get();
        waitFor(() -> ((GridView) photos.findViewById(R.id.gallerygrid)).getAdapter().getCount() == 1);
        assertEquals("Пётр", photos.getTitle().toString());
    }

    /**
     * With a verified phone the form submits and finishes with RESULT_OK. The new album is
     * appended to the stored albums with user and public set to 1, and it shows up in a reloaded
     * list.
     */
    @Test
    public void addAlbumStoresTheAlbumThatShowsOnReload() throws Exception {
        verified("+79991112233");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAlbum.class)
                .putExtra("id", "1").putExtra("city", Config.appCity);
        AddAlbum a = Robolectric.buildActivity(AddAlbum.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.editText1)).setText("Первый снег");
        findText(a.getWindow().getDecorView(), a.getString(R.string.addalbum_submit)).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject album = stored("albums").getJSONObject(stored("albums").length() - 1);
        assertEquals("1", album.getString("user"));
        assertEquals("1", album.getString("public"));
        GalleryListActivity l = open(GalleryListActivity.class, list("1", "Фотоальбомы"), "Мосты города");
        ListView lv = (ListView) l.findViewById(R.id.emptylinear);
        // The new album is stored last, so the list is scrolled to its end before the test polls
        // for the title.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> findText(lv, "Первый снег") != null);
    }

    /**
     * Without a verified phone, the form sends the user to verification. After verifying, the same
     * button opens ChangeNickname with mustReturn set, and the form stays open.
     */
    @Test
    public void addAlbumAsksForVerificationThenForAName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAlbum.class).putExtra("id", "1");
        AddAlbum a = Robolectric.buildActivity(AddAlbum.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.editText1)).setText("Без имени");
        View submit = findText(a.getWindow().getDecorView(), a.getString(R.string.addalbum_submit));
        submit.performClick();
        next(a, VerificationActivity.class);

        verified("+79990001122");
        submit.performClick();
        // peekNextStartedActivity leaves the intent queued, so next can still take and check it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(next(a, ChangeNickname.class).getBooleanExtra("mustReturn", false));
        assertFalse(a.isFinishing());
    }

    /**
     * Native graphics let the PNG decode into a real bitmap for the preview and the upload.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addPhotoUploadsThePickedPhotoToTheAlbum() throws Exception {
        verified("+79994445566");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPhoto.class).putExtra("id", "101");
        AddPhoto a = Robolectric.buildActivity(AddPhoto.class, intent).setup().get();
        // The form starts the image picker as soon as it opens.
        Intent picker = next(a, ImagePickerActivity.class);

        File file = File.createTempFile("photo", ".png");
        // A bundled PNG is copied to a temp file and delivered as the picked photo.
        Files.copy(Paths.get("stubs/backend/images/album-forest.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent picked = new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[] { Uri.parse(file.getPath()) });
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(32, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.photoPreview)).getDrawable()).getBitmap().getWidth());
        findText(a.getWindow().getDecorView(), a.getString(R.string.addphoto_submit)).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The uploaded photo is the last one stored, and the backend must serve back exactly the
        // bytes of the picked file.
        JSONObject photo = stored("photos").getJSONObject(stored("photos").length() - 1);
        assertEquals("101", photo.getString("album"));
        assertEquals("2", photo.getString("user"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), served(photo.getString("url")));
        file.delete();
    }

    /**
     * A search with no match shows the empty-result message, and the dialog's neutral button
     * closes the list.
     */
    @Test
    public void emptySearchTellsAndCloses() {
        Intent intent = list("1", "Поиск").putExtra("search", "подводная лодка");
        GalleryListActivity a = Robolectric.buildActivity(GalleryListActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.gallerylistactivity_1), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(a::isFinishing);
    }

    /**
     * galleryPrefs keeps a seen count per album. Album 101 is stored as seen with 1 photo while it
     * has 2, so its row shows the marker and the other album's row does not. Opening the album and
     * returning clears the marker.
     */
    @Test
    public void seenCountsMarkNewPhotosUntilTheAlbumIsOpened() {
        RuntimeEnvironment.getApplication().getSharedPreferences("galleryPrefs", 0).edit().putInt("v101", 1).commit();
        ActivityController<GalleryListActivity> c = Robolectric.buildActivity(GalleryListActivity.class, list("1", "Фотоальбомы")).setup();
        GalleryListActivity a = c.get();
        waitFor(() -> findText(a.getWindow().getDecorView(), "Мосты города") != null);
        assertEquals(View.VISIBLE, marker(a, "Набережная вечером"));
        assertEquals(View.GONE, marker(a, "Мосты города"));
        // Loading the list also stores a count under v1, here 4.
        assertEquals(4, a.getSharedPreferences("galleryPrefs", 0).getInt("v1", -1));

        clickRow(a, "Набережная вечером");
        GalleryMainActivity album = Robolectric.buildActivity(GalleryMainActivity.class, next(a, GalleryMainActivity.class)).setup().get();
        waitFor(() -> ((GridView) album.findViewById(R.id.gallerygrid)).getAdapter().getCount() == 2);
        // Pausing and resuming the list makes it refresh, after which the marker must be gone.
        c.pause().resume();
        waitFor(() -> marker(a, "Набережная вечером") == View.GONE);
    }

    /**
     * Walks up from the title's text view until it reaches a view containing ImageView1, which is
     * the row, and returns that marker's visibility; it assumes such an ancestor exists.
     */
    private static int marker(Activity a, String title) {
        View row = findText(a.findViewById(R.id.emptylinear), title);
        while (row.findViewById(R.id.ImageView1) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.ImageView1).getVisibility();
    }
}
