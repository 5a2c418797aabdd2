package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ralvatra.backend.Backend;
import ralvatra.backend.StartApp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the stand-in backend on a free port with Config.apiURL pointing at it, a
 * fresh JSONFunctions for each test's application, the click sound's length told to the media
 * player as in the start, and waiting for background loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the backend take a free port, so tests never clash over a fixed one.
        backend = new Backend(0);
        // Set before anything loads, so every request the app makes in this test goes to this
        // test's backend.
        Config.apiURL = backend.url();
        // initInstance is given an instance left from an earlier test, so the field is cleared
        // first; the new instance is then built on this test's application.
        Field instance = JSONFunctions.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        JSONFunctions.initInstance(RuntimeEnvironment.getApplication());
        // Tells the media player the click sound's length, as the app's start does.
        StartApp.clickSound();
    }

    @After
    public void stopBackend() {
        // Runs after every test, so the next test's backend gets its own port.
        backend.stop();
    }

    /** Verifies the phone as VerificationActivity does, with the code the backend sent, and keeps it with its key in the app. */
    protected void verified(String phone) {
        JSONFunctions loader = JSONFunctions.getInstance();
        // checkPhone makes the backend keep a code under account.sent.<phone>. The next line reads
        // it there, so this call must come first.
        loader.sendData("checkPhone", Arrays.asList(new BasicNameValuePair("phone", phone), new BasicNameValuePair("authType", "sms")));
        String code = backend.store.optJSONObject("account").optJSONObject("sent").optJSONObject(phone).optString("code");
        // The code is traded for the key that registerPhone keeps.
        String key = loader.sendData("checkKey", Arrays.asList(new BasicNameValuePair("phone", phone), new BasicNameValuePair("key", code)));
        new PhonesManager(RuntimeEnvironment.getApplication()).registerPhone(phone, key);
    }

    /** What the backend serves at this address from its store. */
    protected byte[] served(String address) throws Exception {
        try (InputStream in = new URL(address.replace("{host}", backend.host())).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Holds the requests of this type that match until the latch counts down (twenty seconds at most). */
    protected CountDownLatch held(String type, Predicate<Backend.Request> which) {
        CountDownLatch held = new CountDownLatch(1);
        // Requests that do not match pass straight on.
        backend.share(type, r -> {
            try {
                // The await's result is ignored: after twenty seconds the request goes on even if
                // nobody counted down.
                if (which.test(r)) held.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // false leaves the request to the backend's usual reply once the hold ends, so the
            // null reply here is never used.
            return false;
        }, null);
        return held;
    }

    /** Opens the screen, leaves it while the backend holds its load of this type, lets the load end and comes back. */
    protected <T extends Activity> T leftWhileLoading(Class<T> screen, Intent intent, String type) {
        CountDownLatch held = held(type, r -> true);
        return backAfterLeaving(Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup(), held);
    }

    /** Leaves the screen while its held load runs, lets the load end and comes back; its progress dialog is gone by then. */
    protected static <T extends Activity> T backAfterLeaving(ActivityController<T> c, CountDownLatch held) {
        // Taken before leaving, while the screen's progress dialog is still the latest one.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The screen stops first, so its load ends while it is away. Counting down before this
        // would test an ordinary load.
        c.pause().stop();
        held.countDown();
        waitFor(() -> !loading.isShowing());
        // The screen comes back only once the load's end has been handled.
        return c.restart().resume().get();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the results that background loads posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // Gives background threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The message of the dialog that is showing once one shows, past any progress dialog. */
    protected static String dialogMessage() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** The first visible view under root showing this text, or null. */
    protected static TextView findText(View root, String text) {
        // Depth-first, so the first match is in layout order. contentEquals also matches a styled
        // (Spanned) text with the same characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
