package ralvatra.ralvatra;

import android.app.Application;
import android.util.TypedValue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the backend loader and the image loader before any screen is created.
 */
public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so screens can use both loaders from their
        // onCreate.
        JSONFunctions.initInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * True when the app's theme is a dark one.
     */
    public boolean isDark() {
        TypedValue light = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme is a boolean, and data 0 means false. It also stays 0 when the theme does
        // not define it, which counts as dark.
        return light.data == 0;
    }
}
