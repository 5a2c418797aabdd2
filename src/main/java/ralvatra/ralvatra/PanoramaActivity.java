package ralvatra.ralvatra;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;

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

public class PanoramaActivity extends BaseActivity {

	private WebView webView;
	private String id;
	private ProgressDialog dialog;
	private String panorama;
	private boolean direct;
	private myWebViewClient mWebViewClient;

	private View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview2);
			
		webView = (WebView)findViewById(R.id.webView);

		
		mWebViewClient = new myWebViewClient();
		webView.setWebViewClient(mWebViewClient);
		
		id = getIntent().getStringExtra("id");
		panorama = getIntent().getStringExtra("panorama");
		
        webView.getSettings().setJavaScriptEnabled(true);

        JavaScriptInterface jsInterface = new JavaScriptInterface();
        // Exposes the annotated methods of JavaScriptInterface to page scripts as
        // window.JSInterface. The injected gallery script depends on this name.
        webView.addJavascriptInterface(jsInterface, "JSInterface");

        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");   
        webView.getSettings().setDomStorageEnabled(true);   

		// Only the direct path sets "direct", which lets onPageStarted show the loading dialog.
		// The fetched-article path shows its dialog in LoadTask instead.
		if (panorama != null) {
			direct = true;
		    Map<String, String> headers = new HashMap<String, String>();
		    webView.loadUrl(panorama, headers);
		} else {
			LoadTask loadTask = new LoadTask();
			loadTask.execute();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		  webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		  webView.onResume();		 
	}

	@Override
	protected void onStop() {
	  super.onStop();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through the WebView history first and closes the screen when there is
			// none. While a custom view is set, both checks fail and the default handling runs.
			if (mCustomView == null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			if (mCustomView == null && !webView.canGoBack()) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class myWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean flag = false;			
			
			// only the site's own pages stay in the WebView with the JavaScript bridge
			String host = Uri.parse(url).getHost();
			// The host is lowercased with Locale.ROOT, so the comparison does not depend on the
			// device language.
			if (host != null)
				host = host.toLowerCase(Locale.ROOT);
		    // Returning false lets the WebView load the URL itself. This happens only for the
		    // exact host or one of its subdomains. URLs with no host, or with any other host, are
		    // handled below and return true.
		    if (host == null || !(host.equals("xn--80aaej4apiv2bzg.xn--p1ai") || host.endsWith(".xn--80aaej4apiv2bzg.xn--p1ai"))) {
				if (url.startsWith("tel:")) {
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					flag = true;
				}
				else
				if (url.startsWith("app://")) {
					try {
						URI purl = new URI(url);
						String[] data = purl.getPath().split("/");
						onClick(purl.getHost(), data[1]);
						} catch (Exception e) {
							Log.e("error", e.toString());
						}
					flag = true;
				}
				else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				    flag = true;
				}
		    } 
			
			return flag;
		}

		/**
		 * Maps a link type to a screen and passes the id along. An unknown type starts nothing.
		 */
		public void onClick(String type, String id) {
			
			Intent intent = new Intent();
			if (type.equals("post") || type.equals("extra")) {
				intent.setClass(PanoramaActivity.this, ItemActivity.class);
				Bundle b = new Bundle();
				b.putString("id", id);
				intent.putExtras(b);
				startActivity(intent);				
			} else
			if (type.equals("web")) {
				intent.setClass(PanoramaActivity.this, WebpageActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);				
			} else
			if (type.equals("itemlist")) {
				intent.setClass(PanoramaActivity.this, ItemListActivity.class);
				Bundle b = new Bundle();
				b.putString("id", id);
				intent.putExtras(b);
				startActivity(intent);				
			} else
			if (type.equals("newslist")) {
				intent.setClass(PanoramaActivity.this, NewsListActivity.class);
				intent.putExtra("title", "");
				intent.putExtra("id", id);
				startActivity(intent);				
			} else
			if (type.equals("gallerylist")) {
				intent.setClass(PanoramaActivity.this, GalleryListActivity.class);
				Bundle b = new Bundle();
				b.putString("id", id);
				intent.putExtras(b);
				startActivity(intent);
			} else
			if (type.equals("comments")) {
				intent.setClass(PanoramaActivity.this, CommentsListActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);				
			} else
			if (type.equals("gallery")) {
				intent.setClass(PanoramaActivity.this, GalleryMainActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);				
			} else
			if (type.equals("category")) {
				intent.setClass(PanoramaActivity.this, CategoryListActivity.class);
				Bundle b = new Bundle();
				b.putString("id", id);
				intent.putExtras(b);
				startActivity(intent);
			}				
		}
		   
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        // serve images from the image loader's disc cache when present
	        File image = imgloader.getDiscCache().get(url);
	          // A cached file is returned with an empty MIME type and encoding. When opening the
	          // file fails, the default network load runs instead.
	          try {
	              InputStream is;
	                is = new FileInputStream(image);
	                return new WebResourceResponse("", "" , is);
	          } catch (FileNotFoundException e) {
	              return super.shouldInterceptRequest(view, url);
	          }
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only the first page start of a direct load shows the dialog. The field stays
			// non-null afterwards, so later navigations do not show it again.
			if (dialog == null && direct) {
			  dialog = ProgressDialog.show(PanoramaActivity.this, "", getString(R.string.loading), false);
			  dialog.setCanceledOnTouchOutside(false);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (dialog != null && dialog.isShowing())
			  dialog.dismiss();
		    
		    super.onPageFinished(view, url);
		}
		
	}		
	
	public class JavaScriptInterface {

      @JavascriptInterface
      public void galleryopen(String url, String urls) {
    	  
        Log.v("galleryopen", url + "all: " + urls);
	    Intent intent = new Intent();
   	    intent.setClass(PanoramaActivity.this, GalleryActivity.class);
   	    intent.putExtra("position", 0);
   	    // The page script joins the URLs with "|". The index of the clicked URL becomes the start
   	    // position, or the last index if it appears more than once, and 0 if it is absent. For
   	    // example, url "b.jpg" in "a.jpg|b.jpg" gives position 1.
   	    String[] iurls = urls.split("\\|");
   	    for (int c = 0; c < iurls.length; c++)
   	    	if (iurls[c].equals(url))
   	    	  {intent.putExtra("position", c); Log.v("position", "" + c);}
   	    intent.putExtra("images", urls);
   	    startActivityForResult(intent, 11);   	    
      }

      @JavascriptInterface
      public void open(String id) {
	    Intent intent = new Intent();
	    intent.setClass(PanoramaActivity.this, ItemActivity.class);
	    Bundle b = new Bundle();
	    b.putString("id", id);
	    intent.putExtras(b);
	    startActivity(intent);      	  
      } 
      
      @JavascriptInterface
      public void remind(String title, String time, String end) {
          Intent calIntent = new Intent(Intent.ACTION_INSERT);
          calIntent.setType("vnd.android.cursor.item/event");
          calIntent.putExtra(Events.TITLE, title);
          // Integer.decode also accepts the "0x" and leading "0" prefixes and throws
          // NumberFormatException for non-numeric text. The times are treated as seconds and
          // multiplied by a long 1000, so "60" becomes 60000 ms without int overflow.
          Integer intTime = Integer.decode(time);
          Integer intEnd = Integer.decode(end);
          calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, intTime * 1000l);
          calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, intEnd * 1000l);
          startActivity(calIntent); 
      }      
	}
	
	private class LoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(PanoramaActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return loader.getJSON("news", id);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		  // On error the dialog is closed after the error dialog is shown. On success it is closed
		  // at the end, even if parsing or encoding failed.
		  if (isError(result)) {
			showErrorDialog(PanoramaActivity.this, result);
			
			if (dialog != null && dialog.isShowing())
			  dialog.dismiss();			
		  }
		  else {
			try {
			  JSONObject json = new JSONObject(result);
			  
			  View subV = findViewById(R.id.relativeLayout5);
				
			  if (json.has("subscription")) {
				subV.setVisibility(View.VISIBLE);  
				final JSONObject subscription = json.optJSONObject("subscription");
				CheckBox subCh = (CheckBox)subV.findViewById(R.id.checkBox3);
				subCh.setText(subscription.optString("title"));
				// The initial checked state is set before the listener is attached, so showing the
				// saved state does not send a subscribe request.
				if (subscription.optInt("state") == 1)
				  subCh.setChecked(true);
				else
				  subCh.setChecked(false);
						
				subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SubscribeTask st = new SubscribeTask();
						if (isChecked)							
						  st.state = "1";
						else
					      st.state = "0";
						st.oid = subscription.optString("id");
					    st.otype = subscription.optString("type");	
					    st.box = buttonView;
					    // The listener passes itself along with the box and the requested state,
					    // so each failure path can call unsaved with all three.
					    st.listener = this;
					    st.execute();
				    }
				});
			  } else
				subV.setVisibility(View.GONE);
				
			  JSONObject data = json.getJSONObject("data");
			  String text = data.getString("text");
			  setTitle(data.getString("title"));
			    			    
			  String start = 
		      "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			  "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
			  "<head><body>";
		
			  // zoomable images open the native gallery through JSInterface
			  String end = 
		      "<script type=\"text/javascript\">" +
			  "var images = document.getElementsByTagName(\"img\");" +	      
	 	      "var allUrls = [];" +
			  "for (var i=0, len=images.length, img; i<len; i++) {" +
			  "  img = images[i];" +
			  "  var a = img.getAttribute(\"src\");" +
			  "  if(img.getAttribute(\"data-zoomable\") == 'true') {" +
			  "	    allUrls.push(a);" +
			  "	  img.addEventListener(\"click\", function() {" +
			  "	  	var e = this.getAttribute(\"src\");" +
			  "	     window.JSInterface.galleryopen(e, allUrls.join('|'));" +
			  "	  });" +
			  "	  }" +
			  "}" +			  
			  "</script>" +	
			  "</body></html>";		  
			
              // The replacement runs on the raw article HTML, so every exact lowercase "helvetica"
              // in the text is affected, not just font declarations.
              text = text.replace("helvetica", "sans-serif-light");              
			  // URLEncoder turns spaces into "+", and loadData would show those literally, so they
			  // are turned back into spaces. Real plus signs were already encoded as %2B and are
			  // not affected.
			  webView.loadData(URLEncoder.encode(start + text + end, "UTF-8").replaceAll("\\+", " "), "text/html; charset=utf-8", null);

			  initFooterBanner(json.optString("footerAd"));

			  // Sharing is offered whenever the key exists, whatever its value. The shared path is
			  // "web/" followed by the article id.
			  if (data.has("allowShare"))
				sharePage("web/" + id, data.getString("title"));
			} catch (JSONException e) {
		      e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
			  e.printStackTrace();
			}
			if (dialog != null && dialog.isShowing())
			  dialog.dismiss();
		  }
		}
		
	}	
	
	private class SubscribeTask extends AsyncTask<String, Void, String> {

		/**
		 * This dialog shadows the activity's dialog field, so a subscribe request never closes the
		 * article's loading dialog.
		 */
		private ProgressDialog dialog;
		public String oid;
		public String otype;
		public String state;		
		public CompoundButton box;
		public CompoundButton.OnCheckedChangeListener listener;
		
		@Override
		protected void onPreExecute() {				
			dialog = ProgressDialog.show(PanoramaActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			// Sends the object id, its type and the requested state, "1" for checked and "0" for
			// unchecked, to the "subscribe" call.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
			nameValuePairs.add(new BasicNameValuePair("oid", oid));
			nameValuePairs.add(new BasicNameValuePair("otype", otype));
			nameValuePairs.add(new BasicNameValuePair("state", state));
			return loader.sendData("subscribe", nameValuePairs);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		
			dialog.dismiss();
			if (isError(result)) {
				showErrorDialog(PanoramaActivity.this, result);
				unsaved(box, state, listener);
				return;
			}
			Log.v("result", result);
			
			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				
				// A transport error, an "error" status and an unparseable response each lead to
				// unsaved. An "ok" status, or any other status, leaves the box as the user set it.
				if (status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PanoramaActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok) ,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}});
					AlertDialog dialog = builder.create();
					dialog.show();			
					unsaved(box, state, listener);
				} if (status.equals("ok")) {				
				}					 
			} catch (JSONException e) {
		     e.printStackTrace();
		     unsaved(box, state, listener);
		 	}
			
		}
		
	}	
}
