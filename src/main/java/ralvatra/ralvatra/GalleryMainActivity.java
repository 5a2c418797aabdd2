/*
 * Fetches the album's photo list from the backend "gallery" call in an AsyncTask and keeps the
 * parsed JSON array in photos. The grid adapter, openPhoto and photoOptions all read that array by
 * the same position. A load starts in onCreate and again after a photo is added. onStop cancels
 * the running load, and onRestart starts a new one if none has succeeded yet. Cancelling the
 * progress dialog closes the screen.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos of the album passed as "id" (in the city "city") as a grid, or, with the id
 * "user", the photos of the user passed as "user". A tap opens the photo full-screen; a long tap
 * offers who liked it and a report. The add action uploads a new photo to the album. Opening an
 * album stores its photo count as "v"+id in the "galleryPrefs" file, which clears its "new"
 * marker in the album list.
 */
public class GalleryMainActivity extends BaseActivity {
    /**
     * Ties the AddPhoto launch in onActionReply to its result in onActivityResult.
     */
    private static final int REQUEST_ADD = 1;

    /**
     * The value "user" switches to a user's photos: the count is not stored and adding a photo is
     * refused.
     */
    private String id;
    private String city;
    private String user;
    /**
     * The most recently started load, which is the one onStop cancels.
     */
    private LoadTask lt;
    /**
     * Set only after a successful parse, and once true it stays true.
     */
    private boolean loaded = false;
    /**
     * Starts empty, so the grid shows no cells until the first load; each successful load replaces
     * the whole array.
     */
    private JSONArray photos = new JSONArray();
    private PhotosAdapter adapter;
    private SharedPreferences galleryPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallerymain);

        id = getIntent().getStringExtra("id");
        city = getIntent().getStringExtra("city");
        user = getIntent().getStringExtra("user");
        setTitle(getIntent().getStringExtra("title"));

        galleryPrefs = getSharedPreferences("galleryPrefs", MODE_PRIVATE);

        GridView grid = (GridView) findViewById(R.id.gallerygrid);
        adapter = new PhotosAdapter(this);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
                openPhoto(position);
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long itemId) {
                photoOptions(position);
                return true;
            }
        });

        refresh();
    }

    public void refresh() {
        // Each call creates a new task and stores it in lt, replacing the reference onStop would
        // cancel.
        lt = new LoadTask();
        lt.execute();
    }

    @Override
    protected void onStop() {
        if (lt != null) {
            // cancel(true) makes onCancelled run instead of onPostExecute, and onCancelled
            // dismisses the progress dialog.
            lt.cancel(true);
        }
        super.onStop();
    }

    /**
     * A load cancelled by onStop is run again when the screen comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!loaded) {
            refresh();
        }
    }

    /**
     * Opens the full-screen gallery over all photos of the album, at the tapped one.
     */
    private void openPhoto(int position) {
        // URLs are taken in grid order, so the tapped position opens the same photo in
        // GalleryActivity. For example, ["a","b"] is passed as "a|b".
        String[] urls = new String[photos.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = photos.optJSONObject(i).optString("url");
        }
        Intent intent = new Intent();
        intent.setClass(this, GalleryActivity.class);
        intent.putExtra("images", TextUtils.join("|", urls));
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * "Who liked" opens the likes of the photo; "report" opens the mention form in its image mode
     * with the photo id.
     */
    private void photoOptions(int position) {
        final JSONObject photo = photos.optJSONObject(position);
        // Null when the position is beyond the current array.
        if (photo == null) {
            return;
        }
        String[] items = { getString(R.string.gallerymain_likes), getString(R.string.gallerymain_report) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Item 0 is "who liked". The report branch sends the album id as "id" and the
                // photo id as "image".
                if (which == 0) {
                    intent.setClass(GalleryMainActivity.this, GalleryLikesActivity.class);
                    intent.putExtra("id", photo.optString("id"));
                    intent.putExtra("title", getString(R.string.gallerymain_likes));
                } else {
                    intent.setClass(GalleryMainActivity.this, WriteMention.class);
                    intent.putExtra("id", id);
                    intent.putExtra("title", getString(R.string.gallerymain_report));
                    intent.putExtra("image", photo.optString("id"));
                }
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Adds a photo to this album; a user's photo list is not an album and takes no additions.
     */
    @Override
    public void onActionReply() {
        if ("user".equals(id)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.gallerymain_noadd));
            builder.setNeutralButton(getString(R.string.ok), null);
            builder.create().show();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, AddPhoto.class);
        intent.putExtra("id", id);
        // Only REQUEST_ADD with RESULT_OK triggers a reload in onActivityResult.
        startActivityForResult(intent, REQUEST_ADD);
    }

    /**
     * A new photo reloads the grid and tells the album list to reload too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            // Passes the success on to whatever started this screen for a result.
            setResult(RESULT_OK);
            refresh();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, so Back cancels it and the cancel listener finishes the
            // activity. A touch outside does not cancel it.
            dialog = ProgressDialog.show(GalleryMainActivity.this, "", getString(R.string.loading), true, true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // At most three pairs are added.
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("id", id));
            // The city goes under "additionalData". The "user" pair is sent only when that extra
            // was given.
            data.add(new BasicNameValuePair("additionalData", city));
            if (user != null) {
                data.add(new BasicNameValuePair("user", user));
            }
            return loader.sendData("gallery", data);
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On error, photos and loaded are left untouched, so onRestart will try the load
            // again.
            if (isError(result)) {
                showErrorDialog(GalleryMainActivity.this, result);
                dialog.dismiss();
                return;
            }
            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                // Throws if "data" is missing, which skips everything below: loaded stays false,
                // the count is not stored and the grid is not notified.
                photos = json.getJSONArray("data");
                loaded = true;

                if (json.optString("title").length() > 0) {
                    setTitle(json.optString("title"));
                }

                // The album list marks an album as new while this stored count is below its
                // current photo count.
                if (!"user".equals(id)) {
                    SharedPreferences.Editor edit = galleryPrefs.edit();
                    // Prefers "total" and falls back to the number of photos received. For
                    // example, album "42" with total 17 stores "v42" = 17. commit writes
                    // synchronously.
                    edit.putInt("v" + id, json.optInt("total", photos.length()));
                    edit.commit();
                }

                initFooterBanner(json.optString("footerAd"));
                // Must follow the replacement of photos, so the grid rereads getCount and the
                // cells.
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One square cell per photo, showing its "thumb" or, without one, its "url".
     */
    private class PhotosAdapter extends BaseAdapter {
        private Activity activity;
        private DisplayImageOptions options;

        public PhotosAdapter(Activity a) {
            activity = a;
            // Shows a loading drawable while fetching and a fallback drawable on failure, caches
            // in memory and on disk, and scales the image exactly.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.loading11)
                    .showImageOnFail(R.drawable.nophoto)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        @Override
        public int getCount() {
            return photos.length();
        }

        @Override
        public Object getItem(int position) {
            return photos.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View V, ViewGroup parent) {
            // A recycled cell is reused, and a new one is inflated only when none is given; it is
            // not attached to the parent here.
            if (V == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                V = vi.inflate(R.layout.gallerymainitem, parent, false);
            }
            ImageView image = (ImageView) V.findViewById(R.id.image);
            JSONObject photo = photos.optJSONObject(position);
            String url = "";
            // A missing entry leaves url as "", which is still handed to imgloader.
            if (photo != null) {
                url = photo.optString("thumb").length() > 0 ? photo.optString("thumb") : photo.optString("url");
            }
            imgloader.displayImage(url, image, options);
            return V;
        }
    }
}
