/*
 * Screen for writing a forum message in one of three modes, chosen from the intent extras: a reply
 * inside a thread, a private message when the thread is "0", or a new thread (optionally a
 * question to one user) when no thread is given. onCreate shapes the form from those extras.
 * Attached photos are uploaded one by one through UploadTask as soon as the picker returns, and
 * their server URLs are collected in PhotosAdapter. submit then builds the parameter array that
 * SendTask reads by position, and a successful send returns RESULT_OK and closes the screen.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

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

public class ForumReply extends BaseActivity {
	/**
	 * Used only when starting a new thread, where it is sent to the server as the "thread" field.
	 */
	String id;
	/**
	 * Null means a new thread; "0" means a private message; any other value is the thread being
	 * replied to.
	 */
	String thread;
	String context;
	/**
	 * Message being answered, parsed from the "quote" extra; its username, id and messager fields
	 * feed the hint, the preview and the quote block.
	 */
	JSONObject quote;
	
	String userid;
	
	PhotosAdapter adapter;
	
	Bitmap photo;
	
	/**
	 * Starts as the same array object the adapter holds; later uploads fetch the adapter's current
	 * array and store it here again.
	 */
	JSONArray images;
	
	PhonesManager pm;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		id = getIntent().getStringExtra("id");
		thread = getIntent().getStringExtra("thread");
		userid = getIntent().getStringExtra("userid");
		context = getIntent().getStringExtra("context");
		String quoteStr = getIntent().getStringExtra("quote");
		
		pm = new PhonesManager(this);
		
    	setContentView(R.layout.forumreply);
    	
    	// The subject field is needed only for a new thread that is not addressed to a user, so
    	// both other modes hide it.
    	if(thread != null)
    		findViewById(R.id.editText1).setVisibility(View.GONE);
    	else if(userid != null)
    		findViewById(R.id.editText1).setVisibility(View.GONE);
    	
    	EditText message = (EditText)findViewById(R.id.editText2);
    	
    	String messageStr = getIntent().getStringExtra("message");
    	if(messageStr != null)
    		message.setText(messageStr);
    	
    	if(userid != null) {
    		message.setHint(getString(R.string.your_question));
    	}

    	TextView quoteV = (TextView)findViewById(R.id.quoteView);
    	
    	// This path expects a thread value to arrive together with the quote, because the branch
    	// compares thread to "0".
    	if(quoteStr != null) {
    		try {
				quote = new JSONObject(quoteStr);
				if(thread.equals("0")) {
					message.setHint(String.format(getString(R.string.forumreply_private), quote.optString("username")));		
					quoteV.setVisibility(View.GONE);
				} else {
					message.setHint(String.format(getString(R.string.forumreply_reply), quote.optString("username")));
					quoteV.setText(String.format(getString(R.string.forumreply_quote), quote.optString("username"), quote.optString("messager")));
					
					// The scroll is posted 300 ms later so that it runs after the views have been
					// laid out, which keeps the quote preview at the top in view.
					Handler handler = new Handler();
					Runnable runnable = new Runnable() {
						public void run() {
							((ScrollView)findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
						}
					};
					handler.postDelayed(runnable, 300);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} else {
    		quoteV.setVisibility(View.GONE);
    	}
    	
    	images = new JSONArray();
    	adapter = new PhotosAdapter(this, images);
    	
    	HorizontalListView imagesview = (HorizontalListView)findViewById(R.id.images);
    	imagesview.setAdapter(adapter);
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// The rules dialog is shown at most once per install, and never in user-question mode; the
    	// flag is committed before the dialog opens, so closing the screen early still counts as
    	// seen.
    	boolean isForumRulesShowed = settings.getBoolean("isForumRulesShowed", false);
    	if(!isForumRulesShowed && userid == null) {
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("isForumRulesShowed", true);
			editor.commit();
			
    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.forumrules);
			builder1.setCancelable(true);
			builder1.setNeutralButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
			   }
			});
			
			AlertDialog alert1 = builder1.create();
			alert1.show();
    	}
    }
    
    @Override
    public void onActionSend() {
    	// The toolbar send action takes the same path as the button, passing no view.
    	submit(null);
    }
    
    public void submit(View view) {
    	// Nothing is sent without a stored phone; checkAuth then opens verification instead.
    	if(checkAuth()) {
    		EditText title = (EditText)findViewById(R.id.editText1);
    		// A title of at least two characters is required only when creating an open thread.
    		if(thread != null || userid != null || title.length() >= 2) {
    			EditText message = (EditText)findViewById(R.id.editText2);
	    		if(message.length() > 0) {
	    			SendTask st = new SendTask();
	    			
	    			String msg = message.getText().toString();
	    			// Private messages carry no quote block. For a quote with username "u1", id
	    			// "5" and messager "hi", and a typed "ok", the text sent is [quote user="u1"
	    			// msg="5"]hi[/quote], a newline, then ok.
	    			if(quote != null && !thread.equals("0")) {
	    				msg = "[quote user=\""+quote.optString("username")+"\" msg=\""+quote.optString("id")+"\"]"+quote.optString("messager")+"[/quote]" + "\n" + msg;
	    			}
	    			
	    			String[] params;
	    			// The order in these arrays is a contract with SendTask: phone, key, then the
	    			// message alone (3 items) or the title and then the message (4 items).
	    			// User-question mode takes the 4-item form, with the text of the hidden title
	    			// field.
	    			if(thread != null)
	    				params = new String[]{pm.getPhones()[0], pm.getKeys()[0], msg};
	    			else
	    				params = new String[]{pm.getPhones()[0], pm.getKeys()[0], title.getText().toString(), msg};
	    			st.execute(params);
	    		} else {
	    			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    			builder1.setMessage(getString(R.string.shortmsg_msg));
	    			builder1.setCancelable(true);
	    			builder1.setNeutralButton(getString(R.string.ok),
	    			new DialogInterface.OnClickListener() {
	    			   @Override
	    			   public void onClick(DialogInterface dialog, int id) {
	
	    			   }
	    			});
	    			
	    			AlertDialog alert1 = builder1.create();
	    			alert1.show();
	    		}
			} else {
    			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    			builder1.setMessage(getString(R.string.forumreply_1));
    			builder1.setCancelable(true);
    			builder1.setNeutralButton(getString(R.string.ok),
    			new DialogInterface.OnClickListener() {
    			   @Override
    			   public void onClick(DialogInterface dialog, int id) {

    			   }
    			});
    			
    			AlertDialog alert1 = builder1.create();
    			alert1.show();
    		}
    	}
    }
    
    private boolean checkAuth() {
    	// The first stored phone and key are the credentials used by every send; request code 2 is
    	// not handled in onActivityResult.
    	if(pm.getPhones().length > 0) {
    		return true;
    	}
		Intent intent = new Intent();
		intent.setClass(this, VerificationActivity.class);
		startActivityForResult(intent, 2);
		return false;
	}
    
    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 comes from the add-photo cell in PhotosAdapter.
		if( requestCode == 0 && resultCode == RESULT_OK)
		{
			Parcelable[] parcelableUris = data.getParcelableArrayExtra( "nl.changer.changer.nl.polypicker.extra.selected_image_uris");
			
			Uri[] uris = new Uri[ parcelableUris.length];
			System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

			// Each selected image starts its own upload, and each upload shows its own progress
			// dialog.
			for( int i = 0; i < uris.length; i++) {
				final Uri img = uris[i];
				// The picker returns plain paths; turn each into a file URI
				Uri image = Uri.parse("file://" + img.toString().replace(" ", "%20"));
				
				File file;
				try {
					file = new File(new URI(image.toString()));
					Log.v("file", "" + file.length());
					
					UploadTask up = new UploadTask();
					up.execute(file);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}  
    
    /**
     * Sends one picked photo to the addForumPhoto endpoint and, when the upload succeeds, appends
     * the returned URL to the adapter.
     */
    private class UploadTask extends AsyncTask<File, Void, String> {
		private ProgressDialog dialog;
		
    	@Override
    	protected void onPreExecute() {
			this.dialog = ProgressDialog.show(ForumReply.this, "", getString(R.string.loading), false);
			this.dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
    	
    	@Override
    	protected String doInBackground(File... params) {
	        String url = Config.apiURL +"?type=addForumPhoto";

	        String response = null;
	        StringBuilder text = new StringBuilder();
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(url);
	        
	        // A gzip response is asked for here, and the body is unwrapped below only when the
	        // Content-Encoding header says gzip.
	        httpPost.addHeader("Accept-Encoding", "gzip");
	        
	        try {
	            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	            Charset chars = Charset.forName("UTF-8");
	            
                // Only the first file is sent, always labelled image/jpeg, in the "photo" part.
                FileBody fb = new FileBody(params[0], "image/jpeg");
	            reqEntity.addPart("photo", fb);
	            httpPost.setEntity(reqEntity);
	            HttpResponse resp = httpClient.execute(httpPost);
	            StatusLine status = resp.getStatusLine();
                int statusCode = status.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
              	  HttpEntity entity = resp.getEntity();
              	  InputStream content = entity.getContent();
              	  
              	  Header contentEncoding = resp.getFirstHeader("Content-Encoding");
              	  if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
              		  content = new GZIPInputStream(content);
                    }
              	  
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // Lines are joined without their line breaks, which is harmless for a JSON
                    // body.
                    while ((line = reader.readLine()) != null) {
                    	text.append(line);
                    }
                  return text.toString();
                } else {
              	  Log.e(JSONFunctions.class.toString(), "Failed to download file");
                }
	        } catch (ClientProtocolException e) {
	        	// On a network or protocol error the task returns null, and onPostExecute hands
	        	// that to isError.
	        	return response;
	        } catch (IOException e) {
	        	return response;
	        } finally {
	        	// The connection manager is shut down on every path, including the early returns.
	        	httpClient.getConnectionManager().shutdown();
	        }
	        // Reached only after a non-200 status, when nothing was appended, so the result is an
	        // empty string.
	        response = text.toString();
	        return response;
	    }
    	
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		
    		// result is null after a network error, which is told the way a failed load is.
    		if (isError(result)) {
    			showErrorDialog(ForumReply.this, result);
    			this.dialog.dismiss();
    			return;
    		}
    		Log.v("result", result);
    		this.dialog.dismiss();
    		
    		JSONObject json;
			try {
				json = new JSONObject(result);
				String status = json.getString("status");
				
				if(status.equals("error")) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(ForumReply.this);
					builder1.setMessage(json.getString("message"));
					builder1.setCancelable(true);
					builder1.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {

					   }
					});
					
					AlertDialog alert1 = builder1.create();
					alert1.show();
				}
				
				if(status.equals("ok")) {
					// adapter.getData() returns the adapter's live array; put changes it in place,
					// and setData is what notifies the list to redraw with the new thumbnail.
					images = adapter.getData();
					images.put(json.optString("url"));
					adapter.setData(images);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A non-200 status gives an empty body: the photo was not taken.
				showErrorDialog(ForumReply.this, result);
			}
    	}
    }
	
	/**
	 * Photo strip backed by a JSONArray of uploaded URLs, with one extra cell at the end for
	 * adding a photo.
	 */
	private class PhotosAdapter extends BaseAdapter {
		private Activity activity;
		
		private JSONArray photos;
		
		private DisplayImageOptions options;
	
		public void setData(JSONArray photos) {
			this.photos = photos;
			notifyDataSetChanged();
		}
		
		public JSONArray getData() {
			return photos;
		}
		
		@Override
		public int getCount() {
			// The extra cell is the add button: with 2 photos the count is 3, positions 0 and 1
			// show images, and position 2 opens the picker.
			return photos.length() + 1;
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
			// For the add cell, position equals the array length, so optString gives an empty
			// string that is never displayed.
			String url = photos.optString(position);
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.forumimagesview, parent, false);
			}
			ImageView imgView = (ImageView) convertView.findViewById(R.id.imageView1);
			
			final int pos = position;
			
			ImageView delete = (ImageView) convertView.findViewById(R.id.deletephoto2);
			// Recycled views may come from either kind of cell, so the visibility, padding and
			// clickable state are set again for every position.
			delete.setVisibility(View.VISIBLE);
			
			// The last cell is the "add photo" button
			if(position == photos.length()) {
				delete.setVisibility(View.GONE);
				imgView.setPadding(20, 20, 20, 20);
				imgView.setImageResource(R.drawable.ymk_zoom_plus);
				imgView.setClickable(true);
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ForumReply.this, ImagePickerActivity.class);
						startActivityForResult(intent, 0);
					}
				});
			} else {
				imgView.setPadding(0, 0, 0, 0);
				imgView.setClickable(false);
				imgloader.displayImage(url, imgView, options);
			}
			
			// Deleting copies every entry except pos into a new array and swaps it in, which
			// renumbers the remaining cells.
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONArray replace = new JSONArray();
					int len = photos.length();
					if (photos != null) {
						for (int i=0;i<len;i++){
							if(i != pos) 
								replace.put(photos.opt(i));
						}
					} 
					setData(replace);					
				}
			});
			
			return convertView;
		}
	
		public PhotosAdapter(Activity act, JSONArray ph) {
			activity = act;
			photos = ph;

			options = new DisplayImageOptions.Builder()
					.showStubImage(android.R.color.transparent)
					.cacheInMemory()
					.cacheOnDisc()
					.imageScaleType(ImageScaleType.EXACTLY)
					.build();
		}
	
	}
	
	/**
	 * Posts the message to one of three endpoints, chosen by thread: addForumReply for a private
	 * message, addForumPost for a thread reply, addForumThread for a new thread.
	 */
	private class SendTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		
    	@Override
    	protected void onPreExecute() {
			this.dialog = ProgressDialog.show(ForumReply.this, "", getString(R.string.loading), false);
			this.dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
    	
    	@Override
    	protected String doInBackground(String... params) {
    		List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    		
    		String jsondata;
    		
    		if(thread != null) {
	        	data.add(new BasicNameValuePair("message", params[2]));
	        	data.add(new BasicNameValuePair("phone", params[0]));
	        	data.add(new BasicNameValuePair("key", params[1]));
	        	// The images field is the JSON text of the adapter's current URL list, for example
	        	// ["u1","u2"], or [] when no photo is attached.
	        	data.add(new BasicNameValuePair("images", adapter.getData().toString()));
	        	
	        	// Thread "0" means a private message to the quoted user
	        	if(thread.equals("0")) {
		        	// The recipient is read from the quote, so a private message needs a quote.
		        	data.add(new BasicNameValuePair("to", quote.optString("user")));
		        	
		        	if(context != null)
	        			data.add(new BasicNameValuePair("context", context));
		        	
	        		jsondata = loader.sendData("addForumReply", data);
	        	} else {
			        data.add(new BasicNameValuePair("thread", thread));				    		
	
		    		jsondata = loader.sendData("addForumPost", data);
		    		
	        	}
	        } else {
	        	// For a new thread, the "thread" field carries the id extra instead, and the
	        	// indices shift because params has a title at index 2.
	        	data.add(new BasicNameValuePair("thread", id));
	        	data.add(new BasicNameValuePair("subject", params[2]));
	        	data.add(new BasicNameValuePair("message", params[3]));
	        	data.add(new BasicNameValuePair("phone", params[0]));
	        	data.add(new BasicNameValuePair("key", params[1]));
	        	data.add(new BasicNameValuePair("images", adapter.getData().toString()));
	        	
	        	if(userid != null)
	        		data.add(new BasicNameValuePair("user", userid));
	    		
	    		jsondata = loader.sendData("addForumThread", data);
	        }
			return jsondata;
		}
			
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (isError(result)) {
				showErrorDialog(ForumReply.this, result);
				this.dialog.dismiss();
				return;
			}
			Log.v("result", result);
			this.dialog.dismiss();
			
			JSONObject json;
			try {
				json = new JSONObject(result);
				String status = json.getString("status");
				
				if(status.equals("error")) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(ForumReply.this);
					builder1.setMessage(json.getString("message"));
					builder1.setCancelable(true);
					builder1.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {

					   }
					});
					
					AlertDialog alert1 = builder1.create();
					alert1.show();
				}
				
				// The server can refuse until a nickname is set; ChangeNickname is opened with
				// mustReturn and request code 2, and this screen stays open.
				if(status.equals("chooseusername")) {
					Intent intent = new Intent();
					intent.putExtra("mustReturn", true);
					intent.setClass(ForumReply.this, ChangeNickname.class);
					startActivityForResult(intent, 2);
				}
				
				// Only "ok" closes the screen, and the caller gets RESULT_OK.
				if(status.equals("ok")) {
					setResult(Activity.RESULT_OK, new Intent());
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
