/*
 * Shows a list of news posts read as JSON, which comes from the "data" extra, a search request or
 * a category request, with inline ad rows mixed in and optional search and subscription headers
 * above the list. onCreate reads the intent and calls refresh, which starts a LoadTask. Its
 * onPostExecute parses the reply, builds a NewsListAdapter over the "data" array and wires the
 * list's tap handler. The loaded flag is set once a reply parses, and onRestart reads it to decide
 * whether to load again after onStop has cancelled a task. Toggling the subscription box starts a
 * SubscribeTask that posts the new state.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends BaseActivity {
	/**
	 * Category id from the intent. It is sent as the newslist key or as the search category, and
	 * is handed on to a new search screen.
	 */
	private String id;
	/**
	 * Value of "extra" in the reply. "noimages" hides row images. onPostExecute sets it before
	 * setAdapter, so getView can read it.
	 */
	private String extra;
	private LoadTask loadTask;
	/**
	 * Search text from the intent. When it is non-null, the load goes to "newssearch" instead of
	 * "newslist", and an empty result shows a different message.
	 */
	private String search;
	/**
	 * Image URI from the reply, shown in an ad slot whose own image fails to load.
	 */
	private String placeholder;
	/**
	 * Subscription header. It is inflated at most once, so a repeat load reuses it instead of
	 * adding a second header.
	 */
	private View subV;
	private boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "cleangcm" extra resets the stored "launch-id" and "launch-type" preferences to
		// empty strings. commit writes them before the layout is set.
		if(getIntent().getBooleanExtra("cleangcm", false)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("launch-id", "");
			edit.putString("launch-type", "");
			edit.commit();
		}
		setContentView(R.layout.listviewwithbanner);
		
		
		this.id = getIntent().getStringExtra("id");
		this.setTitle(getIntent().getStringExtra("title"));
		this.search = getIntent().getStringExtra("search");

		
		// The load starts at once. refresh replaces loadTask, so onStop only ever cancels the
		// latest task.
		this.refresh();
	}
	
	public void refresh() {
		this.loadTask = new LoadTask();
		this.loadTask.execute();
	}
	
	@Override
	protected void onStop() {
		if(loadTask != null) {
			// cancel(true) interrupts the background fetch. onCancelled then dismisses the
			// progress dialog, and onPostExecute does not run, so loaded stays false.
			loadTask.cancel(true);
		}
		super.onStop();
	}

	/**
	 * A load cancelled by onStop is run again when the screen comes back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(!loaded) {
			refresh();
		}
	}

	/**
	 * Rows are the data entries plus the ad slots. Example: 5 posts and inlineAds {"idx1", "idx3"}
	 * give 7 rows. Positions 1 and 3 are ads, and positions 0, 2, 4, 5 and 6 map to data 0, 1, 2,
	 * 3 and 4.
	 */
	private class NewsListAdapter extends BaseAdapter {
		private JSONArray data = null;
		private Activity activity = null;
		private JSONObject inlineAds=null;
		DisplayImageOptions options;
		
		public NewsListAdapter(JSONArray d, Activity a) {
			data = d;
			activity = a;
	        options = new DisplayImageOptions.Builder()
			.showStubImage(android.R.color.transparent)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.build();
		}
		
		public void initInlineAds(JSONObject ads) {
			inlineAds = ads;
		}
		
		private int getICount() {
			// Every key in inlineAds adds one row, whatever its name.
			return (inlineAds != null ? inlineAds.length() : 0);
		}
		
		private boolean isAd(int position) {
			return (inlineAds != null ? inlineAds.has("idx"+position) : false);
		}
		
		// Maps a list position to an index into data by skipping the inline ad slots before it
		public int dataOffset(int position) {
			int off = 0;
			int i = 0;
			// Only positions before this one are counted, so an ad at the position itself is not
			// subtracted. getView and the tap handler check for an ad first.
			for(i=0; i<position; i++) { 
				if(isAd(i)) off ++;
			}
			
			return i-off;
		}
		
		/**
		 * Returns null for a non-ad position, and getView then falls through to a news row. Each
		 * call inflates a fresh aditem view.
		 */
		private View getAdView(int position, ViewGroup parent) {
			if(isAd(position)) {
				JSONObject ad = inlineAds.optJSONObject("idx"+position);
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View V = vi.inflate(R.layout.aditem, parent, false);
				
				// These local options use EXACTLY scaling, unlike the adapter's EXACTLY_STRETCHED
				// options used for news images.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(android.R.color.transparent)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
				final ImageView img = (ImageView)V.findViewById(R.id.adimage);
				
				imgloader.displayImage(ad.optString("img"), img, options, new SimpleImageLoadingListener() {
					@Override	
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure the reply's placeholder URI is loaded into the same view with
						// the same options.
						imgloader.displayImage(placeholder, img, options);
						super.onLoadingFailed(imageUri, view, failReason);
					}
				});
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				// The height keeps the ad's w:h ratio at full screen width. Example: a 1080 px
				// wide screen with w=600 and h=150 gives 1080*150/600 = 270. The multiply comes
				// before the divide so the integer result is not truncated to zero first. An ad
				// without a width keeps the layout's size.
				if(ad.optInt("w", 0) > 0) {
					int height = width * ad.optInt("h", 0)/ ad.optInt("w", 0);
					
					img.setLayoutParams(new AbsListView.LayoutParams(width, height));
				}
				
				
				return V;
			}
			
			return null;
		}
		
		/**
		 * Returns true only for an ad row, after passing the ad's type and id to openActivity.
		 * false tells the caller to treat the row as a post.
		 */
		public boolean onAdClick(int position) {
			if(isAd(position)) {
				JSONObject ad = inlineAds.optJSONObject("idx"+position);
				String type = ad.optString("type");
				String id = ad.optString("id");
				openActivity(type, id);
				return true;
			}
			
			return false;
		}
		
		@Override
		public int getCount() {
			return data.length()+getICount();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when data has no object at that index. The JSONException is only
			// logged.
			JSONObject jsonObject = null;
			try {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View adv = getAdView(position, parent);
			if(adv != null) {
				return adv;
			}
			
			final int fpos = dataOffset(position);
			
			View vi = convertView;
			// A recycled view is used only when it is non-null and its id is not adimage.
			// Otherwise a fresh newsitem row is inflated.
			if(convertView == null || convertView.getId() == R.id.adimage) { 
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.newsitem, parent, false);
			}
			else vi = convertView;
			
			try {
				JSONObject post= data.getJSONObject(fpos);
				
				TextView textv1 = (TextView)vi.findViewById(R.id.text);
				TextView textv2 = (TextView)vi.findViewById(R.id.text2);
				TextView textvsmall = (TextView)vi.findViewById(R.id.smalltext);
				TextView tViews = (TextView)vi.findViewById(R.id.textView28);
				TextView tComments = (TextView)vi.findViewById(R.id.textView29);
				ImageView image = (ImageView)vi.findViewById(R.id.image);
				
				// text2 is always hidden. The views and comments fields are set visible or gone on
				// every call, so a recycled row never keeps the previous post's counts.
				textv2.setVisibility(View.GONE);

				textv1.setText(post.getString("title"));
				textvsmall.setText(post.getString("time"));
				textvsmall.setTextColor(NewsListActivity.this.getResources().getColor(R.color.dark_gray));
				
				// When the reply's extra is "noimages", the image is hidden. Otherwise the post's
				// image URI loads with the adapter's stretched options.
				if(NewsListActivity.this.extra.equals("noimages")) {
					image.setVisibility(View.GONE);
				}
				else {
					imgloader.displayImage(post.getString("image"), image, options);
				}
				
				// optString gives "" for a missing key, so a post without a count hides that
				// field.
				if(post.optString("views").length() >0) {
					tViews.setText(post.optString("views"));					
					tViews.setVisibility(View.VISIBLE);
				} else {
					tViews.setVisibility(View.GONE);
				}
				
				if(post.optString("comments").length() > 0) {
					tComments.setText(post.optString("comments"));
					tComments.setVisibility(View.VISIBLE);
				} else {
					tComments.setVisibility(View.GONE);
				} 
				
			} catch (JSONException e) {
				// A post missing title, time or image stops filling at that field, and the row is
				// returned partly filled.
				e.printStackTrace();
			}
			
			return vi;
		}
	}
	
	/**
	 * Shows a progress dialog, fetches the list off the UI thread, then builds the list and its
	 * headers on the UI thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(NewsListActivity.this, "", 
					getString(R.string.loading), true, true);
			// Cancelling the dialog with back finishes the whole activity. Touches outside it do
			// not cancel it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// Dismisses the dialog opened in onPreExecute when onStop cancels the task.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = null;
			// Order of sources: the "data" extra wins, then search, then the category list.
			if(getIntent().getStringExtra("data") != null) {
				json = getIntent().getStringExtra("data");
			}
			else {
				if(NewsListActivity.this.search != null) {
					List<NameValuePair> data = new ArrayList<NameValuePair>(10);
					data.add(new BasicNameValuePair("search",NewsListActivity.this.search));
					data.add(new BasicNameValuePair("category",NewsListActivity.this.id));
					// A search posts the text together with the category id.
					json = loader.sendData("newssearch", data);
				} else {
					json = loader.getJSON("newslist", NewsListActivity.this.id);
				}
			}
			
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// On an error reply no list is built and loaded stays false, so onRestart loads again.
			if(isError(result)) {
				showErrorDialog(NewsListActivity.this, result);
				dialog.dismiss();
			} else {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(result);
					// loaded is set right after the body parses as JSON and before "data" is read,
					// so a reply without "data" still counts as loaded.
					loaded = true;
					placeholder = json.optString("placeholder");
					final JSONArray data = json.getJSONArray("data");
					// An empty list shows one of two messages, chosen by whether this was a
					// search. OK finishes the screen, and the empty list is still built behind the
					// dialog.
					if(data.length() == 0 && search != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
						builder.setMessage(getString(R.string.newslistactivity_1));
						builder.setCancelable(true);
						builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					if(data.length() == 0 && search == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
						builder.setMessage(getString(R.string.newslistactivity_2));
						builder.setCancelable(true);
						builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}				
					
					final ListView lv = (ListView)findViewById(R.id.emptylinear);
					// A fresh search header is inflated and added each time the reply sets
					// "search" to true.
					if(json.optBoolean("search", false)) {
						LayoutInflater vi = (LayoutInflater)NewsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.searchlayout, lv, false);
						final EditText s2 = (EditText)V.findViewById(R.id.editText1);
						s2.setHint(getString(R.string.search_by_news));
						if(json.has("searchPlaceholder")) {
							s2.setHint(json.optString("searchPlaceholder"));
						}
						s2.setImeActionLabel(getString(R.string.find), KeyEvent.KEYCODE_ENTER);
						// Any editor action opens a new NewsListActivity with the typed text as
						// search and the same category id. The current screen stays below it.
						s2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								Log.v("enter","test");
								Intent intent = new Intent();
								intent.setClass(NewsListActivity.this, NewsListActivity.class);
								intent.putExtra("search", v.getText().toString());
								intent.putExtra("id", id);
								startActivity(intent);
								return true;
							}
						});
						final View cleartext = V.findViewById(R.id.cleartext);
						cleartext.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								s2.setText("");
							}
						});
						// The clear button is visible only while the field holds text.
						s2.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								if(s.length() > 0) {
									cleartext.setVisibility(View.VISIBLE);
								} else {
									cleartext.setVisibility(View.INVISIBLE);
								}
							}
						});
						lv.addHeaderView(V);
					}
					
					NewsListAdapter adapter = new NewsListAdapter(data, NewsListActivity.this);
					final NewsListAdapter adapt = adapter;
					// Inline ads must be set before setAdapter, because getCount already includes
					// them.
					adapter.initInlineAds(json.optJSONObject("inlineAds"));
					
					initFooterBanner(json.optString("footerAd"));
					NewsListActivity.this.extra = json.optString("extra");
					
					if(json.has("subscription")) {
						final JSONObject subscription = json.optJSONObject("subscription");
						if(subV == null) {
							LayoutInflater inflater = LayoutInflater.from(NewsListActivity.this);
							subV = inflater.inflate(R.layout.subscription,null);
							lv.addHeaderView(subV);
						}
						CheckBox subCh = (CheckBox)subV.findViewById(R.id.subCheckbox);
						subCh.setText(subscription.optString("title"));
						// Only a state of 1 checks the box, and a missing state reads as 0.
						if(subscription.optInt("state") == 1) {
							subCh.setChecked(true);
						} else {
							subCh.setChecked(false);
						}
						
						subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
								// Each toggle posts "1" or "0" with the subscription's id and
								// type. It also hands over the box and this listener, so
								// SubscribeTask can pass them to unsaved when the request fails.
								SubscribeTask st = new SubscribeTask();
								if(isChecked) {
									st.state = "1";
								} else {
									st.state = "0";
								}
								
								st.oid = subscription.optString("id");
								st.otype = subscription.optString("type");
								st.box = buttonView;
								st.listener = this;
								st.execute();
							}
						});
					}
					lv.setAdapter(adapter);
					lv.setTextFilterEnabled(true);
					
					NewsListActivity.this.setTitle(json.optString("title"));
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
							// Header views take the first list positions, so subtracting their
							// count gives the adapter position. Example: with both headers, a tap
							// at list position 3 gives adapter position 1. A tap on a header gives
							// a negative value and is ignored.
							int fpos = position - lv.getHeaderViewsCount();
							if(fpos < 0) return;
							if(!adapt.onAdClick(fpos)) {
							
								// A non-ad row is mapped to its data index, and the post's id
								// opens WebpageActivity. If the id is missing, the error is logged
								// and the page starts without it.
								final int of = adapt.dataOffset(fpos);
								Intent intent = new Intent();
								intent.setClass(NewsListActivity.this, WebpageActivity.class);
								try {
									intent.putExtra("id", data.getJSONObject(of).getString("id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								startActivity(intent);
							}
						}
					});
				} catch (Exception e) {
					// Any failure while building the list, such as a missing "data" array, is
					// logged and shows the error dialog with the raw reply.
					e.printStackTrace();
					showErrorDialog(NewsListActivity.this, result);
				}
			}
			
			
		}
		
	}
	
	/**
	 * Shows a progress dialog, posts oid, otype and state to "subscribe" in the background, and
	 * checks the reply's status on the UI thread.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		public String oid;
		public String otype;
		public String state;
		public CompoundButton box;
		public CompoundButton.OnCheckedChangeListener listener;

		@Override
		protected void onPreExecute() {
			// Unlike the load dialog, this one cannot be cancelled by the user.
			this.dialog = ProgressDialog.show(NewsListActivity.this,
					"",
					NewsListActivity.this.getString(R.string.loading),
					false);
			this.dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("oid",this.oid));
			data.add(new BasicNameValuePair("otype",this.otype));
			data.add(new BasicNameValuePair("state",this.state));
			
			return loader.sendData("subscribe", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			this.dialog.dismiss();
			if(isError(result)) {
				showErrorDialog(NewsListActivity.this, result);
				// An error reply shows the error dialog, then passes the box, the requested state
				// and the listener to unsaved.
				unsaved(box, state, listener);
				return;
			}
			Log.v("result", result);

			try {
				JSONObject json = new JSONObject(result);
				
				String status = json.getString("status");
				
				// Only a status of "error" produces visible feedback, which is the server's
				// message, and the box goes back. Any other status is ignored.
				if(status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);

					builder.setNeutralButton(NewsListActivity.this.getString(R.string.ok), null);

					AlertDialog dialog = builder.create();
					dialog.show();
					unsaved(box, state, listener);
				}
				
				if(status.equals("ok")) {
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not JSON or has no status is also passed to unsaved.
				unsaved(box, state, listener);
			}
		}
	}
}
