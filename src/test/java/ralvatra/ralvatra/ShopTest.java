/*
 * Drives the shop screens under Robolectric and checks what they show, what they start and what
 * they store: the category, basket and history lists, the item card and its editor, checkout with
 * address, bill and delivery time, and the owner's order list. Most tests start a screen from an
 * intent, wait for rows or a dialog loaded off the main thread, act on a view, then assert the
 * next started intent, the dialog text, the basket JSON or the shop JSON in backend.store. Each
 * call to basket() builds a new ShopBasket on the application context, so a read after a screen
 * action sees what that screen saved.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import ralvatra.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopTest extends AppTestCase {
    /**
     * Phone numbers used as identities: verified(OWNER) shows the owner's edit button and hide
     * checkbox, and verified(BUYER) is the phone that votes and orders are stored under.
     */
    static final String OWNER = "+79990000001", BUYER = "+79990000002";

    // ---- helpers -------------------------------------------------------------------------------

    private static ShopBasket basket() {
        // A new instance on every call, so each read goes through the application context and sees
        // what a screen saved there.
        return new ShopBasket(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes flat triples of id (String), quantity (Integer) and price (Long), and binds the basket
     * to the shop before adding. A wrong boxed type throws ClassCastException, and a length that
     * is not a multiple of three reads past the end on the last partial triple. Example:
     * fillBasket("1", "101", 3, 150L) binds the basket to shop 1 and adds 3 of item 101 at 150
     * each.
     */
    private static void fillBasket(String shop, Object... idQuantityPrice) throws Exception {
        ShopBasket b = basket();
        b.setId(shop);
        for (int i = 0; i < idQuantityPrice.length; i += 3) {
            b.addToBasket((String) idQuantityPrice[i], (Integer) idQuantityPrice[i + 1], (Long) idQuantityPrice[i + 2]);
        }
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already showing and has started its loads.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Intent intent(Class<?> c, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        // Extras come as key/value pairs; an odd count throws on the missing value. Only String
        // extras fit here, so boolean or long extras are put on the returned intent.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    private static ShopItemList shopList(String category) {
        // The title extra is fixed for every category. isShop is a boolean, so it is added after
        // the string pairs.
        return start(ShopItemList.class, intent(ShopItemList.class, "id", category, "title", "Фрукты", "shopid", "1")
                .putExtra("isShop", true));
    }

    /** The showing dialog once it is not a progress dialog. */
    private static AlertDialog dialog() {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly. Otherwise a load's
        // spinner would be returned instead of the message the test waits for.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // Read again instead of captured inside the lambda; the condition has just held, so the
        // cast succeeds on the dialog that passed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // String.valueOf turns a null message into the text "null", so a comparison fails with a
        // readable mismatch instead of a NullPointerException.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void press(int button) {
        AlertDialog d = dialog();
        d.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as a follow-up dialog or a
        // started activity, before the test asserts on it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list row showing this text, once the list has it. */
    private static View row(Activity a, String text) {
        // Both ShopItemList and OrdersList show their rows in the ListView with this id.
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        waitFor(() -> findText(lv, text) != null);
        // findText can return a TextView nested inside a row. Climbing parents up to the direct
        // child of the list gives the row itself, which performItemClick and getPositionForView
        // need.
        View v = findText(lv, text);
        while (v.getParent() != lv) v = (View) v.getParent();
        return v;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a, Class<?> c) {
        // getNextStartedActivity removes the intent it returns, so successive calls check started
        // activities in order. If nothing was started, the null intent makes the next line throw.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private JSONObject storedItem(String id) {
        // Returns null when no item has this id. A missing "shop" object makes optJSONObject
        // return null, and the chained call then throws.
        JSONArray items = backend.store.optJSONObject("shop").optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString("id").equals(id)) return items.optJSONObject(i);
        }
        return null;
    }

    private JSONArray orders() throws Exception {
        return backend.store.getJSONObject("shop").getJSONArray("orders");
    }

    // ---- ShopItemList --------------------------------------------------------------------------

    @Test
    public void categoryListAddsToBasketAndOpensItemAndShop() throws Exception {
        ShopItemList a = shopList("11");
        View apples = row(a, "Яблоки Гала, 1 кг");
        // Checked only after the apples row has appeared, so a missing pears row means the list
        // left it out, not that loading is still under way.
        assertNull(findText(a.findViewById(R.id.emptylinear), "Груши Конференция, 1 кг"));
        // imageView1 is the row's quick-add button. The click also starts the shared sound player,
        // which the next line checks.
        apples.findViewById(R.id.imageView1).performClick();
        assertTrue(JSONFunctions.getInstance().mp.isPlaying()); // the click
        assertEquals("«Яблоки Гала, 1 кг» (1 шт.) добавлен в корзину", message());
        // The basket keeps the discounted 150, not the 180 list price the item card also shows.
        assertEquals(150, basket().getBasket().getJSONObject("101").getLong("price"));
        // The negative button of the "added" dialog opens the basket: a ShopItemList with id
        // "basket" and the same shop id.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent toBasket = next(a, ShopItemList.class);
        assertEquals("basket", toBasket.getStringExtra("id"));
        assertEquals("1", toBasket.getStringExtra("shopid"));

        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        lv.performItemClick(apples, lv.getPositionForView(apples), 0);
        assertEquals("101", next(a, ShopItem.class).getStringExtra("id"));

        // The shop link is a ClickSpan inside the row's text, so it is fired through its onClick
        // instead of a click on the whole view.
        TextView nav = (TextView) apples.findViewById(R.id.TextView01);
        ((Spanned) nav.getText()).getSpans(0, nav.length(), ClickSpan.class)[0].onClick(nav);
        Intent shop = next(a, ItemActivity.class);
        assertEquals("1", shop.getStringExtra("id"));
        ItemActivity card = start(ItemActivity.class, shop);
        // On the shop card, clicking the parent of the category label opens that category's list,
        // and the milk row must appear there.
        waitFor(() -> findText(card.getWindow().getDecorView(), "Молочные продукты") != null);
        ((View) findText(card.getWindow().getDecorView(), "Молочные продукты").getParent()).performClick();
        row(start(ShopItemList.class, next(card, ShopItemList.class)), "Молоко 3,2%, 1 л");
    }

    @Test
    public void shopSearchFromTheMenuFindsThisShopsGoods() {
        ShopItemList a = shopList("11");
        row(a, "Яблоки Гала, 1 кг");
        // The search menu item opens a text prompt. Its positive button starts a new ShopItemList
        // limited to shop 1 by the shopid extra.
        shadowOf(a).clickMenuItem(R.id.action_search);
        AlertDialog prompt = dialog();
        ((EditText) findEditText(prompt.getWindow().getDecorView())).setText("молоко");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent search = next(a, ShopItemList.class);
        assertEquals("1", search.getStringExtra("shopid"));
        ShopItemList found = start(ShopItemList.class, search);
        row(found, "Молоко 3,2%, 1 л");
        // Exactly one row: within this shop, the query "молоко" matches only the milk.
        assertEquals(1, ((ListView) found.findViewById(R.id.emptylinear)).getAdapter().getCount());
    }

    private static View findEditText(View v) {
        // Depth first. Children are searched before the view itself, and only a ViewGroup has
        // children, so this returns the first EditText in layout order, or null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findEditText(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return v instanceof EditText ? v : null;
    }

    @Test
    public void basketChangesQuantitiesAndChecksTheMinimumOrder() throws Exception {
        // Goods 150 + 60 = 210. With 150 delivery the footer total is 360, below the 500 minimum.
        fillBasket("1", "101", 1, 150L, "102", 1, 60L);
        ActivityController<ShopItemList> c = Robolectric.buildActivity(ShopItemList.class,
                intent(ShopItemList.class, "id", "basket", "shopid", "1")).setup();
        ShopItemList a = c.get();
        View footer = row(a, "Товары: 210 руб.\nДоставка: 150 руб.\nИтого: 360 руб.");
        // button1 in the footer is checkout. The minimum is compared with the total including
        // delivery: 360 is blocked here, while 660 passes further down.
        footer.findViewById(R.id.button1).performClick();
        assertEquals("Минимальная сумма заказа — 500 руб. Добавьте ещё товаров.", message());
        press(AlertDialog.BUTTON_POSITIVE);

        View apples = row(a, "Яблоки Гала, 1 кг");
        View plus = findText(apples, "+");
        // Two presses take the apples from 1 to 3: goods are 3 × 150 + 60 = 510 and the total is
        // 510 + 150 = 660.
        plus.performClick();
        plus.performClick();
        assertEquals(3, basket().getBasket().getJSONObject("101").getInt("quantity"));
        row(a, "Товары: 510 руб.\nДоставка: 150 руб.\nИтого: 660 руб.").findViewById(R.id.button1).performClick();
        // Checkout hands the total with delivery to OrderSelect as a long extra.
        assertEquals(660L, next(a, OrderSelect.class).getLongExtra("total", 0));

        // Minus on a quantity of 1 asks to remove the item instead of setting it to 0. After
        // removal the goods are 3 × 150 = 450 and the total is 600.
        findText(row(a, "Картофель молодой, 1 кг"), "−").performClick();
        assertEquals("Удалить товар из корзины?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(basket().getBasket().has("102"));
        row(a, "Товары: 450 руб.\nДоставка: 150 руб.\nИтого: 600 руб.");

        // an order empties the basket, a good goes in again: back on the basket, it shows what is stored
        c.pause().stop();
        // While the screen is stopped, the basket is emptied and refilled with one potato. After
        // restart and resume the screen must show the stored basket, not its old rows, and + works
        // on the new row: 2 × 60 = 120 goods, total 270.
        basket().init();
        fillBasket("1", "102", 1, 60L);
        c.restart().resume();
        findText(row(a, "Картофель молодой, 1 кг"), "+").performClick();
        row(a, "Товары: 120 руб.\nДоставка: 150 руб.\nИтого: 270 руб.");
    }

    @Test
    public void basketRowRemovedWhileABackgroundReloadIsOnItsWay() throws Exception {
        // Apples 2 × 150 + 60 potatoes = 360, plus 150 delivery = 510.
        fillBasket("1", "101", 2, 150L, "102", 1, 60L);
        ShopItemList a = start(ShopItemList.class, intent(ShopItemList.class, "id", "basket"));
        row(a, "Товары: 360 руб.\nДоставка: 150 руб.\nИтого: 510 руб.");
        // Two basket reloads are held until their latches count down: one whose additionalData
        // still names item 101, and one that no longer does.
        CountDownLatch old = held("basket", r -> r.param("additionalData").contains("\"101\""));
        CountDownLatch now = held("basket", r -> !r.param("additionalData").contains("\"101\""));
        // The first minus takes the apples from 2 to 1, with a reload that still lists 101. The
        // second minus asks to remove, and confirming it sends a reload without 101.
        findText(row(a, "Яблоки Гала, 1 кг"), "−").performClick();
        findText(row(a, "Яблоки Гала, 1 кг"), "−").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        old.countDown(); // the reload sent before the removal ends first: its list still has the apples
        // Waits a full second after releasing the older reload, so its reply has time to land
        // before the newer one is released.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        now.countDown();
        // The list must end without the apples: 60 + 150 delivery = 210. The older reply, which
        // still listed them, must not win.
        row(a, "Товары: 60 руб.\nДоставка: 150 руб.\nИтого: 210 руб.");
    }

    @Test
    public void historyShowsWhatThePhoneBought() {
        // verified(BUYER) gives the history screen a phone, and the list must then show the milk
        // row.
        verified(BUYER);
        ShopItemList a = start(ShopItemList.class, intent(ShopItemList.class, "id", "history", "title", "История покупок"));
        row(a, "Молоко 3,2%, 1 л");
    }

    @Test
    public void historyWithoutAPhoneAsksForVerification() {
        // Without a verified phone, the history screen starts VerificationActivity and finishes
        // itself.
        ShopItemList a = start(ShopItemList.class, intent(ShopItemList.class, "id", "history", "extra", "1"));
        next(a, VerificationActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void listLeftWhileLoadingLoadsOnReturn() {
        // The category list is left while its load is under way and must still fill its rows after
        // coming back.
        row(leftWhileLoading(ShopItemList.class, intent(ShopItemList.class, "id", "11"), "shopitemlist"), "Яблоки Гала, 1 кг");
    }

    @Test
    public void basketHoldsOneShopOnly() throws Exception {
        // The basket starts bound to shop 2, so any add from shop 1 must first ask to clear it.
        fillBasket("2", "201", 1, 650L);
        ShopItemList a = shopList("11");
        // the potatoes ask for a quantity: that add must keep the rule too
        row(a, "Картофель молодой, 1 кг").findViewById(R.id.imageView1).performClick();
        assertEquals("В корзине уже есть товары другого магазина. Очистить корзину?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming empties the basket and rebinds it to shop 1. checkId is true only for the
        // shop the basket is bound to.
        assertEquals(0, basket().getBasket().length());
        assertTrue(basket().checkId("1"));
        // and so must the item screen's
        fillBasket("2", "201", 1, 650L);
        // Refilled for shop 2, the item card's buy button must raise the same question.
        item("102").findViewById(R.id.buttonBuy).performClick();
        assertEquals("В корзине уже есть товары другого магазина. Очистить корзину?", message());
    }

    // ---- ShopItem ------------------------------------------------------------------------------

    private static ShopItem item(String id) {
        ShopItem a = start(ShopItem.class, intent(ShopItem.class, "id", id, "shopid", "1"));
        // Waits for the title to fill and for no dialog to be showing, so the load's progress
        // dialog has closed before the test acts.
        waitFor(() -> text(a, R.id.textViewAddress).length() > 0 && !(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()));
        return a;
    }

    @Test
    public void itemShowsPricesPhotosAndBuys() throws Exception {
        ShopItem a = item("101");
        assertEquals("Яблоки Гала, 1 кг", text(a, R.id.textViewAddress));
        // The price text starts with the list price 180 and also contains the discounted 150.
        assertTrue(text(a, R.id.textViewWorkTime).startsWith("180 руб."));
        assertTrue(text(a, R.id.textViewWorkTime).contains("150 руб."));
        // image_count holds one dot per photo; this item has two.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.image_count)).getChildCount());
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.rating)).getRating(), 0); // the mean of 5 and 4
        // The edit button stays hidden because no owner phone is verified.
        assertEquals(View.GONE, a.findViewById(R.id.buttonEdit).getVisibility());
        a.findViewById(R.id.buttonBuy).performClick();
        message();
        // Buying stores the discounted 150 and binds the basket to shop 1 only.
        assertEquals(150, basket().getBasket().getJSONObject("101").getLong("price"));
        assertTrue(basket().checkId("1") && !basket().checkId("2"));

        item("103"); // another item screen over it keeps its own dots
        Gallery photos = (Gallery) a.findViewById(R.id.gallery1);
        // Selecting photo 1 on the first card must turn that card's own dot 1 red, even though a
        // second ShopItem was started after it.
        photos.getOnItemSelectedListener().onItemSelected(photos, null, 1, 1);
        assertEquals(Color.RED, ((TextView) ((ViewGroup) a.findViewById(R.id.image_count)).getChildAt(1)).getCurrentTextColor());
    }

    @Test
    public void itemThatFailedToLoadIgnoresItsButtons() {
        // With the backend stopped, the item load fails and shows the connection error.
        backend.stop();
        ShopItem a = start(ShopItem.class, intent(ShopItem.class, "id", "101"));
        assertEquals(a.getString(R.string.error_connection), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // After the error is dismissed, buy, SMS and edit must start nothing, since there is no
        // loaded item.
        a.findViewById(R.id.buttonBuy).performClick();
        a.findViewById(R.id.buttonSMS).performClick();
        a.findViewById(R.id.buttonEdit).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void itemLeftWhileLoadingLoadsOnReturn() {
        // The item card is left while loading and must fill in its title after coming back.
        ShopItem a = leftWhileLoading(ShopItem.class, intent(ShopItem.class, "id", "101"), "shopitem");
        waitFor(() -> text(a, R.id.textViewAddress).equals("Яблоки Гала, 1 кг"));
    }

    @Test
    public void rateIsStoredForThePhone() throws Exception {
        verified(BUYER);
        ShopItem a = item("102");
        RatingBar rating = (RatingBar) a.findViewById(R.id.rating);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4f, true);
        assertEquals("Спасибо, ваш голос учтён", message());
        // The vote is stored in the item's votes object, keyed by the voter's phone.
        assertEquals(4.0, storedItem("102").getJSONObject("votes").getDouble(BUYER), 0);
        // Once the thank-you dialog is closed, a second vote with the backend down must show the
        // connection error instead.
        press(AlertDialog.BUTTON_NEUTRAL);
        backend.stop();
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 5f, true);
        assertEquals(a.getString(R.string.error_connection), message());
    }

    @Test
    public void ownerHidesAnItem() throws Exception {
        verified(OWNER);
        ShopItem a = item("101");
        CheckBox hide = (CheckBox) a.findViewById(R.id.subCheckbox);
        // The hide checkbox starts unchecked for a visible item. A click writes hidden = 1 to the
        // stored item, which is polled until the request lands.
        assertFalse(hide.isChecked());
        hide.performClick();
        waitFor(() -> storedItem("101").optInt("hidden") == 1);
    }

    @Test
    public void smsAndReviews() {
        ShopItem a = item("101");
        a.findViewById(R.id.buttonSMS).performClick();
        // The SMS intent's body carries the shop name. The reviews button counts one review and
        // opens the comments with id "shopitem" followed by the item id.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").contains("Фермерская лавка"));
        assertEquals("Отзывы (1)", ((TextView) a.findViewById(R.id.buttonReplys)).getText().toString());
        a.findViewById(R.id.buttonReplys).performClick();
        assertEquals("shopitem101", next(a, CommentsListActivity.class).getStringExtra("id"));
    }

    // ---- ShopItemEdit --------------------------------------------------------------------------

    @Test
    public void ownerEditsAnItemAndSeesItOnReload() throws Exception {
        verified(OWNER);
        ShopItem a = item("101");
        a.findViewById(R.id.buttonEdit).performClick();
        Intent edit = next(a, ShopItemEdit.class);
        ShopItemEdit e = start(ShopItemEdit.class, edit);
        // The edit form is prefilled with the list price 180.
        assertEquals("180", text(e, R.id.editPrice));
        ((EditText) e.findViewById(R.id.editPrice)).setText("200");
        ((EditText) e.findViewById(R.id.editDiscount)).setText("");
        // The price becomes 200 and the discount is cleared, so after the reload the price text is
        // exactly "200 руб." with no discounted figure.
        findText(e.getWindow().getDecorView(), "Сохранить").performClick();
        waitFor(e::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        assertEquals(7, backend.store.getJSONObject("shop").getJSONArray("items").length());
        // The card gets the editor's result through receiveResult. On RESULT_OK it reloads and
        // shows the new price.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
        waitFor(() -> text(a, R.id.textViewWorkTime).equals("200 руб."));
        // Photos are unchanged by the edit: still two dots.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.image_count)).getChildCount());
    }

    @Test
    public void ownerAddsAnItemToTheCategory() throws Exception {
        verified(OWNER);
        ShopItemList a = shopList("12");
        row(a, "Молоко 3,2%, 1 л");
        // The list is editable for the verified owner. Its send menu item opens ShopItemEdit with
        // the current category, 12.
        assertTrue(a.editable);
        shadowOf(a).clickMenuItem(R.id.action_send);
        Intent add = next(a, ShopItemEdit.class);
        assertEquals("12", add.getStringExtra("category"));
        ShopItemEdit e = start(ShopItemEdit.class, add);
        ((EditText) e.findViewById(R.id.editTitle)).setText("Творог, 0,5 кг");
        ((EditText) e.findViewById(R.id.editPrice)).setText("210");
        // The new item has only a title and a price. After saving, RESULT_OK passed back to the
        // list makes it reload with the new row.
        findText(e.getWindow().getDecorView(), "Сохранить").performClick();
        waitFor(e::isFinishing);
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, null);
        row(a, "Творог, 0,5 кг");
    }

    // ---- OrderSelect, RangeTimePickerDialog ----------------------------------------------------

    private static void savedAddress(String json) {
        // OrderSelect reads saved addresses as a JSON array under "addressDB". commit() writes
        // synchronously, so the screen sees the array when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("addressDB", json).commit();
    }

    /**
     * A single saved address whose phone is BUYER's.
     */
    private static final String ADDRESS = "[{\"street\":\"Океанский проспект\",\"building\":\"17\",\"entrance\":\"2\","
            + "\"code\":\"\",\"floor\":\"3\",\"apt\":\"5\",\"phone\":\"+79990000002\",\"customer\":\"Анна\"}]";

    @Test
    public void checkoutSendsTheOrderAndEmptiesTheBasket() throws Exception {
        verified(BUYER);
        fillBasket("1", "101", 3, 150L);
        savedAddress(ADDRESS);
        // goods of 450 are under the minimum of 500; with the 150 delivery the basket lets them through
        OrderSelect a = start(OrderSelect.class, new Intent(RuntimeEnvironment.getApplication(), OrderSelect.class)
                .putExtra("total", 600L));
        // the pick-up point, then the one saved address, which stays chosen: 450 + 150 delivery
        waitFor(() -> text(a, R.id.orderTotal).equals("Сумма заказа с доставкой: 600 руб."));
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.addressList);
        // Two rows: the pick-up point at 0 and the saved address at 1, whose check mark is visible
        // because it is chosen.
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.ImageView01).getVisibility());

        View root = a.getWindow().getDecorView();
        findText(root, "Указать купюру").performClick();
        shadowOf(dialog()).clickOnItem(1); // 5000, 1000: from the total with delivery
        assertEquals("1000 руб.", text(a, R.id.TextView03));
        // In the time choice, item 1 is tomorrow. It then opens a RangeTimePickerDialog; 9:05
        // there reads back as "Завтра 9:05".
        findText(root, "Выбрать время").performClick();
        shadowOf(dialog()).clickOnItem(1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RangeTimePickerDialog);
        RangeTimePickerDialog time = (RangeTimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Завтра 9:05", text(a, R.id.textView3));

        // Placing the order thanks the buyer, empties the basket and appends the order, so the new
        // order is the last one in the stored list.
        findText(root, "Оформить заказ").performClick();
        assertEquals("Спасибо! Ваш заказ принят, скоро мы свяжемся с вами.", message());
        assertEquals(0, basket().getBasket().length());
        JSONObject order = orders().getJSONObject(orders().length() - 1);
        assertEquals("Заказ №3 на 600 руб.", order.getString("title"));
        assertTrue(order.getString("otext").contains("Время: Завтра 9:05"));
        assertTrue(order.getString("otext").contains("Сдача с: 1000 руб."));
        assertEquals(BUYER, order.getString("buyer"));
    }

    @Test
    public void orderReplyWithoutAStatusShowsAnErrorAndKeepsTheBasket() throws Exception {
        // Apples 4 × 150 = 600 in goods.
        fillBasket("1", "101", 4, 150L);
        // The buy2 request is answered with an empty JSON object that has no status field.
        backend.on("buy2", r -> "{}");
        OrderSelect a = start(OrderSelect.class, new Intent(RuntimeEnvironment.getApplication(), OrderSelect.class));
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.addressList);
        // Only the pick-up row, since no address is saved.
        waitFor(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        // Choosing pick-up and sending through sendClick meets the reply without a status and
        // shows the server error.
        a.sendClick(rows);
        assertEquals(a.getString(R.string.error_server), message());

        // Saving a new address in mode -1 also sends the order and meets the same error.
        OrderAddAddress e = address(-1);
        type(e, R.id.EditText03, "Светланская");
        type(e, R.id.EditText07, "+79991234567");
        e.findViewById(R.id.button1).performClick();
        assertEquals(a.getString(R.string.error_server), message());
        // Both failures leave the basket with its one item.
        assertEquals(1, basket().getBasket().length());
    }

    @Test
    public void checkoutWithTheServerDownShowsTheConnectionError() {
        backend.stop();
        OrderSelect a = start(OrderSelect.class, new Intent(RuntimeEnvironment.getApplication(), OrderSelect.class));
        // With the backend stopped, the checkout screen shows the connection error as soon as it
        // starts.
        assertEquals(a.getString(R.string.error_connection), message());
    }

    @Test
    public void pickUpHasNoDeliveryPrice() throws Exception {
        fillBasket("1", "101", 4, 150L);
        OrderSelect a = start(OrderSelect.class, new Intent(RuntimeEnvironment.getApplication(), OrderSelect.class)
                .putExtra("total", 600L));
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.addressList);
        waitFor(() -> rows.getChildCount() == 1);
        // Sending with neither an address nor the pick-up point chosen asks for one.
        a.sendClick(rows);
        assertEquals("Выберите адрес доставки или пункт самовывоза", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Choosing pick-up adds no delivery: goods of 4 × 150 = 600 match the shown 600, and the
        // payment block is hidden.
        rows.getChildAt(0).performClick();
        waitFor(() -> text(a, R.id.orderTotal).equals("Сумма заказа с доставкой: 600 руб."));
        assertEquals(View.GONE, a.findViewById(R.id.payment).getVisibility());
    }

    @Test
    public void todaysDeliveryTimeStartsFortyMinutesAheadWithinTheDay() {
        OrderSelect a = start(OrderSelect.class, new Intent(RuntimeEnvironment.getApplication(), OrderSelect.class));
        // Now plus 40 minutes, taken before the picker opens, so the shown time should be within
        // one minute of it.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 40);
        a.deliverAt(a.findViewById(R.id.textView3));
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RangeTimePickerDialog);
        RangeTimePickerDialog time = (RangeTimePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog's saved state exposes its current hour and minute.
        Bundle shown = time.onSaveInstanceState();
        int minutes = shown.getInt("hour") * 60 + shown.getInt("minute");
        int expected = soon.get(Calendar.HOUR_OF_DAY) * 60 + soon.get(Calendar.MINUTE);
        // hour < 24 shows that adding 40 minutes did not roll the picker past 23. The one-minute
        // tolerance covers the clock ticking between the two readings.
        assertTrue(shown.getInt("hour") < 24 && Math.abs(minutes - expected) <= 1);
        // Only when now + 40 minutes is still today and not 0:00. Setting 0:00 must then snap back
        // to the minimum. Across midnight, or at 0:00 itself, this check would not hold, so it is
        // skipped.
        if (soon.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && minutes > 0) {
            // the same day: an earlier time goes back to the minimum
            time.updateTime(0, 0);
            assertEquals(minutes, time.onSaveInstanceState().getInt("hour") * 60 + time.onSaveInstanceState().getInt("minute"));
        }
    }

    // ---- OrderAddAddress -----------------------------------------------------------------------

    private static OrderAddAddress address(int mode) {
        return start(OrderAddAddress.class, new Intent(RuntimeEnvironment.getApplication(), OrderAddAddress.class)
                .putExtra("mode", mode));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void addressPhoneMustBeTwelveCharactersStartingWithPlusSeven() {
        // "+7999123456" has eleven characters, one short, and gives message 1. "89+799912345" has
        // twelve but does not start with +7, and gives message 2.
        OrderAddAddress a = address(-2);
        type(a, R.id.EditText07, "+7999123456");
        a.findViewById(R.id.button1).performClick();
        assertEquals(a.getString(R.string.orderaddaddress_1), message());
        press(AlertDialog.BUTTON_POSITIVE);
        type(a, R.id.EditText07, "89+799912345");
        a.findViewById(R.id.button1).performClick();
        assertEquals(a.getString(R.string.orderaddaddress_2), message());
        // Neither rejection closes the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void addressIsAddedEditedAndDeleted() throws Exception {
        OrderAddAddress a = address(-2);
        type(a, R.id.EditText03, "Светланская");
        type(a, R.id.EditText01, "1");
        type(a, R.id.EditText07, "+79991234567");
        a.findViewById(R.id.button1).performClick();
        // Street, building and a valid phone are enough for the address to be saved with
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Mode 0 opens the first saved address for editing, prefilled with its fields.
        OrderAddAddress e = address(0);
        assertEquals("Светланская", text(e, R.id.EditText03));
        type(e, R.id.EditText01, "3");
        e.findViewById(R.id.button1).performClick();
        // Editing rewrites the same entry: still one address, now with building 3.
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(e).getString("addressDB", ""));
        assertEquals(1, saved.length());
        assertEquals("3", saved.getJSONObject(0).getString("building"));

        // Button03 on the edit screen deletes the address, leaving an empty JSON array string.
        address(0).findViewById(R.id.Button03).performClick();
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(e).getString("addressDB", ""));
    }

    // ---- OrdersList, OrdersItem ----------------------------------------------------------------

    @Test
    public void ownerAcceptsAnOrderFromTheMainMenu() throws Exception {
        MainActivity m = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        View root = m.getWindow().getDecorView();
        waitFor(() -> findText(root, "Заказы магазина") != null);
        ((View) findText(root, "Заказы магазина").getParent()).performClick();
        // The controller is kept so that the list can be paused later, while the order screen
        // loads.
        ActivityController<OrdersList> c = Robolectric.buildActivity(OrdersList.class, next(m, OrdersList.class)).setup();
        View newOrder = row(c.get(), "Заказ №2 на 750 руб.");
        // The new order's title is drawn in blue, 0xFF0000FF.
        assertEquals(0xFF0000FF, ((TextView) newOrder.findViewById(R.id.textView1)).getCurrentTextColor());
        ListView lv = (ListView) c.get().findViewById(R.id.emptylinear);
        lv.performItemClick(newOrder, lv.getPositionForView(newOrder), 0);
        OrdersItem o = start(OrdersItem.class, next(c.get(), OrdersItem.class));
        c.pause();
        waitFor(() -> text(o, R.id.textView1).contains("Океанский проспект 17"));
        // The order's phone is shown formatted as +7 (999) 000-00-03, ahead of the address.
        assertTrue(text(o, R.id.textView1).startsWith("Телефон: +7 (999) 000-00-03"));
        o.findViewById(R.id.button2).performClick();
        // Accepting sets the button to "Заказ принят" and disables it. The stored order at index
        // 1, the one opened, gets status 1.
        waitFor(() -> text(o, R.id.button2).equals("Заказ принят"));
        assertFalse(o.findViewById(R.id.button2).isEnabled());
        assertEquals(1, orders().getJSONObject(1).getInt("status"));
    }
}
