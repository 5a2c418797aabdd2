/*
 * Shows one news or web page in a WebView. Ids starting with "tv" load server-built HTML straight
 * into the view. Other ids go through LoadTask: it fetches JSON in the background, wraps the
 * article text in an HTML shell whose script wires zoomable images to the JavaScript bridge, and
 * loads the result. myWebViewClient keeps site links in the view and sends every other link to the
 * dialer, to in-app screens or to external apps. myWebChromeClient swaps fullscreen video in for
 * the scroll area, and the back key and onStop read its shared mCustomView state.
 */
package ralvatra.ralvatra;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebpageActivity extends BaseActivity {

	private WebView webView;
	/**
	 * Page id from the intent extra; its "tv" prefix picks the loading mode, and it is also used
	 * for the JSON fetch and the share path.
	 */
	private String id;
	private FrameLayout customViewContainer;
	/**
	 * Shared progress dialog: LoadTask or onPageStarted creates it, and LoadTask or onPageFinished
	 * dismisses it, whichever runs first.
	 */
	private ProgressDialog dialog;
	private myWebChromeClient mWebChromeClient;
	/**
	 * Kept from onShowCustomView so that onHideCustomView can tell the WebView the fullscreen view
	 * is gone.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Non-null exactly while a fullscreen view is attached; a second show request is refused while
	 * it is set.
	 */
	private View mCustomView;
	/**
	 * True only for "tv" ids, where no LoadTask runs, so onPageStarted has to show the progress
	 * dialog itself.
	 */
	private boolean direct;
	private myWebViewClient mWebViewClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.webview);
		
		// The "cleangcm" extra blanks the stored launch keys; commit writes them synchronously
		// before the page setup continues.
		if(getIntent().getBooleanExtra("cleangcm", false)){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("launch-id", "");
			edit.putString("launch-type", "");
			edit.commit();
		}
		
		// The field starts null on every new instance, so this setup block runs once per created
		// activity.
		if(customViewContainer==null){
			
			
			customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
			webView =(WebView)findViewById(R.id.webView);
			mWebViewClient = new myWebViewClient();
			webView.setWebViewClient(mWebViewClient);
			mWebChromeClient = new myWebChromeClient();
			webView.setWebChromeClient(mWebChromeClient);
			
			id = getIntent().getStringExtra("id");
			
			webView.getSettings().setJavaScriptEnabled(true);
			
			JavaScriptInterface jsInterface = new JavaScriptInterface();
			// The injected image script calls window.JSInterface.galleryopen, so this name must
			// match the one in LoadTask's HTML.
			webView.addJavascriptInterface(jsInterface, "JSInterface");
			webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
			// a turn on DOM storage API for WebView.

			webView.getSettings().setDomStorageEnabled(true);
			
			direct = false;
			// The subscription bar stays hidden unless LoadTask later finds a "subscription"
			// object in the JSON.
			findViewById(R.id.relativeLayout5).setVisibility(View.GONE);
			// For example, "tv12" loads Config.apiURL + "?type=news&html&remind&id=tv12" with the
			// token header, while "57" is fetched as JSON by LoadTask.
			if(id.startsWith("tv"))
			{
				direct = true;
				Map<String, String> headers = new HashMap<String,String>();	    	    
				headers.put("registrationId", FirebaseInstanceId.getInstance().getToken());
				webView.loadUrl(Config.apiURL+"?type=news&html&remind&id="+id,headers);
			}
			else
			{
				LoadTask loadTask = new LoadTask();
				loadTask.execute();
			}
		}


	}
	
	/**
	 * True while a fullscreen custom view replaces the page.
	 */
	public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    // Pairs with onResume so the WebView's work pauses and resumes with the activity.
	    webView.onPause();
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	    webView.onResume();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // Leaving fullscreen on stop restores the scroll area and releases the stored callback
        // before the user returns.
        if (inCustomView()) {
            hideCustomView();
        }
    }
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first leaves fullscreen, then steps back through WebView history, then closes the
    	// activity; other keys go to the default handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)){ 
    		if(inCustomView()){
    			hideCustomView();
    			return true;
    		}else if(mCustomView == null && webView.canGoBack()){
    			webView.goBack();
    			return true;
    		}else if(mCustomView == null && !webView.canGoBack()){
    			finish();
    			return true;
    		}
        }
    	return super.onKeyDown(keyCode, event);
    }
	
	
	private class LoadTask extends AsyncTask<Void, Void, String>{
		@Override
		protected void onPreExecute() {
			// The dialog goes into the shared field, so onPageFinished can also dismiss it once
			// loadData renders.
			dialog = ProgressDialog.show(WebpageActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... v) {
			// Runs off the UI thread; the raw string is checked with isError in onPostExecute
			// before any parsing.
			return loader.getJSON("news", id);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(isError(result))
			{
				showErrorDialog(WebpageActivity.this, result);
				if(dialog!=null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			else
			{
				try {
					JSONObject json = new JSONObject(result);
					View subV = findViewById(R.id.relativeLayout5);
					if(json.has("subscription"))
					{
						subV.setVisibility(View.VISIBLE);
						final JSONObject subscription = json.optJSONObject("subscription");
						CheckBox subCh = (CheckBox)subV.findViewById(R.id.checkBox3);
						subCh.setText(subscription.optString("title"));
						// A state of 1 checks the box; any other value, including a missing one
						// (optInt gives 0), leaves it unchecked.
						if(subscription.optInt("state")==1)
							subCh.setChecked(true);
						else
							subCh.setChecked(false);
						// Each toggle starts a SubscribeTask with the new state and passes the box
						// and this listener, which the task hands to unsaved on failure.
						subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SubscribeTask st = new SubscribeTask();
								if(isChecked)
									st.state = "1";
								else
									st.state = "0";
								st.oid = subscription.optString("id");
								st.otype = subscription.optString("type");
								st.box = buttonView;
								st.listener = this;
								st.execute();
							}
						});
					}else
					{
						subV.setVisibility(View.GONE);
					}
					
					// getJSONObject and getString throw when a key is missing; the catch below
					// skips the rest, and the dialog is still dismissed afterwards.
					JSONObject data = json.getJSONObject("data");
					String text = data.getString("text");
					setTitle(data.getString("title"));
					
					String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
							"<html><head><meta http-equiv=\"content-type\" content=\"text/html; " +
							"charset=utf-8\" /><head><body>";
					
					// Appended after the content, so it runs once the images exist: it collects
					// the src of every image marked data-zoomable="true" and sends the clicked src
					// plus all of them joined by "|" to galleryopen.
					String end = "<script type=\"text/javascript\">var images = document.getElementsByTagName(\"img\");var allUrls = [];" +
							"for (var i=0, len=images.length, img; i<len; i++) { " +
							" img = images[i];" +
							"  var a = img.getAttribute(\"src\");" +
							"  if(img.getAttribute(\"data-zoomable\") == 'true') {" +
							"\t    allUrls.push(a);"+
							"\t  img.addEventListener(\"click\", function() {"+
							"\t  \tvar e = this.getAttribute(\"src\");"+
							"\t     window.JSInterface.galleryopen(e, allUrls.join('|'));"+
							"\t  });"+
							"\t  }"+
							"}</script></body></html>";
						
					text = text.replace("helvetica", "sans-serif-light");
					
					// URLEncoder turns spaces into "+", which loadData would show literally, so
					// they are changed back; real plus signs were already encoded as %2B and stay
					// intact.
					webView.loadData(URLEncoder.encode(start+text+end,"UTF-8").replaceAll("\\+", " "), "text/html; charset=utf-8", null);
					
					// optString gives an empty string when "footerAd" is absent.
					initFooterBanner(json.optString("footerAd"));
					
					// Sharing turns on whenever the key exists, whatever its value.
					if(data.has("allowShare")){
						sharePage("web/"+id, data.getString("title"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Reached after success and after a parse failure, so the dialog closes in both
				// cases.
				if(dialog!=null && dialog.isShowing())
					dialog.dismiss();
			}
		}

	}

	class myWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		/**
		 * The three-argument overload delegates to the two-argument one, so both kinds of request
		 * share one path and one guard.
		 */
		@Override
		public void onShowCustomView(View view,int requestedOrientation, CustomViewCallback callback)
		{
			onShowCustomView(view, callback);
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on first request and then reused for later videos.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(WebpageActivity.this);
				mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}

		 @Override 
		 public void onShowCustomView(View view, CustomViewCallback cback) {
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				cback.onCustomViewHidden();
				return;
			}
			// Remembering the view makes inCustomView true and blocks further show requests until
			// hide clears it.
			mCustomView = view;
			// The page scroll area is hidden so the fullscreen view fills the screen.
			findViewById(R.id.webScroll).setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = cback;
		 }
		 

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// A hide arriving when nothing is shown (for example from onStop or the back key) does
			// nothing beyond the default handling.
			if (mCustomView == null)
				return;
			findViewById(R.id.webScroll).setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);

			// Hide the custom view.
			mCustomView.setVisibility(View.GONE);


			// Remove the custom view from its container.
			customViewContainer.removeView(mCustomView);
			customViewCallback.onCustomViewHidden();

			// Clearing the field lets the next onShowCustomView proceed and makes inCustomView
			// false.
			mCustomView = null;
		}
	}

	private class myWebViewClient extends WebViewClient {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public WebResourceResponse shouldInterceptRequest (WebView view, String url){
			// Serves images from the image loader's disc cache; when the cached file can't be
			// opened, the default WebView loading is used.
			File image = imgloader.getDiscCache().get(url);
			WebResourceResponse response = null;
			try {
				InputStream is = new FileInputStream(image);
				response = new WebResourceResponse("", "", is);
				
			} catch (FileNotFoundException e) {
				response = super.shouldInterceptRequest(view, url);
			}
			
			return response;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Pages on the site's own hosts open inside this WebView.
			if (isSiteUrl(url))
				return false;

			Intent intent;

			if(url.startsWith("tel:"))
			{

				intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
				return true;
			}
			else if(url.startsWith("app://"))
			{
				try{
				URI purl = new java.net.URI(url);
				String [] data = purl.getPath().split("/");
				onClick(purl.getHost(), data[1]);
				}catch (Exception e) {
					Log.e("error",e.toString());
				}
				
				return true;
			}
			else{
				// Any other scheme or host is handed to whatever external app handles the URL.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);	
				return true;
			}

		}

		private boolean isSiteUrl(String url) {
			// URLs with no host, such as "tel:" or "app:" style ones without a host, are not site
			// URLs.
			String host = Uri.parse(url).getHost();
			if (host == null)
				return false;
			host = host.toLowerCase(Locale.ROOT);
			return host.equals("citysite.example") || host.endsWith(".citysite.example");
		}

		/**
		 * Maps an app-link type to a screen and passes it the id; "post" and "extra" share
		 * ItemActivity, and an unknown type starts nothing.
		 */
		public void onClick(String type, String id)
        {
            Intent intent = new Intent();
            if(type.equals("post") || type.equals("extra"))
            {
                intent.setClass(WebpageActivity.this, ItemActivity.class);
                Bundle b = new Bundle();
            	b.putString("id", id);
            	intent.putExtras(b);
                startActivity(intent);
                return;
            }
            else if(type.equals("web"))
            {
            	intent.setClass(WebpageActivity.this, WebpageActivity.class);
            	intent.putExtra("id", id);
            	startActivity(intent);
                return;
            }
            else if(type.equals("itemlist"))
            {
            	intent.setClass(WebpageActivity.this, ItemListActivity.class);
            	Bundle b = new Bundle();
            	b.putString("id", id);
            	intent.putExtras(b);
            	startActivity(intent);
                return;
            }
            else if(type.equals("newslist"))
            {

            	intent.setClass(WebpageActivity.this, NewsListActivity.class);
            	intent.putExtra("title", "");
            	intent.putExtra("id", id);
            	startActivity(intent);
                return;
            }
            else if(type.equals("gallerylist"))
            {
            	intent.setClass(WebpageActivity.this, GalleryListActivity.class);
            	Bundle b = new Bundle();
            	b.putString("id", id);
            	intent.putExtras(b);
            	startActivity(intent);
                return;
            }
            else if(type.equals("comments"))
            {
	            intent.setClass(WebpageActivity.this, CommentsListActivity.class);
	            intent.putExtra("id", id);
	         	startActivity(intent);
            	return;
            }
            else if(type.equals("gallery"))
            {
            	intent.setClass(WebpageActivity.this, GalleryMainActivity.class);
            	intent.putExtra("id", id);
            	startActivity(intent);
            	return;
            }
            else if(type.equals("category"))
            {
            	intent.setClass(WebpageActivity.this, CategoryListActivity.class);
            	Bundle b = new Bundle();
            	b.putString("id", id);
            	intent.putExtras(b);
            	startActivity(intent);
            	return;
            }
            else if(type.equals("panorama"))
            {
            	Intent panorama = new Intent();
	            panorama.setClass(WebpageActivity.this, PanoramaActivity.class);
	            panorama.putExtra("panorama", "https://citysite.example/images/panorama/"+id+".html");
	            startActivity(panorama);
            }
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only direct mode needs this. Once created, the dialog field stays non-null after
			// dismissal, so later navigations show no new dialog.
			if(dialog == null && direct)
			{
				dialog = ProgressDialog.show(WebpageActivity.this, "", getString(R.string.loading), false);
				dialog.setCanceledOnTouchOutside(false);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Closes whichever progress dialog the shared field holds, from either loading mode.
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
			super.onPageFinished(view, url);
		}

	}

	public class JavaScriptInterface {
		@JavascriptInterface
		public void galleryopen(String url, String urls) {
			Log.v("galleryopen", url+"all: "+urls);
			Intent intent = new Intent();
			intent.setClass(WebpageActivity.this, GalleryActivity.class);
			intent.putExtra("position", 0);

			String[] iurls = urls.split("\\|");

			for(int c=0; c<iurls.length; c++) {
				if(iurls[c].equals(url)) {
					intent.putExtra("position", c);
					Log.v("position", ""+c);
				}
			}
			intent.putExtra("images", urls);

			startActivityForResult(intent,11);
		}

		@JavascriptInterface
		public void open(String id) {
			Intent intent = new Intent();
            intent.setClass(WebpageActivity.this, ItemActivity.class);
            Bundle b = new Bundle();
        	b.putString("id", id);
        	intent.putExtras(b);
            startActivity(intent);
		}
		
		/**
		 * Times arrive as second counts in strings; a value that Integer.decode can't parse throws
		 * NumberFormatException, and decode also accepts hex ("0x") and octal (leading "0") forms.
		 */
		@JavascriptInterface
		public void remind(String title, String time, String end) {
			
			 Intent calIntent = new Intent(Intent.ACTION_INSERT);
			 calIntent.setType("vnd.android.cursor.item/event");

			 calIntent.putExtra("title", title);
			 
			  Integer intTime = Integer.decode(time);
			  Integer intEnd = Integer.decode(end);
			  // Converting to long before multiplying avoids int overflow: "1700000000" becomes
			  // 1700000000000 ms.
			  calIntent.putExtra("beginTime", (((long)intTime)*1000));
			  calIntent.putExtra("endTime", (((long)intEnd))*1000);
			 
			 startActivity(calIntent);
		}
		
	}
	
	/**
	 * The caller sets the public fields before execute; state is the checkbox's new value, "1" or
	 * "0".
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String>{
		public String oid;
		public String otype;
		public String state;
		public CompoundButton box;
		public CompoundButton.OnCheckedChangeListener listener;
		/**
		 * This dialog shadows the activity's shared field, so it doesn't interfere with the
		 * page-loading dialog.
		 */
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(WebpageActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("oid", oid));
			data.add(new BasicNameValuePair("otype", otype));
			data.add(new BasicNameValuePair("state", state));

			// Sends oid, otype and state as the "subscribe" request; the response string goes to
			// onPostExecute.
			return loader.sendData("subscribe", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			dialog.dismiss();
			// On a transport error, and below on a server "error" status or unparsable JSON, the
			// box, the attempted state and the listener go to unsaved.
			if(isError(result))
			{
				showErrorDialog(WebpageActivity.this, result);
				unsaved(box, state, listener);
				return;
			}
			Log.v("result", result);
			

			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				
				if(status.equals("error"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(WebpageActivity.this);
			    	builder.setMessage(json.getString("message"));
			    	builder.setCancelable(true);
			    	builder.setNeutralButton(getString(R.string.ok), null);
					// This local alert shadows the task's progress dialog, which was already
					// dismissed above.
					AlertDialog dialog = builder.create();
				    dialog.show();
				    unsaved(box, state, listener);
				}
				
				// An "ok" status needs no action because the checkbox already shows the new state.
				if(status.equals("ok"))
				{
					
				}
				
			}catch (JSONException e) { e.printStackTrace(); unsaved(box, state, listener); }
		}
	}
}
