/*
 * Robolectric tests of the service screens reached from the main menu: cinema and films, TV
 * schedule, trains, exchange rates and the bailiffs' debt search. Each test opens a screen with
 * the extras the menu or a previous screen passes, waits for its list or dialog to fill from the
 * backend, acts on rows as a user would, and checks the intents started, the text shown and what
 * the backend's services store or the default preferences now hold. The helpers share one pattern:
 * they poll with waitFor before reading, so assertions are not made against a list or dialog still
 * loading.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestCase {

    /**
     * The part of the backend's store for these services; films, calls and rsspSubscriptions are
     * read from it after an action.
     */
    private JSONObject store() {
        return backend.store.optJSONObject("services");
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass points the given intent at the screen and returns it, so the extras the caller
        // set are kept.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** The screen as the main menu opens it: openActivity's extras. */
    private static Intent menu(String id, String title) {
        // The null extra is cast to String so the call resolves to the String overload of
        // putExtra; the city is always "1".
        return new Intent().putExtra("id", id).putExtra("extra", (String) null).putExtra("title", title).putExtra("city", "1");
    }

    private static ListView list(Activity a, int minCount) {
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        // Waits until an adapter is set and holds at least minCount rows, header views included
        // when the list wraps them.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= minCount);
        return lv;
    }

    /** The adapter row (built as the list builds it) whose JSON has this value under key. */
    private static View row(ListView lv, String key, String value) {
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object item = ad.getItem(i);
            // Each match gets a freshly built row with no view to reuse, so its text reflects the
            // item's current JSON; items that are not JSONObject are skipped.
            if (item instanceof JSONObject && value.equals(((JSONObject) item).optString(key))) return ad.getView(i, null, lv);
        }
        // A missing value fails the test here rather than returning null.
        throw new AssertionError(value + " not in the list");
    }

    /** The alert (not a progress dialog) that shows once the load is done. */
    private static AlertDialog alert() {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise
            // the loading spinner would be taken for the result.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a) {
        // peek leaves the intent in place so the poll can repeat; get then takes it, so a later
        // call sees only later starts.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private void verifiedPhone() {
        // The same number is the key the film's vote is stored under in the rating test.
        verified("+79140000001");
    }

    @Test
    public void aLoadCutShortByLeavingRunsAgainOnReturn() throws Exception {
        // Each screen goes through leftWhileLoading with the request name it loads and must still
        // fill afterwards: at least five rate rows, the film's title, ten schedule rows and three
        // cinema rows.
        list(leftWhileLoading(CoursesActivity.class, menu("1", "Курсы валют"), "course"), 5);
        FilmActivity film = leftWhileLoading(FilmActivity.class, new Intent().putExtra("id", "1001").putExtra("city", "1"), "filmById");
        waitFor(() -> "Ледокол".contentEquals(film.getTitle()));
        list(leftWhileLoading(TVChannelActivity.class, menu("1", "ОТВ-Прим"), "tvchannel"), 10);
        list(leftWhileLoading(NowInCinemaActivity.class, menu("cinema", "Кино"), "nowincinema"), 3);
        // trains: the first load waits for the stations
        CountDownLatch stations = held("getStations", r -> true);
        // The stations latch is handed with the built screen to backAfterLeaving; typing a
        // destination after the return must still yield a train.
        TrainsMain trains = backAfterLeaving(Robolectric.buildActivity(TrainsMain.class,
                menu("", "Электрички").setClass(RuntimeEnvironment.getApplication(), TrainsMain.class)).setup(), stations);
        AutoCompleteTextView to = (AutoCompleteTextView) trains.findViewById(R.id.autoCompleteTextView2);
        waitFor(() -> to.getAdapter() != null);
        to.setText("Уссур");
        list(trains, 1);
    }

    @Test
    public void menuEntriesOpenTheServiceScreens() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // Each pair is a menu label and the simple class name its cell should start; the label
        // also travels as the title extra.
        String[][] entries = {{"Кино", "NowInCinemaActivity"}, {"Телепрограмма", "TVChannelActivity"},
                {"Электрички", "TrainsMain"}, {"Курсы валют", "CoursesActivity"}, {"Долги у приставов", "FSSPSearch"}};
        for (String[] e : entries) {
            waitFor(() -> findText(root, e[0]) != null);
            ((View) findText(root, e[0]).getParent()).performClick();
            // getNextStartedActivity consumes the intent, so each round sees only its own start.
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals("ralvatra.ralvatra." + e[1], next.getComponent().getClassName());
            assertEquals(e[0], next.getStringExtra("title"));
        }
    }

    @Test
    public void cinemaFilmsOpenAFilmAndItsReviews() throws Exception {
        NowInCinemaActivity a = start(NowInCinemaActivity.class, menu("cinema", "Кино"));
        ListView lv = list(a, 3);
        // Row checks: the small text joins genre and length, a later release shows its start date,
        // and textView43 reads " 1" and opens the id film1001.
        View ice = row(lv, "film_id", "1001");
        assertEquals("драма, 115 мин.", ((TextView) ice.findViewById(R.id.smalltext)).getText().toString());
        assertEquals("В прокате с 12 октября", ((TextView) row(lv, "film_id", "1003").findViewById(R.id.text2)).getText().toString());
        assertEquals(" 1", ((TextView) ice.findViewById(R.id.textView43)).getText().toString());
        ice.findViewById(R.id.textView43).performClick();
        assertEquals("film1001", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        // Position 2 of the list opens film 1002 with the city passed along.
        lv.performItemClick(null, 2, 2);
        Intent film = shadowOf(a).getNextStartedActivity();
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        assertEquals("1002", film.getStringExtra("id"));
        assertEquals("1", film.getStringExtra("city"));
    }

    @Test
    public void cinemaListOpensTheTappedCinemaNextToMeAndCalls() throws Exception {
        NowInCinemaActivity a = start(NowInCinemaActivity.class, menu("cinema", "Кино"));
        list(a, 3);
        // button22 switches to the cinema list and stores selectedMode "1" in the default
        // preferences.
        a.findViewById(R.id.button22).performClick();
        ListView lv = list(a, 4);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(a).getString("selectedMode", ""));
        // Position 0 is a header, so clicking it starts nothing; the next-to-me entry, found by
        // its text, opens NextToMeActivity.
        lv.performItemClick(null, 0, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        findText(a.getWindow().getDecorView(), a.getString(R.string.nexttome)).performClick();
        assertEquals(NextToMeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // rows: Океан, Уссури, the ad at idx2, Иллюзион; two headers before them
        lv.performItemClick(null, 3, 3);
        Intent cinema = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), cinema.getComponent().getClassName());
        assertEquals("105", cinema.getStringExtra("id"));
        // The started intent is used to open the card, which must load and show the cinema's name.
        ItemActivity card = start(ItemActivity.class, cinema);
        waitFor(() -> findText(card.getWindow().getDecorView(), "Кинотеатр Уссури") != null);
        lv.performItemClick(null, 5, 5);
        assertEquals("106", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        // imglock on row 103 asks for confirmation; after OK an ACTION_CALL with a tel: URI is
        // started.
        row(lv, "id", "103").findViewById(R.id.imglock).performClick();
        ok(alert());
        Intent call = next(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getDataString().startsWith("tel:"));
        // Океан's row, had it a picture, reused for Уссури shows Уссури's rating
        ((JSONObject) lv.getAdapter().getItem(2)).put("img", backend.host() + "/images/cinema.png");
        // Adapter positions include the two headers, so getItem(2) is Океан and getView(3, …)
        // rebuilds its row for Уссури.
        View reused = lv.getAdapter().getView(3, lv.getAdapter().getView(2, null, lv), lv);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.rating).getVisibility());
    }

    @Test
    public void filmByTitleShowsShowtimesThatOpenTheCinema() throws Exception {
        // A query extra instead of an id makes the screen find the film by title; the query's case
        // differs from the title it ends up with.
        FilmActivity a = start(FilmActivity.class, new Intent().putExtra("query", "время первых").putExtra("city", "1"));
        waitFor(() -> "Время первых".contentEquals(a.getTitle()));
        a.findViewById(R.id.TextView01).performClick();
        assertEquals("film1002", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        // The video action is hidden for this film, and the showtimes carry a Сегодня heading.
        assertEquals(View.GONE, a.findViewById(R.id.actionVideo).getVisibility());
        View root = a.getWindow().getDecorView();
        assertNotNull(findText(root, "Сегодня"));
        ((View) findText(root, "Иллюзион").getParent().getParent()).performClick();
        Intent cinema = next(a);
        assertEquals(ItemActivity.class.getName(), cinema.getComponent().getClassName());
        assertEquals("106", cinema.getStringExtra("id"));
    }

    @Test
    public void filmTrailerInviteAndReviews() throws Exception {
        FilmActivity a = start(FilmActivity.class, new Intent().putExtra("id", "1001").putExtra("city", "1"));
        waitFor(() -> "Ледокол".contentEquals(a.getTitle()));
        // The trailer URL handed to VideoActivity is built from the backend's host.
        a.findViewById(R.id.actionVideo).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(backend.host() + "/images/trailer1001.mp4", video.getStringExtra("url"));
        a.findViewById(R.id.actionInvite).performClick();
        // Item 1 of the invite list is chosen; the shared text names the film, the session's day
        // and time, and the cinema.
        shadowOf(alert()).clickOnItem(1);
        assertEquals("Пойдём в кино на «Ледокол»? Сеанс: Сегодня 21:10, Уссури",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Отзывы (1)", ((TextView) a.findViewById(R.id.TextView01)).getText().toString());
        a.findViewById(R.id.TextView01).performClick();
        assertEquals("film1001", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void filmRatingAndSubscriptionAreStored() throws Exception {
        verifiedPhone();
        FilmActivity a = start(FilmActivity.class, new Intent().putExtra("id", "1001").putExtra("city", "1"));
        waitFor(() -> "Ледокол".contentEquals(a.getTitle()));
        RatingBar bar = (RatingBar) a.findViewById(R.id.rating);
        assertEquals(3.5f, bar.getRating(), 0.01);
        // One DPAD_RIGHT raises the bar by one step from the loaded 3.5; the vote is stored under
        // the phone number at twice the star rating, so 4.0 stars would be stored as 8.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(a.getString(R.string.voteaccepted), shadowOf(alert()).getMessage().toString());
        JSONObject film = store().getJSONArray("films").getJSONObject(0);
        assertEquals(2 * bar.getRating(), film.getJSONObject("votes").getDouble("+79140000001"), 0.01);
        ((CheckBox) a.findViewById(R.id.subCheckbox)).performClick();
        // Ticking subCheckbox adds one subscriber to the store's film, and a fresh screen then
        // loads the box already ticked.
        waitFor(() -> film.optJSONObject("subscribers").length() == 1);
        FilmActivity again = start(FilmActivity.class, new Intent().putExtra("id", "1001").putExtra("city", "1"));
        waitFor(() -> "Ледокол".contentEquals(again.getTitle()));
        CheckBox box = (CheckBox) again.findViewById(R.id.subCheckbox);
        assertTrue(box.isChecked());
        backend.stop(); // an unsubscribe that cannot be sent says so and the box stays on
        box.performClick();
        assertEquals(a.getString(R.string.error_connection), dialogMessage());
        assertTrue(box.isChecked());
    }

    @Test
    public void tvScheduleWithShiftFavouriteNumberHistoryAndCalendar() throws Exception {
        TVChannelActivity a = start(TVChannelActivity.class, menu("1", "ОТВ-Прим"));
        ListView lv = list(a, 10);
        assertEquals("07:00", ((TextView) row(lv, "title", "Утренний эфир").findViewById(R.id.textView2)).getText().toString());
        // the shift: +2 hours, sent with every load
        row(lv, "name", "Установить сдвиг времени").performClick();
        AlertDialog shift = alert();
        ((NumberPicker) shadowOf(shift).getView()).setValue(12);
        // The shift dialog's view is a NumberPicker; value 12 is expected to move 07:00 to 09:00
        // once the list reloads.
        ok(shift);
        waitFor(() -> "09:00".contentEquals(((TextView) row(lv, "title", "Утренний эфир").findViewById(R.id.textView2)).getText()));
        ((CheckBox) row(lv, "fav", "true").findViewById(R.id.subCheckbox)).setChecked(true);
        // The favourite is kept in the default preferences as JSON text keyed by the channel id
        // "1" from the menu extras.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("tvfavorites", "").contains("\"1\":true"));
        row(lv, "button", "true").performClick();
        AlertDialog number = alert();
        ((EditText) shadowOf(number).getView()).setText("27");
        ok(number);
        // The number typed into the dialog's EditText appears in the button row's TextView1.
        assertEquals("27", ((TextView) row(lv, "button", "true").findViewById(R.id.TextView1)).getText().toString());
        // imageView2 on a programme row starts an ACTION_INSERT whose title joins the channel and
        // programme names.
        row(lv, "title", "Утренний эфир").findViewById(R.id.imageView2).performClick();
        Intent event = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("ОТВ-Прим: Утренний эфир", event.getStringExtra("title"));
        row(lv, "history", "true").performClick();
        Intent history = shadowOf(a).getNextStartedActivity();
        // The history row starts the same screen with old set; opening it from that intent must
        // list the past programme Ночные новости.
        assertTrue(history.getBooleanExtra("old", false));
        TVChannelActivity old = start(TVChannelActivity.class, history);
        row(list(old, 4), "title", "Ночные новости");
    }

    @Test
    public void trainsBetweenTwoStationsAndATrainsStops() throws Exception {
        TrainsMain a = start(TrainsMain.class, menu("", "Электрички"));
        AutoCompleteTextView to = (AutoCompleteTextView) a.findViewById(R.id.autoCompleteTextView2);
        waitFor(() -> to.getAdapter() != null);
        to.setText("Уссур");
        ListView lv = list(a, 1);
        // Typing part of the destination fills the list with exactly one train, from 07:15 to
        // 09:50.
        assertEquals(1, lv.getAdapter().getCount());
        View train = lv.getAdapter().getView(0, null, lv);
        assertEquals("07:15", ((TextView) train.findViewById(R.id.textView1)).getText().toString());
        assertEquals("09:50", ((TextView) train.findViewById(R.id.textView2)).getText().toString());
        lv.performItemClick(train, 0, 0);
        TrainDetail detail = start(TrainDetail.class, shadowOf(a).getNextStartedActivity());
        ListView stops = list(detail, 4);
        assertEquals("Поезд 6001", detail.getTitle().toString());
        assertEquals("Остановки: 2", ((TextView) detail.findViewById(R.id.textView3)).getText().toString());
        // The title names train 6001, and the stops adapter ends with five rows, written as 1 + 4.
        assertEquals(1 + 4, stops.getAdapter().getCount());
    }

    @Test
    public void aPickedDateStaysInItsMonth() throws Exception {
        TrainsMain a = start(TrainsMain.class, menu("", "Электрички"));
        AutoCompleteTextView to = (AutoCompleteTextView) a.findViewById(R.id.autoCompleteTextView2);
        waitFor(() -> to.getAdapter() != null);
        to.setText("Уссур");
        list(a, 1);
        // onDateSet takes a zero-based month, so (2028, 1, 29) is 29 February of a leap year; the
        // list reloads and the button reads 29.02 rather than rolling into March.
        a.myCallBack.onDateSet(null, 2028, 1, 29);
        list(a, 2);
        assertEquals("29.02", ((TextView) a.findViewById(R.id.button_four)).getText().toString());
    }

    @Test
    public void ratesSortByBuyOrSellAndOpenOrCallABank() throws Exception {
        CoursesActivity a = start(CoursesActivity.class, menu("1", "Курсы валют"));
        ListView lv = list(a, 5);
        // The default order and the order after button22 differ; each lists the banks of data rows
        // only.
        assertEquals("Дальневосточный банк,Восточный,Примсоцбанк,Сбербанк", banks(lv));
        a.findViewById(R.id.button22).performClick();
        assertEquals("Дальневосточный банк,Сбербанк,Примсоцбанк,Восточный", banks(lv));
        // open on a bank with its own card starts an item with id 403, while Дальневосточный банк
        // opens NextToMeActivity for branches402.
        row(lv, "bank", "Сбербанк").findViewById(R.id.open).performClick();
        assertEquals("403", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        row(lv, "bank", "Дальневосточный банк").findViewById(R.id.open).performClick();
        Intent branches = shadowOf(a).getNextStartedActivity();
        assertEquals(NextToMeActivity.class.getName(), branches.getComponent().getClassName());
        assertEquals("branches402", branches.getStringExtra("id"));
        row(lv, "bank", "Сбербанк").findViewById(R.id.dial).performClick();
        ok(alert());
        assertEquals("tel:84232400012", next(a).getDataString());
        // After the call is confirmed, the dialled number also reaches the backend, which records
        // it under calls.
        waitFor(() -> store().optJSONArray("calls").toString().contains("\"84232400012\""));
        // a bank without a sell rate goes after the others, which stay in order
        CoursesActivity b = start(CoursesActivity.class, menu("1", "Курсы валют")
                .putExtra("data", "{\"data\": [{\"bank\": \"A\", \"sell\": 65.2}, {\"bank\": \"B\"}, {\"bank\": \"C\", \"sell\": 65.9}]}"));
        // Sorted by sell: A (65.2) before C (65.9), and B, which has no sell value, last, giving
        // A,C,B.
        assertEquals("A,C,B", banks(list(b, 4)));
    }

    private static String banks(ListView lv) {
        StringBuilder b = new StringBuilder();
        // Starting at getHeaderViewsCount skips the header rows, which the wrapped adapter counts
        // in getCount.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            b.append(b.length() > 0 ? "," : "").append(((JSONObject) lv.getAdapter().getItem(i)).optString("bank"));
        }
        return b.toString();
    }

    private FSSPSearch search(Intent intent, String... fields) {
        FSSPSearch a = start(FSSPSearch.class, intent);
        int[] ids = {R.id.editText1, R.id.editText2, R.id.editText3};
        // The fields fill editText1 to editText3 in order; fewer fields leave the rest empty, and
        // ids holds room for three.
        for (int i = 0; i < fields.length; i++) ((EditText) a.findViewById(ids[i])).setText(fields[i]);
        findText(a.getWindow().getDecorView(), a.getString(R.string.find)).performClick();
        return a;
    }

    @Test
    public void personWithManyDebtsGetsTheListAndItsRows() throws Exception {
        FSSPSearch a = search(menu("", "Долги у приставов"), "Пётр", "Иванов");
        // Several matches open FSSPList, whose single header makes position 0 start nothing and
        // position 2 carry JSON containing 22222.
        Intent list = next(a);
        assertEquals(FSSPList.class.getName(), list.getComponent().getClassName());
        FSSPList l = start(FSSPList.class, list);
        ListView lv = list(l, 3);
        assertEquals(1, lv.getHeaderViewsCount());
        lv.performItemClick(null, 0, 0);
        assertNull(shadowOf(l).getNextStartedActivity());
        lv.performItemClick(null, 2, 2);
        assertTrue(shadowOf(l).getNextStartedActivity().getStringExtra("json").contains("22222"));
    }

    @Test
    public void oneDebtByNumberOrCompanyOpensTheItemToShare() throws Exception {
        FSSPSearch first = start(FSSPSearch.class, menu("", "Долги у приставов"));
        findText(first.getWindow().getDecorView(), first.getString(R.string.fssp_by_number)).performClick();
        Intent byNumber = shadowOf(first).getNextStartedActivity();
        // The by-number form is the search screen again with type 2; type 1 below is the company
        // form.
        assertEquals(2, byNumber.getIntExtra("type", -1));
        FSSPItem item = start(FSSPItem.class, next(search(byNumber, "33333")));
        shadowOf(item).clickMenuItem(R.id.action_share);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does; its
        // text names the debtor.
        Intent share = shadowOf(item).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("СИДОРОВА АННА ПАВЛОВНА"));
        Intent company = next(search(new Intent().putExtra("type", 1), "рыбный порт", "Стрельникова"));
        assertTrue(company.getStringExtra("json").contains("44444"));
    }

    @Test
    public void noDebtsOffersTheSubscriptionAndRemembersIt() throws Exception {
        verifiedPhone();
        search(menu("", "Долги у приставов"), "Анна", "Петрова");
        AlertDialog offer = alert();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsspsearch_3), shadowOf(offer).getMessage().toString());
        ok(offer);
        waitFor(() -> store().optJSONArray("rsspSubscriptions").length() == 1);
        // The subscription stores the person as surname then name in lower case: Анна, Петрова
        // becomes петрова анна.
        assertEquals("петрова анна", store().getJSONArray("rsspSubscriptions").getJSONObject(0).getString("person"));
        // Repeating the search for the same person now shows fsspsearch_1 instead of the offer.
        search(menu("", "Долги у приставов"), "Анна", "Петрова");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsspsearch_1), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void searchFormsAskForTheirFieldsFirst() throws Exception {
        // Incomplete input on each of the three forms (the menu's, type 1 and type 2) shows that
        // form's own message, and no subscription is stored.
        search(menu("", "Долги у приставов"), "Пётр");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsspsearch_6), shadowOf(alert()).getMessage().toString());
        search(new Intent().putExtra("type", 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsspsearch_7), shadowOf(alert()).getMessage().toString());
        search(new Intent().putExtra("type", 2));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fsspsearch_8), shadowOf(alert()).getMessage().toString());
        assertEquals(0, store().getJSONArray("rsspSubscriptions").length());
    }
}
