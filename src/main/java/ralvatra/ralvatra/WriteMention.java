/*
 * Lets the user write a text message with photos attached and send it to the server as a
 * "sendMention" request. onCreate picks the input hint from the launching intent's extras, or asks
 * the server for it through LoadTask when neither "image" nor "postid" is set. Photos chosen in
 * the picker arrive in onActivityResult. Each one is uploaded by its own UploadTask, and the
 * returned URL is appended to the JSONArray held by PhotosAdapter, which the horizontal strip
 * shows. SendTask later reads that same array from the adapter, so the adapter's data, not the
 * images field, is what gets sent.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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

public class WriteMention extends BaseActivity {
	
	/**
	 * Read from the "id" extra and used only as the argument of the "getMention" hint request.
	 */
	String id;
	/**
	 * The latest hint request, kept so onStop can cancel it and onRestart can tell that one was
	 * started.
	 */
	LoadTask lt;
	/**
	 * Set only once a hint reply parses as JSON; until then onRestart sends the request again.
	 */
	boolean loaded = false;
	/**
	 * Holds the verified phones. The first one is sent with each message, and an empty list sends
	 * the user to verification.
	 */
	PhonesManager pm;
	PhotosAdapter adapter;
	//pick images
	Bitmap photo;
	/**
	 * Uploaded photo URLs, shared with the adapter at start. A delete gives the adapter a new
	 * array, and the next finished upload reads it back from the adapter before appending.
	 */
	JSONArray images;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id	= getIntent().getStringExtra("id");
		pm	= new PhonesManager(WriteMention.this);
		// The "title" extra wins; without it the "posttitle" extra is used, which getStringExtra
		// returns as null when absent.
		setTitle(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getIntent().getStringExtra("posttitle"));
		setContentView(R.layout.commentadd);
		
		images 		= new JSONArray();
		adapter		= new PhotosAdapter(WriteMention.this, images);
		HorizontalListView imagesview = (HorizontalListView) findViewById(R.id.images);
		imagesview.setAdapter(adapter);
		
		// The branches are checked in order, so an "image" extra wins over "postid". Only when
		// neither is set does the hint come from the server.
		if (getIntent().getStringExtra("image")!=null){
			EditText message = (EditText) findViewById(R.id.editText1);
			message.setHint(getString(R.string.writemention_1));
		} else if (getIntent().getStringExtra("postid")!=null && getIntent().getBooleanExtra("contact", false)){
			EditText message = (EditText) findViewById(R.id.editText1);
			message.setHint(String.format(getString(R.string.writemention_2), getIntent().getStringExtra("posttitle")));
			// Sends an unverified user to VerificationActivity at once with request code 2;
			// onActivityResult acts only on code 0, so that result stops at super.
			checkAuth();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(String.format(getString(R.string.writemention_msg), getIntent().getStringExtra("posttitle")));
			builder.setCancelable(true);
			builder.setNeutralButton(getString(R.string.ok),
			        null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (getIntent().getStringExtra("postid")!=null){
			EditText message = (EditText) findViewById(R.id.editText1);
			message.setHint(String.format(getString(R.string.writemention_errorin_msg), getIntent().getStringExtra("posttitle")));
		} else {
			refresh();
		}
	}
	
	/**
	 * Makes a new LoadTask on every call, because an AsyncTask instance can be executed only once.
	 */
	public void refresh(){
		lt = new LoadTask();
		lt.execute();
	}
	
	/**
	 * Cancelling a running LoadTask runs its onCancelled instead of onPostExecute, which closes
	 * its progress dialog and leaves loaded false.
	 */
	protected void onStop(){
		if (lt!=null){
			lt.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * A hint request cancelled by onStop is sent again when the screen comes back.
	 */
	protected void onRestart(){
		super.onRestart();
		if (lt!=null && !loaded){
			refresh();
		}
	}
	
	/**
	 * Returns true when at least one phone is stored. Otherwise it opens VerificationActivity with
	 * request code 2 and returns false, so callers just stop.
	 */
	private boolean checkAuth(){
		if (pm.getPhones().length>0){
			return true;
		}
		Intent intent = new Intent();
		intent.setClass(WriteMention.this, VerificationActivity.class);
		startActivityForResult(intent, 2);
		return false;
	}
	
	@Override
	public void onActionSend(){
		super.onActionSend();
		submit(null);
	}
	
	/**
	 * Only messages tied to a post need a verified phone, and a blank message shows a notice
	 * instead of sending. The text is the single task parameter; SendTask reads the photos, phone
	 * and ids itself.
	 */
	public void submit(View view){
		if (getIntent().getStringExtra("postid")!=null && !checkAuth()){
			return;
		}
		EditText message = (EditText) findViewById(R.id.editText1);
		if (message.length()>0){
			SendTask st = new SendTask();
			String params[] = {
					message.getText().toString()
			};
			st.execute(params);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(WriteMention.this);
			
			builder.setMessage(getString(R.string.nothing_to_send));
			builder.setCancelable(true);
			builder.setNeutralButton(getString(R.string.ok),
			        null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Request code 0 comes from the picker opened by the adapter's add cell; other codes, such
	  // as 2 from verification, stop at super.
	  if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
	    Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");

	    // Java doesn't allow array casting, this is a little hack
	    Uri[] uris = new Uri[parcelableUris.length];
	    // arraycopy checks each element at run time, so every Parcelable must be a Uri or it
	    // throws ArrayStoreException.
	    System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

	    for (int u=0; u< uris.length; u++) {
	    	Uri imageUri = uris[u];
	    	imageUri = Uri.parse("file://"+imageUri.toString().replace(" ", "%20"));
			try {
				File file = new File(new URI(imageUri.toString()));
	       	    Log.v("file", file.length()+"");
	       	    // Each file gets its own UploadTask and progress dialog, and URLs are appended in
	       	    // the order the uploads finish.
	       	    UploadTask up = new UploadTask();
	       	    up.execute(file);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    }
	  }
	}
	
	/**
	 * Shows one cell per URL in the JSONArray plus a trailing cell that opens the picker; position
	 * photos.length() is always that add cell.
	 */
	private class PhotosAdapter extends BaseAdapter{
		
		private JSONArray photos;
		private Activity activity;
		private DisplayImageOptions options;
		
		public void setData(JSONArray dat){
			photos = dat;
			notifyDataSetChanged();
		}
		
		public JSONArray getData(){
			 return photos;
		}
		
		// one extra cell for the "add photo" button
		@Override
		public int getCount() {
			return photos.length()+1;
		}
		
		@Override
		public Object getItem(int position) {
			return photos.optString(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// For the add cell this index is past the end, so optString gives "", which that
			// branch never uses.
			String url = photos.optString(position);
			if (convertView==null){
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.forumimagesview, parent, false);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
			// Copied into a final local so the delete listener can capture which index it removes.
			final int pos = position;
			ImageView delete = (ImageView) convertView.findViewById(R.id.deletephoto2);
			// A recycled view may come from either kind of cell, so visibility, padding and
			// clickability are set again on every call, not only when inflating.
			delete.setVisibility(View.VISIBLE);
			if (position==photos.length()){
				delete.setVisibility(View.GONE);
				img.setPadding(20, 20, 20, 20);
				img.setImageResource(R.drawable.ymk_zoom_plus);
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WriteMention.this, ImagePickerActivity.class);

						// Request code 0 routes the picked images back to onActivityResult.
						startActivityForResult(intent, 0);
					}
				});
			} else {
				img.setPadding(0, 0, 0, 0);
				img.setClickable(false);
				// The options show a transparent stub while loading and cache the image in memory
				// and on disk.
				imgloader.displayImage(url, img, options);
			}
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds a new array without index pos instead of removing in place; for [a,
					// b, c] and pos 1 it gives [a, c]. The activity's images field keeps pointing
					// at the old array until the next upload reads it back.
					JSONArray replace = new JSONArray();
					int len = photos.length();
					if (photos!=null){
						 for (int i=0;i<len;i++){
				             if(i!=pos)
				                 replace.put(photos.opt(i));
				         }
					}
					setData(replace);
					
				}
			});
			
			return convertView;
		}
		
		/**
		 * Stores the array reference as given, so the activity's images and the adapter share one
		 * array until a delete replaces it.
		 */
		public PhotosAdapter (Activity act, JSONArray ph){
			activity	= act;
			photos		= ph;
			options = new DisplayImageOptions.Builder()
				.showStubImage(android.R.color.transparent)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		}


		
	}
	
	/**
	 * Uploads one picked file as a multipart "photo" part and, on an "ok" reply, adds the returned
	 * "url" to the strip.
	 */
	private class UploadTask extends AsyncTask<File, Void, String>{
		
		private ProgressDialog dialog;
		
		protected void onPreExecute(){
			dialog	= ProgressDialog.show(WriteMention.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(File... params) {
			String URL = Config.apiURL+"?type=addForumPhoto";
			BufferedReader	in 		= null;
			StringBuilder	builder = new StringBuilder();
			HttpClient client 		= new DefaultHttpClient();
			HttpPost httpPost 		= new HttpPost(URL);
			// Asks for gzip; the body is unwrapped below only when the reply's Content-Encoding
			// header says gzip.
			httpPost.addHeader("Accept-Encoding", "gzip");
			try {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				Charset chars = Charset.forName("UTF-8");
				reqEntity.addPart("photo", new FileBody(params[0], "image/jpeg"));
				httpPost.setEntity(reqEntity);
				HttpResponse response = client.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						content = new GZIPInputStream(content);
					}				    
					
					in = new BufferedReader(new InputStreamReader(content));
					String line;
					// Lines are joined without their line breaks, which JSON parsing does not
					// need.
					while((line = in.readLine()) != null) {
						builder.append(line);
					}
				} else {
					// A non-200 status falls through and returns an empty string, which makes the
					// JSON parse in onPostExecute fail: nothing is added and the error is shown.
					Log.e(JSONFunctions.class.toString(), "Failed to download file");
				}
			} catch (ClientProtocolException e) {
				// Network failures return null instead of a body, and that null then goes through
				// isError in onPostExecute.
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				// Runs on every path, including the early null returns, so the client's
				// connections are released.
				client.getConnectionManager().shutdown();
			}
			return 	builder.toString();
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (isError(result)){
				showErrorDialog(WriteMention.this, result);
				dialog.dismiss();
				return;
			}
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				// An empty result (a non-200 status) makes the JSONObject constructor throw, so
				// no photo is added.
				JSONObject json 	= new JSONObject(result);
				String status	= json.getString("status");
				// Only "error" and "ok" are acted on; any other status leaves the strip unchanged
				// and shows nothing.
				if (status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteMention.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok),
					        null);
					AlertDialog dialog 	= builder.create();
					dialog.show();
				}
				if (status.equals("ok")){
					// Reads the array back from the adapter because a delete may have replaced it;
					// appending to the stale field would undo that delete.
					images		= adapter.getData();
					images.put(json.optString("url"));
					adapter.setData(images);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(WriteMention.this, result);
			}
		}
	}
	
	/**
	 * Posts the message text, the current photo URLs and context from the intent as a
	 * "sendMention" request.
	 */
	private class SendTask extends AsyncTask<String, Void, String>{
		
		private ProgressDialog dialog;
		
		protected void onPreExecute(){
			dialog	= ProgressDialog.show(WriteMention.this, "", getString(R.string.sending), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data	= new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("message",params[0]));
			// Sends the adapter's array as JSON text, for example ["a","b"] for two photos or []
			// when none are attached.
			data.add(new BasicNameValuePair("images",adapter.getData().toString()));
			// Only the first stored phone is sent.
			if (pm.getPhones().length>0){
				data.add(new BasicNameValuePair("phone",pm.getPhones()[0]));
			}
			if (getIntent().getStringExtra("postid")!=null){
				data.add(new BasicNameValuePair("post",getIntent().getStringExtra("postid")));
			}
			if (getIntent().getBooleanExtra("contact", false)){
				data.add(new BasicNameValuePair("contact","YES"));
			}
			// With both "image" and "postid" extras, two "post" pairs are sent, the postid one
			// first, plus gallery=YES.
			if (getIntent().getStringExtra("image")!=null){
				data.add(new BasicNameValuePair("post",getIntent().getStringExtra("image")));
				data.add(new BasicNameValuePair("gallery","YES"));
			}
			return loader.sendData("sendMention", data);
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (isError(result)){
				showErrorDialog(WriteMention.this, result);
				dialog.dismiss();
				return;
			}
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				JSONObject json 	= new JSONObject(result);
				String status	= json.getString("status");
				// On "ok" the dialog's button closes the screen. It shows the server's message
				// when one is present, otherwise a default string.
				if (status.equals("ok")){
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteMention.this);
					builder.setMessage(json.optString("message", getString(R.string.writemention_6)));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok),
					        new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					AlertDialog dialog 	= builder.create();
					dialog.show();
				}
				if (status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteMention.this);
					builder.setMessage(json.optString("message", getString(R.string.error)));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok),
					        null);
					AlertDialog dialog 	= builder.create();
					dialog.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fetches the hint for the message field through "getMention" with id.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String>{
		private ProgressDialog dialog;
		
		protected void onPreExecute(){
			dialog	= ProgressDialog.show(WriteMention.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return loader.getJSON("getMention",id);
		}
		
		/**
		 * Runs instead of onPostExecute after a cancel, so the progress dialog still closes.
		 */
		protected void onCancelled(){
			dialog.dismiss();
			super.onCancelled();
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (isError(result)){
				showErrorDialog(WriteMention.this, result);
				dialog.dismiss();
				return;
			}
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				JSONObject json 		= new JSONObject(result);
				// Set only after the reply parses, so an error or unparsable reply leaves loaded
				// false and onRestart asks again.
				loaded	= true;
				EditText message   		= (EditText) findViewById(R.id.editText1);
				// optString gives an empty hint when the reply has no "hint" key.
				message.setHint(json.optString("hint"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
