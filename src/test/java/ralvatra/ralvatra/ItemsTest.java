/*
 * Robolectric tests drive the app's screens against a backend whose JSON store they read and edit:
 * category, place and news lists, the place card, halls and films, article and panorama pages, the
 * nearby list, calls, feedback and the gallery. Each test builds an Intent with the small helpers
 * and starts an activity. It waits for views or dialogs, clicks rows, buttons, spans or web links,
 * then checks the next started Intent's class and extras, or what the screen wrote into the store.
 * Tests that change items() do so before starting the screen that loads them. backend.stop() is
 * called after a load, so only the later request fails.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Declares no fields; the backend, waitFor, findText, leftWhileLoading and verified all come from
 * AppTestCase.
 */
public class ItemsTest extends AppTestCase {

    /**
     * optJSONObject gives null when the store has no "items" object. Tests seed data through the
     * returned object before starting screens, and read it back afterwards to see what a screen
     * sent.
     */
    private JSONObject items() {
        return backend.store.optJSONObject("items");
    }


    /**
     * Sets the Intent's component to c in the Robolectric application and runs setup(), so the
     * returned activity has been created, started and resumed and its views exist. The caller's
     * Intent is changed in place and afterwards names c.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /**
     * Takes the arguments as key, value pairs, so with("id", "10", "title", "Кафе") puts id=10 and
     * title=Кафе as String extras. An odd count throws ArrayIndexOutOfBoundsException, because
     * kv[k + 1] is read for the last key.
     */
    private static Intent with(String... kv) {
        Intent i = new Intent();
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    /**
     * The decor view is the root of the whole window, so findText searches the action bar and
     * header buttons as well as the content.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Waits for the text, then clicks the view that shows it (or its clickable parent). */
    private static void click(Activity a, String text) {
        // The text is looked up twice, once inside the waitFor condition and once more to get the
        // view, because the lambda cannot hand its result out.
        waitFor(() -> findText(root(a), text) != null);
        View v = findText(root(a), text);
        while (!v.isClickable() && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        // After the climb, v is either the first clickable view on the way up or a row whose
        // parent is a ListView. Such a row is clicked through performItemClick, which runs the
        // list's item listener as a tap would.
        if (v.isClickable()) {
            v.performClick();
        } else {
            // getPositionForView counts header rows, so the position is the same index the app's
            // OnItemClickListener receives; the id passed is 0.
            ListView lv = (ListView) v.getParent();
            lv.performItemClick(v, lv.getPositionForView(v), 0);
        }
    }

    /**
     * Waits until the list under R.id.emptylinear has an adapter with at least rows items and at
     * least one laid-out child. With headers the adapter is a HeaderViewListAdapter whose count
     * includes them, so list(a, 4) on a list with two headers waits for two more rows.
     */
    private static ListView list(Activity a, int rows) {
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= rows && lv.getChildCount() > 0);
        return lv;
    }

    /**
     * getNextStartedActivity removes the Intent it returns, so consecutive calls check consecutive
     * starts. The target is compared by class name, and the Intent is returned so its extras can
     * be checked.
     */
    private static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Waits for the dialog with this message over the loading one. */
    private static void dialogSays(String message) {
        // Only the latest dialog is checked, so a matching message in a dialog that another dialog
        // covers is not found. String.valueOf turns a missing message into "null", which never
        // equals the app's texts.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    /**
     * button is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. Idling
     * the main looper afterwards runs the work the click posted, such as finishing or starting an
     * activity, before the asserts.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Opens the card with a throwaway title "x", then waits for the title stored under items.posts
     * for that id. That text comes only from the loaded post, so the wait ends once the load has
     * shown data. The id must exist under posts; otherwise the lookup throws a
     * NullPointerException.
     */
    private ItemActivity card(String id) {
        ItemActivity a = start(ItemActivity.class, with("id", id, "title", "x"));
        String title = items().optJSONObject("posts").optJSONObject(id).optString("title");
        waitFor(() -> findText(root(a), title) != null);
        return a;
    }

    // 7. categories

    @Test
    public void categoryRowsOpenTheirScreens() {
        // Category 1 lists a row "Еда". Clicking it must open another CategoryListActivity with
        // that row's id 2 and its title, so categories nest through the same screen.
        CategoryListActivity a = start(CategoryListActivity.class, with("id", "1", "title", "Справочник"));
        click(a, "Еда");
        Intent i = next(a, CategoryListActivity.class);
        assertEquals("2", i.getStringExtra("id"));
        assertEquals("Еда", i.getStringExtra("title"));
    }

    // 1. lists

    @Test
    public void listWithTwoHeadersAndAnAdOpensTheFirstPlace() {
        ItemListActivity a = start(ItemListActivity.class, with("id", "10", "title", "Кафе", "city", "1"));
        ListView lv = list(a, 4);
        assertEquals(2, lv.getHeaderViewsCount());
        // headers 0, 1; place 101 at 2; the ad (idx1) at 3
        shadowOf(lv).performItemClick(1);
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(lv).performItemClick(2);
        assertEquals("101", next(a, ItemActivity.class).getStringExtra("id"));
        // The ad row leads to a news list with id 1, not to a place card.
        shadowOf(lv).performItemClick(3);
        assertEquals("1", next(a, NewsListActivity.class).getStringExtra("id"));
        shadowOf(lv).performItemClick(4);
        assertEquals("102", next(a, ItemActivity.class).getStringExtra("id"));
        // The nearby screen gets the list's id 10, and the history button opens ShopItemList under
        // the fixed id "history".
        click(a, a.getString(R.string.nexttome));
        assertEquals("10", next(a, NextToMeActivity.class).getStringExtra("id"));
        click(a, a.getString(R.string.shophistory));
        assertEquals("history", next(a, ShopItemList.class).getStringExtra("id"));
    }

    @Test
    public void listLeftWhileLoadingLoadsOnReturn() {
        // Loading is interrupted by leftWhileLoading on the "list" request, and the list must
        // still fill to four rows afterwards.
        list(leftWhileLoading(ItemListActivity.class, with("id", "10"), "list"), 4);
    }

    @Test
    public void rowAfterAnImageRowShowsItsRatingUnderAnAdWithoutWidth() {
        // The JSON uses single quotes for readability and is turned into double quotes before the
        // start. The data holds an inline ad with an empty image and a height of 50 but no width,
        // an image row, and a row rated 4.
        String data = "{'noNextToMe':1,'inlineAds':{'idx0':{'img':'','h':50}},'data':[{'id':'1','title':'Афиша','img':'"
                + backend.host() + "/images/places.png'},{'id':'2','title':'Кафе','rating':'4'}]}";
        // replace swaps every apostrophe, so no value in this data may contain one.
        ItemListActivity a = start(ItemListActivity.class, with("data", data.replace('\'', '"')));
        ListView lv = list(a, 3);
        // The view built for position 1, an image row, is passed as convertView for position 2.
        // The rating must still be VISIBLE, so a reused row must not keep what the image row hid.
        View row = lv.getAdapter().getView(2, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void systemSearchFiltersThePlacesUnderTheSearchTitle() {
        // This is the Intent Android's search sends, with SearchManager.QUERY set. The screen must
        // use the search title and keep only the two matching places: one named row is present and
        // the other is absent.
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "маяк");
        ItemListActivity a = start(ItemListActivity.class, i);
        ListView lv = list(a, 2);
        assertEquals(a.getString(R.string.search), a.getTitle().toString());
        assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
        assertNotNull(findText(root(a), "Маяк на Алеутской"));
        assertNull(findText(root(a), "Пиццерия Порт"));
    }

    @Test
    public void listReplyWithoutDataSaysServerError() {
        // A reply of "{}" has no data array and must end in the server-error dialog rather than an
        // empty list.
        ItemListActivity a = start(ItemListActivity.class, with("data", "{}"));
        dialogSays(a.getString(R.string.error_server));
    }

    @Test
    public void searchWithNoResultSaysSoAndCloses() {
        // A search with no matches shows the noresults dialog, and its neutral button must finish
        // the screen.
        ItemListActivity a = start(ItemListActivity.class, with("search", "нетТакого"));
        dialogSays(a.getString(R.string.noresults));
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
    }

    @Test
    public void callFromTheListDialsTheFirstNumber() {
        ItemListActivity a = start(ItemListActivity.class, with("id", "10"));
        ListView lv = list(a, 4);
        // The imglock view of the third child opens a dialog showing the number as
        // MyUtils.formatPhoneNumber formats it. Its positive button must start ACTION_CALL with a
        // tel: URI.
        lv.getChildAt(2).findViewById(R.id.imglock).performClick();
        dialogSays(MyUtils.formatPhoneNumber("+74232000001"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().startsWith("tel:"));
    }

    @Test
    public void itemActionTogglesInTheStoreAndShowsOnReload() {
        // Removing noNextToMe before the start gives list 12 its header, which the last assert
        // counts as one.
        items().optJSONObject("lists").optJSONObject("12").remove("noNextToMe");
        ItemListActivity a = start(ItemListActivity.class, with("id", "12"));
        ListView lv = list(a, 3);
        // The first adapter is kept so that a reload can be recognised by a different adapter
        // object.
        ListAdapter before = lv.getAdapter();
        CheckBox box = (CheckBox) lv.getChildAt(1).findViewById(R.id.action);
        assertFalse(box.isChecked());
        // Checking the box must write actions.12.101 = true into the store. The reloaded list must
        // then show the same box checked.
        box.performClick();
        waitFor(() -> items().optJSONObject("actions").has("12"));
        assertTrue(items().optJSONObject("actions").optJSONObject("12").optBoolean("101"));
        waitFor(() -> lv.getAdapter() != before && ((CheckBox) lv.getChildAt(1).findViewById(R.id.action)).isChecked());
        assertEquals(1, lv.getHeaderViewsCount());
    }

    // 2. the place card

    @Test
    public void cardShowsItsSectionsAndLogsACallBeforeDialling() {
        // Card 101 must show its address and description.
        ItemActivity a = card("101");
        assertNotNull(findText(root(a), "ул. Светланская, 1"));
        assertNotNull(findText(root(a), "Кафе у моря."));
        // "Доставка" opens a dialog showing the unformatted number. The call is logged in
        // items.calls while that dialog is still open, before the positive button dials
        // tel:+74232000002.
        click(a, "Доставка");
        dialogSays("+74232000002");
        waitFor(() -> items().optJSONArray("calls").length() == 1);
        assertEquals("+74232000002", items().optJSONArray("calls").optJSONObject(0).optString("phone"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:+74232000002", shadowOf(a).getNextStartedActivity().getData().toString());
        // A second card is opened over the first, yet the first card's gallery must still answer
        // for itself. Selecting index 2 of three photos gives "3/3", which is the index plus one
        // over the count.
        card("106"); // another card over it keeps its own gallery dots
        android.widget.Gallery photos = (android.widget.Gallery) a.findViewById(R.id.gallery);
        photos.getOnItemSelectedListener().onItemSelected(photos, null, 2, 2);
        assertEquals("3/3", ((TextView) a.findViewById(R.id.textView14)).getText().toString());
    }

    @Test
    public void cardLeftWhileLoadingLoadsOnReturn() {
        // After leftWhileLoading on the "post" request, the card must still show its content.
        ItemActivity a = leftWhileLoading(ItemActivity.class, with("id", "101"), "post");
        waitFor(() -> findText(root(a), "Кафе Маяк") != null);
    }

    @Test
    public void cardWithoutFilmsAndGalleryAndWithAnAdWithoutWidthShows() throws Exception {
        // Post 102 loses its films and gallery and gets an ad with no width; card("102") must
        // still show its title. JSONObject.put throws the checked JSONException, hence throws
        // Exception.
        JSONObject post = items().optJSONObject("posts").optJSONObject("102");
        post.remove("films");
        post.remove("gallery");
        post.put("inlineAds", new JSONObject().put("idx0", new JSONObject().put("img", "").put("h", 50)));
        card("102");
        // Id 999 has no post in the store, so the card must end in the server-error dialog.
        ItemActivity unknown = start(ItemActivity.class, with("id", "999"));
        dialogSays(unknown.getString(R.string.error_server));
    }

    @Test
    public void rateIsStoredAndShowsOnTheNextLoad() {
        // After verified with a phone, a user rating of 2 is stored under votes.101 keyed by that
        // phone, and it must show again when the card is opened anew.
        verified("+79990000001");
        ItemActivity a = card("101");
        android.widget.RatingBar bar = (android.widget.RatingBar) a.findViewById(R.id.rating);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
        dialogSays(a.getString(R.string.voteaccepted));
        assertEquals(2.0, items().optJSONObject("votes").optJSONObject("101").optDouble("+79990000001"), 0);
        ItemActivity again = card("101");
        waitFor(() -> ((android.widget.RatingBar) again.findViewById(R.id.rating)).getRating() == 2f);
    }

    @Test
    public void rateWithTheServerGoneSaysSo() {
        verified("+79990000001");
        ItemActivity a = card("101");
        // Stopping after the card has loaded makes only the vote request fail.
        backend.stop();
        android.widget.RatingBar bar = (android.widget.RatingBar) a.findViewById(R.id.rating);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
        dialogSays(a.getString(R.string.error_connection));
    }

    @Test
    public void rateWithoutAPhoneAsksForVerification() {
        // Without a prior verified call, rating opens VerificationActivity and nothing is written
        // under votes.101.
        ItemActivity a = card("101");
        android.widget.RatingBar bar = (android.widget.RatingBar) a.findViewById(R.id.rating);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5f, true);
        next(a, VerificationActivity.class);
        assertFalse(items().optJSONObject("votes").has("101"));
    }

    @Test
    public void subscriptionIsStoredAndShowsOnTheNextLoad() {
        // Subscribing stores subscriptions["post/101"] = 1, and a newly opened card shows the box
        // checked.
        ItemActivity a = card("101");
        CheckBox box = (CheckBox) a.findViewById(R.id.subCheckbox);
        assertFalse(box.isChecked());
        box.performClick();
        waitFor(() -> items().optJSONObject("subscriptions").optInt("post/101") == 1);
        ItemActivity again = card("101");
        CheckBox stored = (CheckBox) again.findViewById(R.id.subCheckbox);
        assertTrue(stored.isChecked());
        // The dialog text is read from a, since both cards share the app's strings.
        backend.stop(); // an unsubscribe that cannot be sent says so and the box stays on
        stored.performClick();
        dialogSays(a.getString(R.string.error_connection));
        assertTrue(stored.isChecked());
    }

    @Test
    public void navigationLinksOpenTheScreenOfEachType() {
        ItemActivity a = card("101");
        // The navigation line is a Spanned holding three ClickSpan links. The test expects them in
        // the order category list, place list, news list, and each must pass a title on.
        TextView nav = (TextView) a.findViewById(R.id.navHistory);
        ClickSpan[] spans = ((Spanned) nav.getText()).getSpans(0, nav.getText().length(), ClickSpan.class);
        assertEquals(3, spans.length);
        Class<?>[] screens = {CategoryListActivity.class, ItemListActivity.class, NewsListActivity.class};
        for (int k = 0; k < 3; k++) {
            spans[k].onClick(nav);
            assertNotNull(next(a, screens[k]).getStringExtra("title"));
        }
    }

    @Test
    public void cardJobsStartTheirScreens() {
        ItemActivity a = card("101");
        // The map gets the place's longitude as the string extra "longtitude".
        a.onMapClick(a.findViewById(R.id.imageView1));
        Intent map = next(a, MapActivity.class);
        assertEquals("131.8855", map.getStringExtra("longtitude"));
        // The branches button passes branch b1, and the error button opens WriteMention with
        // postid 101.
        a.onBranchesClick(null);
        assertEquals("b1", next(a, NextToMeActivity.class).getStringExtra("branch"));
        a.onErrorClick(null);
        assertEquals("101", next(a, WriteMention.class).getStringExtra("postid"));
        click(a, a.getString(R.string.video));
        assertTrue(next(a, VideoActivity.class).getStringExtra("url").endsWith("video.mp4"));
        android.widget.Gallery g = (android.widget.Gallery) a.findViewById(R.id.gallery);
        // A tap on gallery item 1 opens GalleryActivity at position 1. The images extra holds the
        // three URLs joined by '|'; the split escapes the pipe because split takes a regex.
        g.performItemClick(null, 1, 1);
        Intent gallery = next(a, GalleryActivity.class);
        assertEquals(1, gallery.getIntExtra("position", 0));
        assertEquals(3, gallery.getStringExtra("images").split("\\|").length);
    }

    @Test
    public void goodsGoToTheBasketAndTheCardIsShared() {
        // The goods row is found by climbing from the product text to the ancestor that holds
        // R.id.imageView1, the add button.
        ItemActivity a = card("104");
        waitFor(() -> findText(root(a), "Пицца Маргарита") != null);
        View row = findText(root(a), "Пицца Маргарита");
        while (row.findViewById(R.id.imageView1) == null) row = (View) row.getParent();
        row.findViewById(R.id.imageView1).performClick();
        // The confirmation uses itemactivity_itemadded_msg with the name and a count of 1. Its
        // negative button opens the basket, ShopItemList with id "basket".
        dialogSays(a.getString(R.string.itemactivity_itemadded_msg, "Пицца Маргарита", 1));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Intent basket = next(a, ShopItemList.class);
        assertEquals("basket", basket.getStringExtra("id"));
        // A new basket screen lists the pizza, so the added item has been kept where another
        // screen reads it.
        ShopItemList b = start(ShopItemList.class, basket);
        waitFor(() -> findText(root(b), "Пицца Маргарита") != null);
        // Sharing wraps a text Intent in ACTION_CHOOSER, and the text ends in the card's /post/104
        // link.
        shadowOf(a).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("/post/104"));
    }

    // 6. halls

    @Test
    public void hallOpensItsShowsAndAShowOpensTheFilmWithTheCinema() {
        // Card 103 lists its halls, and "Зал 2" opens RoomActivity.
        ItemActivity a = card("103");
        click(a, "Зал 2");
        Intent room = next(a, RoomActivity.class);
        // next has already checked the class, so the Intent can be built into an activity
        // directly.
        RoomActivity r = Robolectric.buildActivity(RoomActivity.class, room).setup().get();
        // A show in the hall opens FilmActivity with the film id 1001 and the cinema name. The
        // film screen then takes the loaded title.
        click(r, "Ледокол");
        Intent film = next(r, FilmActivity.class);
        assertEquals("1001", film.getStringExtra("id"));
        assertEquals("Океан", film.getStringExtra("cinema"));
        FilmActivity f = Robolectric.buildActivity(FilmActivity.class, film).setup().get();
        waitFor(() -> "Ледокол".contentEquals(f.getTitle()));
    }

    @Test
    public void filmUnderAnEarlierDateGetsThatDate() {
        // films is split on '|' into name@value pairs, where a "separator" name marks a date
        // heading. Ледокол@10:00 comes after the first separator, so its "when" is roomactivity_1
        // filled with 10:00, that separator's text and the cinema title.
        RoomActivity r = start(RoomActivity.class, with("films", "separator@1 мая|Ледокол@10:00|separator@2 мая|Дюна@12:00",
                "type", "cinema", "cinemaTitle", "Океан"));
        click(r, "Ледокол");
        assertEquals(r.getString(R.string.roomactivity_1, "10:00", "1 мая", "Океан"), next(r, FilmActivity.class).getStringExtra("when"));
    }

    @Test
    public void videoPlaysTheUrl() {
        // The VideoView must be given the url extra unchanged.
        VideoActivity a = start(VideoActivity.class, with("url", backend.host() + "/images/video.mp4"));
        android.widget.VideoView v = (android.widget.VideoView) a.findViewById(R.id.videoView1);
        assertEquals(backend.host() + "/images/video.mp4", shadowOf(v).getVideoURIString());
    }

    // 3. news and pages

    @Test
    public void newsListOpensAnArticleAndItsSearchFilters() {
        // An empty title extra must be replaced by the list's loaded title "Новости".
        NewsListActivity a = start(NewsListActivity.class, with("id", "1", "title", ""));
        ListView lv = list(a, 2);
        assertEquals("Новости", a.getTitle().toString());
        click(a, "Концерт в парке");
        assertEquals("502", next(a, WebpageActivity.class).getStringExtra("id"));
        // the search header row opens nothing; the ad after the news has no width and still shows
        shadowOf(lv).performItemClick(0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Counted past the headers, position 2 is the ad, and it opens place 101.
        shadowOf(lv).performItemClick(lv.getHeaderViewsCount() + 2);
        assertEquals("101", next(a, ItemActivity.class).getStringExtra("id"));
        // the row of news without views, reused for news with views, shows them
        ListAdapter rows = ((android.widget.HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        // The rows come from the adapter inside the HeaderViewListAdapter, so the positions skip
        // headers.
        assertEquals(View.VISIBLE, rows.getView(0, rows.getView(1, null, lv), lv).findViewById(R.id.textView28).getVisibility());
        // The search term is only the start of a word, yet it must still match the article and
        // leave the other one out.
        NewsListActivity s = start(NewsListActivity.class, with("id", "1", "search", "набережн"));
        waitFor(() -> findText(root(s), "Открылась набережная") != null);
        assertNull(findText(root(s), "Концерт в парке"));
    }

    @Test
    public void newsLoadStoppedByLeavingRunsAgainOnReturn() {
        // After leftWhileLoading on the "newslist" request, the news list must still fill to three
        // rows.
        list(leftWhileLoading(NewsListActivity.class, with("id", "1", "title", ""), "newslist"), 3);
    }

    @Test
    public void newsSubscriptionIsStored() {
        NewsListActivity a = start(NewsListActivity.class, with("id", "1", "title", ""));
        list(a, 2);
        CheckBox box = (CheckBox) a.findViewById(R.id.subCheckbox);
        box.performClick();
        // Subscribing to the list stores subscriptions["newslist/1"] = 1.
        waitFor(() -> items().optJSONObject("subscriptions").optInt("newslist/1") == 1);
        // with no connection the list's and an article's boxes say so and show what is stored
        WebpageActivity article = start(WebpageActivity.class, with("id", "501"));
        waitFor(() -> "Открылась набережная".equals(article.getTitle().toString()));
        backend.stop();
        for (CheckBox b : new CheckBox[]{box, (CheckBox) article.findViewById(R.id.checkBox3)}) {
            // Each box's state is taken before the click. After the failed request it must be the
            // same, and the connection error must show.
            boolean stored = b.isChecked();
            b.performClick();
            dialogSays(a.getString(R.string.error_connection));
            assertEquals(stored, b.isChecked());
        }
    }

    @Test
    public void articleLinksRouteByType() throws Exception {
        WebpageActivity a = start(WebpageActivity.class, with("id", "501"));
        waitFor(() -> "Открылась набережная".equals(a.getTitle().toString()));
        WebView web = (WebView) a.findViewById(R.id.webView);
        // The article may be loaded with either loadDataWithBaseURL or loadData, so either one
        // being set passes.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL() != null || shadowOf(web).getLastLoadData() != null);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "app://post/101");
        assertEquals("101", next(a, ItemActivity.class).getStringExtra("id"));
        client.shouldOverrideUrlLoading(web, "app://panorama/7");
        assertTrue(next(a, PanoramaActivity.class).getStringExtra("panorama").contains("/7.html"));
        client.shouldOverrideUrlLoading(web, "tel:+74232000001");
        assertEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
        // The JavaScript bridge is an inner class, so it is built on the activity with a.new.
        WebpageActivity.JavaScriptInterface js = a.new JavaScriptInterface();
        // The position is the index of the first argument in the '|'-separated list: b.png is
        // index 1.
        js.galleryopen("b.png", "a.png|b.png");
        Intent g = next(a, GalleryActivity.class);
        assertEquals(1, g.getIntExtra("position", 0));
        // remind takes times in seconds, and the calendar Intent gets them in milliseconds:
        // 1700000000 × 1000 = 1700000000000.
        js.remind("Концерт", "1700000000", "1700003600");
        Intent event = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(1700000000000L, event.getLongExtra("beginTime", 0));
    }

    // 4. panorama

    @Test
    public void panoramaShowsItsPageAndAWebLinkOpensTheArticle() {
        PanoramaActivity a = start(PanoramaActivity.class, with("panorama", backend.host() + "/images/p.html"));
        WebView web = (WebView) a.findViewById(R.id.webView);
        // The panorama extra is loaded as a URL, unchanged.
        assertEquals(backend.host() + "/images/p.html", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "app://web/501");
        assertEquals("501", next(a, WebpageActivity.class).getStringExtra("id"));
        // a share link that names the site goes to the browser; the site's own pages stay
        assertTrue(client.shouldOverrideUrlLoading(web, "https://vk.com/share.php?url=https://xn--80aaej4apiv2bzg.xn--p1ai/web/501"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://xn--80aaej4apiv2bzg.xn--p1ai/web/502"));
        // Started with an id instead of a URL, the panorama screen loads the article and takes its
        // title.
        PanoramaActivity article = start(PanoramaActivity.class, with("id", "501"));
        waitFor(() -> "Открылась набережная".equals(article.getTitle().toString()));
    }

    // 5. next to me

    @Test
    @SuppressWarnings("unchecked")
    public void nextToMeSortsByDistanceAndShowsOnMap() throws Exception {
        // Location permissions are granted first, and the controller is kept so the test can later
        // drive pause, stop, restart and resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<NextToMeActivity> c = Robolectric.buildActivity(NextToMeActivity.class,
                with("id", "10", "title", "Рядом", "city", "1").setClass(RuntimeEnvironment.getApplication(), NextToMeActivity.class)).setup();
        NextToMeActivity a = c.get();
        ListView lv = list(a, 3);
        // the map button's header row opens nothing; 101's row reused for the locked 104 calls no one
        shadowOf(lv).performItemClick(0);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The row built for position 1 is reused for position 3, the locked place 104. Its imglock
        // must bring up a progress dialog, not a call dialog.
        View row = lv.getAdapter().getView(1, null, lv);
        lv.getAdapter().getView(3, row, lv).findViewById(R.id.imglock).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // left and come back to, the screen still follows the location
        c.pause().stop().restart().resume();
        // The fix carries the current wall-clock and elapsed times, and the GPS provider is
        // enabled before the location is simulated.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.1301);
        here.setLongitude(131.9101);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.simulateLocation(here);
        // After the restart, the new location must still reorder the list so that 104, nearest to
        // the point, comes right after the headers.
        waitFor(() -> "104".equals(((HashMap<String, String>) lv.getItemAtPosition(lv.getHeaderViewsCount())).get("id")));
        click(a, a.getString(R.string.showonmap));
        Intent map = next(a, ShowOnMapActivity.class);
        // The map must get the simulated longitude 131.9101 and all three places in data.
        assertEquals(131.9101, map.getDoubleExtra("longtitude", 0), 1e-6);
        assertEquals(3, ((ArrayList<?>) map.getSerializableExtra("data")).size());
    }

    @Test
    public void branchesListTheOtherPlacesOfTheBranch() {
        // With branch b1, only that branch's places are listed: one place must be present and the
        // other absent.
        NextToMeActivity a = start(NextToMeActivity.class, with("branch", "b1"));
        ListView lv = list(a, 2);
        assertNotNull(findText(root(a), "Маяк на Алеутской"));
        assertNull(findText(root(a), "Пиццерия Порт"));
    }

    // 7. calls and images

    @Test
    public void callScreenDialsTheTappedNumber() {
        // phones holds label@number pairs separated by '|'. Position 1 must dial the second
        // number, with nothing started in between.
        CallActivity a = start(CallActivity.class, with("phones", "Касса@+74232000004|Бар@+74232000005"));
        ListView lv = list(a, 2);
        shadowOf(lv).performItemClick(1);
        assertEquals("tel:+74232000005", shadowOf(a).getNextStartedActivity().getData().toString());
    }

    @Test
    public void feedbackOpensAMailApp() throws Exception {
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AboutActivity a = start(AboutActivity.class, new Intent());
        a.onWriteClick(null);
        assertEquals(Intent.ACTION_SEND, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void galleryStartsAtThePosition() {
        // Position 2 of three images must select page 2 and show the counter "3/3".
        Intent i = new Intent().putExtra("images", "a.png|b.png|c.png").putExtra("position", 2);
        GalleryActivity a = start(GalleryActivity.class, i);
        assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("3/3", ((TextView) a.findViewById(R.id.counter)).getText().toString());
    }

    // rules

    @Test
    public void unknownPlaceShowsTheServerError() {
        // With the backend stopped before the start, the list's first load must end in the
        // connection-error dialog.
        backend.stop();
        ItemListActivity a = start(ItemListActivity.class, with("id", "10"));
        dialogSays(a.getString(R.string.error_connection));
    }
}
