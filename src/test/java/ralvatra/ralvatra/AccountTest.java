/*
 * Drives the account screens under Robolectric against the backend's stored JSON, which the tests
 * read and change. It covers phone verification by SMS code or by an incoming call, the settings
 * screen, nickname and avatar editing, the list of verified phones and the two-level home address
 * picker. Robolectric does not start the next activity itself, so each test takes the next started
 * intent, checks its target and builds that screen from it. Results delivered by
 * startActivityForResult are handed back the same way. Network work ends asynchronously, so
 * outcomes are polled with waitFor before asserting, and PhonesManager.registerPhone is called
 * directly where a test only needs a signed-in user.
 */
package ralvatra.ralvatra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

import nl.changer.polypicker.ImagePickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {
    /** The verified user of the stand-in's data. */
    static final String PHONE = "+79141234567", KEY = "7f3a9c1e5b2d4086";
    /**
     * A number the tests expect to have no user entry until its verification succeeds, as
     * wrongCodeIsRefused checks.
     */
    static final String NEW_PHONE = "+79990003344";

    /**
     * Application context, set before each test and used for system services and for
     * PhonesManager.
     */
    private Context app;

    /**
     * Grants the phone-state and call-log permissions to the app before each test, since the
     * verification tests simulate incoming calls.
     */
    @Before
    public void grantPhoneState() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
    }

    /**
     * Read fresh on every call, so the helpers below see whatever the screens have stored during
     * the test.
     */
    private JSONObject account() {
        return backend.store.optJSONObject("account");
    }

    /** The code the stand-in sent to this phone (by SMS, or in the calling number). */
    private JSONObject sent(String phone) {
        // Returns null until a code request for this phone has reached the backend, which is why
        // tests poll it with waitFor; the record carries a type and either a code or a caller.
        return account().optJSONObject("sent").optJSONObject(phone);
    }

    /**
     * Finds whichever view in the window shows the given string resource and clicks it, so buttons
     * are reached by their label rather than their id.
     */
    private static void click(Activity a, int text) {
        findText(a.getWindow().getDecorView(), a.getString(text)).performClick();
    }

    /**
     * Reads a TextView's current text as a plain String for comparison.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the latest dialog is gone or hidden; it also passes when no dialog was ever
     * shown, so it is harmless after screens that show none.
     */
    private static void waitLoaded() {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Whether a dialog with this message is showing (a later progress dialog may have come and gone). */
    private static boolean shows(String message) {
        // Scans every dialog shown so far rather than only the latest, and matches only
        // AlertDialogs still showing with exactly this message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
        }
        return false;
    }

    /**
     * Pops the next intent the activity started, fails unless it targets the given class, and
     * returns it so the test can build that screen; a second call sees the following intent, not
     * the same one.
     */
    private static Intent next(Activity a, Class<?> screen) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Enters the number and asks for the code. */
    private static void askCode(VerificationActivity a, String phone) {
        ((EditText) a.findViewById(R.id.phone)).setText(phone);
        // The request button is found by its label string, not by an id.
        click(a, R.string.verificationlayout_2);
    }

    private static void enterKey(VerificationActivity a, String key) {
        ((EditText) a.findViewById(R.id.key)).setText(key);
        click(a, R.string.verificationlayout_4);
    }

    /**
     * Without a registered phone the settings screen offers only registration; once a phone is
     * registered and the screen is paused and resumed, it shows the user's name and formatted
     * number and links to the nickname, avatar and phone screens.
     */
    @Test
    public void settingsFromTheMenuShowRegistrationThenTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu item starts UserSettingActivity, and that very intent is used to build the
        // settings screen.
        shadowOf(main).clickMenuItem(R.id.action_appsettings);
        ActivityController<UserSettingActivity> c = Robolectric.buildActivity(UserSettingActivity.class,
                next(main, UserSettingActivity.class)).setup();
        UserSettingActivity a = c.get();
        waitLoaded();
        assertEquals(View.VISIBLE, a.findViewById(R.id.register).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.changeUsername).getVisibility());
        a.findViewById(R.id.register).performClick();
        next(a, VerificationActivity.class);

        // Registering directly and then pausing and resuming the controller is what the test
        // relies on to make the screen show the now known phone.
        new PhonesManager(a).registerPhone(PHONE, KEY);
        c.pause().resume();
        // The name arrives from the backend asynchronously, so it is polled; the phone text is
        // checked only after it has arrived.
        waitFor(() -> "Приморец".equals(text(a, R.id.myUsername)));
        assertEquals("+7 (914) 123-45-67", text(a, R.id.myPhones));
        assertEquals(View.GONE, a.findViewById(R.id.register).getVisibility());
        a.findViewById(R.id.changeUsername).performClick();
        next(a, ChangeNickname.class);
        a.findViewById(R.id.changeAvatar).performClick();
        next(a, ChangeAvatar.class);
        a.findViewById(R.id.authPhones).performClick();
        next(a, PhonesManagerActivity.class);
    }

    /**
     * Full SMS flow: the field starts with the country prefix and the request makes the backend
     * record an SMS code. Entering that code shows the success dialog, whose neutral button closes
     * the screen with RESULT_OK and leaves the phone stored locally.
     */
    @Test
    public void smsCodeVerifiesThePhone() throws Exception {
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        assertEquals("+7", text(a, R.id.phone));
        askCode(a, NEW_PHONE);
        waitFor(() -> sent(NEW_PHONE) != null);
        assertEquals("sms", sent(NEW_PHONE).optString("type"));
        // The code is read back from the backend's record, as a user would read it from the SMS.
        enterKey(a, sent(NEW_PHONE).optString("code"));
        assertEquals(a.getString(R.string.verificationactivity_1), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        PhonesManager pm = new PhonesManager(a);
        assertArrayEquals(new String[]{NEW_PHONE}, pm.getPhones());
        // The locally stored key must equal the first key the backend keeps for this user, so
        // client and server agree after verification.
        assertEquals(account().optJSONObject("users").optJSONObject(NEW_PHONE).optJSONArray("keys").optString(0),
                pm.getKeys()[0]);
    }

    /**
     * Setting authType to rcli before the screen opens switches it to the call flow; the screen
     * shows its call hint once it has read that type.
     */
    @Test
    public void incomingCallVerifiesThePhone() throws Exception {
        account().put("authType", "rcli");
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        waitFor(() -> a.getString(R.string.verificationactivity_4).equals(text(a, R.id.textView2)));
        askCode(a, NEW_PHONE);
        // A non-null pin_hash marks that the code request has been answered, so a ringing call can
        // now be matched.
        waitFor(() -> a.pin_hash != null);
        String caller = sent(NEW_PHONE).optString("caller");
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call from the caller number alone makes the screen fill the key and show the
        // success dialog, with no button press.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, caller);
        assertEquals(a.getString(R.string.verificationactivity_1), dialogMessage());
        // The key is the last four characters of the caller, so for a caller ending in 1234 the
        // key field reads 1234.
        assertEquals(caller.substring(caller.length() - 4), text(a, R.id.key));
        assertEquals(NEW_PHONE, new PhonesManager(a).getPhones()[0]);
    }

    /**
     * After pause, stop and destroy, a ringing call from the same caller must leave the key field
     * empty, showing the closed screen no longer reacts to calls.
     */
    @Test
    public void aClosedVerificationNoLongerAnswersCalls() throws Exception {
        account().put("authType", "rcli");
        ActivityController<VerificationActivity> c = Robolectric.buildActivity(VerificationActivity.class).setup();
        VerificationActivity a = c.get();
        // Waits for the screen to have read the rcli type before asking, so that the request uses
        // the call flow.
        waitFor(() -> "rcli".equals(a.type));
        askCode(a, NEW_PHONE);
        waitFor(() -> a.pin_hash != null);
        c.pause().stop().destroy();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, sent(NEW_PHONE).optString("caller"));
        assertEquals("", text(a, R.id.key));
    }

    /**
     * A wrong code shows the refusal message, keeps the screen open and registers nothing, either
     * locally or on the backend. With the backend then stopped, even the right code only yields
     * the connection error.
     */
    @Test
    public void wrongCodeIsRefused() throws Exception {
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        askCode(a, NEW_PHONE);
        waitFor(() -> sent(NEW_PHONE) != null);
        int code = Integer.parseInt(sent(NEW_PHONE).optString("code"));
        // Adding one modulo 1000 and padding to three digits gives a code that is wrong yet keeps
        // three digits: 457 becomes 458 and 999 becomes 000.
        enterKey(a, String.format("%03d", (code + 1) % 1000));
        assertEquals(a.getString(R.string.verificationactivity_3), dialogMessage());
        assertFalse(a.isFinishing());
        assertEquals(0, new PhonesManager(a).getPhones().length);
        assertFalse(account().optJSONObject("users").has(NEW_PHONE));
        ShadowDialog.getLatestDialog().dismiss();
        // Stopping the backend makes the second, correct attempt fail on the connection rather
        // than on the code.
        backend.stop();
        enterKey(a, sent(NEW_PHONE).optString("code"));
        assertEquals(a.getString(R.string.error_connection), dialogMessage());
        assertEquals(0, new PhonesManager(a).getPhones().length);
    }

    /**
     * A number without the plus, or one digit short, is refused with the same message. Two valid
     * numbers each get a code, and a two-character code is refused with its own message.
     */
    @Test
    public void numberAndCodeLengthAreCheckedBeforeSending() throws Exception {
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        askCode(a, "89990001122");
        assertEquals(a.getString(R.string.verificationactivity_2), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        askCode(a, "+7999000112");
        assertEquals(a.getString(R.string.verificationactivity_2), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // An empty sent record proves that no request reached the backend for either bad number.
        assertEquals(0, account().optJSONObject("sent").length());
        askCode(a, NEW_PHONE);
        waitFor(() -> sent(NEW_PHONE) != null);
        askCode(a, "+79990005566");
        waitFor(() -> sent("+79990005566") != null);
        enterKey(a, "12");
        assertEquals(a.getString(R.string.verificationactivity_5), dialogMessage());
    }

    /**
     * In the call flow a timer is shown. When it runs out without a call, the no-call option
     * appears and switches to an SMS code, which then verifies as usual.
     */
    @Test
    public void withoutACallTheCodeComesBySms() throws Exception {
        account().put("authType", "rcli");
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        waitFor(() -> "rcli".equals(a.type));
        askCode(a, NEW_PHONE);
        waitFor(() -> sent(NEW_PHONE) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer).getVisibility());
        // Advances the main looper's clock by 31 seconds, so the timer expires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.GONE, a.findViewById(R.id.timer).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nocall).getVisibility());
        click(a, R.string.verificationlayout_7);
        // The backend's record for the same number changes its type to sms once the fallback is
        // requested.
        waitFor(() -> "sms".equals(sent(NEW_PHONE).optString("type")));
        assertEquals(a.getString(R.string.verificationlayout_3), text(a, R.id.textView2));
        enterKey(a, sent(NEW_PHONE).optString("code"));
        assertEquals(a.getString(R.string.verificationactivity_1), dialogMessage());
    }

    /**
     * The current name loads from the backend. Saving a new one shows the success message and
     * updates both the label and the backend's user record.
     */
    @Test
    public void nicknameShowsAndChanges() throws Exception {
        new PhonesManager(app).registerPhone(PHONE, KEY);
        ChangeNickname a = Robolectric.buildActivity(ChangeNickname.class).setup().get();
        waitFor(() -> "Приморец".equals(text(a, R.id.textView2)));
        ((EditText) a.findViewById(R.id.editText1)).setText("Тигрёнок");
        a.findViewById(R.id.button1).performClick();
        waitFor(() -> shows(a.getString(R.string.changenickname_3)));
        waitFor(() -> "Тигрёнок".equals(text(a, R.id.textView2)));
        assertEquals("Тигрёнок", account().optJSONObject("users").optJSONObject(PHONE).optString("username"));
    }

    /**
     * With mustReturn set, the screen prompts at once and hides the current name; after saving it
     * finishes with RESULT_OK for the calling screen.
     */
    @Test
    public void nicknameForACallerReturnsOk() throws Exception {
        new PhonesManager(app).registerPhone(PHONE, KEY);
        ChangeNickname a = Robolectric.buildActivity(ChangeNickname.class,
                new Intent(app, ChangeNickname.class).putExtra("mustReturn", true)).setup().get();
        assertEquals(a.getString(R.string.changenickname_1), dialogMessage());
        assertEquals(View.GONE, a.findViewById(R.id.textView2).getVisibility());
        ((EditText) a.findViewById(R.id.editText1)).setText("Тигрёнок");
        a.findViewById(R.id.button1).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * A three-character name hides the save button. A five-character name that is taken is refused
     * with the backend's message, and the stored name stays.
     */
    @Test
    public void nicknameMustBeLongAndFree() throws Exception {
        new PhonesManager(app).registerPhone(PHONE, KEY);
        ChangeNickname a = Robolectric.buildActivity(ChangeNickname.class).setup().get();
        waitLoaded();
        EditText name = (EditText) a.findViewById(R.id.editText1);
        name.setText("Тиг");
        assertEquals(View.GONE, a.findViewById(R.id.button1).getVisibility());
        name.setText("чайка");
        a.findViewById(R.id.button1).performClick();
        assertEquals("Это имя уже занято", dialogMessage());
        assertEquals("Приморец", account().optJSONObject("users").optJSONObject(PHONE).optString("username"));
    }

    /**
     * Without a registered phone the nickname screen starts verification at once; a cancelled
     * verification finishes the nickname screen and starts nothing further.
     */
    @Test
    public void cancelledVerificationClosesTheNicknameScreen() throws Exception {
        ChangeNickname a = Robolectric.buildActivity(ChangeNickname.class).setup().get();
        Intent verification = next(a, VerificationActivity.class);
        shadowOf(a).receiveResult(verification, Activity.RESULT_CANCELED, new Intent());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Native graphics give real PNG encoding and decoding, which are needed to write the picked
     * photo and to measure the cropped result. An 800 by 500 photo goes through the picker and the
     * cropper to a 600 by 600 avatar, which is uploaded and then removed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsPickedCroppedUploadedAndRemoved() throws Exception {
        new PhonesManager(app).registerPhone(PHONE, KEY);
        File photo = new File(app.getFilesDir(), "my photo.png");
        Bitmap picture = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChangeAvatar a = Robolectric.buildActivity(ChangeAvatar.class).setup().get();
        waitLoaded();
        assertEquals(View.GONE, a.findViewById(R.id.button5).getVisibility());

        click(a, R.string.changeavatar_choose);
        Intent picker = next(a, ImagePickerActivity.class);
        // The picker's result carries the file path as a Uri in EXTRA_IMAGE_URIS, which leads the
        // avatar screen to start the cropper.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS,
                new Parcelable[]{Uri.parse(photo.getPath())}));
        Intent crop = next(a, ChangeAvatarCropper.class);
        ChangeAvatarCropper cropper = Robolectric.buildActivity(ChangeAvatarCropper.class, crop).setup().get();
        click(cropper, R.string.changeavatar_crop);
        // The cropper finishes with result code 1, not RESULT_OK, and puts the output file's URI
        // string in the image extra; the same code is handed back to the avatar screen below.
        assertEquals(1, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        File avatar = new File(new URI(cropped.getStringExtra("image")));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the width and height, which is enough to check the crop
        // size.
        size.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(avatar)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertEquals(600, size.outWidth);
        assertEquals(600, size.outHeight);

        // Delivering the crop result starts the upload; the remove button becoming visible marks
        // that the upload has finished.
        shadowOf(a).receiveResult(crop, 1, cropped);
        waitFor(() -> a.findViewById(R.id.button5).getVisibility() == View.VISIBLE);
        JSONObject user = account().optJSONObject("users").optJSONObject(PHONE);
        // The bytes the backend serves at the user's new avatar URL must equal those of the
        // cropped file.
        assertArrayEquals(java.nio.file.Files.readAllBytes(avatar.toPath()), served(user.optString("avatar")));

        // Removing hides the button again, after which the avatar value in the same stored user
        // object contains user73.
        a.findViewById(R.id.button5).performClick();
        waitFor(() -> a.findViewById(R.id.button5).getVisibility() == View.GONE);
        assertTrue(user.optString("avatar").contains("user73"));
    }

    /**
     * With the backend stopped, each account screen reports the connection error. The nickname and
     * avatar screens report it on opening, the avatar screen again when uploading a crop, and the
     * phones screen when deauthorising.
     */
    @Test
    public void accountScreensWithoutConnectionShowTheError() throws Exception {
        new PhonesManager(app).registerPhone(PHONE, KEY);
        backend.stop();
        ChangeNickname n = Robolectric.buildActivity(ChangeNickname.class).setup().get();
        assertEquals(n.getString(R.string.error_connection), dialogMessage());

        ChangeAvatar a = Robolectric.buildActivity(ChangeAvatar.class).setup().get();
        assertEquals(a.getString(R.string.error_connection), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        click(a, R.string.changeavatar_choose);
        shadowOf(a).receiveResult(next(a, ImagePickerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, new Parcelable[]{Uri.parse("/photo.png")}));
        // An empty file in the cache is enough for the cropped avatar, since only the failing
        // upload is checked.
        File avatar = new File(app.getCacheDir(), "avatar.jpg");
        new FileOutputStream(avatar).close();
        // The crop result is delivered straight to the avatar screen, without running the cropper.
        shadowOf(a).receiveResult(next(a, ChangeAvatarCropper.class), 1, new Intent().putExtra("image", avatar.toURI().toString()));
        assertEquals(a.getString(R.string.error_connection), dialogMessage());

        PhonesManagerActivity p = Robolectric.buildActivity(PhonesManagerActivity.class).setup().get();
        ListView lv = (ListView) p.findViewById(R.id.emptylinear);
        // The phone list fills even with the backend down; with one registered phone it has two
        // children.
        waitFor(() -> lv.getChildCount() == 2);
        shadowOf(lv).performItemClick(1);
        // Menu item 0 is the deauthorise action, as the next test shows, and here it fails for
        // lack of a connection.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(p.getString(R.string.error_connection), dialogMessage());
    }

    /**
     * Two registered phones give three list children; position 2 shows the second phone, with the
     * phonesmanageractivity_3 text under it.
     */
    @Test
    public void verifiedPhonesAreListedMadeMainAndDeauthorised() throws Exception {
        String other = "+79243334455";
        PhonesManager pm = new PhonesManager(app);
        pm.registerPhone(PHONE, KEY);
        pm.registerPhone(other, "c0ffee12ab34cd56");
        PhonesManagerActivity a = Robolectric.buildActivity(PhonesManagerActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.emptylinear);
        waitFor(() -> lv.getChildCount() == 3);
        assertEquals(other, ((TextView) lv.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(a.getString(R.string.phonesmanageractivity_3),
                ((TextView) lv.getChildAt(2).findViewById(android.R.id.text2)).getText().toString());

        shadowOf(lv).performItemClick(2);
        // Menu item 1 makes that phone the main one, which moves it first in the stored order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertArrayEquals(new String[]{other, PHONE}, pm.getPhones());

        // After the reorder, position 2 holds PHONE. Item 0 removes it locally at once and empties
        // its keys on the backend in the background, which is why the keys are polled.
        shadowOf(lv).performItemClick(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertArrayEquals(new String[]{other}, pm.getPhones());
        waitFor(() -> account().optJSONObject("users").optJSONObject(PHONE).optJSONArray("keys").length() == 0);

        // The add button starts verification for a further phone.
        click(a, R.string.phonesmanager_add);
        next(a, VerificationActivity.class);
    }

    /**
     * The home address is chosen in two nested selector screens, each finishing with RESULT_OK.
     * The settings screen then shows street and house and subscribes the address on the backend.
     */
    @Test
    public void homeAddressIsPickedInTwoLevelsAndSubscribed() throws Exception {
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        waitLoaded();
        assertEquals(settings.getString(R.string.notselected), text(settings, R.id.myHomeText));
        settings.findViewById(R.id.myHome).performClick();
        Intent streets = next(settings, AddressSelectorActivity.class);

        AddressSelectorActivity level1 = Robolectric.buildActivity(AddressSelectorActivity.class, streets).setup().get();
        ListView lv1 = (ListView) level1.findViewById(R.id.emptylinear);
        ((EditText) level1.findViewById(R.id.editText1)).setText("лен");
        // Typing part of the street name, in lower case, filters the list down to one row.
        waitFor(() -> lv1.getChildCount() == 1);
        assertEquals("ул. Ленина", ((TextView) lv1.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
        shadowOf(lv1).performItemClick(0);
        Intent houses = next(level1, AddressSelectorActivity.class);

        AddressSelectorActivity level2 = Robolectric.buildActivity(AddressSelectorActivity.class, houses).setup().get();
        ListView lv2 = (ListView) level2.findViewById(R.id.emptylinear);
        // Houses load asynchronously, so the test waits until position 2 exists before picking it.
        waitFor(() -> lv2.getChildCount() > 2);
        assertEquals("дом 5", ((TextView) lv2.getChildAt(2).findViewById(R.id.textView1)).getText().toString());
        shadowOf(lv2).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(level2).getResultCode());

        // Results are handed back by hand: the house level's result goes to the street level,
        // which finishes at once, and its result then goes to settings.
        shadowOf(level1).receiveResult(houses, Activity.RESULT_OK, shadowOf(level2).getResultIntent());
        assertTrue(level1.isFinishing());
        shadowOf(settings).receiveResult(streets, Activity.RESULT_OK, shadowOf(level1).getResultIntent());
        assertEquals("Ленина, 5", text(settings, R.id.myHomeText));
        // The subscription is saved in the background, so the test polls for it before checking
        // its value.
        waitFor(() -> account().optJSONObject("subscriptions").has("myhome"));
        assertEquals("1", account().optJSONObject("subscriptions").optJSONObject("myhome").optString("103"));
    }
}
