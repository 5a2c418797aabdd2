/*
 * Shows a list of entries fetched as JSON, from a list id, a search query, or JSON passed in the
 * starting intent, with optional header rows and inline ads mixed among the rows. onCreate reads
 * the intent extras into id, search and city, and refresh starts LoadTask. LoadTask fetches in the
 * background, then in onPostExecute adds headers, builds ItemListAdapter and wires row clicks.
 * Rows carrying an "action" key run ActionTask, which posts to the server and calls refresh when
 * the status is "ok". onStop cancels a pending load, and onRestart starts it again when no adapter
 * was ever set.
 */
package ralvatra.ralvatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListActivity extends BaseActivity {
	/**
	 * List id sent with the "list" request; null for a search, which selects the "search" request
	 * instead.
	 */
	private String id = null;
	private LoadTask lt;
	/**
	 * Query from a search action or a "search" extra; LoadTask clears it after a "list" load,
	 * which changes what the next-to-me button sends and stops the no-results dialog.
	 */
	private String search = null;
	private String city;
	/**
	 * Progress dialog of the current LoadTask, dismissed by its onPostExecute or onCancelled;
	 * ActionTask keeps its own.
	 */
	private ProgressDialog dialog;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listviewwithbanner);
		
		Intent intent = getIntent();

		// The intent must carry extras, because b is used without a null check.
		Bundle b = intent.getExtras();		
		id = b.getString("id");
		
		city = b.getString("city");
		Log.v("city", "city: "+city);
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			search = intent.getStringExtra(SearchManager.QUERY);
			// A search that carries app data is handed to BulletinListActivity, and this activity
			// closes without loading anything.
			Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			if (appData != null) {
				Intent bulletin = new Intent();
				bulletin.putExtra("search", search);
				bulletin.setClass(this, BulletinListActivity.class);
				startActivity(bulletin);
				finish();
				return;
			}
		}
		
		if (intent.hasExtra("search"))
			search = intent.getStringExtra("search");
		
		// An explicit title always wins; only a search without one gets the generic search title.
		if (b.getString("title")==null&&search != null)
			setTitle(getString(R.string.search));
		else
			setTitle(b.getString("title"));

		// the "!crash" query deliberately crashes the app
		if(search != null && search.equals("!crash"))
			throw new RuntimeException("This is a crash");

		
		refresh();
	}
	
	public void refresh()
	{	
		// A new task each time, since an AsyncTask can run only once; lt keeps the latest one so
		// onStop can cancel it.
		lt = new LoadTask();
		lt.execute();		
	}
	
	private class LoadTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable; cancelling with back finishes the whole activity
			// rather than just stopping the load.
			dialog = ProgressDialog.show(ItemListActivity.this, "",
					getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();					
				}
			});
			dialog.setCanceledOnTouchOutside(false);						
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {			
			String jsondata;
			// Three sources in order: JSON passed as the "data" extra is used as it is, a search
			// with no id sends a "search" request with an optional non-empty category, and
			// anything else sends a "list" request for id.
			if(getIntent().getStringExtra("data")!=null)
				jsondata = getIntent().getStringExtra("data");			
			else
				if (id==null && search!=null) { 
					List<NameValuePair> data = new ArrayList<NameValuePair>(10);
					data.add(new BasicNameValuePair("query", search));
					if (getIntent().getStringExtra("category")!=null&&getIntent().getStringExtra("category").length()>0)
						data.add(new BasicNameValuePair("category", getIntent().getStringExtra("category")));
					jsondata = loader.sendData("search", data);
				}
				else {
					jsondata = loader.getJSON("list", id);
					search = null;
				}		
			return jsondata;

		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute when onStop cancels the task, so the dialog is closed
			// and no list is built.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			if (isError(jsonstring)) {
				showErrorDialog(ItemListActivity.this, jsonstring);
				dialog.dismiss();
			} else {
				try {
					JSONObject json = new JSONObject(jsonstring);					
					
					// A shop list sets the inherited shopId to "all" and has the options menu
					// rebuilt to match it.
					if (json.optBoolean("isShopList",false)) {
						shopId = "all";
						supportInvalidateOptionsMenu();
					}

					final JSONArray data = json.getJSONArray("data");					
					
					// The no-results dialog's OK closes the activity; the empty list is still
					// built behind it.
					if (search!=null && data.length()==0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ItemListActivity.this);
						builder.setMessage(getString(R.string.noresults));
						builder.setCancelable(true);
						builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {								
								finish();
							}							
						});
						builder.create().show();
						
					}
					JSONObject inA = json.optJSONObject("inlineAds");

					// An empty or missing "footerAd" string is passed as well.
					initFooterBanner(json.optString("footerAd"));
					
					final ListView lv = (ListView) findViewById(R.id.emptylinear);
					// A reload (after an item action) keeps the headers the first load added.
					boolean first = lv.getHeaderViewsCount() == 0;
					// list 7021 gets a search field header
					if(first && id!=null && id.equals("7021")) {
			             LayoutInflater vi = (LayoutInflater)
			                     getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Inflated with the list as parent but not attached, so addHeaderView can
						// take it.
						View V = vi.inflate(R.layout.searchlayout, lv, false);
						final EditText s = (EditText)V.findViewById(R.id.editText1);
						s.setImeActionLabel(getString(R.string.find), KeyEvent.KEYCODE_ENTER);
						s.setHint(getString(R.string.itemlistactivity_1));
						s.setOnEditorActionListener(new OnEditorActionListener() {
							
							@Override
							public boolean onEditorAction(TextView v, int actionId,
									KeyEvent event) {
								Log.v("enter","test");
								Intent intent = new Intent();
								// Entering text opens ShopItemList with it as a search, keeping
								// this list open.
								intent.setClass(ItemListActivity.this, ShopItemList.class);
								intent.putExtra("search", v.getText().toString());
								startActivity(intent);
								return true;
							}
						});
						final View cleartext = V.findViewById(R.id.cleartext);
						cleartext.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								s.setText("");								
							}
						});
						s.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before,
									int count) {
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {						
							}
							
							@Override
							public void afterTextChanged(Editable s) {
								// The clear button is only shown while there is text to clear;
								// INVISIBLE keeps its space so the field does not shift.
								if (s.length()>0)
									cleartext.setVisibility(View.VISIBLE);
								else
									cleartext.setVisibility(View.INVISIBLE);								
							}
						});
						lv.addHeaderView(V);
					}


					
					// The next-to-me header is on by default and only left out when the response
					// has "noNextToMe".
					if (first && !json.has("noNextToMe")) {
						LinearLayout ll = new LinearLayout(ItemListActivity.this);
						ll.setBackgroundColor(Color.WHITE);
						final float scale = getResources().getDisplayMetrics().density;
						
						Button nexttome = new Button(ItemListActivity.this);
						nexttome.setText(getString(R.string.nexttome));
						nexttome.setBackgroundResource(R.drawable.button_background);
						LayoutParams c = new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						// The cast binds to scale before the multiply, so a density of 2.75 gives
						// 2*10 = 20 px margins.
						c.setMargins((int)scale*10, (int)scale*10, (int)scale*10, (int)scale*10);
						nexttome.setLayoutParams(c);
						nexttome.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ItemListActivity.this, NextToMeActivity.class);
								Bundle b = new Bundle();
								b.putString("title", getString(R.string.nexttome));					
								// NextToMeActivity gets the search when there is one, otherwise
								// the list id, plus the city from the starting intent.
								if (search==null)
									b.putString("id", id);
								else
									b.putString("search", search);								
								intent.putExtra("city", city);
								intent.putExtras(b);
								startActivity(intent);

							}
						});
						ll.addView(nexttome);
						lv.addHeaderView(ll);

					}
					if (first && json.has("history")) {
						LinearLayout ll = new LinearLayout(ItemListActivity.this);
						ll.setBackgroundColor(Color.WHITE);
						final float scale = getResources().getDisplayMetrics().density;
						
						Button history = new Button(ItemListActivity.this);
						history.setText(getString(R.string.shophistory));
						history.setBackgroundResource(R.drawable.button_background);
						LayoutParams c = new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						c.setMargins((int)scale*10, (int)scale*10, (int)scale*10, (int)scale*10);
						history.setLayoutParams(c);
						history.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ItemListActivity.this, ShopItemList.class);
								
								intent.putExtra("title", getString(R.string.shophistory));					
								// The literal id "history" asks ShopItemList for the shop history.
								intent.putExtra("id", "history");
								startActivity(intent);

							}
						});
						ll.addView(history);
						lv.addHeaderView(ll);
					}


					// A reload builds a new adapter over the new data, replacing the old one while
					// the headers stay.
					final ItemListAdapter adapter = new ItemListAdapter(data,
							ItemListActivity.this);
					adapter.initInlineAds(inA);
					lv.setAdapter(adapter);
					lv.setTextFilterEnabled(true);
					dialog.dismiss();

					lv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Inline ads are keyed by adapter position, so header rows are removed
							// first; a tap on a header row itself opens nothing.
							int fpos = position-lv.getHeaderViewsCount();
							if (fpos < 0) return;
							if (adapter.onAdClick(fpos)) {
								return;
							}							
							// dataOffset takes the adapter position without the headers. For
							// example, with two headers, an ad at idx1 and a click at position 2:
							// fpos is 0 (not an ad), and the item index is dataOffset(0) = 0.
							int dataOffset = adapter.dataOffset(fpos);			

							final JSONObject item = data.optJSONObject(dataOffset);
							// Action rows post the list id and item id through ActionTask instead
							// of opening the item.
							if (item.has("action")) {
								Log.v("action", "clicked");
								ActionTask at = new ActionTask();
								at.execute(id, item.optString("id"));
								return;
							}
							Intent intent = new Intent();
							intent.setClass(ItemListActivity.this, ItemActivity.class);
							Bundle b = new Bundle();
							b.putString("id", item.optString("id"));					
							b.putString("title", item.optString("title"));
							intent.putExtras(b);
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showErrorDialog(ItemListActivity.this, jsonstring);
					dialog.dismiss();
				}
				super.onPostExecute(jsonstring);
			}
		}
	}
	
	@Override
	protected void onStop() {
		// Cancelling the load stops a result from arriving after the activity has left the screen;
		// onRestart loads again if the list had not arrived.
		if (lt!=null)
			lt.cancel(true);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A null adapter means no load has reached onPostExecute yet.
		if (((ListView) findViewById(R.id.emptylinear)).getAdapter() == null)
			refresh();
	}
	private class ActionTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ItemListActivity.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);						
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			// The list id goes as "id" and the tapped item id as "post".
			data.add(new BasicNameValuePair("id", params[0]));
			data.add(new BasicNameValuePair("post", params[1]));
			return loader.sendData("itemAction", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isError(result)) {
				showErrorDialog(ItemListActivity.this, result);
				dialog.dismiss();
				return;
			}
			Log.v("result", result);
			dialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				String status = json.getString("status");
				// An "error" status shows the server's message; only "ok" reloads the list, and
				// any other status does nothing.
				if (status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ItemListActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				if (status.equals("ok")) {
					refresh();
				}
			} catch (JSONException e) {
				// An unparsable reply is only printed; the progress dialog is already dismissed.
				e.printStackTrace();
			}
		}
		
	}
	
	private class ItemListAdapter extends BaseAdapter {
		private JSONArray data = null;
		private Activity activity = null;
		private JSONObject inlineAds = null;
		/**
		 * Item image options cached in memory and on disk, built once per adapter instead of once
		 * per row.
		 */
		DisplayImageOptions options;

		public ItemListAdapter(JSONArray d, Activity a) {
			data = d;
			activity = a;
			options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		}
		
		public void initInlineAds(JSONObject inA) {
			this.inlineAds = inA;			
		}
		private int getICount() {
			// Counts every key of the inline ad object, each of which adds one row.
			return inlineAds!=null?inlineAds.length():0;
		}
		private boolean isAd(int position) {
			// Ads are keyed "idx" plus the adapter position, not counting header rows.
			return inlineAds!=null?inlineAds.has("idx"+position):false;
		}
		// maps a list position to its index in data, skipping inline ads before it
		public int dataOffset(int position) {
			// Example: ads at idx1 and idx3 and position 4 gives offset 2 over i = 0..3, so data
			// index 2.
			int i=0;
			int offset=0;
			for(i=0;i<position;i++){
				if (isAd(i))
					offset++;
			}
			return i-offset;
		}
		private View getAdView(int position, ViewGroup parent) {
			// Null for a non-ad position, which tells getView to draw a data row.
			View view = null;
			if (isAd(position)) {
				final JSONObject ad = inlineAds.optJSONObject("idx"+position);				
				LayoutInflater vi = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.aditem,
						parent, false);
				ImageView img = (ImageView)view.findViewById(R.id.adimage);
				imgloader.displayImage(ad.optString("img"), img, new DisplayImageOptions.Builder()
				.showStubImage(android.R.color.transparent)
				.cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.EXACTLY)
				.build());
				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				// The ad image is sized to the full screen width.
				int width = displaymetrics.widthPixels;
				// Height keeps the ad's aspect ratio at full screen width. For example, w=320 and
				// h=50 on a 1080 px wide screen gives 50*1080/320 = 168 px. Without a "w" the image
				// keeps its own height.
				int height = adHeight(ad, width);
				img.setLayoutParams(new AbsListView.LayoutParams(width, height));
			}
			return view;
		}
		
		public boolean onAdClick(int position) {
			if (isAd(position)) {
				final JSONObject ad = inlineAds.optJSONObject("idx"+position);
				String type = ad.optString("type");
				String id = ad.optString("id");
				// The ad's "type" and "id" pick the screen that openActivity opens; true tells the
				// click handler the tap is used up.
				openActivity(type, id);
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			// Data rows plus ad rows, e.g. 5 items and 2 ads give 7; with no data no rows are
			// shown, even when there are ads.
			return data.length() > 0 ? data.length()+getICount() : 0;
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
		public View getView(int position, View V, ViewGroup parent) {
			// Ad rows are inflated fresh each time and never take the recycled view.
			View ad = getAdView(position, parent);
			if (ad!=null) {
				return ad;
			}
			int dataOffset = dataOffset(position);
			
			// A recycled view whose id is R.id.adimage is not reused as a data row, so a new row
			// is inflated.
			if (V == null|| V.getId()==R.id.adimage) {
				LayoutInflater vi = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				V = vi.inflate(R.layout.companylist_item,
						parent, false);
			}
			final JSONObject item = data.optJSONObject(dataOffset);
			TextView textv1 = (TextView) V.findViewById(R.id.text);
			TextView textvsmall = (TextView) V.findViewById(R.id.smalltext);
			ImageView image = (ImageView) V.findViewById(R.id.imageView2);
			RatingBar rating = (RatingBar)V.findViewById(R.id.rating);
			try {
				// A missing or non-numeric rating is logged, and the bar keeps whatever value the
				// recycled view had.
				rating.setRating(Float.parseFloat(item.optString("rating")));	
			} catch (NumberFormatException e) {
				Log.e("error at", item.toString());
			}

			String text2 = item.optString("address");
			textv1.setText(item.optString("title"));
			
			textv1.setVisibility(View.VISIBLE);
			
			if (text2.length()>0) {
				textvsmall.setText(text2);
				textvsmall.setVisibility(View.VISIBLE);
			}
			else {
				textvsmall.setVisibility(View.GONE);
			}
			
			ImageView next = (ImageView) V.findViewById(R.id.imageView1);
			ImageView lock = (ImageView) V.findViewById(R.id.imglock);
			
			CheckBox action = (CheckBox)V.findViewById(R.id.action);
			if (item.has(("action"))) {
				// The old listener is removed before setChecked so that refilling a recycled row
				// does not fire an action post.
				action.setOnCheckedChangeListener(null);
				action.setVisibility(View.VISIBLE);
				action.setChecked(item.optBoolean("action"));
				next.setVisibility(View.GONE);
				lock.setVisibility(View.GONE);
				action.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						ActionTask at = new ActionTask();
						// id here is the activity's list id, as in a row tap.
						at.execute(id, item.optString("id"));
					}
				});
				
			} else {
				action.setVisibility(View.GONE);
				lock.setOnClickListener(null);
				// Right-hand icon by case: a lock for "locked", a call button for a row with
				// phones but no image, otherwise the next arrow.
				if (item.has("locked")) {
					next.setVisibility(View.GONE);
					lock.setVisibility(View.VISIBLE);
					lock.setImageResource(R.drawable.the7);
				} else {
					if (item.optString("phones").length() > 0
							&& item.optString("img").length() <= 0) {
						next.setVisibility(View.GONE);
						lock.setVisibility(View.VISIBLE);
						lock.setImageResource(R.drawable.call);
						lock.setOnClickListener(new OnClickListener() {
	
							@Override
							public void onClick(View arg0) {
								// Takes the first "|" entry of "phones" and the part after its
								// first "@", e.g. "a@123|b@456" gives "123", then formats it.
								final String phone = MyUtils.formatPhoneNumber(item.optString("phones").split("\\|")[0].split("@")[1]);
								AlertDialog.Builder msg = new AlertDialog.Builder(ItemListActivity.this);
								msg.setMessage(phone);
								msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										// ACTION_CALL dials at once rather than opening the
										// dialer.
										intent.setData(Uri.parse("tel:" + phone));
										startActivity(intent);
									}
								});
								msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
								msg.create().show();
							}
						});
						
					} else {
						next.setVisibility(View.VISIBLE);
						lock.setVisibility(View.INVISIBLE);
					}
				}
			}
			// A true "yellow" flag gives the row a pale yellow background; every other row is
			// reset to white because views are recycled.
			if (item.optBoolean("yellow"))
				V.setBackgroundColor(Color.rgb(249, 245, 221));
			else
				V.setBackgroundColor(Color.WHITE);
			
			String imageurl = item.optString("img");
			// An image row shows only the image; title, address and rating are hidden, and without
			// an image the image slot is INVISIBLE so the text keeps its place.
			if (imageurl != null && imageurl.length() > 0) {
				imgloader.displayImage(imageurl, image, options);
				image.setVisibility(View.VISIBLE);
				textv1.setVisibility(View.GONE);
				textvsmall.setVisibility(View.GONE);
				rating.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.INVISIBLE);
				rating.setVisibility(View.VISIBLE);
			}

			return V;
		}

	}


}
