/*
 * Loads one category from the server in the background and turns its "data" array into a list of
 * links. onCreate stores the "id" extra and calls refresh, which starts a LoadTask. The task shows
 * a progress dialog and fetches with loader.getJSON("category", id). Back on the UI thread it
 * either shows the error dialog or builds row maps, installs a fresh CategoryListAdapter and sends
 * clicks to openActivity. The dialog field is shared between the task's steps, so each load
 * replaces it. Every row value comes from optString, so a missing key becomes "" rather than null,
 * which the adapter and click handler rely on.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entries of one category: each row is a link to another screen ({id,title,image,type,extra}
 * and an optional count "num"), opened through openActivity. Started with the extras "id" and
 * "title" (and "shopid"/"isShop", which BaseActivity reads).
 */
public class CategoryListActivity extends BaseActivity {
    /**
     * Progress dialog of the current load; it is set in onPreExecute and dismissed in
     * onPostExecute on both the error and the success path.
     */
    private ProgressDialog dialog;
    /**
     * Category key from the "id" extra; every load sends it, so refresh always reloads the same
     * category.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listviewwithbanner);

        id = getIntent().getStringExtra("id");
        setTitle(getIntent().getStringExtra("title"));

        // The list has no adapter until this first load finishes.
        refresh();
    }

    /**
     * Each call starts a new LoadTask, which opens its own dialog and later replaces the list
     * adapter entirely.
     */
    public void refresh() {
        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Backing out of the loading dialog closes the screen: there is nothing to show
            // without the data.
            dialog = ProgressDialog.show(CategoryListActivity.this, "",
                    getString(R.string.loading), true, true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            // Only the back key cancels, so a stray touch outside the dialog cannot close the
            // screen.
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; the text goes unchanged to onPostExecute, where isError
            // picks the path it takes.
            return loader.getJSON("category", id);
        }

        @Override
        protected void onPostExecute(String jsonstring) {
            super.onPostExecute(jsonstring);

            // A result arriving after the screen was closed has nothing left to fill.
            if (isFinishing())
                return;

            // On error the list is left as it was, and the screen stays open behind the error
            // dialog.
            if (isError(jsonstring)) {
                showErrorDialog(CategoryListActivity.this, jsonstring);
                dialog.dismiss();
                return;
            }

            // Final so that the click listener below can read it after this method returns.
            final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            try {
                JSONObject json = new JSONObject(jsonstring);

                // A title from the server replaces the one the caller passed.
                if (json.optString("title").length() > 0)
                    setTitle(json.optString("title"));

                initFooterBanner(json.optString("footerAd"));

                // getJSONArray throws when "data" is missing or is not an array; the catch below
                // then leaves mylist empty, so the screen shows an empty list instead of failing.
                JSONArray data = json.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject e = data.optJSONObject(i);
                    // Entries that are not objects are skipped, so a row's position is its index
                    // in mylist, not in data.
                    if (e == null)
                        continue;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", e.optString("id"));
                    map.put("name", e.optString("title"));
                    map.put("icon", e.optString("image"));
                    map.put("type", e.optString("type"));
                    map.put("extra", e.optString("extra"));
                    // Stays "" when the server sends no count, which hides the count view in
                    // getView.
                    map.put("num", e.optString("num"));
                    mylist.add(map);
                }
            } catch (Exception e) {
                // A parse failure falls through with whatever rows were added, and the list and
                // the dialog are still handled below.
                e.printStackTrace();
            }

            ListView lv = (ListView) findViewById(R.id.emptylinear);
            // A new adapter on each load, so a refresh replaces every row instead of merging with
            // the old ones.
            lv.setAdapter(new CategoryListAdapter(mylist, CategoryListActivity.this));
            lv.setTextFilterEnabled(true);
            dialog.dismiss();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // There are no header rows, so the position is the index in mylist.
                    HashMap<String, String> row = mylist.get(position);
                    String extra = row.get("extra");
                    // An empty extra is passed as null, and the fourth argument is the row title.
                    // The listener's own id parameter hides the field, and the row's id is what
                    // gets sent.
                    openActivity(row.get("type"), row.get("id"),
                            extra.length() > 0 ? extra : null, row.get("name"));
                }
            });
        }
    }

    /**
     * Category rows: icon, title and the entry count on the right.
     */
    private class CategoryListAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> data = null;
        private Activity activity = null;
        DisplayImageOptions options;

        public CategoryListAdapter(ArrayList<HashMap<String, String>> items, Activity a) {
            data = items;
            activity = a;
            // Transparent placeholder while loading, memory and disk caching, and downsampling by
            // powers of two to limit the decoded bitmap size.
            options = new DisplayImageOptions.Builder()
                    .showStubImage(android.R.color.transparent)
                    .cacheInMemory()
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .build();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view below is set on each call, visibility included.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.menurowlayout, parent, false);
            }
            HashMap<String, String> row = data.get(position);

            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(row.get("name"));

            // The count is shown only when the server sends one; a recycled row is cleared.
            TextView count = (TextView) convertView.findViewById(R.id.textView1);
            String num = row.get("num");
            if (num.length() > 0) {
                count.setText(num);
                count.setVisibility(View.VISIBLE);
            } else {
                count.setText("");
                count.setVisibility(View.GONE);
            }

            ImageView iconview = (ImageView) convertView.findViewById(R.id.imageView2);
            String icon = row.get("icon");
            // An empty icon hides the image view; otherwise the URL, adjusted for the dark theme,
            // is loaded asynchronously into it.
            if (icon.length() > 0) {
                MyApp app = (MyApp) getApplication();
                if (app.isDark()) {
                    // Dark theme icons live beside the others: ".../icons/a.png" becomes
                    // ".../icons/gray/a.png".
                    icon = icon.replace("/icons/", "/icons/gray/");
                }
                imgloader.displayImage(icon, iconview, options);
                iconview.setVisibility(View.VISIBLE);
            } else {
                iconview.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
