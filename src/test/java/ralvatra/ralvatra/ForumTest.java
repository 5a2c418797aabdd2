/*
 * Exercises the forum, comments, mention and complaint screens in Robolectric against the backend
 * from AppTestCase and asserts on the "forum" part of its store. Screens are built through start,
 * which records each controller in started, so destroyScreens can end them after every test.
 * Helpers wait on the main looper for text (shows), list positions (position, tapRow) or dialogs
 * (expectDialog, menu), take started intents with next and give results back with receiveResult.
 * The verified override also marks the forum rules as shown, so posting screens go straight to
 * sending. Photos come from copying a PNG under stubs/backend/images to a temp file and returning
 * it as the picker's result.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meetme.android.horizontallistview.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import nl.changer.polypicker.ImagePickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumTest extends AppTestCase {
    /**
     * Controllers of every screen opened through start or leftWhileLoading. JUnit makes a new test
     * instance per test method, so the list starts empty in each test.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /** ForumThread polls on a timer until it is destroyed. */
    @After
    public void destroyScreens() {
        // Steps go pause, stop, destroy in lifecycle order. Screens that went through
        // backAfterLeaving were resumed again before being returned, so the same order holds for
        // them.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /**
     * Sets the screen class on the given intent itself, so callers pass a bare Intent holding only
     * extras; the caller's intent object is changed by setClass.
     */
    private <T extends Activity> T start(Class<T> screen, Intent extras) {
        ActivityController<T> c = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        started.add(c);
        return c.get();
    }

    /** A user who passed phone verification and has seen the forum rules. */
    @Override
    protected void verified(String phone) {
        // The parent sends checkPhone and checkKey and registers the returned key for this phone.
        super.verified(phone);
        // commit writes synchronously, so the rules flag is in place before the next screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isForumRulesShowed", true).commit();
    }

    private JSONObject forum() {
        // optJSONObject gives null when the store has no "forum", and callers would then fail on
        // their first lookup.
        return backend.store.optJSONObject("forum");
    }

    /** Waits until the dialog showing last has this message. */
    private static void expectDialog(String message) {
        // Matches by message text, so a showing dialog with another message keeps waiting until it
        // is replaced or the ten seconds run out.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    private static JSONObject last(JSONArray a) throws Exception {
        // Expects a non-empty array; tests use it to read the entry the screen under test just
        // added.
        return a.getJSONObject(a.length() - 1);
    }

    private static View content(Activity a) {
        // The content frame leaves out the window decor, so text found below it belongs to the
        // screen's own layout.
        return a.findViewById(android.R.id.content);
    }

    private static TextView shows(Activity a, String text) {
        // Waits for the text first, then returns the TextView showing it, so callers can reach the
        // row through its parents.
        waitFor(() -> findText(content(a), text) != null);
        return findText(content(a), text);
    }

    private static void send(Activity a, String message, int field) {
        ((EditText) a.findViewById(field)).setText(message);
        // The send control is found by its label; if no view shows that text, findText returns
        // null and the click throws.
        findText(content(a), a.getString(R.string.send)).performClick();
    }

    /** Taps the list row of the thread or post with this title or text, shown or not. */
    private static void tapRow(ListView lv, Activity a, String text) {
        // Goes by the adapter's items rather than by laid-out views, so a row scrolled out of
        // sight can still be tapped.
        waitFor(() -> position(lv, text) >= 0);
        shadowOf(lv).performItemClick(position(lv, text));
    }

    /**
     * A thread matches by "title" and a post by "messager"; items that are not JSONObject, such as
     * null header items, never match, and the first match wins.
     */
    private static int position(ListView lv, String text) {
        for (int i = 0; i < lv.getCount(); i++) {
            Object item = lv.getItemAtPosition(i);
            if (item instanceof JSONObject && (text.equals(((JSONObject) item).optString("messager"))
                    || text.equals(((JSONObject) item).optString("title")))) return i;
        }
        return -1;
    }

    private static ShadowAlertDialog menu() {
        // Waits for an alert that has list items, which tells a row's item menu apart from a plain
        // message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void confirm() {
        // Clicks at once without waiting, so callers use it only after the dialog is known to
        // show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Intent next(Activity a, Class<?> screen) {
        // Unlike BulletinsTest's next there is no null check, so a missing start fails on
        // getComponent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps the strip's "add photo" cell and picks a photo written to a temp file; it shows in the strip. */
    private static void attachPhoto(Activity a) throws Exception {
        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.images);
        // The cell count is taken before picking, since the new cell may appear only after the
        // picked file has been handled.
        int cells = strip.getAdapter().getCount();
        pickPhoto(a);
        waitFor(() -> strip.getAdapter().getCount() == cells + 1);
    }

    private static void pickPhoto(Activity a) throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // The path is relative to the working directory the tests run in; copying keeps the source
        // file untouched.
        Files.copy(Paths.get("stubs/backend/images/forum.png"), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        HorizontalListView strip = (HorizontalListView) a.findViewById(R.id.images);
        int cells = strip.getAdapter().getCount();
        // The last cell of the strip is the add-photo cell. Its view is built through getView and
        // its image view clicked, which runs the click listener the adapter set on it.
        strip.getAdapter().getView(cells - 1, null, strip).findViewById(R.id.imageView1).performClick();
        Intent picker = next(a, ImagePickerActivity.class);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[]{Uri.parse(photo.getPath())}));
    }

    /** The progress dialog shown last. */
    private static Dialog loadingDialog() {
        // Assumes at least one progress dialog has been shown; otherwise the backward walk passes
        // index 0 and get(-1) throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) if (shown.get(i) instanceof ProgressDialog) return shown.get(i);
    }

    /** As AppTestCase's, with the screen stopped after the test. */
    @Override
    protected <T extends Activity> T leftWhileLoading(Class<T> screen, Intent extras, String type) {
        // Same holding as the parent's version, but the controller also goes into started so
        // destroyScreens ends it.
        CountDownLatch held = held(type, r -> true);
        ActivityController<T> c = Robolectric.buildActivity(screen, extras.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        started.add(c);
        return backAfterLeaving(c, held);
    }

    @Test
    public void loadsCutShortByLeavingRunAgainOnReturn() {
        // Each of the three screens is left while its load type is held; the content checked after
        // return shows the load ran again.
        shows(leftWhileLoading(ForumList.class, new Intent().putExtra("id", "1"), "getThreads"), "Пробки на мосту");
        shows(leftWhileLoading(ForumThread.class, new Intent().putExtra("id", "11"), "getThread"), "Утром мост стоит в обе стороны.");
        EditText text = (EditText) leftWhileLoading(WriteMention.class, new Intent().putExtra("id", "1"), "getMention").findViewById(R.id.editText1);
        // WriteMention's hint comes from the getMention reply, so the hint text shows that load
        // completed.
        waitFor(() -> "Что нам рассказать в новостях?".equals(String.valueOf(text.getHint())));
    }

    @Test
    public void failedUploadsAndSettingsTellTheConnectionError() throws Exception {
        verified("+79990000001");
        // Every form is opened while the backend still runs, so only the later uploads and the
        // setting change meet the stopped backend.
        Activity[] forms = {start(AddComment.class, new Intent().putExtra("id", "post1")), start(ForumReply.class, new Intent().putExtra("id", "2")),
                start(WriteMention.class, new Intent().putExtra("postid", "5").putExtra("posttitle", "Кафе Уют"))};
        ForumSettings settings = start(ForumSettings.class, new Intent().putExtra("thread", "10").putExtra("current", 0));
        backend.stop();
        for (Activity a : forms) {
            // Picking a photo starts its upload at once, which now fails with the connection
            // error.
            pickPhoto(a);
            expectDialog(a.getString(R.string.error_connection));
        }
        ((CheckBox) settings.findViewById(R.id.CheckBox01)).performClick();
        expectDialog(settings.getString(R.string.error_connection));
    }

    @Test
    public void inlineAdsWithoutAWidthShowInTheLists() throws Exception {
        // The ad has a height but no width; each list gets its contents through the "data" extra
        // as a JSON string with "inlineAds" and "data" keys.
        JSONObject ads = new JSONObject().put("idx0", new JSONObject().put("img", "").put("h", 100));
        JSONObject thread = new JSONObject().put("id", "10").put("title", "Где купить ёлку?").put("username", "Иван").put("time", "вчера").put("count", "5");
        shows(start(ForumList.class, new Intent().putExtra("id", "1")
                .putExtra("data", new JSONObject().put("inlineAds", ads).put("data", new JSONArray().put(thread)).toString())), "Где купить ёлку?");
        JSONObject post = new JSONObject().put("id", 1).put("username", "Иван").put("time", "вчера").put("messager", "На рынке.");
        shows(start(ForumThread.class, new Intent().putExtra("id", "10")
                .putExtra("data", new JSONObject().put("inlineAds", ads).put("data", new JSONArray().put(post)).toString())), "На рынке.");
    }

    @Test
    public void commentsListShowsTheDiscussionAndReloadsAfterAddComment() throws Exception {
        CommentsListActivity a = start(CommentsListActivity.class, new Intent().putExtra("id", "post1").putExtra("title", "Отзывы"));
        shows(a, "Долго ждали заказ.");
        // Only comments of discussion post1 show, not those of other discussions.
        assertNull(findText(content(a), "Хороший фильм."));
        shadowOf(a).clickMenuItem(R.id.action_reply);
        Intent add = next(a, AddComment.class);
        assertEquals("post1", add.getStringExtra("id"));
        // A new comment is put into the store before the result comes back, so seeing it proves
        // the list reloads on RESULT_OK.
        forum().getJSONArray("comments").put(new JSONObject().put("id", 9).put("discussion", "post1")
                .put("username", "Иван").put("time", "сегодня").put("messager", "Новый отзыв"));
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
        shows(a, "Новый отзыв");
    }

    @Test
    public void addCommentSendsTheTextWithAnUploadedPhoto() throws Exception {
        verified("+79990000001");
        AddComment a = start(AddComment.class, new Intent().putExtra("id", "post1"));
        attachPhoto(a);
        send(a, "Отличное место", R.id.editText1);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject c = last(forum().getJSONArray("comments"));
        assertEquals("post1", c.getString("discussion"));
        assertEquals("Отличное место", c.getString("messager"));
        // The uploaded photo is served back with exactly the bytes of the source PNG.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/images/forum.png")), served(c.getJSONArray("images").getString(0)));
    }

    @Test
    public void addCommentWithoutAPhoneAsksForVerification() throws Exception {
        AddComment a = start(AddComment.class, new Intent().putExtra("id", "film7"));
        // Without a verified phone, sending opens verification instead of posting.
        send(a, "Хорошо", R.id.editText1);
        next(a, VerificationActivity.class);
        // The store's comment count stays at four, so nothing was sent.
        assertEquals(4, forum().getJSONArray("comments").length());
    }

    @Test
    public void forumListShowsASectionSubscribesAndOpensThreads() throws Exception {
        ForumList a = start(ForumList.class, new Intent().putExtra("id", "1").putExtra("title", "Форум"));
        // The refreshing widget wraps a plain ListView; tapRow needs that inner list.
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.emptylinear)).getRefreshableView();
        shows(a, "Пробки на мосту");
        assertNull(findText(content(a), "Зимняя резина"));
        CheckBox subscribe = (CheckBox) a.findViewById(R.id.subCheckbox);
        subscribe.performClick();
        // The store's "forumlist:1" counter reaching 1 shows the subscription request landed.
        waitFor(() -> forum().optJSONObject("subscriptions").optInt("forumlist:1") == 1);
        // From here every subscribe reply is an error status whose message the screen shows in a
        // dialog.
        backend.on("subscribe", r -> "{\"status\":\"error\",\"message\":\"Нет\"}");
        subscribe.performClick(); // refused: the box shows the subscription still on
        expectDialog("Нет");
        assertTrue(subscribe.isChecked());
        tapRow(lv, a, "Где купить ёлку?");
        // The thread intent carries the thread's id as a string extra.
        Intent thread = next(a, ForumThread.class);
        assertEquals("10", thread.getStringExtra("id"));
        shadowOf(a).clickMenuItem(R.id.action_reply);
        assertEquals("1", next(a, ForumReply.class).getStringExtra("id"));
        // A new thread is stored in section 1 before the result returns, so its showing proves the
        // list reloads after RESULT_OK.
        forum().getJSONArray("threads").put(new JSONObject().put("id", "50").put("section", "1").put("title", "Новая тема").put("user", "2"));
        shadowOf(a).receiveResult(thread, Activity.RESULT_OK, null);
        shows(a, "Новая тема");
    }

    @Test
    public void forumSearchFindsThreadsByTheirPosts() {
        ForumList section = start(ForumList.class, new Intent().putExtra("id", "1").putExtra("title", "Форум"));
        // The search menu item opens a dialog whose view is the query field; confirming starts a
        // new ForumList.
        shadowOf(section).clickMenuItem(R.id.action_search);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("вокзал");
        confirm();
        // Idling runs the confirm click's queued work, so the started intent is there for next.
        shadowOf(Looper.getMainLooper()).idle();
        ForumList a = start(ForumList.class, next(section, ForumList.class));
        shows(a, "Где купить ёлку?");
        // The search results screen takes the search string as its title.
        assertEquals(a.getString(R.string.search), a.getTitle().toString());
        assertNull(findText(content(a), "Пробки на мосту"));
    }

    @Test
    public void favouritesHideARemovedThreadAndOpenTheRightOne() throws Exception {
        verified("+79990000001");
        // Id "fav" selects the favourites list, which here needs a verified user.
        ForumList a = start(ForumList.class, new Intent().putExtra("id", "fav"));
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.emptylinear)).getRefreshableView();
        // The title's grandparent is the row that holds the remove button.
        View row = (View) shows(a, "Зимняя резина").getParent().getParent();
        row.findViewById(R.id.imageButton).performClick();
        confirm();
        waitFor(() -> findText(content(a), "Зимняя резина") == null);
        // After the removal, the stored favourites map is exactly {"12":1}.
        assertEquals("{\"12\":1}", PreferenceManager.getDefaultSharedPreferences(a).getString("forumfavorites", ""));
        // Tapping another row must open that row's own thread, id 10.
        tapRow(lv, a, "Где купить ёлку?");
        assertEquals("10", next(a, ForumThread.class).getStringExtra("id"));
    }

    @Test
    public void ownListShowsPrivateThreads() {
        verified("+79990000001");
        // Id "0" is the own list, which holds the user's private threads and none of the public
        // ones.
        ForumList a = start(ForumList.class, new Intent().putExtra("id", "0"));
        shows(a, "Личное сообщение");
        assertNull(findText(content(a), "Где купить ёлку?"));
    }

    @Test
    public void threadShowsItsPagesPollsAndLinks() throws Exception {
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "10").putExtra("title", "Где купить ёлку?"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // Older pages load as the list lays out with its top rows in view.
        waitFor(() -> {
            // idleFor moves the looper clock 100 ms each round, so delayed list work and the page
            // loads it triggers get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Five posts plus the header rows: the count only matches once every older page has
            // loaded.
            return lv.getAdapter().getCount() == 5 + lv.getHeaderViewsCount();
        });
        forum().getJSONArray("posts").put(new JSONObject().put("id", 106).put("thread", "10").put("user", "1").put("time", "сейчас").put("messager", "Спасибо!"));
        // The update is run directly instead of waiting for the polling timer, picking up the
        // stored post 106.
        a.new ThreadUpdate().execute("");
        waitFor(() -> lv.getAdapter().getCount() == 6 + lv.getHeaderViewsCount());
        TextView title = (TextView) a.findViewById(R.id.forumTitle);
        // The title view joins the thread title and its section name with a newline.
        assertEquals("Где купить ёлку?\nГородской форум", title.getText().toString());
        ((Spanned) title.getText()).getSpans(0, title.length(), ClickSpan.class)[0].onClick(title);
        Intent section = next(a, ForumList.class);
        assertEquals("1", section.getStringExtra("id"));
        assertEquals("Городской форум", section.getStringExtra("title"));
        // the list's own delayed moves (after a page and after the update) go first, or they undo this one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Selecting the last row brings the photo post into view so its row gets laid out.
        lv.setSelection(lv.getCount() - 1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return findText(content(a), "Вот фото с рынка.") != null;
        });
        View photoRow = (View) findText(content(a), "Вот фото с рынка.").getParent();
        HorizontalListView strip = (HorizontalListView) photoRow.findViewById(R.id.images);
        // Tapping the second photo opens the gallery at position 1 with both of the post's images
        // passed as JSON.
        strip.performItemClick(null, 1, 1);
        Intent gallery = next(a, GalleryActivity.class);
        assertEquals(1, gallery.getIntExtra("position", 0));
        assertEquals(2, new JSONArray(gallery.getStringExtra("forumimages")).length());
    }

    /** Moves the list to its top, as a user scrolling up, until it holds this many posts. */
    private static void scrolledUpTo(ListView lv, int posts) {
        waitFor(() -> {
            // setSelection(0) is repeated each round, since reaching the top is what asks for the
            // next older page.
            lv.setSelection(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return lv.getAdapter().getCount() == posts + lv.getHeaderViewsCount();
        });
    }

    @Test
    public void olderPagesLoadAgainAfterAFailedPageAndAfterAReply() throws Exception {
        AtomicInteger pageTwo = new AtomicInteger();
        // The predicate counts only page-2 requests: the first is answered with a body that is not
        // JSON, and later ones go to the normal handler.
        backend.share("getThread", r -> "2".equals(r.param("page")) && pageTwo.getAndIncrement() == 0, r -> "нет ответа");
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "10"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        scrolledUpTo(lv, 5);
        // Exactly two page-2 requests: the failed one and one retry, with no more.
        assertEquals(2, pageTwo.get());
        // the reply screen returns: the thread reloads from its newest page and the older ones load again
        for (int id = 106; id <= 107; id++)
            forum().getJSONArray("posts").put(new JSONObject().put("id", id).put("thread", "10").put("user", "1").put("time", "сейчас").put("messager", "Ответ " + id));
        shadowOf(a).clickMenuItem(R.id.action_reply);
        shadowOf(a).receiveResult(next(a, ForumReply.class), Activity.RESULT_OK, null);
        // Idling lets the result handler start the reload, whose progress dialog loadingDialog
        // then finds.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = loadingDialog();
        waitFor(() -> !loading.isShowing());
        // After the reload from the newest page, scrolling up must load the older pages again, now
        // seven posts with 106 and 107.
        scrolledUpTo(lv, 7);
    }

    @Test
    public void quickSendPostsAndAnEmptyMessageIsRefused() throws Exception {
        verified("+79990000001");
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "11").putExtra("title", "Пробки"));
        shows(a, "Утром мост стоит в обе стороны.");
        // An empty message is refused with a dialog before any request.
        send(a, "", R.id.editText1);
        expectDialog(a.getString(R.string.shortmsg_msg));
        send(a, "Объезжайте по набережной", R.id.editText1);
        shows(a, "Объезжайте по набережной");
        JSONObject post = last(forum().getJSONArray("posts"));
        assertEquals("11", post.getString("thread"));
        // The post is stored under user "1", the id the backend gives this verified phone.
        assertEquals("1", post.getString("user"));
        // the photo reply takes the typed text along and sends it: back in the thread the box is empty
        EditText box = (EditText) a.findViewById(R.id.editText1);
        box.setText("Фото пробки");
        findText(content(a), a.getString(R.string.forumthread_attach)).performClick();
        // Returning RESULT_OK from the photo reply must leave the quick-send box empty.
        shadowOf(a).receiveResult(next(a, ForumReply.class), Activity.RESULT_OK, null);
        assertEquals("", box.getText().toString());
    }

    @Test
    public void postMenuQuotesWritesPrivatelyAndComplains() throws Exception {
        verified("+79990000001");
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "11"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        String post = "Утром мост стоит в обе стороны.";
        tapRow(lv, a, post);
        // An ordinary user's post menu has no delete item.
        assertFalse(Arrays.asList(menu().getItems()).contains(a.getString(R.string.delete)));
        menu().clickOnItem(1);
        Intent quote = next(a, ForumReply.class);
        assertEquals("11", quote.getStringExtra("thread"));
        // Item 1 quotes: the reply screen gets the thread id and the post as JSON.
        assertEquals("201", new JSONObject(quote.getStringExtra("quote")).getString("id"));
        tapRow(lv, a, post);
        menu().clickOnItem(0);
        Intent pm = next(a, ForumReply.class);
        // Item 0 writes privately: thread "0" and a context made of "forum" and the post id.
        assertEquals("0", pm.getStringExtra("thread"));
        assertEquals("forum201", pm.getStringExtra("context"));
        tapRow(lv, a, post);
        // Item 3 complains, after a confirmation; the store then holds the complaint with the post
        // id.
        menu().clickOnItem(3);
        expectDialog("Вы действительно хотите отправить жалобу?");
        confirm();
        expectDialog(a.getString(R.string.complainsent));
        assertEquals("201", forum().getJSONArray("complaints").getJSONObject(0).getString("post"));
    }

    @Test
    public void moderatorDeletesAPostAndTheThreadReloads() throws Exception {
        // This phone's user gets a delete item, placed differently, so the item is found by its
        // text below.
        verified("+79990000002");
        forum().getJSONArray("posts").put(new JSONObject().put("id", 202).put("thread", "11").put("user", "1").put("time", "сейчас").put("messager", "Спам"));
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "11"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        tapRow(lv, a, "Спам");
        menu().clickOnItem(Arrays.asList(menu().getItems()).indexOf(a.getString(R.string.delete)));
        confirm();
        // The post leaves the list only after the thread reloads from the backend.
        waitFor(() -> position(lv, "Спам") < 0);
        assertNull(storedPost(202));
        // The other post still shows, so the reload did not clear the thread.
        assertTrue(position(lv, "Утром мост стоит в обе стороны.") >= 0);
    }

    private Object storedPost(int id) throws Exception {
        JSONArray posts = forum().getJSONArray("posts");
        // org.json getInt also accepts numeric strings, so stored ids of either kind compare.
        for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).getInt("id") == id) return posts.get(i);
        return null;
    }

    @Test
    public void threadSettingsOpenWithTheStoredSubscription() throws Exception {
        verified("+79990000001");
        // The stored subscription level must reach ForumSettings as its "current" extra.
        forum().getJSONObject("subscriptions").put("thread:10:1", 1);
        ForumThread a = start(ForumThread.class, new Intent().putExtra("id", "10"));
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        waitFor(() -> position(lv, "Вот фото с рынка.") >= 0);
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent settings = next(a, ForumSettings.class);
        assertEquals("10", settings.getStringExtra("thread"));
        assertEquals(1, settings.getIntExtra("current", 0));
    }

    @Test
    public void forumSettingsStoresTheChosenLevel() throws Exception {
        verified("+79990000001");
        ForumSettings a = start(ForumSettings.class, new Intent().putExtra("thread", "10").putExtra("current", 0));
        ((CheckBox) a.findViewById(R.id.CheckBox01)).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox1)).isChecked());
        waitFor(() -> forum().optJSONObject("subscriptions").optInt("thread:10:1") == 2);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void forumReplyOpensANewThreadWithAPhoto() throws Exception {
        verified("+79990000001");
        // With "id" the reply screen opens a new thread in that section; editText1 takes the
        // title, editText2 the message.
        ForumReply a = start(ForumReply.class, new Intent().putExtra("id", "2"));
        ((EditText) a.findViewById(R.id.editText1)).setText("Шипы или липучка");
        attachPhoto(a);
        send(a, "Что выбрать?", R.id.editText2);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject thread = last(forum().getJSONArray("threads"));
        assertEquals("2", thread.getString("section"));
        assertEquals("Шипы или липучка", thread.getString("title"));
        JSONObject post = last(forum().getJSONArray("posts"));
        assertEquals(thread.getString("id"), post.getString("thread"));
        // The new thread's first post carries the one attached photo.
        assertEquals(1, post.getJSONArray("images").length());
    }

    @Test
    public void forumReplyQuotesThePostItAnswers() throws Exception {
        verified("+79990000001");
        JSONObject quoted = new JSONObject().put("id", "102").put("user", "2").put("username", "Модератор").put("messager", "На рынке у вокзала.");
        // With a thread and a quote the title field is hidden and the hint names the quoted
        // author.
        ForumReply a = start(ForumReply.class, new Intent().putExtra("thread", "10").putExtra("quote", quoted.toString()));
        assertEquals(View.GONE, a.findViewById(R.id.editText1).getVisibility());
        assertEquals("Ответ для Модератор", ((EditText) a.findViewById(R.id.editText2)).getHint().toString());
        send(a, "Спасибо", R.id.editText2);
        waitFor(a::isFinishing);
        JSONObject post = last(forum().getJSONArray("posts"));
        assertEquals("Спасибо", post.getString("messager"));
        // The stored quote is the author's name, a fixed phrase and a newline followed by the
        // quoted text.
        assertEquals("Модератор пишет:\nНа рынке у вокзала.", post.getString("quote"));
        assertEquals("Модератор", post.getString("quoteauthor"));
    }

    @Test
    public void forumReplySendsAPrivateMessage() throws Exception {
        verified("+79990000001");
        JSONObject quoted = new JSONObject().put("id", "201").put("user", "2").put("username", "Модератор").put("messager", "Утром мост стоит.");
        // Thread "0" with a quote makes a private message: the quote view is hidden and a new
        // thread is made.
        ForumReply a = start(ForumReply.class, new Intent().putExtra("thread", "0").putExtra("quote", quoted.toString()).putExtra("context", "forum201"));
        assertEquals(View.GONE, a.findViewById(R.id.quoteView).getVisibility());
        assertEquals("Личное сообщение для Модератор", ((EditText) a.findViewById(R.id.editText2)).getHint().toString());
        send(a, "Где именно?", R.id.editText2);
        waitFor(a::isFinishing);
        JSONObject thread = last(forum().getJSONArray("threads"));
        // The members are the sender and the quoted user, in that order, and the context is kept.
        assertEquals("[\"1\",\"2\"]", thread.getJSONArray("members").toString());
        assertEquals("forum201", thread.getString("context"));
    }

    @Test
    public void forumReplyRefusesAShortTitleAndAnUnverifiedUser() throws Exception {
        ForumReply a = start(ForumReply.class, new Intent().putExtra("id", "1"));
        // Unverified, sending opens verification first.
        send(a, "Текст", R.id.editText2);
        next(a, VerificationActivity.class);
        verified("+79990000001");
        ((EditText) a.findViewById(R.id.editText1)).setText("Я");
        send(a, "Текст", R.id.editText2);
        // A one-letter title is refused with a dialog, and the thread count stays at four.
        expectDialog(a.getString(R.string.forumreply_1));
        assertEquals(4, forum().getJSONArray("threads").length());
    }

    @Test
    public void writeMentionReportsAnErrorInAPlace() throws Exception {
        verified("+79990000001");
        WriteMention a = start(WriteMention.class, new Intent().putExtra("postid", "5").putExtra("posttitle", "Кафе Уют"));
        // The screen's title is the posttitle extra.
        assertEquals("Кафе Уют", a.getTitle().toString());
        send(a, "Кафе закрылось", R.id.editText1);
        expectDialog("Сообщение передано редакции");
        JSONObject m = last(forum().getJSONArray("mentions"));
        assertEquals("5", m.getString("post"));
        // Without the contact extra the mention is stored with no "contact" key.
        assertFalse(m.has("contact"));
        // The neutral button of the sent dialog finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(a::isFinishing);
    }

    @Test
    public void writeMentionContactsTheOwnerAndReportsPhotos() throws Exception {
        verified("+79990000001");
        WriteMention contact = start(WriteMention.class, new Intent().putExtra("postid", "5").putExtra("posttitle", "Кафе Уют").putExtra("contact", true));
        // With contact set, the screen opens with a notice naming the place.
        expectDialog(String.format(contact.getString(R.string.writemention_msg), "Кафе Уют"));
        send(contact, "Есть ли доставка?", R.id.editText1);
        waitFor(() -> forum().optJSONArray("mentions").length() == 1);
        assertEquals("YES", forum().getJSONArray("mentions").getJSONObject(0).getString("contact"));
        // An "image" extra reports a gallery photo: it is stored as the post with gallery "YES".
        WriteMention gallery = start(WriteMention.class, new Intent().putExtra("image", "77"));
        send(gallery, "Чужое фото", R.id.editText1);
        waitFor(() -> forum().optJSONArray("mentions").length() == 2);
        assertEquals("YES", forum().getJSONArray("mentions").getJSONObject(1).getString("gallery"));
        assertEquals("77", forum().getJSONArray("mentions").getJSONObject(1).getString("post"));
        WriteMention plain = start(WriteMention.class, new Intent().putExtra("id", "1").putExtra("title", "Написать в редакцию"));
        EditText text = (EditText) plain.findViewById(R.id.editText1);
        // A plain write to the editors loads its hint first; an empty message is then refused.
        waitFor(() -> "Что нам рассказать в новостях?".equals(String.valueOf(text.getHint())));
        send(plain, "", R.id.editText1);
        expectDialog(plain.getString(R.string.nothing_to_send));
    }

    @Test
    public void rospotrebnadzorComplaintIsCheckedAndSent() throws Exception {
        verified("+79990000001");
        WriteRosPotrebNadzor a = start(WriteRosPotrebNadzor.class, new Intent().putExtra("post", "5"));
        // A complaint without the sender's details is refused before sending.
        send(a, "Плохо", R.id.complaint);
        expectDialog(a.getString(R.string.writerospotrebnadzor_2));
        int[] fields = {R.id.familyname, R.id.name, R.id.fathername, R.id.address, R.id.email};
        String[] values = {"Иванов", "Иван", "Иванович", "ул. Светланская, 1, кв. 2", "ivan@mail.ru"};
        // Filling all five personal fields lets the complaint go out.
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(fields[i])).setText(values[i]);
        send(a, "Продали просроченный товар", R.id.complaint);
        expectDialog(a.getString(R.string.writerospotrebnadzor_7));
        JSONObject c = forum().getJSONArray("rpn").getJSONObject(0);
        assertEquals("5", c.getString("id"));
        // The stored complaint carries the verified user's phone.
        assertEquals("+79990000001", c.getString("phone"));
        assertEquals("Продали просроченный товар", c.getString("complaint"));
    }
}
