/*
 * Keeps one adapter for the whole screen and swaps its JSON array on each load, so a reload never
 * rebuilds the list view. refresh starts a LoadTask that fetches the discussion and then installs
 * the footer banner and the rows, or shows the error dialog. onStop cancels the running task, and
 * its onCancelled removes the dialog. Replies go through AddComment, started for a result, and
 * RESULT_OK triggers refresh. Each comment row nests a horizontal photo strip with its own
 * PhotosAdapter, reused when the row is recycled. Taps on the avatar or on a photo open
 * GalleryActivity.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the comments (reviews) of the discussion passed in the "id" extra, e.g. "post12",
 * "film7" or "shopitem3", under the "title" extra. The rows are laid out as forum posts:
 * avatar, author, time, text and a strip of photos. "Reply" opens AddComment for the same
 * discussion, and a sent comment reloads the list.
 *
 * The server answers getJSON("comments", id) with
 * {"data":[{"id","username","time","messager","avatar"?,"images":[url,...]?}], "footerAd"?}.
 */
public class CommentsListActivity extends BaseActivity {
    /**
     * Discussion key, both sent to the server on every load and handed to AddComment, so replies
     * land in the same discussion.
     */
    private String id;
    /**
     * Only the most recent task is kept, since refresh overwrites this field; onStop cancels just
     * that one.
     */
    private LoadTask lt;
    private CommentsAdapter adapter;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listviewwithbanner);

        id = getIntent().getStringExtra("id");
        // Web pages and panoramas open the list with an id only.
        String title = getIntent().getStringExtra("title");
        setTitle(title != null ? title : getString(R.string.otzyvy));

        // Starts with an empty array so the list is attached and shows no rows until the first
        // load arrives.
        adapter = new CommentsAdapter(new JSONArray(), this);
        lv = (ListView) findViewById(R.id.emptylinear);
        lv.setAdapter(adapter);

        refresh();
    }

    public void refresh() {
        lt = new LoadTask();
        lt.execute();
    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the fetch; afterwards onCancelled runs instead of
        // onPostExecute, so the dialog is still dismissed.
        if (lt != null)
            lt.cancel(true);
        super.onStop();
    }

    @Override
    public void onActionReply() {
        Intent intent = new Intent();
        intent.setClass(this, AddComment.class);
        intent.putExtra("id", id);
        // The request code is not checked on return; any RESULT_OK reloads the list.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent answer) {
        super.onActivityResult(request, result, answer);
        // AddComment returns RESULT_OK once the comment is accepted.
        if (result == RESULT_OK)
            refresh();
    }

    /**
     * Strip of one comment's photo URLs; setData lets a recycled row show another comment's photos
     * without a new adapter.
     */
    private class PhotosAdapter extends BaseAdapter {
        private Activity activity;
        private JSONArray photos;
        private DisplayImageOptions options;

        public PhotosAdapter(Activity act, JSONArray ph) {
            activity = act;
            photos = ph;
            // EXACTLY scales each image to fill its view, with a transparent placeholder and
            // memory and disk caching.
            options = new DisplayImageOptions.Builder()
                    .showStubImage(android.R.color.transparent)
                    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        public void setData(JSONArray ph) {
            photos = ph;
            notifyDataSetChanged();
        }

        public int getCount() {
            return photos.length();
        }

        public Object getItem(int position) {
            // optString yields "" rather than throwing for an index out of range.
            return photos.optString(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.forumimagesview, parent, false);
            }
            ImageView imgView = (ImageView) view.findViewById(R.id.imageView1);
            imgloader.displayImage(photos.optString(position), imgView, options);
            return view;
        }
    }

    /**
     * One row per comment object. The data array is replaced, never edited, by setData after each
     * load.
     */
    private class CommentsAdapter extends BaseAdapter {
        private JSONArray data;
        private Activity activity;
        private DisplayImageOptions options;

        public CommentsAdapter(JSONArray d, Activity a) {
            data = d;
            activity = a;
            // The default user picture shows while an avatar loads and stays when the load fails.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory().cacheOnDisc()
                    .showImageOnLoading(R.drawable.user).showImageOnFail(R.drawable.user)
                    .build();
        }

        public void setData(JSONArray d) {
            data = d;
            notifyDataSetChanged();
        }

        public int getCount() {
            return data.length();
        }

        public Object getItem(int position) {
            return data.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.forumthreaaditem, parent, false);
            }
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            final JSONObject comment = data.optJSONObject(position);
            if (comment == null)
                return view;

            ((TextView) view.findViewById(R.id.user)).setText(comment.optString("username"));
            ((TextView) view.findViewById(R.id.time)).setText(comment.optString("time"));
            ((TextView) view.findViewById(R.id.text)).setText(comment.optString("messager"));
            // The row layout is shared with forum threads; comments have no quote, so that block
            // is always hidden.
            view.findViewById(R.id.quote).setVisibility(View.GONE);

            RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.imageViewAvatar);
            // Tapping an avatar opens it alone in the gallery, passed as the single value of
            // "images".
            if (comment.optString("avatar").length() > 0) {
                imgloader.displayImage(comment.optString("avatar"), avatar, options);
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CommentsListActivity.this, GalleryActivity.class);
                        intent.putExtra("images", comment.optString("avatar"));
                        startActivity(intent);
                    }
                });
            } else {
                avatar.setImageResource(R.drawable.user);
                // Clears a listener left by a recycled row, so a comment without an avatar does
                // not open someone else's.
                avatar.setOnClickListener(null);
            }

            HorizontalListView images = (HorizontalListView) view.findViewById(R.id.images);
            images.setBackgroundColor(Color.WHITE);
            // Final because the tap listener below reads it; a missing or empty "images" hides the
            // strip.
            final JSONArray photos = comment.optJSONArray("images");
            if (photos != null && photos.length() > 0) {
                images.setVisibility(View.VISIBLE);
                // A recycled row keeps its photo adapter; only its data is swapped.
                if (images.getAdapter() == null)
                    images.setAdapter(new PhotosAdapter(activity, photos));
                else
                    ((PhotosAdapter) images.getAdapter()).setData(photos);
                // A recycled strip would otherwise keep the scroll offset of the comment it showed
                // before.
                images.scrollTo(0);
                images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
                        Intent intent = new Intent();
                        intent.setClass(CommentsListActivity.this, GalleryActivity.class);
                        // The gallery gets the tapped index and the whole photo array as JSON
                        // text, so it can page through every photo of this comment.
                        intent.putExtra("position", position);
                        intent.putExtra("forumimages", photos.toString());
                        startActivity(intent);
                    }
                });
            } else
                images.setVisibility(View.GONE);

            return view;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Not cancelable by the user; only onPostExecute or onCancelled removes it.
            dialog = ProgressDialog.show(CommentsListActivity.this, "", getString(R.string.loading), false);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel, so this is the only dismissal on that
            // path.
            dialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            return loader.getJSON("comments", id);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On error the old rows stay in the adapter, and the error dialog explains why.
            if (isError(result)) {
                showErrorDialog(CommentsListActivity.this, result);
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                // A missing "data" counts as an empty discussion, which leads to the prompt below.
                JSONArray data = json.optJSONArray("data");
                if (data == null)
                    data = new JSONArray();
                initFooterBanner(json.optString("footerAd"));
                // Set before the empty check, so a reload that returns nothing clears the old
                // rows.
                adapter.setData(data);
                // With nothing to read, the user is offered to write the first comment.
                if (data.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CommentsListActivity.this);
                    builder.setMessage(getString(R.string.commentslist_empty));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getString(R.string.reply), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Opens AddComment; a sent comment comes back as RESULT_OK and reloads
                            // the list.
                            onActionReply();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.ok), null);
                    builder.create().show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
