/*
 * Shows a list of forum threads. LoadTask fetches the list, and ForumListAdapter displays it with
 * inline ad rows mixed in. The list comes from one of three sources: raw JSON passed in the
 * intent, a forum search, or a "getThreads" request for the forum id. In the "fav" mode, threads
 * the user has deleted are kept in preferences and filtered out of each load. The activity's data
 * field and the adapter's own array hold the same rows, and click handling depends on that. A tap
 * opens the thread or the tapped ad. An optional header checkbox toggles a subscription through
 * SubscribeTask. The list reloads on pull, on a RESULT_OK return from a started screen, and on
 * restart if no load has succeeded yet.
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
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumList extends BaseActivity {

    ForumListAdapter adapter;
    PullToRefreshListView lv;
    /**
     * Thread rows as last loaded or edited. LoadTask replaces this array and hands it to the
     * adapter. A favorite delete replaces it together with the adapter's copy. The click listener
     * reads this field at click time, so it must stay the same array the adapter shows.
     */
    private JSONArray data = new JSONArray();
    PhonesManager pm;
    private LoadTask lt;
    /**
     * Set only after a response parses without error, and never cleared afterwards.
     */
    private boolean loaded = false;
    /**
     * Only built in "fav" mode. It maps a thread id to 1 for each thread the user removed from
     * favorites. It stays null if the stored string is not valid JSON.
     */
    public JSONObject favoriteIgnore;
    SharedPreferences prefs;
    /**
     * The forum id from the intent. The values "0" and "fav" change how loading, deletion and the
     * header behave.
     */
    public String id;
    private String search;
    private boolean isHeaderInstalled = false;
    /**
     * The subscription header row. It is inflated and added to the list once, then reused by every
     * later load.
     */
    private View subV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pm = new PhonesManager(this);
        setContentView(R.layout.listviewpulltorefresh);
        id = getIntent().getStringExtra("id");
        setTitle(getIntent().getStringExtra("title"));
        // A search extra makes LoadTask run a "forumsearch" query instead of "getThreads", and
        // replaces the intent's title.
        if (getIntent().hasExtra("search")) {
            search = getIntent().getStringExtra("search");
            setTitle(getString(R.string.search));
        }
        // Favorites mode loads the ignore map from preferences, with "{}" as the default, so
        // deletions made in earlier sessions stay hidden.
        if (id != null && id.equals("fav")) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                favoriteIgnore = new JSONObject(prefs.getString("forumfavorites", "{}"));
            } catch (JSONException e) {
            }
        }
        lv = (PullToRefreshListView) findViewById(R.id.emptylinear);
        // The adapter starts with the same empty array as the activity. LoadTask later replaces
        // both through setData.
        final ForumListAdapter adapt = adapter = new ForumListAdapter(data, this);

        lv.getRefreshableView().setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long itemId) {
                // The list positions count the pull-to-refresh header and the subscription header
                // as rows. Subtracting the header count gives the adapter position that isAd and
                // dataOffset expect.
                int fpos = position - lv.getRefreshableView().getHeaderViewsCount();
                if (!adapt.onAdClick(fpos)) {
                    // Adapter positions include ad rows, so the position is mapped back to the
                    // index of the thread in data.
                    int dataOffset = adapt.dataOffset(fpos);
                    Intent intent = new Intent();
                    try {
                        JSONObject post = data.getJSONObject(dataOffset);
                        intent.setClass(ForumList.this, ForumThread.class);
                        intent.putExtra("title", post.optString("title"));
                        intent.putExtra("id", post.optString("id"));
                        // Request code 0. Any RESULT_OK that comes back reloads the list in
                        // onActivityResult.
                        startActivityForResult(intent, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });
        refresh();
    }

    public void refresh() {
        // An AsyncTask instance can run only once, so each refresh creates a new task. The field
        // keeps the latest task so onStop can cancel it.
        lt = new LoadTask();
        lt.execute();
    }

    protected void onStop() {
        // Cancelling interrupts the background request and makes LoadTask.onCancelled dismiss its
        // progress dialog. loaded stays false, so onRestart loads again.
        if (lt != null)
            lt.cancel(true);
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

    private boolean checkAuth() {
        // With no stored phone it starts verification with request code 2 and returns false. A
        // RESULT_OK from that screen also triggers a refresh.
        if (pm.getPhones().length > 0) {
            return true;
        } else {
            Intent intent = new Intent();
            intent.setClass(this, VerificationActivity.class);
            startActivityForResult(intent, 2);
            return false;
        }
    }

    @Override
    public void onActionReply() {
        Intent intent = new Intent();
        intent.setClass(ForumList.this, ForumReply.class);
        // The reply screen gets this forum's id. A RESULT_OK return reloads the list so a new
        // thread shows up.
        intent.putExtra("id", id);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent answer) {
        super.onActivityResult(request, result, answer);
        // The request code is not checked. A thread, reply or verification screen that returns
        // RESULT_OK causes a full reload.
        if (result == RESULT_OK)
            refresh();
    }

    private class ForumListAdapter extends BaseAdapter {

        /**
         * This field shadows the activity's data. Methods inside the adapter read this array,
         * while the activity's click listener reads the outer one.
         */
        private JSONArray data = null;
        private Activity activity = null;
        DisplayImageOptions options;
        /**
         * Ads keyed "idx" plus the adapter position where each one should appear. Each ad holds
         * "img", "type" and "id". A null value means there are no ads.
         */
        private JSONObject inlineAds = null;

        public ForumListAdapter(JSONArray d, Activity a) {
            data = d;
            activity = a;
        }

        /**
         * Swaps in a new array and redraws the list. The caller must keep the activity's data
         * pointing at the same array.
         */
        public void setData(JSONArray d) {
            data = d;
            this.notifyDataSetChanged();
        }

        public void initInlineAds(JSONObject inA) {
            inlineAds = inA;
        }

        /**
         * Every key counts as one extra row, whatever position its "idx" number names.
         */
        private int getICount() {
            return inlineAds != null ? inlineAds.length() : 0;
        }

        private boolean isAd(int position) {
            return inlineAds != null ? inlineAds.has("idx" + position) : false;
        }

        /**
         * Counts the ad slots before position and subtracts them. Example: with ads at idx1 and
         * idx4, position 5 skips two ads and maps to data index 3.
         */
        public int dataOffset(int position) {
            int i = 0;
            int offset = 0;
            for (; i < position; i++) {
                if (isAd(i))
                    offset++;
            }
            return i - offset;
        }

        /**
         * Returns null for any position that is not an ad. getView relies on this to tell ad rows
         * from thread rows. Ad views are inflated fresh on each call and never recycled.
         */
        private View getAdView(int position, ViewGroup parent) {
            View view = null;
            if (isAd(position)) {
                JSONObject ad= inlineAds.optJSONObject("idx" + position);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.aditem, parent, false);
                ImageView img = (ImageView) view.findViewById(R.id.adimage);
                imgloader.displayImage(ad.optString("img"), img, new DisplayImageOptions.Builder()
                        .showStubImage(android.R.color.transparent).cacheInMemory().cacheOnDisc()
                        .imageScaleType(ImageScaleType.EXACTLY).build());

                DisplayMetrics displaymetrics = new DisplayMetrics(); 
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics); 
                int width = displaymetrics.widthPixels; 
                // The ad image is scaled to full screen width while keeping the server's w:h
                // ratio. Example: 1080 wide with w=640, h=100 gives 1080 * 100 / 640 = 168. An
                // ad without a "w" keeps its own height.
                int height = adHeight(ad, width);
                img.setLayoutParams(new AbsListView.LayoutParams(width, height));
            }
            return view;
        }

        /**
         * Returns true when the position is an ad and opens the ad's target by its "type" and
         * "id". This tells the click handler not to open a thread.
         */
        public boolean onAdClick(int position) {
            if (isAd(position)) {
                JSONObject ad= inlineAds.optJSONObject("idx" + position);
                String type = ad.optString("type");
                String id = ad.optString("id");
                openActivity(type, id);
                return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            // Example: 10 threads and 2 ads give 12 rows.
            return data.length() + getICount();
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                // Reads data at the raw position, with no ad offset applied.
                jsonObject = data.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Copies every element except the one at pos into a new array. Example: [a,b,c] with pos 1
         * gives [a,c]. A pos outside the range copies all elements.
         */
        public JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
            JSONArray Njarray = new JSONArray();
            try {
                for (int i = 0; i < jarray.length(); i++) {
                    if (i != pos) // Skip value to be removed
                    Njarray.put(jarray.get(i)); // Push values to JSONArray
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Njarray; // Return new array
        }

        @Override
        public View getView(int position, View V, ViewGroup parent) {
            int dataOffset, fpos;
            // Ad rows are checked first and return early, so thread binding only handles non-ad
            // positions.
            View ad = getAdView(position, parent);
            if (ad != null)
                return ad;
            dataOffset = dataOffset(position);
            try {
                final JSONObject post = data.getJSONObject(dataOffset);
                fpos = dataOffset;
                // A recycled view whose id is R.id.adimage is not reused, and a fresh thread row
                // is inflated instead.
                if (V == null || V.getId()== R.id.adimage) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    V = inflater.inflate(R.layout.forumlistitem, parent, false);
                }
                TextView textv1 = (TextView) V.findViewById(R.id.text);
                TextView textvsmall = (TextView) V.findViewById(R.id.TextView01);
                TextView username = (TextView) V.findViewById(R.id.user);
                TextView time = (TextView) V.findViewById(R.id.time);
                username.setText(post.getString("username"));
                time.setText(post.getString("time"));
                textv1.setText(post.getString("title"));
                textvsmall.setText(post.getString("count"));
                ImageButton deleteButton = (ImageButton) V.findViewById(R.id.imageButton);
                // The delete button only shows in favorites mode. Recycled rows hide it again in
                // other modes.
                if (id != null && id.equals("fav")) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            AlertDialog.Builder msg = new AlertDialog.Builder(ForumList.this);
                            msg.setMessage(getString(R.string.forumlist_2));
                            msg.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The thread id is saved as ignored and persisted, so the
                                        // filter in LoadTask.onPostExecute hides it on every later
                                        // load.
                                        favoriteIgnore.put(post.optString("id"), 1);
                                        Log.v("favoriteIgnore", favoriteIgnore.toString());
                                        SharedPreferences.Editor e = prefs.edit();
                                        e.putString("forumfavorites", favoriteIgnore.toString());
                                        e.commit();
                                        // The delete removes fpos, the index into data at the time
                                        // the row was bound, from the adapter's array and the
                                        // activity's, which click handling reads.
                                        ForumList.this.data = data = RemoveJSONArray(data, fpos);
                                        notifyDataSetChanged();
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                            msg.setNegativeButton(getString(R.string.cancel), null);
                            msg.create().show();
                        }
                    });
                } else
                    deleteButton.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {}

            return V;
        }

    }

    /**
     * Sends one subscription change for the header checkbox. The caller must set state, oid,
     * otype, box and listener before execute. Each failure path hands the box, the attempted state
     * and the listener to unsaved.
     */
    private class SubscribeTask extends AsyncTask<String, Void, String> {
        public String state;
        public String oid;
        public String otype;
        public CompoundButton box;
        public CompoundButton.OnCheckedChangeListener listener;
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // A progress dialog that cannot be cancelled blocks the screen until the server
            // answers.
            dialog = ProgressDialog.show(ForumList.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // "state" is "1" to subscribe and "0" to unsubscribe, as set by the checkbox listener.
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("oid", this.oid));
            data.add(new BasicNameValuePair("otype", this.otype));
            data.add(new BasicNameValuePair("state", this.state));
            return loader.sendData("subscribe", data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result (no connection) is told the way a failed load is.
            if (isError(result)) {
                showErrorDialog(ForumList.this, result);
                dialog.dismiss();
                unsaved(box, state, listener);
                return;
            }
            Log.v("result", result);
            dialog.dismiss();
            try {
                // A response that is not JSON, or has no "status", lands in the catch below and is
                // treated like an error.
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                // Only an "error" status shows the server's message, and the checkbox goes back;
                // "ok" leaves it as the user set it.
                if (status.equals("error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForumList.this);
                    builder.setMessage(json.getString("message"));
                    builder.setCancelable(true);
                    builder.setNeutralButton(getString(R.string.ok), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    unsaved(box, state, listener);
                }
                if (status.equals("ok")) {

                }

            } catch (JSONException e) {
                e.printStackTrace();
                unsaved(box, state, listener);
            }
        }
    }

    /**
     * Loads the thread list. It picks the source in the background and then, on the UI thread,
     * filters favorites, installs ads, the footer banner and the subscription header, and fills
     * the adapter.
     */
    private class LoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // This dialog is cancellable: the back key closes the whole screen, while a touch
            // outside it does nothing.
            dialog = ProgressDialog.show(ForumList.this, "", getString(R.string.loading), true, true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ForumList.this.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Source priority: a "data" extra is used as the response as it is, then a search
            // query, then a "getThreads" request for id.
            if (getIntent().getStringExtra("data") != null) {
                return getIntent().getStringExtra("data");
            } else if (search != null) {
                return loader.getJSON("forumsearch", search);
            } else {
                List<NameValuePair> data = new ArrayList<NameValuePair>(10);
                data.add(new BasicNameValuePair("id", id));
                // The "0" and "fav" lists are requested with the first stored phone and key.
                // Without a phone, verification starts and the request still goes out without
                // credentials.
                if (id.equals("0") || id.equals("fav")) {
                    if (pm.getPhones().length > 0) {
                        data.add(new BasicNameValuePair("phone", pm.getPhones()[0]));
                        data.add(new BasicNameValuePair("key", pm.getKeys()[0]));
                    } else {
                        checkAuth();
                    }
                }
                return loader.sendData("getThreads", data);
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after onStop cancels the task, so the dialog does
            // not stay open.
            dialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An error result only shows the error. The adapter keeps its previous rows and loaded
            // is not set.
            if (isError(result)) {
                showErrorDialog(ForumList.this, result);
                dialog.dismiss();
            } else {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    // This assigns the activity's data, since LoadTask has no field of that name.
                    data = json.getJSONArray("data");
                    loaded = true;
                    // The emptiness check uses the server's list before any filtering. If every
                    // entry is ignored, the screen shows an empty list and no message.
                    if (id != null && id.equals("fav")) {
                        final JSONArray newData = new JSONArray();
                        // An empty favorites list shows a fixed message. Both its button and a
                        // cancel close the screen, and the return skips installing the adapter.
                        if (data.length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForumList.this);
                            builder.setMessage("У вас ничего нет в избранном."
                                    +" Здесь будут показаны темы в которых вы общались.");
                            builder.setCancelable(true);

                            builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            return;
                        }
                        // An entry is kept when its id is missing from the ignore map or maps to
                        // 0. Example: with {"12":1}, threads 12 and 15 keep only 15.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject entry = data.optJSONObject(i);
                            if (favoriteIgnore.optInt(entry.optString("id"), 0) == 0) 
                                newData.put(entry);
                        }
                        data = newData;
                    }
                    // A missing "inlineAds" passes null, which leaves the list without ad rows.
                    adapter.initInlineAds(json.optJSONObject("inlineAds"));
                    initFooterBanner(json.optString("footerAd"));
                    // An empty forum "0" shows a message whose OK button closes the screen.
                    if (id != null && id.equals("0")&&data.length()==0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForumList.this);
                        builder.setMessage(getString(R.string.forumlist_1));
                        builder.setCancelable(true);
                        builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    // The subscription header is never shown in favorites mode, even if the server
                    // sends one.
                    if (json.has("subscription") && (id == null || !id.equals("fav"))) {
                        final JSONObject subscription = json.optJSONObject("subscription");
                        // Inflated only on the first load that has a subscription, so reloads do
                        // not stack duplicate headers.
                        if (subV == null) {
                            LayoutInflater inflater = LayoutInflater.from(ForumList.this);
                            subV = inflater.inflate(R.layout.subscription, null);
                            lv.getRefreshableView().addHeaderView(subV);
                        }
                        CheckBox subCh = (CheckBox) subV.findViewById(R.id.subCheckbox);
                        subCh.setText(subscription.optString("title"));
                        if (subscription.optInt("state") == 1) {
                            subCh.setChecked(true);
                        } else
                            subCh.setChecked(false);
                        // On the first load this listener is attached after setChecked, so setting
                        // the server's state there does not send a request.
                        subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SubscribeTask st = new SubscribeTask();
                                if (isChecked)
                                    st.state = "1";
                                else
                                    st.state = "0";
                                st.oid = subscription.optString("id");
                                st.otype = subscription.optString("type");
                                st.box = buttonView;
                                // The listener passes itself so the failure path in SubscribeTask
                                // can work with it when it reverts the box.
                                st.listener = this;
                                st.execute();
                            }
                        });
                    }
                    // The adapter is set again on each load, after the header has been added.
                    lv.setAdapter(adapter);
                    // setData notifies the list. onRefreshComplete then ends the pull-to-refresh
                    // indicator.
                    adapter.setData(data);
                    lv.onRefreshComplete();
                    Log.v("data", "" + String.valueOf(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
