/*
 * Robolectric tests of the main menu screen: one builds MainActivity, waits until the menu text
 * appears and checks that clicking its cell starts CategoryListActivity; the other two check which
 * message the error dialog shows when the backend is stopped before the screen is built and when
 * showErrorDialog gets the answer for an unknown type.
 */
package ralvatra.ralvatra;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void showsTheMenuAndOpensAnEntry() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> findText(root, "Справочник") != null);
        // The click goes to the label's parent, the menu cell, rather than to the TextView itself.
        View cell = (View) findText(root, "Справочник").getParent();
        cell.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void stoppedBackendShowsTheConnectionError() {
        backend.stop();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(a.getString(R.string.error_connection), dialogMessage());
    }

    @Test
    public void unknownTypeShowsTheServerError() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.showErrorDialog(a, JSONFunctions.getInstance().getJSON("nosuchtype", "1"));
        assertEquals(a.getString(R.string.error_server), dialogMessage());
    }
}
