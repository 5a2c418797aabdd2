/*
 * Shows one forum thread as a scrolling list and keeps it current. LoadTask fetches the first page
 * into the shared `data` array, which ForumThreadAdapter draws with inline ads mixed in between
 * posts. Scrolling near the top makes ThreadLoadPage put older pages in front. A 9-second timer
 * runs ThreadUpdate, which appends posts newer than `lastMessage`. Sending, deleting, complaining,
 * banning and subscribing each go through their own AsyncTask, and most of them end by calling
 * refresh() or finishing the screen.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumThread extends BaseActivity {
    /**
     * The running first-page load; onStop cancels it.
     */
    private LoadTask loadTask = null;
    /**
     * Set once a first-page result has parsed and never cleared; onRestart reloads only while this
     * is false.
     */
    private boolean loaded = false;
    /**
     * The whole parsed first-page response, kept so openSettings can check its "private" key.
     */
    private JSONObject loadedData = new JSONObject();
    /**
     * The posts in display order, oldest first. After every setData it is the same array the
     * adapter holds, so ThreadUpdate can append to it and only needs to notify the adapter.
     */
    private JSONArray data = new JSONArray();

    PhonesManager phonesManager;
    ForumThreadAdapter adapter;
    ListView lv;

    private String id;
    /**
     * The highest post id seen so far; ThreadUpdate asks for posts after this id, so it must only
     * ever grow.
     */
    private int lastMessage;
    /**
     * The subscription type from the last load (0 when absent), passed on to ForumSettings as
     * "current".
     */
    private int currentSubscribe;
    private boolean isHeaderInstalled = false;
    /**
     * The newest page fetched, starting at 1; ThreadLoadPage increments it to choose the next
     * page, and loading stops once it reaches maxPage.
     */
    private int curPage = 1;
    private int maxPage = 1;

    /**
     * The post to jump to after the next load: "last" scrolls to the bottom and any other value is
     * matched against post ids. It is cleared once it has been used.
     */
    private String findMessage;
    /**
     * The post id from the launching intent. Unlike findMessage it is never cleared, so that post
     * stays highlighted across reloads.
     */
    private String hilightMessage;
    /**
     * Guard that keeps a single ThreadLoadPage in flight; ThreadLoadPage clears it when it ends.
     */
    private boolean nowLoading = false;
    /**
     * Set from the "nopref" extra; when true, the forum-rules dialog is never shown.
     */
    public boolean noPreferences = false;

    /**
     * Loads page one of the thread, or takes it from the "data" intent extra, then rebuilds the
     * title, list, ads and read marker behind a cancelable progress dialog.
     */
    private class LoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        /**
         * Cancelling the progress dialog closes the whole screen, because nothing is shown until
         * this load succeeds.
         */
        @Override
        protected void  onPreExecute() {
            dialog = ProgressDialog.show(
                    ForumThread.this, "", getString(R.string.loading), true, true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String jsondata = "";
            // JSON passed in the intent skips the network request entirely. The extra stays on the
            // intent, so every later refresh() shows the same passed-in data again.
            if(getIntent().getStringExtra("data") != null) {
                jsondata = getIntent().getStringExtra("data");
            } else {
                List<NameValuePair> data = new ArrayList<NameValuePair>(10);
                data.add(new BasicNameValuePair("id", id));
                // The phone is sent only when one is registered; the request then carries just the
                // thread id.
                if(phonesManager.getPhones().length > 0)
                    data.add(new BasicNameValuePair("phone", phonesManager.getPhones()[0]));
                jsondata = loader.sendData("getThread", data);
            }
            return jsondata;
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            super.onCancelled();
        }

        /**
         * On success this resets paging to page 1, replaces `data` and raises lastMessage, then
         * builds the title and nav links and scrolls to findMessage. Any exception during parsing
         * is only logged, which leaves the list as it was.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isError(result)) {
                showErrorDialog(ForumThread.this, result);
                dialog.dismiss();
            } else {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    loadedData = json;
                    loaded = true;
                    // A missing "maxpage" gives 0, so curPage < maxPage is false and older pages
                    // are never requested.
                    maxPage = loadedData.optInt("maxpage");
                    curPage = 1;
                    data = json.getJSONArray("data");
                    currentSubscribe = json.optInt("subscribeType", 0);
                    for(int i=0;i < data.length();i++) {
                        int mid = data.optJSONObject(i).optInt("id");
                        // Only ids above lastMessage are checked, so with ids 10, 12, 11 in that
                        // order the read marker is written for 10 and 12 only.
                        if(mid > lastMessage) {
                            lastMessage = mid;
                            // Only private threads keep a read marker. It is a JSON object in
                            // preferences keyed by thread id. Example: {"7":40} with a post id 45
                            // in thread 7 becomes {"7":45}; a lower stored value is never written
                            // over with a smaller one.
                            if (loadedData.has("private")) {
                                boolean write = false;

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ForumThread.this);
                                String lastreadStr = pref.getString("forumlastread", "{}");
                                JSONObject lastread = new JSONObject(lastreadStr);
                                int tl = lastread.optInt(id, 0);
                                if(lastMessage > tl) {
                                    write = true;
                                    lastread.put(id, lastMessage);
                                }

                                android.util.Log.v("lastread", "" + lastread.toString());
                                if(write) {
                                    SharedPreferences.Editor edit = pref.edit();
                                    edit.putString("forumlastread", lastread.toString());
                                    edit.commit();
                                }
                            }
                        }
                    }

                    android.util.Log.v("last", ""+lastMessage);

                    // Ads and the footer banner are installed before setData below, so the first
                    // draw already counts the ad cells.
                    adapter.initInlineAds(json.optJSONObject("inlineAds"));
                    initFooterBanner(json.optString("footerAd"));

                    TextView title = (TextView) findViewById(R.id.forumTitle);
                    setTitle(json.optString("title"));
                    title.setText(json.optString("title"));
                    // With a nav title, the header shows the title and nav title on two lines.
                    // Each nav link's title text inside it becomes a tappable span that opens that
                    // link's target.
                    if(json.has("navTitle")) {
                        title.setText(json.optString("title") + "\n" + json.optString("navTitle"));
                        final JSONArray links = json.optJSONArray("navLinks");
                        for(int i=0;i < links.length();i++) {
                            final JSONObject l = links.optJSONObject(i);
                            clickify(title, l.optString("title"), new ClickSpan.OnClickListener() {
                                @Override
                                public void onClick() {
                                    openActivity(l.optString("otype"), l.optString("oid"), l.optString("extra"), l.optString("title"));
                                }
                            });
                        }
                    }

                    // Only non-private threads are offered for sharing.
                    if (!loadedData.has("private")) {
                        sharePage("forum/" + id, getTitle().toString());
                    }

                    adapter.setData(data);
                    android.util.Log.v("data", "" + data);
                    // Messages are located only after setData, because the cell positions depend
                    // on the new data and ads.
                    if(findMessage != null && findMessage.equals("last")) {
                        scrollMyListViewToBottom();
                        findMessage = null;
                    } else if(findMessage != null) {
                        // The loop does not stop at the first match, so duplicate ids post one
                        // selection each and the last match wins. The data index is turned into a
                        // cell index with the ads before it added, then shifted by the header
                        // rows.
                        for (int j = 0; j < data.length(); j++) {
                            JSONObject entry = data.optJSONObject(j);
                            if (entry.optString("id", "").equals(findMessage)) {
                                final int d = j;
                                // The 100 ms delay lets the list lay out the new rows before
                                // setSelection.
                                lv.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lv.setSelection(adapter.cellOffset(d) + lv.getHeaderViewsCount());
                                    }
                                }, 100L);
                            }
                        }

                        findMessage = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Runs the moderation and complaint requests. params holds: [0] request name, [1] post id (or
     * the user for warnUser/banUser), [2] phone, [3] key, and [4] ban duration in seconds for
     * banUser only.
     */
    private class DeleteTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        private String req;
        @Override
        protected void  onPreExecute() {
            dialog = ProgressDialog.show(
                    ForumThread.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            req = params[0];
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            // warnUser and banUser send "user" instead of "id"; only banUser reads params[4], so
            // the other calls may pass four elements.
            if(req.equals("warnUser"))
                data.add(new BasicNameValuePair("user", params[1]));
            else if(req.equals("banUser")) {
                data.add(new BasicNameValuePair("user", params[1]));
                data.add(new BasicNameValuePair("duration", params[4]));
            }
            else
                data.add(new BasicNameValuePair("id", params[1]));
            data.add(new BasicNameValuePair("phone", params[2]));
            data.add(new BasicNameValuePair("key", params[3]));
            return loader.sendData(params[0], data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isError(result)) {
                showErrorDialog(ForumThread.this, result);
                dialog.dismiss();
                return;
            }
            android.util.Log.v("result", result);
            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                // warnUser just reloads the thread and banUser shows the server message. The other
                // requests read "status": "error" shows the message, "deleted" closes the screen
                // with RESULT_OK, and "ok" reloads after a post delete and otherwise shows the
                // complaint-sent dialog.
                if(req.equals("warnUser"))
                    refresh();
                else if(req.equals("banUser")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                    builder.setMessage(json.optString("message"));
                    builder.setCancelable(true);
                    builder.setNeutralButton(getString(R.string.ok), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    String status = json.getString("status");
                    if (status.equals("error")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                        builder.setMessage(json.getString("message"));
                        builder.setCancelable(true);
                        builder.setNeutralButton(getString(R.string.ok), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    if (status.equals("deleted")) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    if (status.equals("ok")) {
                        if (req.equals("deleteForumPost")) {
                            refresh();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                            builder.setMessage(getString(R.string.complainsent));
                            builder.setCancelable(true);
                            builder.setNeutralButton(getString(R.string.ok), null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes the thread subscription. params holds [0] phone, [1] key, [2] subscribe value;
     * openSettings passes "-1" and "-2" for private threads.
     */
    private class SubscribeTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void  onPreExecute() {
            dialog = ProgressDialog.show(
                    ForumThread.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("id", id));
            data.add(new BasicNameValuePair("subscribe", params[2]));
            data.add(new BasicNameValuePair("phone", params[0]));
            data.add(new BasicNameValuePair("key", params[1]));
            return loader.sendData("forumsubscribe", data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isError(result)) {
                showErrorDialog(ForumThread.this, result);
                dialog.dismiss();
                return;
            }
            android.util.Log.v("result", result);
            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);

                // Any reply that parses as JSON closes the screen with RESULT_OK, whatever its
                // content.
                setResult(RESULT_OK);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a new message to this thread. params holds [0] phone, [1] key, [2] message text.
     */
    private class SendTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void  onPreExecute() {
            dialog = ProgressDialog.show(
                    ForumThread.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("thread", id));
            data.add(new BasicNameValuePair("message", params[2]));
            data.add(new BasicNameValuePair("phone", params[0]));
            data.add(new BasicNameValuePair("key", params[1]));
            return loader.sendData("addForumPost", data);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(isError(result)) {
                showErrorDialog(ForumThread.this, result);
                dialog.dismiss();
                return;
            }
            android.util.Log.v("result", result);
            dialog.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                // A "chooseusername" status opens ChangeNickname with request 2. Its RESULT_OK
                // reaches onActivityResult, which reloads; the message itself is not resent.
                String status = json.getString("status");
                if (status.equals("error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                    builder.setMessage(json.getString("message"));
                    builder.setCancelable(true);
                    builder.setNeutralButton(getString(R.string.ok), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                if (status.equals("chooseusername")) {
                    Intent intent = new Intent();
                    intent.putExtra("mustReturn", true);
                    intent.setClass(ForumThread.this, ChangeNickname.class);
                    startActivityForResult(intent, 2);
            }
            // After a successful post the reload scrolls to the bottom, where the new message is.
            if (status.equals("ok")) {
                    findMessage = "last";
                    refresh();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the intent extras, starts the update timer, wires the input box and the list, then
     * starts the first load. The header must be added before setAdapter, and refresh() runs last,
     * after the adapter is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forumlistview);

        // A "cleangcm" launch empties the stored "launch-id" and "launch-type" preferences.
        if(getIntent().getBooleanExtra("cleangcm", false)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("launch-id", "");
            edit.putString("launch-type", "");
            edit.commit();
        }

        phonesManager = new PhonesManager(this);

        id = getIntent().getStringExtra("id");
        android.util.Log.v("loadid", "" + id);
        setTitle(getIntent().getStringExtra("title"));

        // A "message" extra makes that post both the scroll target and the highlighted post.
        findMessage = getIntent().getStringExtra("message");
        hilightMessage = findMessage;

        noPreferences = getIntent().getBooleanExtra("nopref", false);
        if (noPreferences) {
            supportInvalidateOptionsMenu();
        }

        lastMessage = 0;
        // First fires 9 s after creation and every 9 s after that, until onDestroy cancels it.
        // Each tick starts a new ThreadUpdate.
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                android.util.Log.v("timer", "fired");
                ThreadUpdate upd = new ThreadUpdate();
                upd.execute("");
            }
        }, 9000, 9000);

        final EditText message = (EditText) findViewById(R.id.editText1);
        // KEYCODE_ENTER is used as the IME action id here and is checked below, so pressing the
        // labelled send key calls sendMessage.
        message.setImeActionLabel(getString(R.string.send), KeyEvent.KEYCODE_ENTER);

        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == KeyEvent.KEYCODE_ENTER) {
                    sendMessage(null);
                    handled = true;
                }

                return handled;
            }
        });

        lv = (ListView) findViewById(R.id.emptylinear);
        // ALWAYS_SCROLL makes the list jump to the bottom whenever the data changes; ThreadUpdate
        // restores the scroll position when the user was reading further up.
        lv.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The adapter starts with the empty `data`; LoadTask swaps the real array in through
        // setData.
        adapter = new ForumThreadAdapter(data, this);
        ForumThreadAdapter adapt = adapter;
        lv.setTextFilterEnabled(true);
        // Tapping a post opens its action menu. The menu's items change with the post, so each
        // choice is matched by its label text rather than by its index.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long itemId) {
                // Positions include the header rows, so they are subtracted first. An ad cell
                // opens its target and stops here; a post cell is mapped back to its index in
                // `data` with the ads before it removed.
                int fpos = position - lv.getHeaderViewsCount();
                if(adapt.onAdClick(fpos)) return;

                final int offset = adapt.dataOffset(fpos);
                try {
                    JSONObject post = data.getJSONObject(offset);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                    ArrayList<String> itemsArray = new ArrayList<String>();
                    itemsArray.add(getString(R.string.private_msg));
                    itemsArray.add(getString(R.string.quote));
                    itemsArray.add(getString(R.string.copy));
                    itemsArray.add(getString(R.string.complain_about_this_message));
                    // The bulletins entry appears only when the post's user has bulletins. The
                    // four moderation entries appear only when "canWarnBan" is true.
                    if(post.optInt("bulletins") > 0)
                        itemsArray.add(getString(R.string.bulletins_of_this_user));
                    if (post.optBoolean("canWarnBan"))	{
                        itemsArray.add(getString(R.string.delete));
                        itemsArray.add(String.format(getString(R.string.forumthread_warn), post.optInt("warning")));
                        itemsArray.add(getString(R.string.block));
                        itemsArray.add(getString(R.string.delete_theme));
                    }
                    final String[] items = itemsArray.toArray(new String[0]);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (items[which].equals(getString(R.string.delete))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                                builder.setMessage(getString(R.string.forumthread_1));
                                builder.setCancelable(true);
                                builder.setNegativeButton(getString(R.string.no), null);
                                builder.setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String phone = "";
                                                String key = "";
                                                if (phonesManager.getPhones().length > 0) {
                                                    phone = phonesManager.getPhones()[0];
                                                    key = phonesManager.getKeys()[0];
                                                }

                                                DeleteTask dt = new DeleteTask();
                                                String[] params = new String[4];
                                                params[0] = "deleteForumPost";
                                                params[1] = post.optString("id");
                                                params[2] = phone;
                                                params[3] = key;
                                                dt.execute(params);
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if (items[which].equals(getString(R.string.bulletins_of_this_user))) {
                                Intent intent = new Intent();
                                intent.setClass(ForumThread.this, BulletinListActivity.class);
                                Bundle b = new Bundle();
                                b.putString("id", post.optString("user"));
                                b.putString("user", post.optString("user"));
                                b.putString("city", Config.appCity);
                                b.putString("title", getString(R.string.user_bulletins));
                                intent.putExtras(b);
                                startActivity(intent);
                            } else if (items[which].equals(getString(R.string.delete_theme))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                                builder.setMessage(getString(R.string.forumthread_2));
                                builder.setCancelable(true);
                                builder.setNegativeButton(getString(R.string.no), null);
                                builder.setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String phone = "";
                                                String key = "";
                                                if (phonesManager.getPhones().length > 0) {
                                                    phone = phonesManager.getPhones()[0];
                                                    key = phonesManager.getKeys()[0];
                                                }

                                                DeleteTask dt = new DeleteTask();
                                                String[] params = new String[4];
                                                params[0] = "deleteForumThread";
                                                params[1] = post.optString("id");
                                                params[2] = phone;
                                                params[3] = key;
                                                dt.execute(params);
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if (items[which].equals(getString(R.string.block))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                                builder.setItems(new String[]{getString(R.string.day1),
                                                getString(R.string.week1),
                                                getString(R.string.weeks1),
                                                getString(R.string.month1),
                                                getString(R.string.month2),
                                                getString(R.string.month3),
                                                getString(R.string.forever),
                                                getString(R.string.unblock)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int item) {
                                                // The duration is in seconds, with the dialog index
                                                // choosing the multiple of one day (86400 s): 0
                                                // gives 1 day, 1 gives 7 days (604800), 2 gives 14
                                                // days, 3 gives 31 days, 4 gives 60 days, 5 gives 90
                                                // days, 6 gives 900 days (77,760,000) and 7 gives 0.
                                                int duration = 1*60*60*24;
                                                if (item == 1)
                                                    duration = 7*duration;
                                                if (item == 2)
                                                    duration = 7*2*duration;
                                                if (item == 3)
                                                    duration = 31*duration;
                                                if (item == 4)
                                                    duration = 60*duration;
                                                if (item == 5)
                                                    duration = 90*duration;
                                                if (item == 6)
                                                    duration = 9*100*duration;
                                                if (item == 7)
                                                    duration = 0;
                                                String phone = "";
                                                String key = "";
                                                if (phonesManager.getPhones().length > 0) {
                                                    phone = phonesManager.getPhones()[0];
                                                    key = phonesManager.getKeys()[0];
                                                }
                                                DeleteTask dt = new DeleteTask();
                                                String[] params = new String[]{"banUser",
                                                        post.optString("user"), phone, key, ""+duration};
                                                dt.execute(params);
                                            }
                                        });
                                builder.show();
                            } else if (items[which].startsWith(getString(R.string.warn_user))) {
                                String phone = "";
                                String key = "";
                                if (phonesManager.getPhones().length > 0) {
                                    phone = phonesManager.getPhones()[0];
                                    key = phonesManager.getKeys()[0];
                                }

                                // The warning targets the post's user rather than the post; on
                                // success DeleteTask reloads the thread so the new warning count
                                // shows.
                                DeleteTask dt = new DeleteTask();
                                String[] params = new String[4];
                                params[0] = "warnUser";
                                params[1] = post.optString("user");
                                params[2] = phone;
                                params[3] = key;
                                dt.execute(params);
                            } else if (items[which].equals(getString(R.string.private_msg))) {
                                Intent intent = new Intent();
                                intent.setClass(ForumThread.this, ForumReply.class);
                                // A private message goes through ForumReply with thread "0" and a
                                // "context" naming the source post.
                                intent.putExtra("thread", "0");
                                intent.putExtra("quote", post.toString());
                                intent.putExtra("context", "forum" + post.optString("id"));
                                startActivityForResult(intent, 0);
                            } else if (items[which].equals(getString(R.string.quote))) {
                                Intent intent = new Intent();
                                intent.setClass(ForumThread.this, ForumReply.class);
                                intent.putExtra("thread", id);
                                intent.putExtra("quote", post.toString());
                                startActivityForResult(intent, 0);
                            } else if (items[which].equals(getString(R.string.copy))) {
                                // Devices before Honeycomb only have the older text clipboard;
                                // newer ones store a plain-text ClipData.
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(post.optString("messager"));
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                            getSystemService(Context.CLIPBOARD_SERVICE);
                                    android.content.ClipData clip = android.content.ClipData
                                            .newPlainText("", post.optString("messager"));
                                    clipboard.setPrimaryClip(clip);
                                }
                            } else if (items[which].equals(getString(R.string.complain_about_this_message))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                                builder.setMessage("Вы действительно хотите отправить жалобу?");
                                builder.setCancelable(true);
                                builder.setPositiveButton(getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String phone = "";
                                                String key = "";
                                                if (phonesManager.getPhones().length > 0) {
                                                    phone = phonesManager.getPhones()[0];
                                                    key = phonesManager.getKeys()[0];
                                                }

                                                DeleteTask dt = new DeleteTask();
                                                String[] params = new String[4];
                                                params[0] = "claimForum";
                                                params[1] = post.optString("id");
                                                params[2] = phone;
                                                params[3] = key;
                                                dt.execute(params);
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.no), null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The header is added once and before setAdapter, the order that older ListView versions
        // require.
        if (!isHeaderInstalled) {
            isHeaderInstalled = true;
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = vi.inflate(R.layout.forumheader, lv, false);
            lv.addHeaderView(header);
        }
        lv.setAdapter(adapter);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Older pages load when the first visible row is within the top 15% of the list.
                // Example: with 100 rows, first visible 14 loads and 15 does not. loadNewPage
                // drops the repeated calls that arrive while a page is still loading.
                if(curPage < maxPage && firstVisibleItem < totalItemCount*0.15) {
                    loadNewPage();
                }
            }

        });

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(ForumThread.this);
                    // The rules are shown once per install: the flag is saved before the dialog
                    // opens, and "nopref" launches never show them.
                    if (!preferences.getBoolean("isForumRulesShowed", false) &&
                            !noPreferences) {
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean("isForumRulesShowed", true);
                        edit.commit();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
                        builder.setMessage(R.string.forumrules);
                        builder.setCancelable(true);
                        builder.setNeutralButton(getString(R.string.ok), null);
                        AlertDialog rules_alert = builder.create();
                        rules_alert.show();
                    }

                    // Focusing the input always scrolls to the newest post, so the box sits under
                    // the latest messages.
                    scrollMyListViewToBottom();
                }
            }
        });

        refresh();
    }

    /**
     * Each call starts a new LoadTask, which shows its progress dialog and rebuilds the list from
     * page one.
     */
    public void refresh() {
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Cancels the running load so its result is not applied after the screen has stopped.
     */
    @Override
    protected void onStop() {
        if(loadTask != null) loadTask.cancel(true);
        super.onStop();
    }

    /**
     * A load cancelled by onStop is run again when the screen comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(!loaded) refresh();
    }

    /**
     * The 400 ms delay lets pending data or layout changes settle. The list then selects the last
     * adapter index, and only if that row is not already the last visible one.
     */
    private void scrollMyListViewToBottom() {
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(lv.getLastVisiblePosition() != adapter.getCount()-1)
                    lv.setSelection(adapter.getCount()-1);
            }
        }, 400L);
    }

    /**
     * Makes the first occurrence of clickableText in the view's text tappable through a ClickSpan.
     * When the text is not found, nothing changes.
     */
    public static void clickify(TextView view, final String clickableText,
                                final ClickSpan.OnClickListener listener) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        // `end` is computed before the not-found check; the early return keeps -1 from ever
        // reaching setSpan.
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        // Spannable text takes the span in place. Anything else is copied into a SpannableString
        // and set back on the view, so earlier spans survive the copy.
        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }

        // Spans receive taps only under LinkMovementMethod, so it is installed unless the view
        // already uses it.
        MovementMethod m = view.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The reply action opens ForumReply for this thread with request 0; its RESULT_OK reloads and
     * scrolls to the bottom.
     */
    @Override
    public void onActionReply() {
        Intent intent = new Intent();
        intent.setClass(this, ForumReply.class);
        intent.putExtra("thread", id);
        startActivityForResult(intent, 0);
    }

    /**
     * Every child screen that returns RESULT_OK reloads the thread and scrolls to the bottom,
     * whichever request code it came from.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent answer) {
        super.onActivityResult(request, result, answer);
        if(result == RESULT_OK) {
            // The photo reply (request 1) sent the typed text: the box empties, as on a quick send.
            if(request == 1) ((EditText) findViewById(R.id.editText1)).setText("");
            findMessage = "last";
            refresh();
        }
    }

    /**
     * Returns true when a phone is registered. Otherwise it starts VerificationActivity with
     * request 2 and returns false, and the caller must stop.
     */
    private boolean checkAuth() {
        if(phonesManager.getPhones().length > 0) return true;
        else {
            Intent intent = new Intent();
            intent.setClass(this, VerificationActivity.class);
            startActivityForResult(intent, 2);
            return false;
        }
    }

    /**
     * Sends the typed text with the first registered phone and key. An empty box shows a "too
     * short" dialog and sends nothing.
     */
    public void sendMessage(View view) {
        if(!checkAuth()) return;

        EditText message = (EditText) findViewById(R.id.editText1);
        if(message.length() > 0) {
            SendTask st = new SendTask();
            String msg = message.getText().toString();
            String[] params = new String[] {
                    phonesManager.getPhones()[0],
                    phonesManager.getKeys()[0], msg};
            st.execute(params);

            // The box is cleared as soon as the task starts, before the server answers, so a
            // failed send loses the typed text.
            message.setText("");
            findMessage = "last";
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ForumThread.this);
            builder.setMessage(getString(R.string.shortmsg_msg));
            builder.setCancelable(true);
            builder.setNeutralButton(getString(R.string.ok), null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Hands the typed text to ForumReply with request 1. On RESULT_OK, onActivityResult clears the
     * box here.
     */
    public void upload(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ForumReply.class);
        intent.putExtra("thread", id);

        EditText message = (EditText) findViewById(R.id.editText1);
        intent.putExtra("message", message.getText().toString());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActionSettings(View view) {
        super.onActionSettings(view);
        openSettings(null);
    }

    /**
     * Non-private threads open ForumSettings directly. Private threads show a three-item menu:
     * settings, blocking the other party (named by "private"), and a third action; the last two
     * send the subscribe values -1 and -2.
     */
    public void openSettings(View view) {
        if(!loadedData.has("private")) {
            Intent intent = new Intent();
            intent.setClass(this, ForumSettings.class);
            intent.putExtra("thread", id);
            intent.putExtra("current", currentSubscribe);
            startActivityForResult(intent, 0);
        } else {
            final String[] items = new String[]{getString(R.string.forumthread_3),
                                                String.format(getString(R.string.forumthread_blockfrom), loadedData.optString("private")),
                                                getString(R.string.forumthread_4)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if(item == 0) {
                    Intent intent = new Intent();
                    intent.setClass(ForumThread.this, ForumSettings.class);
                    intent.putExtra("thread", id);
                    intent.putExtra("current", currentSubscribe);
                    startActivityForResult(intent, 0);
                    } else if(item == 1){
                        SubscribeTask st = new SubscribeTask();
                        st.execute(new String[]{phonesManager.getPhones()[0],
                                phonesManager.getKeys()[0], "-1"});
                    } else {
                        SubscribeTask st = new SubscribeTask();
                        st.execute(new String[]{phonesManager.getPhones()[0],
                                phonesManager.getKeys()[0], "-2"});
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Feeds one post's image URLs into the horizontal strip of that post's row, one image cell per
     * URL.
     */
    private class PhotosAdapter extends BaseAdapter {
        private Activity activity;
        private JSONArray photos;
        private DisplayImageOptions options;

        public void setData(JSONArray photos) {
            this.photos = photos;

            notifyDataSetChanged();
        }

        public int getCount() {
            return photos.length();
        }

        public Object getItem(int position) {
            return photos.optString(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled cells are reused when present; otherwise the image cell layout is inflated. The
         * image loader then fills the cell from the URL with a transparent stub while it loads.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String url = photos.optString(position);
            View view = convertView;
            if(convertView == null) {
                LayoutInflater vi=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.forumimagesview, parent, false);
            }

            ImageView imgView = (ImageView) view.findViewById(R.id.imageView1);
            imgloader.displayImage(url, imgView, options);
            return view;
        }

        public PhotosAdapter(Activity act, JSONArray ph) {
            activity = act;
            photos = ph;

            options = new DisplayImageOptions.Builder()
                    .showStubImage(android.R.color.transparent)
                    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }
    }

    /**
     * Draws the post list with inline ads mixed in. Ads sit at cell positions given by "idx<n>"
     * keys in inlineAds, so cell positions and `data` indexes differ by the number of ads before
     * them.
     */
    private class ForumThreadAdapter extends BaseAdapter {
        private JSONArray data = null;
        private Activity activity = null;
        private JSONObject inlineAds = null;
        DisplayImageOptions options;

        public ForumThreadAdapter(JSONArray d, Activity a) {
            data = d;
            activity = a;

            // Avatars show the user placeholder while loading and again when loading fails.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory().cacheOnDisc()
                    .showImageOnLoading(R.drawable.user).showImageOnFail(R.drawable.user)
                    .build();
        }

        /**
         * Takes the new array and redraws. The array is shared, not copied, so later appends to
         * the activity's `data` show after notifyDataSetChanged.
         */
        public void setData(JSONArray d) {

            data = d;

            notifyDataSetChanged();
        }

        public void initInlineAds(JSONObject inA) {
            inlineAds = inA;
        }

        /**
         * Counts every key of inlineAds as one extra cell, and 0 when there are no ads.
         */
        private int getICount() {
            return inlineAds != null ? inlineAds.length() : 0;
        }

        /**
         * A cell is an ad exactly when inlineAds has the key "idx" plus its position, for example
         * "idx3" for cell 3.
         */
        private boolean isAd(int position) {
            return inlineAds != null ? inlineAds.has("idx"+position) : false;
        }

        /**
         * Turns a cell position into a `data` index by subtracting the ads before it. Example: ads
         * at cells 1 and 4, so cell 5 has two ads before it and maps to post 3.
         */
        public int dataOffset(int position) {
            int offset = 0;
            int i =0;
            for(i = 0;i < position;i++)
                if(isAd(i)) offset++;

            return i-offset;
        }
        /**
         * Adds the number of ad keys among indexes below `position` to `position`. Example: a
         * single ad at idx2 maps post 5 to cell 6.
         */
        public int cellOffset(int position) {
            int offset = 0;
            int i =0;
            for(i = 0;i < position;i++)
                if(isAd(i)) offset++;

            return i+offset;
        }

        /**
         * Returns null for non-ad cells. An ad gets a freshly inflated view each time, so ad views
         * are never recycled.
         */
        private View getAdView(int position, ViewGroup parent) {
            View view = null;
            if(isAd(position)) {
                final JSONObject ad = inlineAds.optJSONObject("idx"+position);
                LayoutInflater vi=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.aditem, parent, false);

                ImageView img = (ImageView) view.findViewById(R.id.adimage);
                String adimg = ad.optString("img");

                imgloader.displayImage(adimg, img,
                            new DisplayImageOptions.Builder()
                                .showStubImage(android.R.color.transparent)
                                .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                                .build());

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                // The image height keeps the ad's aspect ratio at full screen width. Example:
                // w=320, h=50 on a 1080 px screen gives 50*1080/320 = 168 px. An ad without a
                // "w" keeps its own height.
                int height = adHeight(ad, width);

                img.setLayoutParams(new AbsListView.LayoutParams(width, height));
            }

            return view;
        }

        /**
         * Opens the ad's target from its "type" and "id" and returns true, or returns false so the
         * caller handles the tap as a post.
         */
        public boolean onAdClick(int position) {
            if(isAd(position)) {
                final JSONObject ad = inlineAds.optJSONObject("idx"+position);
                String type = ad.optString("type");
                String id = ad.optString("id");

                openActivity(type, id);
                return true;
            }

            return false;
        }

        /**
         * The cell count is the number of posts plus the number of ad keys.
         */
        public int getCount() {
            return data.length() + getICount();
        }

        /**
         * Looks up `position` directly in `data` and returns null when no post is there.
         */
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = data.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Ad cells return early. A post cell fills every field of the recycled row, including a
         * reset for each optional part, so nothing from an earlier post is left behind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            View ad = getAdView(position, parent);
            if(ad != null) return ad;

            int offset = dataOffset(position);
            try {
                final JSONObject post = data.getJSONObject(offset);
                // A recycled view whose id is R.id.adimage is not reused for a post, and a post
                // layout is inflated instead.
                if (view == null || view.getId() == R.id.adimage) {
                    LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.forumthreaaditem, parent, false);
                }

                ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                TextView text = (TextView) view.findViewById(R.id.text);
                TextView quote = (TextView) view.findViewById(R.id.quote);
                TextView username = (TextView) view.findViewById(R.id.user);
                TextView time = (TextView) view.findViewById(R.id.time);

                RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.imageViewAvatar);
                // When there is no avatar, the placeholder is set and the click listener is
                // cleared, so a recycled row cannot open an earlier user's avatar.
                if(post.optString("avatar").length() > 0) {

                    imgloader.displayImage(post.optString("avatar"), avatar, options);
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ForumThread.this, GalleryActivity.class);
                            intent.putExtra("images", post.optString("avatar"));
                            startActivity(intent);
                        }
                    });
                } else {
                    avatar.setImageResource(R.drawable.user);
                    avatar.setOnClickListener(null);
                }

                username.setText(post.getString("username"));
                time.setText(post.getString("time"));
                text.setText(post.getString("messager"));
                if(post.has("quote")) {
                    // The quote text has the author's name removed and its newlines turned into
                    // <br>. Html.fromHtml then renders it behind the author's name in colour.
                    // Example: "Ann\nhi" by Ann becomes the coloured "Ann" followed by "<br>hi".
                    String quotetext = post.getString("quote");
                    quotetext = quotetext.replace(post.getString("quoteauthor"), "");
                    quotetext = quotetext.replace("\n", "<br>");

                    quote.setText(Html.fromHtml("<font color='#6761CB'>" +
                            post.getString("quoteauthor") + "</font>" + quotetext));
                    quote.setVisibility(View.VISIBLE);
                } else
                    quote.setVisibility(View.GONE);

                HorizontalListView images = (HorizontalListView)view.findViewById(R.id.images);
                images.setBackgroundColor(Color.WHITE);
                if(post.has("images")) {
                    images.setVisibility(View.VISIBLE);
                    // A recycled row keeps its PhotosAdapter and only swaps the URL list;
                    // scrollTo(0) resets the strip position left by the earlier post.
                    if(images.getAdapter() == null)
                        images.setAdapter(new PhotosAdapter(activity, post.optJSONArray("images")));
                    else {
                        PhotosAdapter adapter = (PhotosAdapter) images.getAdapter();
                        adapter.setData(post.optJSONArray("images"));
                    }
                    images.scrollTo(0);
                    images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                            Intent intent = new Intent();
                            intent.setClass(ForumThread.this, GalleryActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("forumimages", post.optJSONArray("images").toString());
                            startActivity(intent);
                        }
                    });
                } else
                    images.setVisibility(View.GONE);

                // The background is reset to white first, so only the highlighted post stays gray
                // on recycled rows.
                text.setBackgroundColor(Color.WHITE);
                if(hilightMessage != null &&
                    post.optString("id", "").equals(hilightMessage)) {
                    text.setBackgroundColor(getResources().getColor(R.color.gray_d9));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Fetches the next older page and puts it in front of the current posts, keeping the same
     * message on screen. It is started only through loadNewPage.
     */
    public class ThreadLoadPage extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... none) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("id", id));
            if(phonesManager.getPhones().length > 0)
                data.add(new BasicNameValuePair("phone", phonesManager.getPhones()[0]));
            // The page counter is raised before the request. Example: curPage 1 asks for page 2,
            // and a failure later undoes this.
            data.add(new BasicNameValuePair("page", "" + (++curPage)));
            return loader.sendData("getThread", data);
        }

        protected void onPostExecute(final String result) {
            super.onPostExecute(result);

            try {
                JSONObject json = new JSONObject(result);
                // A copy of the old posts is made before `data` is replaced with a new array
                // holding the new page first, then the old posts. The adapter then receives this
                // new array.
                JSONArray olddata = new JSONArray(data.toString());
                JSONArray newdata = json.getJSONArray("data");
                data = new JSONArray();
                int i = 0;
                for(i=0;i < newdata.length();i++) {
                    data.put(newdata.optJSONObject(i));
                }
                for(i=0;i < olddata.length();i++) {
                    data.put(olddata.optJSONObject(i));
                }
                android.util.Log.v("data", "data after load: "+data.length());
                android.util.Log.v("newdata", "data: "+newdata.optJSONObject(0));

                // Prepending N rows shifts every row down by N, so the selection moves to the old
                // first visible row plus N. Example: 20 new posts with row 3 at the top selects
                // row 23.
                final int position = lv.getFirstVisiblePosition();
                final int offset = newdata.length();

                adapter.setData(data);
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv.setSelection(offset + position);
                        // The loading guard is cleared here, after the selection moves.
                        nowLoading = false;
                    }
                }, 100L);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed page is asked for again on the next scroll.
                curPage--;
                nowLoading = false;
            }
        }
    }

    /**
     * Drives the periodic ThreadUpdate; it is created in onCreate and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Cancelling the timer stops the 9-second updates once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    public void onEditClick(View view) {
        scrollMyListViewToBottom();
    }

    /**
     * Starts at most one ThreadLoadPage at a time; the flag stays set until that task clears it.
     */
    void loadNewPage() {
        if(!nowLoading) {
            nowLoading = true;
            ThreadLoadPage lp = new ThreadLoadPage();
            lp.execute();
        }
    }

    /**
     * A TextView drawn on a filled, outlined box with a triangular tab rising from its top edge,
     * like a speech bubble. The text is drawn last, on top.
     */
    public static class ForumQuote  extends TextView {
        @Override
        protected void onDraw(Canvas canvas) {
            // Fill and stroke share one Paint; the stroke is one density-independent pixel wide,
            // and both are drawn before super.onDraw so the text covers them.
            Paint paint = new Paint();

            // Smooths out edges of what is drawn without affecting shape
            paint.setAntiAlias(true);

            // fill
            paint.setColor(getResources().getColor(R.color.quotefill));
            paint.setStyle(Paint.Style.FILL);
            drawRect(canvas, paint);

            // stroke
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.quotestroke));
            drawRect(canvas, paint);

            super.onDraw(canvas);
        }

        /**
         * Traces the box inset by 10 dp from every edge, with the tab on the top edge. Example at
         * density 2: margin 20 px, top edge from (20,20) to (40,20), tab tip at (60,0), back to
         * (80,20), then the right, bottom and left edges.
         */
        private void drawRect(Canvas canvas, Paint paint ) {
            Path p = new Path();
            p.setFillType(Path.FillType.EVEN_ODD);

            float d = getResources().getDisplayMetrics().density;
            float m = 10 * d;
            p.moveTo(m, m);
            p.lineTo(10*d+m, m);

            // With m equal to 10 dp, the tab's tip lands at y = 0, on the view's top edge.
            p.lineTo(20*d+m, -10*d+m);
            p.lineTo(30*d+m, 0+m);

            p.lineTo(getWidth() - m, m);
            p.lineTo(getWidth() - m, getHeight() - m);
            p.lineTo(0 + m, getHeight() - m);

            p.close();

            canvas.drawPath(p, paint);
        }


        public ForumQuote(Context context) {
            super(context);
        }

        public ForumQuote(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ForumQuote(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }


    /**
     * Fetches only posts newer than lastMessage and appends them to the end of the shared list.
     * The timer starts it every 9 seconds.
     */
    public class ThreadUpdate extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... none) {
            List<NameValuePair> data = new ArrayList<NameValuePair>(10);
            data.add(new BasicNameValuePair("id", id));
            // The request carries the thread id and the "from" id, and no phone.
            data.add(new BasicNameValuePair("from", "" + lastMessage));
            return loader.sendData("getThreadPartial", data);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject json = new JSONObject(result);
                JSONArray newdata = json.getJSONArray("data");

                // The old length is kept so that, after appending, the code can tell whether the
                // user was reading well above the bottom.
                int dl = data.length();
                for(int i=0;i < newdata.length();i++) {
                    int mid = newdata.optJSONObject(i).optInt("id");
                    // lastMessage grows to the largest id received, so the next tick asks only for
                    // later posts.
                    if(mid > lastMessage) lastMessage = mid;
                    data.put(newdata.optJSONObject(i));
                }

                if(newdata.length() > 0) {
                    final int visible = lv.getFirstVisiblePosition();
                    final int lastvisible = lv.getLastVisiblePosition();
                    adapter.notifyDataSetChanged();

                    // Transcript mode has just scrolled to the bottom. If the last visible row was
                    // more than two rows above the old end, the old first visible row is restored.
                    // Example: old length 50 with row 30 last visible restores; with row 49 last
                    // visible it keeps following.
                    if(lastvisible < dl-2)
                        lv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lv.setSelection(visible);
                            }
                        }, 100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
