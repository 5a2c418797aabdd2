/*
 * Shows a city's cinema listings in two modes, chosen by a two-segment control and saved in
 * default SharedPreferences under "selectedMode": mode "0" lists films with their showtimes, and
 * mode "1" lists cinema items under a "next to me" button. onCreate and every mode switch call
 * initTask and then refresh, in that order: initTask clears the shared data and map and installs a
 * fresh adapter, and refresh starts a LoadTask. That task posts the request in the background and
 * then hands the parsed JSON to whichever adapter matches the mode. Both adapters interleave
 * inline ad rows, keyed "idx<row>", between the data rows.
 */
package ralvatra.ralvatra;

import info.hoang8f.android.segmented.SegmentedGroup;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowInCinemaActivity extends BaseActivity {
	/**
	 * Replaced as a whole by onPostExecute and emptied by initTask; the click listeners read these
	 * fields when a click happens, so they always see the latest load.
	 */
	private JSONArray data = new JSONArray();
	private JSONObject map = new JSONObject();
	private String id;
	private ListView lv;
	private LoadTask lt;
	/**
	 * True only after a response has been parsed without error; onRestart uses it to decide
	 * whether to reload.
	 */
	private boolean loaded = false;
	private String globalCity;
	NowInCinemaAdapter adapter;
	ItemListAdapter adapter2;
	/**
	 * "0" selects the film list and "1" selects the cinema list; the index of the checked segment
	 * is kept as a string.
	 */
	private String selectedMode;
	private SharedPreferences preferences;
	/**
	 * Holds the "next to me" header added in mode "1", so the next initTask can remove it before
	 * building the list again.
	 */
	private View header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listviewwithbanner);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		selectedMode = preferences.getString("selectedMode", "0");
		id = getIntent().getStringExtra("id");
		setTitle(getIntent().getStringExtra("title"));
		
		globalCity = getIntent().getStringExtra("city");
		Log.v("city", ""+selectedMode);
		
		// This header is added once and stays through mode switches, so getHeaderViewsCount is 1
		// in mode "0" and 2 in mode "1".
		ListView lv = (ListView) findViewById(R.id.emptylinear);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.nowincinemacity, lv, false);
		lv.addHeaderView(headerView);

		// initSortType must run first: the segment it checks comes from selectedMode, and its
		// listener is attached only after that.
		initSortType();
		
		// The adapter has to exist before refresh, because onPostExecute writes into adapter or
		// adapter2.
		initTask();
		
		refresh();
	}
	
	public void initTask() {
		// Fresh empty containers mean the new adapter shows no rows from the other mode while the
		// load runs.
		data = new JSONArray();
		map = new JSONObject();
		ListView lv = (ListView) findViewById(R.id.emptylinear);
		// Without this, each switch to mode "1" would stack one more "next to me" button above the
		// list.
		lv.removeHeaderView(header);
		
		if(selectedMode.equals("0")) {
			adapter = new NowInCinemaAdapter(data, map, this);
			final NowInCinemaAdapter adapt = adapter;
			lv.setAdapter(adapter);
			
			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// Turns the ListView position into an adapter row by removing the header rows;
					// a tap on a header gives a negative value and is ignored.
					final int fpos = position - lv.getHeaderViewsCount();
					if (fpos < 0) return;
					// An ad row opens its own target and returns true; otherwise the row maps to a
					// data index that skips the ads above it.
					if (!adapt.onAdClick(fpos)) {
						position = adapt.dataOffset(fpos);
						
						Intent intent = new Intent();
						intent.setClass(NowInCinemaActivity.this, FilmActivity.class);
						intent.putExtra("id", data.optJSONObject(position).optString("film_id"));		
						intent.putExtra("city", globalCity);
						startActivity(intent);
					}
				}
			});
		}
		else {
			LinearLayout ll = new LinearLayout(this);
			ll.setBackgroundColor(Color.WHITE);
			
			float scale = getResources().getDisplayMetrics().density;

			Button nexttome = new Button(this);
			nexttome.setText(getString(R.string.nexttome));
			nexttome.setBackgroundResource(R.drawable.button_background);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each margin is the display density times 10, so a density of 2.0 gives 20 px on
			// every side.
			lp.setMargins((int)scale * 10, (int)scale * 10, (int)scale * 10, (int)scale * 10);
			nexttome.setLayoutParams(lp);

			nexttome.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NowInCinemaActivity.this, NextToMeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", getString(R.string.nexttome));
					bundle.putString("id", "cinema");
					intent.putExtra("city", globalCity);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			header = ll;
			ll.addView(nexttome);
			lv.addHeaderView(ll);
			// ItemListAdapter takes no map; only the film mode resolves cinema ids to names.
			adapter2 = new ItemListAdapter(data, this);
			final ItemListAdapter adapt = adapter2;
			lv.setAdapter(adapter2);

			lv.setTextFilterEnabled(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					final int fpos = position - lv.getHeaderViewsCount();
					if (fpos < 0) return;
					if (!adapt.onAdClick(fpos)) {
						position = adapt.dataOffset(fpos);
						
						// Each cinema row opens ItemActivity with the item's id and title.
						JSONObject item = data.optJSONObject(position);
						
						Intent intent = new Intent();
						intent.setClass(NowInCinemaActivity.this, ItemActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("id", item.optString("id"));
						bundle.putString("title", item.optString("title"));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
		}
	}
	
	private void initSortType() {
		SegmentedGroup segmented2 = (SegmentedGroup) findViewById(R.id.segmented2);
		// A weight sum of 2 with weight 1 on each button splits the control into two equal halves.
		segmented2.setWeightSum(2);
		segmented2.setTintColor(0xFF000000);
		RadioGroup.LayoutParams param = 
	            new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT, 1.0f);
		// The child index matches the mode string, so "0" checks the first segment and "1" checks
		// the second.
		for (int i=0; i<segmented2.getChildCount(); i++) {
		    RadioButton rb = (RadioButton) segmented2.getChildAt(i);
		    rb.setLayoutParams(param);
		    
		    if(selectedMode.equals(""+i)) {
		    	rb.setChecked(true);
		    }
		    else rb.setChecked(false);
		}
		
		// The listener is attached only after the initial setChecked calls, so building the
		// control does not start a second load.
		segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id leaves selectedMode unchanged, so the list reloads in the same
				// mode.
				if(checkedId==R.id.button21) {
					selectedMode = "0";
				}
				else if(checkedId==R.id.button22) {
					selectedMode = "1";
				}
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("selectedMode", selectedMode);
				// commit writes synchronously, so the saved mode is in place before the reload
				// starts.
				editor.commit();
				Log.v("sortType", selectedMode);

				initTask();
				refresh();
			}
		});
	}
	
	public void refresh() {
		// A new task is made on every call because an AsyncTask can run only once; loaded stays
		// false until this load succeeds.
		loaded = false;
		lt = new LoadTask();
		lt.execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			// An indeterminate, cancelable dialog: cancelling it with the back key closes the
			// whole activity rather than leaving an empty list.
			dialog = ProgressDialog.show(NowInCinemaActivity.this, "", getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// With this off, only the back key can cancel the dialog, so a stray tap cannot close
			// the screen.
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread and reads selectedMode there; the two modes use different
			// endpoints and parameter names for the same city.
			if(selectedMode.equals("0")) {
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
				data.add(new BasicNameValuePair("additionalData", globalCity));
				data.add(new BasicNameValuePair("id", "0"));
			
				return loader.sendData("nowincinema", data);	
			}
			else {
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
				data.add(new BasicNameValuePair("id", "cinema"));
				data.add(new BasicNameValuePair("city", globalCity));
			
				return loader.sendData("list", data);			
			}
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the dialog has to be dismissed
			// here.
			dialog.dismiss();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Log.v("result", ""+result);
			
			// An error result leaves loaded false, so onRestart will try again.
			if(isError(result)) {
				showErrorDialog(NowInCinemaActivity.this, result);
				dialog.dismiss();
			}
			else {
			  dialog.dismiss();
			  try {
					// The mode is checked again here, when the task finishes, to pick the adapter
					// that gets the result.
					if(selectedMode.equals("0")) {
						JSONObject json = new JSONObject(result);
						data=json.getJSONArray("data");
						// "data" and "map" are required; if either is missing an exception is
						// thrown, the catch below takes it, and loaded stays false. "inlineAds"
						// and "footerAd" are optional.
						map=json.getJSONObject("map");
						Log.v("data", ""+data.toString());
						adapter.initInlineAds(json.optJSONObject("inlineAds"));
						initFooterBanner(json.optString("footerAd"));
						// The map is set before setData because setData calls
						// notifyDataSetChanged, and the redrawn showtime rows look up cinema names
						// in the activity's map.
						adapter.setMap(map);
						adapter.setData(data);
					}
					else {
						JSONObject json = new JSONObject(result);
						data=json.getJSONArray("data");
						adapter2.initInlineAds(json.optJSONObject("inlineAds"));
						
						adapter2.setData(data);
					}
					loaded = true;
					
		  } catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Stops a pending load when the screen leaves view; its dialog goes with it.
		if(lt!=null)lt.cancel(true);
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
	 * Binds film rows with a nested horizontal showtimes list, placing ad rows at the positions
	 * named by the "idx<n>" keys in inlineAds.
	 */
	private class NowInCinemaAdapter extends BaseAdapter {
		
		private JSONArray data = null;
		private JSONObject map = null;
		private Activity activity = null;
		private JSONObject inlineAds = null;
		DisplayImageOptions options;

		public NowInCinemaAdapter(JSONArray items, JSONObject mapData, Activity context) {
			data = items;
			activity = context;
			map=mapData;
			
			options = new DisplayImageOptions.Builder()
				.showStubImage(android.R.color.transparent)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
			
		}

		public void initInlineAds(JSONObject ads) {
			inlineAds = ads;
		}
		private int getICount() {
			// Counts every key in inlineAds as one extra row.
			return inlineAds != null ? inlineAds.length() : 0;
		}
		private boolean isAd(int position) {
			return inlineAds != null ? inlineAds.has("idx"+position) : false;
		}
		/**
		 * Counts the ad positions before the given row and subtracts them. Example: with ads at
		 * idx1 and idx4, row 5 counts ads at 1 and 4 and returns 3, so it shows data[3].
		 */
		public int dataOffset(int position) {
			int ioffset = 0;
			int i=0;
			for(;i<position;i++) {
				if(isAd(i)) ioffset++;
			}
			return i - ioffset;
		}
		/**
		 * Ad rows are inflated fresh on every call and never use the recycled view.
		 */
		private View getAdView(int position, ViewGroup parent) {
			if(isAd(position)) {
				JSONObject node = inlineAds.optJSONObject("idx"+position);
				LayoutInflater inflater = (LayoutInflater)
					activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.aditem, parent, false);
				ImageView iv = (ImageView) view.findViewById(R.id.adimage);
				imgloader.displayImage(node.optString("img"), iv,
					new DisplayImageOptions.Builder()
						.showStubImage(android.R.color.transparent)
						.cacheInMemory()
						.cacheOnDisc()
						.imageScaleType(ImageScaleType.EXACTLY)
						.build());
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The ad is stretched to screen width and keeps the aspect ratio of "w" and "h".
				// Example: w 600, h 150 on a 1080 px screen gives a height of 1080 * 150 / 600 =
				// 270. Without a width the image keeps its own height.
				int width = displaymetrics.widthPixels;
				int height = adHeight(node, width);
				iv.setLayoutParams(new AbsListView.LayoutParams(width, height));
				return view;
			}
			else return null;
		}
		public boolean onAdClick(int position) {
			if(isAd(position)) {
				JSONObject node = inlineAds.optJSONObject("idx"+position);
				String type  = node.optString("type");
				String id    = node.optString("id");
				openActivity(type, id);
				return true;
			}
			else return false;
		}

		@Override
		public int getCount() {
			// One row per film plus one per ad key, even when there are no films.
			return data.length() + getICount();
		}
		
		public void setMap(JSONObject mapData) {
			map=mapData;
		}
		
		public void setData(JSONArray items) {
			data = items;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			JSONObject item = null;
			try {
				item = data.getJSONObject(position);
			} catch (JSONException e) {e.printStackTrace();}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = getAdView(position, parent);
			if(view == null) {
			position=dataOffset(position);
			// A recycled view whose id is R.id.adimage is treated as an ad row and not reused; a
			// new film item layout is inflated in its place.
			if (v == null || v.getId() == R.id.adimage) {
				LayoutInflater inflater = (LayoutInflater)
						activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.nowincinemaitem, parent, false);
			}
		    try {
		    	final JSONObject post = data.getJSONObject(position);
		    	TextView textv1 = (TextView) v.findViewById(R.id.text);
		    	TextView textvsmall = (TextView) v.findViewById(R.id.smalltext);
		    	
		    	ImageView image = (ImageView) v.findViewById(R.id.image);
		    	textv1.setText(post.getString("name"));
		    	textvsmall.setText(String.format(getString(R.string.nowincinemaactivity_1), post.getString("genre"), post.getString("duration")));
		    	textvsmall.setTextColor(getResources().getColor(R.color.dark_gray));
		    	imgloader.displayImage(post.getString("img"), image, options);
		    	RatingBar ratingbar = (RatingBar) v.findViewById(R.id.rating);
		    	// The rating string is halved for the bar, so "8.4" shows 4.2 stars.
		    	ratingbar.setRating(Float.parseFloat(post.getString("rating"))/2.0f);
		    	
		    	TextView text2 = (TextView) v.findViewById(R.id.text2);
		    	HorizontalListView showtimes = (HorizontalListView) v.findViewById(R.id.showtimes);
		    	// A film with "announce" shows that text in place of showtimes; both visibilities
		    	// are set on every bind because rows are recycled.
		    	if(post.has("announce")) {
		    		text2.setVisibility(View.VISIBLE);
		    		showtimes.setVisibility(View.GONE);
		    		
		    		text2.setText(post.optString("announce"));		    		
		    		
		    	}
		    	else {
		    		text2.setVisibility(View.GONE);
		    		showtimes.setVisibility(View.VISIBLE);
		    		
		    		// A recycled row keeps its showtimes adapter, which gets the new array instead
		    		// of being replaced.
		    		if(showtimes.getAdapter() == null) {
		    			showtimes.setAdapter(new ShowtimesAdapter(activity, post.optJSONArray("showtimes")));
		    		} else {
		    			ShowtimesAdapter adapter = (ShowtimesAdapter) showtimes.getAdapter();
		    			adapter.setData(post.optJSONArray("showtimes"));
		    		}
		    		
		    		// Resets the horizontal scroll so that a recycled row does not keep the
		    		// previous film's offset.
		    		showtimes.scrollTo(0);
		    	}
		    	TextView replys = (TextView) v.findViewById(R.id.textView43);
		    	replys.setText(" "+post.optString("replys"));
		    	replys.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(NowInCinemaActivity.this, CommentsListActivity.class);
						// Comments are keyed by "film" followed by the film id.
						intent.putExtra("id", "film"+post.optString("film_id"));
						intent.putExtra("title", getString(R.string.otzyvy));
						startActivity(intent);
					}
				});
		      } catch (JSONException e) {e.printStackTrace();}

		      view=v;
			}

		    return view;
		}
	}
	
	/**
	 * Horizontal list of one film's showtimes; the cinema names come from the activity's map
	 * field.
	 */
	private class ShowtimesAdapter extends BaseAdapter {
		private JSONArray showtimes;
		private Activity activity=null;
		private int count=0;

		public ShowtimesAdapter(Activity context, JSONArray st) {
			showtimes = st;
			activity = context;
			count = 0;
			refresh();
		}
		
		public void setData(JSONArray st) {
			showtimes = st;
			refresh();
			notifyDataSetChanged();
		}
		
		private void refresh() {
			// The count is cached here and changes only when setData calls refresh.
			count=showtimes.length();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			JSONObject item = showtimes.optJSONObject(position);			
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v("showtimes", "drawed " + position);
			JSONObject node = showtimes.optJSONObject(position);
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.nowincinemast, parent, false);
			}
		    
		    if(node!=null) {

		    	TextView time = (TextView) convertView.findViewById(R.id.time);
		    	time.setText(node.optString("time"));
		    	TextView cinema = (TextView) convertView.findViewById(R.id.cinema);
		    	// "cinema_id" is looked up as a key in the map returned with the film list; the
		    	// value shown is the cinema name.
		    	cinema.setText(map.optString(node.optString("cinema_id")));
		    	cinema.setTextColor(getResources().getColor(R.color.dark_gray));
		    	TextView date = (TextView) convertView.findViewById(R.id.date);
		    	date.setText(node.optString("when"));
		    	TextView end = (TextView) convertView.findViewById(R.id.endTime);
		    	end.setText(String.format(getString(R.string.nowincinemaactivity_2), node.optString("endTime")));
		    	
		    	// The defaults are restored on every bind, because a recycled cell may still carry
		    	// the highlighted styling.
		    	time.setVisibility(View.VISIBLE);
		    	end.setTextSize(12);
		    	// A "when" that starts with the first marker string gets a red date, an 18sp end
		    	// time and a hidden start time; a second marker gives an orange date; anything
		    	// else gets dark gray.
		    	if(node.optString("when").startsWith(getString(R.string.nowincinemaactivity_3))) {
		    		date.setTextColor(getResources().getColor(R.color.red));
		    		end.setTextSize(18);
		    		time.setVisibility(View.GONE);
		    	}
		    	else if(node.optString("when").startsWith(getString(R.string.nowincinemaactivity_4))) {
		    		date.setTextColor(getResources().getColor(R.color.Orange));
		    	}
		    	else {
		    		date.setTextColor(getResources().getColor(R.color.dark_gray));
		    	}
		    }
		    
		    return convertView;
		}
		
	}
	
	/**
	 * Binds the cinema list in mode "1", using the same "idx<n>" ad scheme as the film adapter.
	 */
	private class ItemListAdapter extends BaseAdapter {
		
		private JSONArray data = null;
		private Activity activity = null;
		private JSONObject inlineAds = null;
		
		DisplayImageOptions options;

		public ItemListAdapter(JSONArray items, Activity context) {
			data = items;
			activity = context;
			
			options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
					
		}

		public void setData(JSONArray items) {
			data = items;
			notifyDataSetChanged();
		}
		
		public void initInlineAds(JSONObject ads) {
			inlineAds = ads;
		}
		private int getICount() {
			return inlineAds != null ? inlineAds.length() : 0;
		}
		private boolean isAd(int position) {
			return inlineAds != null ? inlineAds.has("idx"+position) : false;
		}
		public int dataOffset(int position) {
			int ioffset = 0;
			int i=0;
			for(;i<position;i++) {
				if(isAd(i)) ioffset++;
			}
			return i - ioffset;
		}
		private View getAdView(int position, ViewGroup parent) {
			if(isAd(position)) {
				JSONObject node = inlineAds.optJSONObject("idx"+position);
				LayoutInflater inflater = (LayoutInflater)
					activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.aditem, parent, false);
				ImageView iv = (ImageView) view.findViewById(R.id.adimage);
				imgloader.displayImage(node.optString("img"), iv,
					new DisplayImageOptions.Builder()
						.showStubImage(android.R.color.transparent)
						.cacheInMemory()
						.cacheOnDisc()
						.imageScaleType(ImageScaleType.EXACTLY)
						.build());
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				int height = adHeight(node, width);
				iv.setLayoutParams(new AbsListView.LayoutParams(width, height));
				return view;
			}
			else return null;
		}
		public boolean onAdClick(int position) {
			if(isAd(position)) {
				JSONObject node = inlineAds.optJSONObject("idx"+position);
				String type  = node.optString("type");
				String id    = node.optString("id");
				openActivity(type, id);
				return true;
			}
			else return false;
		}

		@Override
		public int getCount() {
			// With no data the list is empty even if ads were sent, so ads never show without
			// items.
			return data.length()>0 ? data.length() + getICount() : 0;
		}

		@Override
		public Object getItem(int position) {			
			return data.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = getAdView(position, parent);
			if(view == null) {
			position=dataOffset(position);
			if (v == null || v.getId() == R.id.adimage) {
				LayoutInflater inflater = (LayoutInflater)
						activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.companylist_item, parent, false);
			}
		    
		    final JSONObject item = data.optJSONObject(position);
		    	TextView textv1 = (TextView) v.findViewById(R.id.text);
		    	TextView textvsmall = (TextView) v.findViewById(R.id.smalltext);
		    	ImageView image = (ImageView) v.findViewById(R.id.imageView2);
		    	RatingBar ratingbar = (RatingBar) v.findViewById(R.id.rating);
		    	
		    	try {
		    	// An unparsable rating is logged and the bar keeps whatever value the recycled row
		    	// had.
		    	ratingbar.setRating(Float.parseFloat(item.optString("rating")));
		    	} catch (NumberFormatException e) {Log.e("error at", item.toString());}

		    	String address = item.optString("address");
		        textv1.setText(item.optString("title"));
		        textv1.setVisibility(View.VISIBLE);
		        // An empty address hides the second line so that the title is the only line shown.
		        if(address.length() > 0) {
		        	textvsmall.setText(address);
		        	textvsmall.setVisibility(View.VISIBLE);
		        }
		        else textvsmall.setVisibility(View.GONE);

		        ImageView nextimage = (ImageView) v.findViewById(R.id.imageView1);
		    	ImageView lockimage = (ImageView) v.findViewById(R.id.imglock);
		        CheckBox action = (CheckBox) v.findViewById(R.id.action);
		        // Items with "action" skip this block; otherwise a lock icon, a call icon or the
		        // plain next arrow is shown. The click listener is cleared first so that a
		        // recycled row does not keep an old call handler.
		        if(!item.has("action")) {
		        action.setVisibility(View.GONE);
		        lockimage.setOnClickListener(null);
		        if(item.has("locked")) {
		        	nextimage.setVisibility(View.GONE);
		        	lockimage.setVisibility(View.VISIBLE);
			        lockimage. setImageResource(R.drawable.the7);
			      }
		        else if(item.optString("phones").length() > 0 && item.optString("img").length() <= 0) {
		        	nextimage.setVisibility(View.GONE);
		        	lockimage.setVisibility(View.VISIBLE);
			        lockimage.setImageResource(R.drawable.call);

			        lockimage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Takes the first "|"-separated entry of "phones" and keeps the part
							// after its first "@"; "a@123|b@456" gives "123".
							final String phone = MyUtils.formatPhoneNumber(item.optString("phones").split("\\|")[0].split("@")[1]);
							AlertDialog.Builder msg = new AlertDialog.Builder(NowInCinemaActivity.this);
						    msg.setMessage(phone);
						    msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int which) {
							        Intent intent = new Intent();
							        intent.setAction(Intent.ACTION_CALL);
							        intent.setData(Uri.parse("tel:" + phone));
							        startActivity(intent);
						      }
						    });
						    msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int which) {
						        dialog.cancel();
						      }
						    });
						    msg.create().show();

						}
					});
		        }
		        else {
		        	nextimage.setVisibility(View.VISIBLE);
		        	lockimage.setVisibility(View.INVISIBLE);
		        }
		        }

		        // Items flagged "yellow" get a pale highlight background; all others are reset to
		        // white.
		        if(item.optBoolean("yellow")) {
		        	v.setBackgroundColor(Color.rgb(249, 245, 221));
		        } else {
		        	v.setBackgroundColor(Color.WHITE);
		        }
		        
		        String imageurl = item.optString("img");
		        // When an item has an image, the image replaces the title, address and rating; the
		        // title was made visible earlier, so a recycled row shows it again.
		        if (imageurl != null && imageurl.length() > 0) {
		        	imgloader.displayImage(imageurl, image, options);
		        	image.setVisibility(View.VISIBLE);
		        	textv1.setVisibility(View.GONE);
		        	textvsmall.setVisibility(View.GONE);
		        	ratingbar.setVisibility(View.GONE);		        	
		        }
		        else {
		        	// INVISIBLE keeps the image's space in the layout, so rows without an image
		        	// line up with the rest.
		        	image.setVisibility(View.INVISIBLE);
		        	ratingbar.setVisibility(View.VISIBLE);
		        }

		    view=v;
			}

		    return view;
		}
	}
}
