/*
 * Gathers photo URLs from two optional extras into one list, then shows them in a ViewPager with
 * one full-screen page per URL. Pipe-joined "images" entries come first and "forumimages" entries
 * follow, and empty strings are dropped from both. The list is filled completely in onCreate
 * before the adapter is attached, and the adapter reads it by position. Selecting a page rewrites
 * the counter text.
 */
package ralvatra.ralvatra;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Full-screen photos that the user pages through. The photos come from the extra "images" (URLs
 * joined by '|') or "forumimages" (a JSON array of URL strings); the int extra "position" picks
 * the first one shown.
 */
public class GalleryActivity extends BaseActivity {
    /**
     * Filled only in onCreate. The adapter's count and page positions index straight into it.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.galleryfullscreen);

        String joined = getIntent().getStringExtra("images");
        if (joined != null) {
            // split takes a regex, so the pipe is escaped. For "a||b|", the empty middle piece is
            // caught by the length check, and split already drops the trailing empty string,
            // leaving ["a","b"].
            for (String url : joined.split("\\|")) {
                if (url.length() > 0) {
                    images.add(url);
                }
            }
        }
        String forumimages = getIntent().getStringExtra("forumimages");
        if (forumimages != null) {
            try {
                // A malformed array throws here before anything is added, and URLs already taken
                // from "images" are kept.
                JSONArray array = new JSONArray(forumimages);
                for (int i = 0; i < array.length(); i++) {
                    if (array.optString(i).length() > 0) {
                        images.add(array.optString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        counter = (TextView) findViewById(R.id.counter);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagesAdapter());
        // This fires on later page changes; the counter for the first page is set directly at the
        // end of onCreate.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCounter(position);
            }
        });

        int position = getIntent().getIntExtra("position", 0);
        // Any out-of-range position, and any position at all when the list is empty, falls back to
        // 0. For example, position 5 with 3 photos shows the first one.
        if (position < 0 || position >= images.size()) {
            position = 0;
        }
        pager.setCurrentItem(position, false);
        showCounter(position);
    }

    /**
     * "3/10" under the photo; nothing for a single photo.
     */
    private void showCounter(int position) {
        if (images.size() > 1) {
            // Positions are zero-based, so position 2 of 10 photos reads "3/10".
            counter.setText((position + 1) + "/" + images.size());
        } else {
            counter.setText("");
        }
    }

    /**
     * Each page gets a new ImageView that is removed again when the page is destroyed; views are
     * not reused.
     */
    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(GalleryActivity.this);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imgloader.displayImage(images.get(position), view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object returned by instantiateItem is the view itself, so removing it and
            // comparing by identity both work on that one view.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
