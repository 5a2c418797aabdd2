/*
 * Shows a list of bulletin categories fetched from the server for one category id. Picking a
 * subcategory opens a nested copy of this screen, and picking any other entry returns that entry's
 * title and id to the caller. onCreate chooses the id and starts LoadTask. LoadTask posts the id,
 * parses the JSON "data" array into maps and binds them through CategoryListAdapter. A nested
 * selector is started with request code 0, and onActivityResult passes its OK result upward, so
 * each selector in the stack finishes in turn back to the first caller.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinCategorySelectorActivity extends BaseActivity {
    /**
     * Created in LoadTask.onPreExecute and dismissed in onPostExecute on both the error and
     * success paths.
     */
    private ProgressDialog dialog;
    private String city;
    private String id;
    /**
     * Set only on the top-level path, from the "request" extra; nested instances leave it null, so
     * they send no title parameter.
     */
    private String title;

    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        city = getIntent().getStringExtra("city");

        if (getIntent().getStringExtra("id") != null) {
            id = getIntent().getStringExtra("id");
            setTitle(getIntent().getStringExtra("title"));

        } else {
            // With no explicit id, the city value itself is sent as the id of the root level.
            id = city;
            setTitle(getString(R.string.bulletincategoryselectoractivity_1));
            title = getIntent().getStringExtra("request");
        }

        LoadTask lt = new LoadTask();

        // The layout must be set before the task finishes, because onPostExecute looks up the list
        // view in it.
        setContentView(R.layout.listviewwithbanner);
        // The empty-string argument is ignored by doInBackground.
        lt.execute("");


    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from a nested selector (request code 0) are handled; a cancelled nested
        // selector just leaves this level showing.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            Log.v("bulletinC", "ok: " + data.getStringExtra("sTitle"));
            // Forwards the same Intent, which already carries sTitle and sId, so the top caller
            // receives the leaf choice unchanged.
            setResult(RESULT_OK, data);
            finish();
        }


    }

    private class LoadTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            dialog = ProgressDialog.show(BulletinCategorySelectorActivity.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... arg0) {


            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            // The title pair is sent only when it is non-empty, so at most two pairs are posted.
            if (title != null && title.length() > 0)
                data.add(new BasicNameValuePair("title", title));

            data.add(new BasicNameValuePair("id", id));

            return loader.sendData("bulletinCategories", data);
        }

        @Override
        protected void onPostExecute(String jsonstring) {

            final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

            // On an error the list is never bound and no click listener is set, so the screen
            // stays empty behind the error dialog.
            if (isError(jsonstring)) {
                showErrorDialog(BulletinCategorySelectorActivity.this, jsonstring);
                dialog.dismiss();

            } else {
                try {
                    JSONArray data = new JSONObject(jsonstring).getJSONArray("data");

                    // getString throws if any of the five keys is missing. The catch below then
                    // ends the loop, and entries parsed before the bad one are still shown.
                    for (int i = 0; i < data.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject e = data.getJSONObject(i);

                        Log.v("cat", e.getString("title"));

                        map.put("id", e.getString("id").toString());

                        map.put("name", e.getString("title").toString());
                        map.put("icon", e.getString("image").toString());
                        map.put("type", e.getString("type").toString());
                        map.put("extra", e.getString("extra").toString());


                        mylist.add(map);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                ListView lv = (ListView) findViewById(R.id.emptylinear);
                ListAdapter adapter = new CategoryListAdapter(mylist, BulletinCategorySelectorActivity.this);

                lv.setAdapter(adapter);

                lv.setTextFilterEnabled(true);
                dialog.dismiss();

                // Rows map one-to-one to mylist, because the adapter wraps the same list in the
                // same order, so position indexes it directly.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long itemId) {


                        String positionid = mylist.get(position).get("id");
                        String type = mylist.get(position).get("type");

                        Intent intent = new Intent();
                        // Only the type "subcat" opens a deeper level; every other type, including
                        // unknown ones, is treated as a final choice.
                        if (type.equals("subcat")) {

                            intent.setClass(BulletinCategorySelectorActivity.this, BulletinCategorySelectorActivity.class);
                            intent.putExtra("id", positionid);
                            intent.putExtra("title", mylist.get(position).get("name"));
                            // Request code 0 is the one onActivityResult checks when forwarding
                            // the nested result.
                            startActivityForResult(intent, 0);

                        } else {
                            Intent data = new Intent();
                            data.putExtra("sTitle", mylist.get(position).get("name"));
                            data.putExtra("sId", positionid);

                            // Returns the leaf, for example sTitle "Cars" and sId "12", straight
                            // to whoever started this instance.
                            setResult(RESULT_OK, data);
                            finish();
                        }


                    }
                });

                super.onPostExecute(jsonstring);
            }
        }

    }




    /**
     * Binds the parsed category maps to rows with an icon, a name and a second text view.
     */
    private class CategoryListAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> data = null;
        private Activity activity = null;
        DisplayImageOptions options;

        public CategoryListAdapter(ArrayList<HashMap<String, String>> items,
                                   Activity a) {
            this.data = items;
            this.activity = a;


            // A transparent stub shows while loading; images are cached in memory and on disk and
            // downsampled by powers of two.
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

            // The row position doubles as its id; the click handler relies on positions, not on
            // server ids.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a row only when no recycled view is offered, otherwise the old row is
            // reused and refilled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.menurowlayout, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text1);

            text.setText(data.get(position).get("name"));


            TextView count = (TextView) convertView.findViewById(R.id.textView1);

            count.setText(data.get(position).get("num"));

            final ImageView iconview = (ImageView) convertView.findViewById(R.id.imageView2);
            String icon = data.get(position).get("icon");
            // The icon view is set visible explicitly because a recycled row may have been hidden
            // for an entry with no icon.
            if (icon.length() > 0) {

                MyApp app = (MyApp) BulletinCategorySelectorActivity.this.getApplication();
                if (app.isDark()) {
                    // In the dark theme every "/icons/" path segment is redirected, for example
                    // ".../icons/car.png" becomes ".../icons/gray/car.png".
                    icon = icon.replace("/icons/", "/icons/gray/");
                }

                imgloader.displayImage(icon, iconview, options);
                iconview.setVisibility(View.VISIBLE);
            } else
                iconview.setVisibility(View.GONE);

            return convertView;
        }
    }
}
