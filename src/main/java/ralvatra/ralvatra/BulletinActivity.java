package ralvatra.ralvatra;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the bulletin passed as the "id" extra: its photos, price, text and the seller's phone,
 * with a call button, a favourite switch and a question to the seller. The favourites live in the
 * default preference "bulletinfavorites" as a JSON array of id strings; a change returns result
 * code 127, which makes the opening list reload.
 */
public class BulletinActivity extends BaseActivity {
    private String id;
    private String phone;
    private LoadTask lt;
    private boolean loaded = false;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bulletin);

        id = getIntent().getStringExtra("id");
        setTitle(getIntent().getStringExtra("title"));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The listener is set after the initial state, so opening the screen changes nothing.
        CheckBox favorite = (CheckBox) findViewById(R.id.bulletinFavorite);
        favorite.setChecked(isFavorite());
        favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFavorite(isChecked);
            }
        });

        refresh();
    }

    public void refresh() {
        lt = new LoadTask();
        lt.execute();
    }

    @Override
    protected void onStop() {
        if (lt != null) {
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

    private JSONArray readFavorites() {
        try {
            return new JSONArray(prefs.getString("bulletinfavorites", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private boolean isFavorite() {
        JSONArray favorites = readFavorites();
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.optString(i).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the stored array without this id, then appends it again when switched on, so the id
     * is stored at most once.
     */
    private void setFavorite(boolean on) {
        JSONArray favorites = readFavorites();
        JSONArray replace = new JSONArray();
        for (int i = 0; i < favorites.length(); i++) {
            if (!favorites.optString(i).equals(id)) {
                replace.put(favorites.optString(i));
            }
        }
        if (on) {
            replace.put(id);
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("bulletinfavorites", replace.toString());
        edit.commit();

        setResult(127);
    }

    /**
     * Calls the seller; without the call permission the dialer opens with the number instead.
     */
    public void call(View v) {
        if (phone == null || phone.length() == 0) {
            return;
        }
        Uri number = Uri.parse("tel:" + MyUtils.formatPhoneNumber(phone));
        try {
            startActivity(new Intent(Intent.ACTION_CALL, number));
        } catch (SecurityException e) {
            startActivity(new Intent(Intent.ACTION_DIAL, number));
        }
    }

    /**
     * Opens the comment form; the "bulletin" id prefix gives it the question hint.
     */
    public void ask(View v) {
        Intent intent = new Intent();
        intent.setClass(this, AddComment.class);
        intent.putExtra("id", "bulletin" + id);
        startActivity(intent);
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(BulletinActivity.this, "", getString(R.string.loading), true, true);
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
            return loader.getJSON("bulletin", id);
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (isError(result)) {
                showErrorDialog(BulletinActivity.this, result);
                dialog.dismiss();
                return;
            }
            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                loaded = true;

                if (json.optString("title").length() > 0) {
                    setTitle(json.optString("title"));
                }

                showPhotos(json.optJSONArray("photos"));

                TextView price = (TextView) findViewById(R.id.bulletinPrice);
                int p = json.optInt("price");
                if (p == 0) {
                    price.setVisibility(View.GONE);
                } else {
                    price.setText(String.format(getString(R.string.price_rub), new DecimalFormat().format(p)));
                    price.setVisibility(View.VISIBLE);
                }

                TextView text = (TextView) findViewById(R.id.bulletinText);
                text.setText(json.optString("text"));

                TextView views = (TextView) findViewById(R.id.bulletinViews);
                if (json.optString("views").length() > 0) {
                    views.setText(String.format(getString(R.string.bulletinlistactivity_views), json.optString("views")));
                    views.setVisibility(View.VISIBLE);
                } else {
                    views.setVisibility(View.GONE);
                }

                // Phones come as digits without "+", like the list rows.
                phone = json.optString("phone");
                TextView phoneV = (TextView) findViewById(R.id.bulletinPhone);
                View callV = findViewById(R.id.bulletinCall);
                if (phone.length() > 0) {
                    phoneV.setText(MyUtils.formatPhoneNumber(phone));
                    phoneV.setVisibility(View.VISIBLE);
                    callV.setVisibility(View.VISIBLE);
                } else {
                    phoneV.setVisibility(View.GONE);
                    callV.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One thumbnail per photo URL; a tap opens the full-screen gallery at that photo.
     */
    private void showPhotos(JSONArray photos) {
        View scroll = findViewById(R.id.bulletinPhotosScroll);
        LinearLayout photosLL = (LinearLayout) findViewById(R.id.bulletinPhotos);
        photosLL.removeAllViews();

        if (photos == null || photos.length() == 0) {
            scroll.setVisibility(View.GONE);
            return;
        }
        scroll.setVisibility(View.VISIBLE);

        final String[] urls = new String[photos.length()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = photos.optString(i);
        }
        final String gallery = TextUtils.join("|", urls);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading11)
                .showImageOnFail(R.drawable.nophoto)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        for (int i = 0; i < urls.length; i++) {
            ImageView image = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            final int position = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(BulletinActivity.this, GalleryActivity.class);
                    intent.putExtra("images", gallery);
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            });

            photosLL.addView(image);
            imgloader.displayImage(urls[i], image, options);
        }
    }
}
