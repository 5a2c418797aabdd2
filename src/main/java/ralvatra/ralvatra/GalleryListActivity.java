/*
 * Lists albums or categories for a category id and city given as intent extras, or search results
 * when a "search" extra is present, with inline ads mixed between the rows. onCreate builds the
 * ListView, an adapter over an empty array and, on screens that are not a search, a search header,
 * then refresh starts a LoadTask. The task uses a "data" extra directly or else posts to
 * gallerylist or gallerysearch. onPostExecute stores the rows and the list total, gives the
 * adapter its inline ads, adds the allowadd and subscription headers at most once each, and sets
 * the adapter. Row taps remove header rows, pass ad positions to onAdClick and map other positions
 * through dataOffset. Child screens started for a result trigger a refresh when they return
 * RESULT_OK.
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryListActivity extends BaseActivity {

	private String id;

	private String city;

	private String search;

	private LoadTask lt;

	ListView lv;

	GalleryListAdapter adapter;

	private SharedPreferences galleryPrefs;

	/**
	 * The click listener reads this field, not the adapter's copy. onPostExecute replaces it and
	 * then passes the same array to setData, so both index the same rows.
	 */
	private JSONArray data = new JSONArray();

	/**
	 * Keeps the allowadd header from being added again on each refresh.
	 */
	private boolean isHeaderInstalled = false;

	/**
	 * Cleared by refresh and set once a response parses, so onRestart reloads only after a load
	 * that did not finish.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listviewwithbanner);

		id = getIntent().getStringExtra("id");
		search = getIntent().getStringExtra("search");
		city = getIntent().getStringExtra("city");

		setTitle(getIntent().getStringExtra("title"));

		galleryPrefs = getSharedPreferences("galleryPrefs", MODE_PRIVATE);
		Log.v("state", "" + galleryPrefs.getAll());

		lv = (ListView) findViewById(R.id.emptylinear);
		adapter = new GalleryListAdapter(data, this);
		// The onItemClick parameter named adapter hides the field inside the listener, so the
		// listener uses this final copy.
		final GalleryListAdapter adapt = adapter;

		lv.setTextFilterEnabled(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long itemId) {
				// Header rows take the first positions, so they are subtracted before the position
				// is checked for ads or mapped into data. A tap on a header row itself is ignored.
				position = position - lv.getHeaderViewsCount();
				if (position < 0) return;
				// Ad slots are handled by onAdClick. Other positions skip the ads before them:
				// with an ad at idx1, position 3 maps to data index 2.
				if(!adapt.onAdClick(position)){
				int dataOffset = adapt.dataOffset(position);
				Intent intent = new Intent();
				try {
					JSONObject post = data.getJSONObject(dataOffset);
					Log.v("test", post.toString());

					// Items with a description open another GalleryListActivity one level down,
					// and the others open GalleryMainActivity.
					if (post.has("description")) {
						intent.setClass(GalleryListActivity.this, GalleryListActivity.class);
					} else {
						intent.setClass(GalleryListActivity.this, GalleryMainActivity.class);
					}

					intent.putExtra("id", post.getString("id"));
					intent.putExtra("title", post.getString("title"));
					intent.putExtra("city", city);
					// onActivityResult ignores the request code and refreshes on any RESULT_OK.
					startActivityForResult(intent, 0);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
			}
		});

		// Only screens that are not a search get the search bar, so a results list shows none.
		if (search == null) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View V = vi.inflate(R.layout.searchlayout2, lv, false);

			final EditText s = (EditText) V.findViewById(R.id.editText1);
			s.setHint(getString(R.string.search_by_album_title));
			s.setImeActionLabel(getString(R.string.find), KeyEvent.KEYCODE_ENTER);

			s.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					Log.v("enter", "test");

					// Any editor action, not just the enter key, opens a new search screen with
					// the same category and city. Returning true consumes the event.
					Intent intent = new Intent();
					intent.setClass(GalleryListActivity.this, GalleryListActivity.class);
					intent.putExtra("search", v.getText().toString());
					intent.putExtra("id", id);
					intent.putExtra("city", city);
					intent.putExtra("title", getString(R.string.search));
					startActivity(intent);

					return true;
				}

			});

			final View cleartext = V.findViewById(R.id.cleartext);
			cleartext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					s.setText("");

				}
			});

			s.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				// The clear button is shown only while the box has text.
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						cleartext.setVisibility(View.VISIBLE);
					} else {
						cleartext.setVisibility(View.INVISIBLE);
					}

				}
			});

			// This header is added before lv.setAdapter, which runs only in onPostExecute.
			lv.addHeaderView(V);

		}

		refresh();
	}

	public void refresh() {
		// Clearing loaded first means a reload interrupted by onStop is run again in onRestart.
		loaded = false;
		lt = new LoadTask();
		lt.execute();
	}

	@Override
	protected void onStop() {
		if (lt != null) {
			lt.cancel(true);
		}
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

	@Override
	protected void onResume() {
		if (adapter != null) {
			// Redraws rows so their new badges use counts stored while another screen was open,
			// such as the total a child GalleryListActivity stores under "v" plus its id.
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {
			refresh();
		}
	}

	public void addAlbum(View V) {
		Intent intent = new Intent();
		intent.setClass(this, AddAlbum.class);
		intent.putExtra("id", id);
		intent.putExtra("city", city);

		startActivityForResult(intent, 0);
	}

	/**
	 * List positions cover the data rows plus inline ad slots. A key "idx" plus a position in
	 * inlineAds marks that position as an ad, and each key adds one to getCount.
	 */
	private class GalleryListAdapter extends BaseAdapter {

		private JSONArray data = null;

		private Activity activity = null;

		DisplayImageOptions options;

		private JSONObject inlineAds = null;

		public GalleryListAdapter(JSONArray d, Activity a) {
			data = d;
			activity = a;
			options = new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent).cacheInMemory()
					.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		}

		public void setData(JSONArray d) {
			data = d;

			notifyDataSetChanged();
		}

		public void initInlineAds(JSONObject inA) {
			inlineAds = inA;
		}

		private int getICount() {
			// Every key in inlineAds counts as one ad slot, and there are none before
			// initInlineAds gets a non-null object.
			return inlineAds != null ? inlineAds.length() : 0;
		}

		private boolean isAd(int position) {
			return inlineAds != null ? inlineAds.has("idx" + position) : false;
		}

		// Maps a list position to an index in data, skipping the inline ad slots before it.
		public int dataOffset(int position) {
			int offset = 0;

			// With ads at idx0 and idx2, position 3 counts two ads among positions 0 to 2 and
			// returns 1.
			int i = 0;
			for (; i < position; ++i) {
				if (isAd(i))
					++offset;
			}
			return i - offset;
		}

		/**
		 * Returns null for positions that are not ads, and getView uses that to build a data row
		 * instead. Ad views are inflated fresh on each call.
		 */
		private View getAdView(int position, ViewGroup parent) {
			View view = null;
			if (isAd(position)) {
				JSONObject ad = inlineAds.optJSONObject("idx" + position);
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.aditem, parent, false);

				ImageView img = (ImageView) view.findViewById(R.id.adimage);
				// Ads use their own options with ImageScaleType.EXACTLY rather than the adapter's
				// EXACTLY_STRETCHED.
				imgloader.displayImage(ad.optString("img"), img, new DisplayImageOptions.Builder()
						.showStubImage(android.R.color.transparent).cacheInMemory().cacheOnDisc()
						.imageScaleType(ImageScaleType.EXACTLY).build());
				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;

				// Scale the ad to the screen width, keeping its aspect ratio when it gives a width.
				int height = adHeight(ad, width);

				AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
				img.setLayoutParams(params);

			}
			return view;
		}

		public boolean onAdClick(int position) {
			// Passes the ad's type and id to openActivity. Returning true tells the click listener
			// the tap is handled.
			if (isAd(position)) {

				JSONObject ad = inlineAds.optJSONObject("idx" + position);
				String type = ad.optString("type");
				String id = ad.optString("id");
				openActivity(type,id);
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			return data.length() + getICount();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject;
			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View V, ViewGroup parent) {

			// Data rows are also inflated fresh each time, and the recycled view is ignored. The
			// tag "0" marks a menu row and "1" marks an album row.
			View ad = getAdView(position, parent);
			if (ad == null) {
				int dataOffset = dataOffset(position);
				try {
					JSONObject post = data.getJSONObject(dataOffset);

					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Menu entries show only a title and an image.
					if (post.has("menu")) {
						V = vi.inflate(R.layout.gallerylistmenulayout, parent, false);

						TextView text = (TextView) V.findViewById(R.id.text1);
						ImageView image = (ImageView) V.findViewById(R.id.image);

						text.setText(post.getString("title"));
						imgloader.displayImage(post.getString("image"), image, options);

						V.setTag("0");
						return V;
					}

					V = vi.inflate(R.layout.gallerylistitem, parent, false);
					V.setTag("1");

					TextView textv1 = (TextView) V.findViewById(R.id.text);
					TextView textv2 = (TextView) V.findViewById(R.id.text2);
					TextView textvsmall = (TextView) V.findViewById(R.id.smalltext);
					ImageView image = (ImageView) V.findViewById(R.id.image);

					textv2.setVisibility(View.GONE);

					textv1.setText(post.getString("title"));

					// Without a description, the small text is built from the count and time
					// fields by the gallerylistactivity_photo format.
					if (post.has("description")) {
						textvsmall.setText(post.getString("description"));
					} else {
						textvsmall.setText(String.format(getString(R.string.gallerylistactivity_photo),
								post.getString("count"), post.getString("time")));
					}
					textvsmall.setTextColor(getResources().getColor(R.color.dark_gray));

					// The "best" photo becomes the thumbnail, and rows without one get a fixed
					// placeholder image.
					if (post.has("best")) {
						JSONObject best = post.getJSONObject("best");
						imgloader.displayImage(best.getString("url"), image, options);

					} else {
						imgloader.displayImage(
								"http://gallery.example/images/Icons/gallerylist/nophoto.png", image,
								options);
					}

					ImageView newimg = (ImageView) V.findViewById(R.id.ImageView1);
					// The count stored for this album when it was last loaded is compared with its
					// current count. If nothing is stored, 999999 hides the badge. A stored 5
					// against a count of 8 shows it. A non-numeric id throws and is only logged.
					int views = galleryPrefs.getInt("v" + post.getInt("id"), 999999);
					if (post.has("count") && views < post.optInt("count")) {
						newimg.setVisibility(View.VISIBLE);
					} else {
						newimg.setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return V;
			}

			return ad;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			// Indeterminate and cancelable. Back cancels the dialog, and its cancel listener
			// closes the screen, while touches outside do nothing.
			dialog = ProgressDialog.show(GalleryListActivity.this, "", GalleryListActivity.this.getString(R.string.loading), true, true);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					// Finishing leads to onStop, which cancels the running task.
					GalleryListActivity.this.finish();

				}
			});

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String jsondata;
			// A "data" extra is used as the response as is, and no request is sent.
			if (getIntent().getStringExtra("data") != null) {
				jsondata = getIntent().getStringExtra("data");
			} else {
				if (search != null) {
					List<NameValuePair> data = new ArrayList<NameValuePair>(10);
					data.add(new BasicNameValuePair("category", id));
					data.add(new BasicNameValuePair("additionalData", city));
					data.add(new BasicNameValuePair("query", search));
					jsondata = loader.sendData("gallerysearch",data);
				}else{
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
				data.add(new BasicNameValuePair("id", id));
				data.add(new BasicNameValuePair("additionalData", city));
				jsondata = loader.sendData("gallerylist",data);
				}
			}
			return jsondata;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the dialog is closed here.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isError(result)) {
				showErrorDialog(GalleryListActivity.this, result);
				dialog.dismiss();
			} else {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(result);
					loaded = true;
					// The adapter keeps the previous array until setData below.
					data = json.getJSONArray("data");
					
					// Stores the largest total seen for this list under "v" plus id. With nothing
					// stored (-1) and a total of 12, 12 is written. A later total of 10 leaves it
					// at 12. A response without a total writes nothing.
					int savedViews = galleryPrefs.getInt("v" + id, -1);
					
					if (savedViews < json.optInt("total", -1)) {
						savedViews = json.optInt("total");
						SharedPreferences.Editor edit = galleryPrefs.edit();
						edit.putInt("v" + id, savedViews);
						edit.commit();
					}

					// An empty search shows a message whose OK button closes the screen. The list
					// is still set up below.
					if (search != null && data.length()==0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(GalleryListActivity.this);
						builder.setMessage(getString(R.string.gallerylistactivity_1));
						builder.setCancelable(true);

						builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								GalleryListActivity.this.finish();

							}
						});
						AlertDialog dialog = builder.create();

						dialog.show();
					}

					// Replaced on every load, and null when the response has no inlineAds, which
					// leaves no ad slots.
					adapter.initInlineAds(json.optJSONObject("inlineAds"));
					initFooterBanner(json.optString("footerAd"));

					if (json.has("allowadd") && !isHeaderInstalled) {
						isHeaderInstalled = true;
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						lv.addHeaderView(vi.inflate(R.layout.gallerybuttons, lv, false));
					}

					if (json.has("subscription")) {
						final JSONObject subscription = json.optJSONObject("subscription");

						// The subscription header is inflated and added once. Later loads only
						// rebind its checkbox.
						if (subV == null) {
							LayoutInflater inflater = LayoutInflater.from(GalleryListActivity.this);
							subV = inflater.inflate(R.layout.subscription, null);
							lv.addHeaderView(subV);
						}
						final CheckBox subCh = (CheckBox) subV.findViewById(R.id.subCheckbox);

						subCh.setText(subscription.optString("title"));

						// Only state 1 counts as subscribed.
						if (subscription.optInt("state") == 1) {
							subCh.setChecked(true);
						} else {
							subCh.setChecked(false);
						}

						subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								SubscribeTask st = new SubscribeTask();
								if (isChecked) {
									st.state = "1";
								} else {
									st.state = "0";
								}
								st.oid = subscription.optString("id");
								st.otype = subscription.optString("type");
								st.box = buttonView;
								// The task gets the box and this listener so it can pass them to
								// unsaved when the change fails.
								st.listener = this;
								st.execute();

							}
						});

					}

					// Set on every load, after any headers for this load were added.
					lv.setAdapter(adapter);

					// Points the adapter at the new rows and redraws them.
					adapter.setData(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Null until a response first carries a subscription.
	 */
	private View subV;

	/**
	 * Callers set the public fields before execute, and the execute parameters are ignored. The
	 * request sends oid, otype and state to subscribe.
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

			// Not cancelable, so the user waits for the request to finish.
			dialog = ProgressDialog.show(GalleryListActivity.this, "",
					GalleryListActivity.this.getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("oid",oid));
			data.add(new BasicNameValuePair("otype",otype));
			data.add(new BasicNameValuePair("state",state));
			
			return loader.sendData( "subscribe", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The dialog is closed before any outcome is handled.
			dialog.dismiss();
			// A transport error, a status of "error", or a body that fails to parse or lacks
			// "status" each pass box, state and listener to unsaved. Any other status keeps the
			// new checkbox state.
			if (isError(result)) {
				showErrorDialog(GalleryListActivity.this, result);
				unsaved(box, state, listener);
				return;
			}

			Log.v("result", result);

			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				if (status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(GalleryListActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);

					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();

					dialog.show();
					unsaved(box, state, listener);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				unsaved(box, state, listener);
			}

		}

	}

}
