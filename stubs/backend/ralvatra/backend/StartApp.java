package ralvatra.backend;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

import ralvatra.ralvatra.Config;
import ralvatra.ralvatra.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: the stand-in backend on a free loopback port, then the main menu under
 * Robolectric, its texts printed and the screen written to target/mainmenu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        clickSound();
        Backend backend = new Backend(0);
        Config.apiURL = backend.url();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getTitle());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/mainmenu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/mainmenu.png");
        backend.stop();
    }

    /**
     * Tells Robolectric's media player the length of assets/click.mp3 (418 bytes at 32 kbit/s: 104
     * ms, as a device's player reads it), which the shop screens play. The player knows a file
     * source by its descriptor and offset; a new descriptor comes with each openFd, so here the
     * offset in the resource package alone names it.
     */
    public static void clickSound() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "resources.ap_@" + offset);
        try (AssetFileDescriptor click = RuntimeEnvironment.getApplication().getAssets().openFd("click.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(click.getFileDescriptor(), click.getStartOffset(), click.getLength()),
                    new ShadowMediaPlayer.MediaInfo(104, 0));
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
