/*
 * Composes a text comment with optional photos for the discussion passed as the "id" extra. Each
 * picked image is uploaded as soon as it is chosen, and each successful upload appends the
 * returned URL to the JSON array held by PhotosAdapter. The adapter shows those thumbnails plus a
 * trailing add cell. Submitting sends the message with that array, the first stored phone and its
 * key as "sendComment", and the screen finishes with RESULT_OK when the server answers "ok". Both
 * network tasks show a blocking progress dialog until their reply arrives.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nl.changer.polypicker.ImagePickerActivity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddComment extends BaseActivity {
    PhotosAdapter adapter;
    String id;

    /**
     * Starts as the array the adapter is built on. After a delete the adapter holds a new array,
     * so the current list is read through adapter.getData() rather than this field.
     */
    JSONArray images;
    Bitmap photo;
    PhonesManager pm;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	id = getIntent().getStringExtra("id");
	pm = new PhonesManager(this);
	setContentView(R.layout.commentadd);
	PreferenceManager.getDefaultSharedPreferences(this);

	final EditText message = (EditText) findViewById(R.id.editText1);
	// Hints are chosen by substrings of the id. The "comment" check runs last, so an id containing
	// both "post" and "comment" ends with the comment hint but still shows the post dialog.
	if (id.contains("bulletin")) {
	    message.setHint(getString(R.string.your_question));
	}
	if (id.contains("post")) {
	    message.setHint(getString(R.string.addcomment_1));
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getString(R.string.addcomment_2));
	    builder.setCancelable(true);
	    builder.setNeutralButton(getString(R.string.ok), null);
	    final AlertDialog dialog = builder.create();
	    dialog.show();
	}

	images = new JSONArray();

	adapter = new PhotosAdapter(this, images);
	final HorizontalListView imagesview = (HorizontalListView) findViewById(R.id.images);

	imagesview.setAdapter(adapter);

	if (id.contains("comment")) {
	    message.setHint(getString(R.string.addcomment_4));
	}
    }

    @Override
    public void onActionSend() {
	super.onActionSend();
	submit(null);
    }

    /**
     * Nothing is sent while verification is missing or the message is empty; photos alone are not
     * enough. The array order phone, key, message matches the indexes SendTask reads.
     */
    public void submit(final View v) {
	if (checkAuth()) {
	    final EditText message = (EditText) findViewById(R.id.editText1);
	    if (message.length() > 0) {
		final SendTask st = new SendTask();

		final String p[] = { pm.getPhones()[0], pm.getKeys()[0], message.getText().toString() };

		st.execute(p);
	    }

	}
    }

    /**
     * True only when a phone is stored. Otherwise verification starts with request code 2, whose
     * result this class passes only to the superclass, and the caller gives up.
     */
    private boolean checkAuth() {
	boolean can = false;
	if (pm.getPhones().length > 0)
	    can = true;
	else {
	    final Intent it = new Intent();
	    it.setClass(this, VerificationActivity.class);
	    startActivityForResult(it, 2);
	}
	return can;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	// Request 0 comes from the add cell of PhotosAdapter; the picker returns its selection as a
	// Parcelable array under the key below.
	case 0:
	    if (resultCode == RESULT_OK) {
		final Parcelable p[] = data.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");
		final Uri[] args = new Uri[p.length];
		System.arraycopy(p, 0, args, 0, p.length);

		for (int i = 0; i < args.length; i++) {
		    Uri img = args[i];
		    img = Uri.parse("file://" + img.toString().replace(" ", "%20"));
		    try {
			final File file = new File(new URI(img.toString()));
			Log.v("file", file.length() + "");

			// Each picked file gets its own UploadTask with its own progress dialog. URLs are
			// appended in the order the replies arrive.
			final UploadTask up = new UploadTask();
			up.execute(file);
		    } catch (final URISyntaxException e1) {
			e1.printStackTrace();
		    }
		}

	    }
	    break;

	}

    }

    /**
     * Uploads one image file as the multipart part "photo" to the addForumPhoto endpoint and
     * returns the raw reply body.
     */
    private class UploadTask extends AsyncTask<File, Void, String> {
	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
	    dialog = ProgressDialog.show(AddComment.this, "", getString(R.string.loading), false);
	    dialog.setCanceledOnTouchOutside(false);
	    super.onPreExecute();
	}

	@Override
	protected String doInBackground(final File... params) {
	    final String url = Config.apiURL + "?type=addForumPhoto";

	    final StringBuilder builder = new StringBuilder();
	    final HttpClient client = new DefaultHttpClient();

	    final HttpPost httpPost = new HttpPost(url);
	    // gzip is requested here, and the reply is unwrapped below only when the server marks it
	    // with Content-Encoding gzip.
	    httpPost.addHeader("Accept-Encoding", "gzip");
	    String content = null;
	    try {
		final MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		Charset.forName("UTF-8");

		// Only the first file is sent; the caller executes one task per file.
		final FileBody fb = new FileBody(params[0], "image/jpeg");
		reqEntity.addPart("photo", fb);

		httpPost.setEntity(reqEntity);

		final HttpResponse response = client.execute(httpPost);
		final StatusLine statusLine = response.getStatusLine();
		final int statusCode = statusLine.getStatusCode();
		// Any status but 200 returns an empty string, which fails JSON parsing in onPostExecute
		// and shows the error.
		if (statusCode == HttpStatus.SC_OK) {
		    final HttpEntity entity = response.getEntity();
		    InputStream stream = entity.getContent();
		    final Header contentEncoding = response.getFirstHeader("Content-Encoding");
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			stream = new GZIPInputStream(stream);
		    }

		    final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		    String line;
		    while ((line = reader.readLine()) != null) {
			builder.append(line);
		    }
		} else {
		    Log.e(JSONFunctions.class.toString(), "Failed to download file");
		}

	    } catch (final ClientProtocolException e) {
		// On a protocol or I/O failure the method returns null, since content is still unset here;
		// the finally block still shuts the client down.
		return content;
	    } catch (final IOException e) {
		return content;
	    } finally {
		// A new client is created for each upload, and its connection manager is shut down on
		// every exit path.
		client.getConnectionManager().shutdown();
	    }

	    content = builder.toString();
	    return content;
	}

	@Override
	protected void onPostExecute(final String result) {
	    super.onPostExecute(result);
	    // isError is checked before the JSON parse so failed requests go to the shared error
	    // dialog. The progress dialog is dismissed on both paths.
	    if (isError(result)) {
		showErrorDialog(AddComment.this, result);
		dialog.dismiss();
		return;
	    }
	    Log.v("result", result);
	    dialog.dismiss();

	    try {
		final JSONObject json = new JSONObject(result);
		final String status = json.getString("status");

		if (status.equals("error")) {
		    final AlertDialog.Builder builder = new AlertDialog.Builder(AddComment.this);
		    builder.setMessage(json.getString("message"));
		    builder.setCancelable(true);
		    builder.setNeutralButton(getString(R.string.ok), null);
		    final AlertDialog dialog = builder.create();
		    dialog.show();
		}

		// On success the URL is appended to the adapter's current array and setData refreshes the
		// strip, moving the add cell one place right.
		if (status.equals("ok")) {
		    images = adapter.getData();
		    images.put(json.optString("url"));
		    adapter.setData(images);
		}

	    } catch (final JSONException e) {
		e.printStackTrace();
		// A non-200 status gives an empty body: the photo was not taken.
		showErrorDialog(AddComment.this, result);
	    }

	}

    }

    /**
     * Shows the uploaded photo URLs followed by one extra cell that opens the picker. It owns the
     * array later sent with the comment.
     */
    private class PhotosAdapter extends BaseAdapter {
	private Activity activity;
	private JSONArray photos;

	private DisplayImageOptions options;

	public void setData(final JSONArray newData) {
	    photos = newData;
	    notifyDataSetChanged();
	}

	public JSONArray getData() {
	    return photos;
	}

	@Override
	public int getCount() {
	    // One more than the photo count, for the add cell: with two URLs there are three cells,
	    // indexes 0 and 1 for photos and 2 for the add cell.
	    return photos.length() + 1;
	}

	@Override
	public Object getItem(final int arg0) {
	    return photos.optString(arg0);
	}

	@Override
	public long getItemId(final int arg0) {
	    return arg0;
	}

	@Override
	public View getView(final int ind, final View convertView, final ViewGroup parent) {
	    final String url = photos.optString(ind);
	    // Recycled views can come from either kind of cell, so visibility, padding, clickability
	    // and listeners are all set again on each call.
	    View vi = convertView;
	    if (convertView == null)

		vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.forumimagesview,
			parent, false);
	    final ImageView imgView = (ImageView) vi.findViewById(R.id.imageView1);

	    final int pos = ind;
	    final ImageView delete = (ImageView) vi.findViewById(R.id.deletephoto2);
	    delete.setVisibility(View.VISIBLE);

	    // The extra last cell is the "add photo" button
	    if (ind == photos.length()) {
		delete.setVisibility(View.GONE);
		imgView.setPadding(20, 20, 20, 20);
		imgView.setImageResource(R.drawable.ymk_zoom_plus);
		imgView.setClickable(true);
		imgView.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(final View v) {

			final Intent i = new Intent(AddComment.this, ImagePickerActivity.class);
			startActivityForResult(i, 0);
		    }

		});

	    } else {
		imgView.setPadding(0, 0, 0, 0);
		imgView.setClickable(false);
		// Images are loaded through imgloader with the options built in the constructor.
		imgloader.displayImage(url, imgView, options);

	    }

	    // The delete listener is also attached to the add cell's hidden button. It builds a new
	    // array without index pos: deleting pos 1 from [a, b, c] gives [a, c].
	    delete.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View arg0) {
		    final JSONArray replace = new JSONArray();
		    final int len = photos.length();
		    if (photos != null) {
			for (int i = 0; i < len; i++) {

			    if (i != pos)
				replace.put(photos.opt(i));
			}
		    }
		    setData(replace);
		}

	    });

	    return vi;
	}

	public PhotosAdapter(final Activity act, final JSONArray initialPhotos) {
	    activity = act;
	    photos = initialPhotos;
	    // Thumbnails show a transparent stub while loading, are cached in memory and on disc, and
	    // are scaled with EXACTLY.
	    options = new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent)

	    .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
		    .build();
	}

    }

    /**
     * Posts the comment as "sendComment". "ok" closes the screen with RESULT_OK, "error" shows the
     * server message, and "chooseusername" opens ChangeNickname with request code 2.
     */
    private class SendTask extends AsyncTask<String, Void, String> {
	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
	    dialog = ProgressDialog.show(AddComment.this, "", getString(R.string.loading), false);
	    dialog.setCanceledOnTouchOutside(false);
	    super.onPreExecute();
	}

	@Override
	protected String doInBackground(final String... params) {
	    final List<NameValuePair> data = new ArrayList<NameValuePair>(10);

	    // The photo list is read from the adapter at send time and serialized as a JSON array
	    // string, so deletions made in the strip are respected.
	    data.add(new BasicNameValuePair("images", adapter.getData().toString()));
	    data.add(new BasicNameValuePair("discussion", id));
	    data.add(new BasicNameValuePair("message", params[2]));
	    data.add(new BasicNameValuePair("phone", params[0]));
	    data.add(new BasicNameValuePair("key", params[1]));

	    return loader.sendData("sendComment", data);
	}

	@Override
	protected void onPostExecute(final String result) {
	    super.onPostExecute(result);
	    if (isError(result)) {
		showErrorDialog(AddComment.this, result);
		dialog.dismiss();
		return;
	    }
	    Log.v("result", result);
	    dialog.dismiss();

	    try {
		final JSONObject json = new JSONObject(result);
		// A reply without a status, or one that is not JSON at all, ends in the catch and is only
		// logged.
		final String status = json.getString("status");

		if (status.equals("error")) {
		    final AlertDialog.Builder builder = new AlertDialog.Builder(AddComment.this);
		    builder.setMessage(json.getString("message"));
		    builder.setCancelable(true);
		    builder.setNeutralButton(getString(R.string.ok), null);
		    final AlertDialog dialog = builder.create();
		    dialog.show();
		}
		// mustReturn is passed so ChangeNickname returns to this screen; the typed message and
		// photos stay in place.
		if (status.equals("chooseusername")) {
		    Intent it = new Intent();
		    it.putExtra("mustReturn", true);
		    it.setClass(AddComment.this, ChangeNickname.class);
		    startActivityForResult(it, 2);
		}
		if (status.equals("ok")) {
		    setResult(RESULT_OK, new Intent());
		    AddComment.this.finish();
		}

	    } catch (final JSONException e) {
		e.printStackTrace();
	    }

	}
    }

}
