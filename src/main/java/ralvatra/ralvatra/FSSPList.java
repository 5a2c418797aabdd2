/*
 * Shows a list screen built from the JSON string in the launching intent's "json" extra. The array
 * at data.list becomes the list rows, an optional inlineAds object inserts ad rows among them, and
 * an optional subscription object adds a checkbox header. Toggling that checkbox sends a
 * subscribeRssp request through loader.sendData in the background, using the first phone and key
 * from PhonesManager. The adapter and the click listener share one numbering: after header rows
 * are removed, a row is either an ad key "idxN" or, through dataOffset, an index into list.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class FSSPList extends BaseActivity {
	ListView lv;
	/**
	 * Elements of data.list. The adapter and the click listener both index this array through
	 * dataOffset.
	 */
	JSONArray list;
	FSSPAdapter adapter;
	/**
	 * Subscription header view, inflated at most once per activity instance so a second header is
	 * never added.
	 */
	private View subV;
	private PhonesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.emptylinear);
		pm = new PhonesManager(this);
		try {
			// Any JSONException from parsing the extra skips the rest of setup, which leaves the
			// empty layout.
			JSONObject json = new JSONObject(getIntent().getStringExtra("json"));
			list = json.optJSONObject("data").optJSONArray("list");
			JSONObject inA = json.optJSONObject("inlineAds");
			lv = (ListView)findViewById(R.id.emptylinear);
			if(json.has("subscription")) {
				final JSONObject subscription = json.optJSONObject("subscription");
				if(subV == null) {
					subV = LayoutInflater.from(this).inflate(R.layout.subscription, null);
					lv.addHeaderView(subV);
				}
				CheckBox subCh = (CheckBox)subV.findViewById(R.id.subCheckbox);
				subCh.setText(subscription.optString("title"));
				// The checked state is set before the listener is attached, so restoring it from
				// the JSON does not send a subscription request.
				if(subscription.optInt("state") == 1) {
					subCh.setChecked(true);
				} else {
					subCh.setChecked(false);
				}
				// Each toggle starts a new task carrying the new state, "1" or "0", plus the
				// identity fields copied from the subscription object.
				subCh.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						 SubscribeTask st = new SubscribeTask();
						 if(isChecked) {
							 st.state = "1";
						 } else {
							 st.state = "0";
						 }
						 st.firstname = subscription.optString("firstname");
						 st.lastname = subscription.optString("lastname");
						 st.patronymic = subscription.optString("patronymic");
						 st.birthday = subscription.optString("birthday");
						 st.otype = subscription.optString("type");
						 // Only the first stored phone and the first stored key are sent.
						 st.phone = pm.getPhones()[0];
						 st.key = pm.getKeys()[0];
						 st.execute();
					}
					// The listener sets all fields before calling execute. The params passed to
					// execute are not read.
					private class SubscribeTask extends AsyncTask<String, Void, String> {
						public String firstname;
						public String lastname;
						public String patronymic;
						public String birthday;
						public String otype;
						public String phone;
						public String key;
						public String state;
						private ProgressDialog dialog;
						
						@Override
						protected void onPreExecute() {
							// Touching outside the dialog does not cancel it. It stays up until
							// onPostExecute dismisses it.
							dialog = ProgressDialog.show(FSSPList.this, "", 
						       	        getString(R.string.loading), false);
							dialog.setCanceledOnTouchOutside(false);
							super.onPreExecute();
						}
						
						@Override
						protected String doInBackground(String... params) {
							List<NameValuePair> data = new ArrayList<NameValuePair>(10);
							data.add(new BasicNameValuePair("firstname", firstname));
							data.add(new BasicNameValuePair("lastname", lastname));
							data.add(new BasicNameValuePair("patronymic", patronymic));
							data.add(new BasicNameValuePair("birthday", birthday));
							data.add(new BasicNameValuePair("type", otype));
							// user is always sent as the fixed value "0".
							data.add(new BasicNameValuePair("user", "0"));
							data.add(new BasicNameValuePair("phone", phone));
							data.add(new BasicNameValuePair("key", key));
							data.add(new BasicNameValuePair("state", state));
							return loader.sendData("subscribeRssp", data);
						}
						
						@Override
						protected void onPostExecute(String result) {
			                super.onPostExecute(result);
			                Log.v("result",result);
			                // The dialog is dismissed before parsing, so the progress dialog
			                // closes even when the reply is not valid JSON.
			                dialog.dismiss();
			                try {
								JSONObject json = new JSONObject(result);
								String status = json.getString("status");
								// Only an "error" status shows the server's message in an alert.
								// "ok" and any other status do nothing further.
								if(status.equals("error")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(FSSPList.this);
					                builder.setMessage(json.getString("message"));
					                builder.setCancelable(true);
					                builder.setNeutralButton(getString(R.string.ok), null);
					                AlertDialog dialog = builder.create();
					                dialog.show();
								}
								if(status.equals("ok")) {
				     
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					
						}
					}
				});
			}
			adapter = new FSSPAdapter(list, this);
			// Without inlineAds, the adapter treats every row as a data row.
			if(inA != null) {
				 adapter.initInlineAds(inA);
			}
			final FSSPAdapter adapt = adapter;
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position,
						long id) {
					// ListView positions count the header row, so header rows are subtracted. A
					// value below zero means the header itself was tapped.
					int fpos = position - lv.getHeaderViewsCount();
					Log.v("status", "pos: "+position+ " fpos: "+fpos);
					if(fpos < 0) return;
					// onAdClick both tests for and handles the ad case. Only a non-ad row is
					// mapped to its list index and opened in FSSPItem.
					if(!adapt.onAdClick(fpos)) {
						int pos = adapt.dataOffset(fpos);
						JSONObject obj = list.optJSONObject(pos);
						Intent intent = new Intent();
						intent.setClass(FSSPList.this, FSSPItem.class);
						intent.putExtra("json", obj.toString());
						startActivity(intent);
					}
				}
			});
			// The header is added above, before this call, which is the order ListView required on
			// older Android releases.
			lv.setAdapter(adapter);
		} catch (JSONException e1) {}
	}
	
	/**
	 * Merges data rows with ad rows keyed "idxN" by row position. getCount, getView and dataOffset
	 * must agree on this numbering.
	 */
	private class FSSPAdapter extends BaseAdapter {
		private JSONArray data = null;
		private Activity activity = null;
		private JSONObject inlineAds = null;
		DisplayImageOptions options;
		
		public FSSPAdapter(JSONArray d, Activity a ) {
			data = d;
			activity = a;
			options = new DisplayImageOptions.Builder()
			.showStubImage(android.R.color.transparent)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		}
		
		public void setData(JSONArray d) {
			data = d;
			notifyDataSetChanged();
		}
		
		public void initInlineAds(JSONObject inA) {
			inlineAds = inA;
		}
		
		/**
		 * Every key of inlineAds adds one row to getCount.
		 */
		private int getICount() {
			return (inlineAds != null)?inlineAds.length():0;
		}
		
		private boolean isAd(int position) {
			return (inlineAds != null)?inlineAds.has("idx"+position):false;
		}
		
		/**
		 * Maps a row position to a data index by subtracting the ad rows before it. Example: with
		 * ads at idx1 and idx3 and position 4, i runs from 0 to 3 and finds two ads, giving 4 - 2
		 * = 2, so row 4 shows list[2]. The position itself is not tested, so callers pass only
		 * non-ad rows.
		 */
		public int dataOffset(int position) {
			int i = 0;
			int offset = 0;
			for(i = 0; i < position; i++) {
				if(isAd(i)) {
					offset++;
				}
			}
			return i-offset;
		}
		
		private View getAdView(int position, ViewGroup parent) {
			if(isAd(position)) {
				JSONObject ad = inlineAds.optJSONObject("idx"+position);
				// Ad rows are inflated fresh each time and never reuse convertView.
				View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aditem, parent, false);
				ImageView img = (ImageView)view.findViewById(R.id.adimage);
				imgloader.displayImage(ad.optString("img"), img, new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent).cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).build());
				// Hacky way to restore image's ratio under any resolution
		        DisplayMetrics displaymetrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		        int width = displaymetrics.widthPixels;
		        // The height keeps the ad's w:h ratio at full screen width. For example, a 1080 px
		        // wide screen with w 600 and h 150 gives 1080*150/600 = 270. Multiplying before
		        // dividing keeps integer precision.
		        int height = width*ad.optInt("h", 0)/ad.optInt("w", 0);
		        img.setLayoutParams(new AbsListView.LayoutParams(width, height));
				return view;
			} else {
				return null;
			}
		}
		
		/**
		 * Returns true when the position is an ad and its type and id were passed to openActivity.
		 * This tells the caller not to treat the row as data.
		 */
		public boolean onAdClick(int position) {
			if(isAd(position)) {
				JSONObject ad = inlineAds.optJSONObject("idx"+position);
				String type = ad.optString("type");
				String id = ad.optString("id");
				openActivity(type,id);
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public int getCount() {
			// Total rows are the data elements plus the ad keys.
			return data.length()+getICount();
		}
		
		@Override
		public Object getItem(int position) {
			JSONObject jsonObject;
			try {
				jsonObject = this.data.getJSONObject(position);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// An ad position returns its ad view. A row is a data row only when getAdView gives
			// null.
			View rview = getAdView(position, parent);
			if(rview == null) {
				int pos = dataOffset(position);
				try {
					JSONObject post = this.data.getJSONObject(pos);
					// A list item is inflated when there is nothing to recycle or the recycled
					// view's id is R.id.adimage. Otherwise, only the two texts of the recycled
					// item are overwritten.
					if(convertView==null || convertView.getId() == R.id.adimage) {
						convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fssplistitem, parent, false);
					}
					TextView title = (TextView)convertView.findViewById(R.id.textView1);
					TextView sepTitle = (TextView)convertView.findViewById(R.id.textView3);
					// Absent keys show as empty text, because optString returns "" for them.
					title.setText(post.optString("name"));
					sepTitle.setText(post.optString("exe_production"));
				} catch (JSONException e) {}
				rview = convertView;
			}
			return rview;
		}
	}
}
