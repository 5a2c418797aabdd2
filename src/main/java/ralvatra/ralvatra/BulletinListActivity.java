/*
 * Shows a list of bulletins fetched from the server for one mode, chosen from the launching
 * intent: a category, own or archived bulletins, saved favourites, another user's bulletins, or a
 * text search. onCreate reads the mode and may send the user to phone verification or stop on an
 * empty favourites list. For the remaining modes it builds the category headers and calls refresh.
 * refresh starts a LoadTask, whose onPostExecute turns the JSON reply into maps in mylist and
 * hands them to BulletinListAdapter along with inline ads. For a category, LoadFields adds filter
 * rows whose dialogs write into filters, clear mylist and call refresh again, so filters and
 * mylist are shared by the tasks, the dialogs and the adapter. Row taps, edits, deletes and
 * subscription toggles start other activities, DeleteTask or SubscribeTask.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists bulletins for one mode picked by the "id" extra ("my", "archive", "fav" or a
 * category id), or by a "user" or "search" extra. Rows come from one LoadTask; a category list
 * also loads filter fields through LoadFields.
 */
public class BulletinListActivity extends BaseActivity {
	
	
    /**
     * Progress dialog that each LoadTask creates in onPreExecute. onStop, LoadTask's own result
     * handling and LoadFields all dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Mode or category id from the "id" extra. "my", "archive" and "fav" get their own handling,
     * and any other non-null value is sent as a category id.
     */
    private String id;
    /**
     * One map per bulletin, in server order, with keys id, name, image, text and item, plus phone
     * and actualto when the reply has actualto. The adapter holds this same list, so clearing it
     * here also empties the adapter's data.
     */
    final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    private BulletinListAdapter adapter;
    private String city;
    private String search;
    private PhonesManager phonesManager;
    private String loaduser;
    /**
     * Saved bulletin ids, parsed from the bulletinfavorites preference, which defaults to an empty
     * JSON array.
     */
    private JSONArray favorites;
    /**
     * Subscription header row. It stays GONE until a reply carries a subscription object.
     */
    private View subV;
    /**
     * Vertical header container that LoadFields fills with one row per filter field.
     */
    public LinearLayout fieldsLL;
    private LoadTask loadTask;
    /**
     * Makes sure the header views are added to the ListView at most once.
     */
    private boolean headerReady = false;
    /**
     * Set true once a load's reply parses as JSON. refresh resets it, and onRestart reads it to
     * decide whether to load again.
     */
    private boolean loaded = false;
    /**
     * True only in category mode, the same branch that loads filter fields.
     */
    public boolean allowAdd = false;
    /**
     * Chosen filter values: each field's key maps to a JSONArray of the picked values. A category
     * load sends the whole object once it has any key.
     */
    public JSONObject filters = new JSONObject();
    
    SharedPreferences prefs;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Window features must be requested before setContentView, so this call comes first.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listviewwithbanner);
           
        
        // Launching with cleangcm empties the stored launch-id and launch-type preferences before
        // anything else runs.
        if(this.getIntent().getBooleanExtra("cleangcm", false)){
        	 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
 	    	SharedPreferences.Editor edit = pref.edit();
 	    	edit.putString("launch-id","");
 	    	edit.putString("launch-type","");
 	    	edit.commit();
        }
        
         Intent intent = getIntent();
         Bundle b = intent.getExtras();
         id = b.getString("id");
        
         city = b.getString("city");
         // Without a title extra the generic search label is shown. A title in the reply can later
         // replace either one.
         if(b.getString("title") == null){
            setTitle(getString(R.string.search));
         }else{
             setTitle(b.getString("title"));
         }
         
         loaduser = b.getString("user");
         
         search = intent.getStringExtra("search");
         phonesManager = new PhonesManager(this);
         
                 
         // "my" and "archive" need a registered phone. If none is stored, verification starts, and
         // its RESULT_OK loads the list through onActivityResult.
         if (id != null && (id.equals("my") ||  id.equals("archive"))) {
         	
         	if (phonesManager.getPhonesString().length() == 0) {
         		
         		Intent reg = new Intent();
         		reg.setClass(this, VerificationActivity.class);
         		startActivityForResult(reg, 0);
         		return;

         	}
             
         }
         
         prefs = PreferenceManager.getDefaultSharedPreferences(this);
         try {
     		favorites = new JSONArray(prefs.getString("bulletinfavorites", "[]"));
     	} catch (JSONException e1) {
     	}
         
         // An empty favourites list never loads. The dialog explains why, and its button closes
         // the activity.
         if (id != null && id.equals("fav") && favorites.length() == 0) {
        	 
        	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
     		builder.setMessage(getString(R.string.bulletinlistactivity_1));
     			builder.setCancelable(true);
     			builder.setNeutralButton(
     					getString(R.string.ok),
     					new DialogInterface.OnClickListener() {
     						public void onClick(DialogInterface dialog, int id) {
     							finish();
     						}
     					});
     			AlertDialog alertDialog = builder.create();
     			alertDialog.show();
     			
     			
        	 
         } else {
       	 
       	 
       	 //no filters for favourites, archive, own bulletins or a user's list
       	 
       	 
       	 if (id != null && !id.equals("fav") && !id.equals("archive") && !id.equals("my") && loaduser == null && search == null) {
             // The add action comes only with this branch, so onActionReply always has a category
             // id to pass to BulletinAddActivity.
             allowAdd = true;
             
             // Asks for the options menu to be rebuilt now that allowAdd has changed.
             supportInvalidateOptionsMenu();
             
        
             // LoadFields runs alongside the first LoadTask started by refresh below, and the two
             // may finish in either order.
             LoadFields lf = new LoadFields();
             
             lf.execute();
         }
         
        
         ListView lv = (ListView) findViewById(R.id.emptylinear);
         
         LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         View V = vi.inflate(R.layout.searchlayout, lv, false);
         
         // Headers go only to lists that are not a user list, a search, own bulletins, favourites
         // or archive. headerReady keeps them from being added twice.
         if (!headerReady && loaduser == null && search == null && !(id != null && (id.equals("my") || id.equals("fav") || id.equals("archive")))) {
        	 
        	 headerReady = true;
        	 
        EditText s =  ((EditText)V.findViewById(R.id.editText1));
		s.setHint(getString(R.string.bulletinlistactivity_2));
		
		s.setImeActionLabel(getString(R.string.find), KeyEvent.KEYCODE_ENTER);
		// Submitting the field opens a new instance of this activity with the typed text, the
		// current city and the same id. LoadTask then sends that id as additionalData of the
		// search.
		s.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				
				Log.v("enter", "test");
	        	
				Intent intent = new Intent();
				intent.setClass(BulletinListActivity.this, BulletinListActivity.class);
				intent.putExtra("search", v.getText().toString());
				intent.putExtra("city", city);
				
				Bundle b = new Bundle();
	    		b.putString("id", id);
	    		intent.putExtras(b);
	     		startActivity(intent);
				
				// Returns true for every actionId, so the event counts as handled whatever key or
				// IME action fired it.
				return true;
			}
			});
      
        final View cleartext = V.findViewById(R.id.cleartext);
        // The clear button only empties the field. afterTextChanged then hides the button again.
        cleartext.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				s.setText("");
			}});
        
        s.addTextChangedListener(new TextWatcher() {	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.length() > 0) {
					cleartext.setVisibility(View.VISIBLE);
				} else {
					 cleartext.setVisibility(View.INVISIBLE);
				}
				
				
			}
		});
        
        
        // Header order is fixed by these calls: search field, subscription row, filter fields,
        // placeholder. The item click handler subtracts their count to get adapter positions.
        lv.addHeaderView(V);
  
        
        LayoutInflater inflater = LayoutInflater.from(this);

     subV = inflater.inflate(R.layout.subscription, null);
    subV.setVisibility(View.GONE);
    
    lv.addHeaderView(subV);
    
    fieldsLL = new LinearLayout(this);
    
   
    
    // Full width and content height, so this header grows with each filter row that LoadFields
    // adds.
    android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(
    		android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT);
    
    fieldsLL.setLayoutParams(layoutParams);

    fieldsLL.setOrientation(LinearLayout.VERTICAL);
    
    lv.addHeaderView(fieldsLL);
   

     V = inflater.inflate(R.layout.segmentplaceholder, null);
    
     lv.addHeaderView(V);
         }
        
         // Reached in every mode except the two early exits: pending verification and empty
         // favourites.
         refresh();
         }
    }
    
    /**
     * Starts a new LoadTask for the current id, search, user and filters. Its onPostExecute
     * appends to mylist rather than replacing it.
     */
    public void refresh() {
    	
    	// Callers have emptied mylist, so the list lets go of its rows until this load sets an
    	// adapter again.
    	((ListView) findViewById(R.id.emptylinear)).setAdapter(null);
    	loaded = false;
    	// The task is kept in a field so onStop can cancel it and onRestart can check it.
    	loadTask = new LoadTask();
    	loadTask.execute();
    }
       
    /**
     * The running load is cancelled when the activity stops, so onPostExecute does not touch views
     * of an activity that is no longer visible. Its dialog goes with it, and onRestart runs the
     * load again.
     */
    protected void onStop() {
    	
    	if (loadTask != null) {
    		loadTask.cancel(true);
    		// This is the dialog shown by the most recent LoadTask's onPreExecute.
    		dialog.dismiss();
    	}
        
        super.onStop();
    }
    
    /**
     * A load cancelled by onStop is run again when the screen comes back.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// loaded is still false when the last load was cancelled, got an error reply or failed to
    	// parse. A list that loaded fine is not fetched again on each return.
    	if (loadTask != null && !loaded) {
    		refresh();
    	}
    }
    
    
    
    
    
    /**
     * Opens the add screen preset with the city, this category id and the title now shown, which
     * may be one the reply supplied.
     */
    public void onActionReply () {
    	Intent i = new Intent();
    	
		i.setClass(this, BulletinAddActivity.class);
		i.putExtra("city", city);
		i.putExtra("categoryid", id);
		
		i.putExtra("categorytitle", getTitle());
		
		startActivity(i);
		
    }
    
    /**
     * The button's tag is the mylist index set in getView, so the right bulletin is found even
     * when ads sit above it. Request code 0 shares the RESULT_OK reload with verification in
     * onActivityResult.
     */
    public void onEdit(View V) {
    	
    	
		
		Intent edit = new Intent();
		edit.setClass(this, BulletinAddActivity.class);
		edit.putExtra("city", city);
		edit.putExtra("showMy", false);
		
		edit.putExtra("editid", mylist.get(((Integer)V.getTag()).intValue()).get("id") );
		
		startActivityForResult(edit, 0);
		
    }
    
    public void onDelete(View V) {
    	
    	// The tag is a mylist index, not a ListView position.
    	final int position = ((Integer)V.getTag()).intValue();
    	
    	final HashMap<String, String> bulletin = mylist.get(position);
    
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
			builder.setMessage(String.format(getString(R.string.bulletinlistactivity_deletebulletin),
					bulletin.get("name")));
				builder.setCancelable(true);
				builder.setPositiveButton(
						getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								
								
								
								// position was captured when the dialog opened. The row leaves the
								// list and the adapter redraws before DeleteTask sends its
								// request.
								mylist.remove(position);
								
								adapter.notifyDataSetChanged();
								
								DeleteTask task = new DeleteTask(bulletin);
								task.execute();
								
								return;
							}
						});
				builder.setNegativeButton(
						getString(R.string.no), null);
				
				
				AlertDialog dialog = builder.create();
				
				dialog.show();
	 	
    	
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Code 0 covers both phone verification from onCreate and editing from onEdit. RESULT_OK
    	// from either empties and reloads the list.
    	if (requestCode == 0 && resultCode == RESULT_OK) {
    		
    		mylist.clear();
    		refresh();
    		
    	}
    	
    	
    	// Code 1 comes from a bulletin opened by an item tap. Only result code 127 reloads, posted
    	// 400 ms later on the main thread.
    	if (requestCode == 1 && resultCode == 127) {
    		
    		Handler handler = new Handler();
    		handler.postDelayed(new Runnable() {
    		
    		  @Override
    		  public void run() {
    			  mylist.clear();
    			  refresh();  
    	
    		  }
    		 }, 400);
    		
    	}
    }
    /**
     * Starts the system search UI with isBulletin in its app data. Returning true tells the
     * framework the request was handled.
     */
    public boolean onSearchRequested() {
    	Bundle appData = new Bundle();
    	appData.putBoolean("isBulletin", true);
        startSearch(null, false, appData, false);
        return true;
    }
    
    /**
     * Sends deleteBulletin for one bulletin off the main thread. No list update follows, because
     * onDelete has already removed the row.
     */
    private class DeleteTask extends AsyncTask<Void, Void, Void> {
    	
    	HashMap<String, String> bulletin;
    	
     	 
    	public DeleteTask(HashMap<String, String> b) {
    		
    		bulletin = b;
    		
    	}

		@Override
		protected Void doInBackground(Void... params) {
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("id", bulletin.get("id")));
			// The key comes from PhonesManager, looked up with the bulletin's phone prefixed by
			// "+". phone is present in the map only when the reply row had actualto.
			data.add(new BasicNameValuePair("key", phonesManager.getKeyForPhone("+"+bulletin.get("phone"))));
					
			
			loader.sendData("deleteBulletin", data);
			
	        
	        return null;
		
		}
    	
    }
    
    
    
    /**
     * Mixes server rows with inline ads. A list position N holds an ad when inlineAds has the key
     * idxN, and every other position maps to a data row through dataOffset.
     */
    private class BulletinListAdapter extends BaseAdapter {
    	
    	private ArrayList<HashMap<String, String>> data = null;
    	private Activity activity = null;
    	DisplayImageOptions options;
    	private JSONObject inlineAds = null;
    	
    	public BulletinListAdapter(ArrayList<HashMap<String, String>> d, Activity a) {
    		data = d;
    		activity = a;

    		// Row thumbnails are cached in memory and on disk, showing a loading image first and
    		// nophoto on failure.
    		options = new DisplayImageOptions.Builder()
			
    			    .cacheInMemory()
    			    .cacheOnDisc()
    			    .showImageOnLoading(R.drawable.loading11)
    			    .showImageOnFail(R.drawable.nophoto)
    			  
    			    .build();
    		
    		
    	}
    	
    	/**
    	 * Called right after construction in LoadTask. With no call, or a null object, the adapter
    	 * has no ads.
    	 */
    	public void initInlineAds(JSONObject inA) {
    		inlineAds = inA;
    	}
    	
    	/**
    	 * Each key in inlineAds counts as one extra row.
    	 */
    	private int getICount() {
    		
    		return inlineAds != null ? inlineAds.length() : 0;
    		
    	}
    	
    	private boolean isAd(int position) {
    		return inlineAds != null ? inlineAds.has("idx" + position) : false;
    		
    	}
    	
    	/**
    	 * Counts the ads before position and subtracts them. With ads at idx0 and idx3, position 5
    	 * scans 0 to 4, finds 2 ads and returns 3, the fourth bulletin.
    	 */
    	public int dataOffset(int position) {
    		int offset = 0;
    		int i = 0;
    		for (; i < position; i++) {
    			if (isAd(i)) {
    				offset++;
    			}
    		}
    		return i - offset;
    	}
    	
    	private View getAdView(int position, ViewGroup parent) {
    		
    		if (isAd(position)) {
    			
    			View V;
    			
    			final JSONObject ad = inlineAds.optJSONObject("idx" + position);
    			
    			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     			V = vi.inflate(R.layout.aditem, parent, false);
    			
    			// Ad images use a transparent stub and EXACTLY scaling, unlike the row thumbnails.
    			DisplayImageOptions options = new DisplayImageOptions.Builder()
    			.showStubImage(android.R.color.transparent)
                .cacheInMemory()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    	
    	final ImageView img = (ImageView)V.findViewById(R.id.adimage);
    	// When the image fails to load it is hidden, so the ad row collapses rather than showing a
    	// broken picture.
    	imgloader.displayImage(ad.optString("img"), img, options, new SimpleImageLoadingListener() {
 		    @Override
 		    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
 		    	img.setVisibility(View.GONE);
 		        super.onLoadingFailed(imageUri, view, failReason);
 		    }
 		});
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int width = displaymetrics.widthPixels; 
    	// The height keeps the ad's w:h ratio at full screen width. With a width of 1080 and
    	// w=640, h=100, the height is 1080 * 100 / 640 = 168 (integer division). Without a "w"
    	// the image keeps its own height.
    	int height = adHeight(ad, width);
    	
    	
    	img.setLayoutParams(new AbsListView.LayoutParams(width, height));
    	
    	return V;

    		} else {
    			return null;
    		}
    		
    	}
    	
		/**
		 * Returns true after opening the target named by the ad's type and id. false tells the
		 * caller the position is a bulletin.
		 */
		public boolean onAdClick(int position) {
			
			if (isAd(position)) {
    			
    			final JSONObject ad = inlineAds.optJSONObject("idx" + position);
    			
    			String type = ad.optString("type");
    			String id = ad.optString("id");
    			
    			openActivity(type, id);
    			
    			return true;
    			
    		} else {
    			return false;
    		}
		}
    	
    	@Override
    	public int getCount() {
    		// Ads add rows to the data count: 10 bulletins and 2 ad keys give 12 rows.
    		return data.size() + getICount();
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		return data.get(position);
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		// Ids are plain positions, so they shift whenever ads or deletes move rows.
    		return position;
    	}
    	@Override
    	public View getView(int position, View V, ViewGroup parent) {
    		
    		
    		 // Ads are checked first, so only non-ad positions reach dataOffset.
    		 View adV = getAdView(position, parent);
    		if (adV != null) {
    			return adV;
    		}
    		int dataOffset = dataOffset(position);
    		
    		
    		// The row layout depends only on the activity's id. Ad views are inflated fresh on each
    		// call, but the list may hand one back as V for a data row, so it is not reused.
    		if (V == null || V.getId() == R.id.adimage) {
    			
    			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			if (id != null && id.equals("my")) {
    				V = vi.inflate(R.layout.mybulletinlistitem, parent, false);
    			} else {
    				V = vi.inflate(R.layout.bulletinlistitem, parent, false);
    			}
    			
    			
    			
    		}
    	    	
			TextView textv1 = (TextView)V.findViewById(R.id.text);
			TextView textv2 = (TextView)V.findViewById(R.id.text2);
    		TextView textvsmall = (TextView)V.findViewById(R.id.smalltext); 
    		TextView warningText = (TextView)V.findViewById(R.id.warningtext); 
    		
    		
    		
    		ImageView image = (ImageView)V.findViewById(R.id.image);
    		
    		// The price text must be a whole number for Integer.valueOf. DecimalFormat then groups
    		// digits for the default locale, so 15000 can read 15,000.
    		String price = data.get(dataOffset).get("text");
    		
    		DecimalFormat df = new DecimalFormat();
    		price = df.format(Integer.valueOf(price));
    		
    		String views = "";
    		
    		try {
    			JSONObject item = new JSONObject(data.get(dataOffset).get("item"));
    			views = String.format(getString(R.string.bulletinlistactivity_views), item.optString("views"));
    			
    			// warningText is null-checked, so a layout without that view still binds. A
    			// warning shows in red and wins over a notice, which shows in black; with neither,
    			// the line is hidden.
    			if (warningText != null) {
    				if (item.optString("warning").length() >0) {
    					warningText.setTextColor(getResources().getColor(R.color.red));
    					warningText.setVisibility(View.VISIBLE);
    					warningText.setText(item.optString("warning"));
    				} else  if (item.optString("notice").length() >0) {
    					warningText.setTextColor(getResources().getColor(R.color.black));
    					warningText.setVisibility(View.VISIBLE);
    					warningText.setText(item.optString("notice"));
    				} else {
    					warningText.setVisibility(View.GONE);
    				}
    			}
    			
    		} catch (JSONException e) {
    			
    		}
    		
    		
    		// The second line is hidden on every row, including recycled views.
    		textv1.setText(data.get(dataOffset).get("name"));
    		textv1.setVisibility(View.VISIBLE);
    		
    		if (textv2 != null) {
    			textv2.setVisibility(View.GONE);
    		}
    		
    		
    		// A zero price hides the price line in every mode but own bulletins. There the line
    		// stays visible with empty text.
    		if (price.equals("0") && !(id != null && id.equals("my"))) {
        		  textvsmall.setVisibility(View.GONE);
        	  } else {
        		  
        		  if(price.equals("0")) {
            		  textvsmall.setText("");
          		  } else {
          			textvsmall.setText(String.format(getString(R.string.price_rub), price));
          		  }
        		  
        		  textvsmall.setVisibility(View.VISIBLE);
        		  
        	  }
    		
    		
    		// The edit and delete buttons carry the mylist index that onEdit and onDelete read
    		// back.
    		if (id != null && id.equals("my")) {
    			
    			
    			
    			TextView actual = (TextView)V.findViewById(R.id.textView1);
    			V.findViewById(R.id.editbulletin).setTag(dataOffset);
    			V.findViewById(R.id.deletebulletin).setTag(dataOffset);
        		
        		// actualto is in seconds and is multiplied by 1000 for Date. Rows in this mode
        		// rely on LoadTask having stored it, which it does only when the reply's actualto
        		// is not null.
        		Date d = new Date(Long.valueOf(data.get(dataOffset).get("actualto")) * 1000);
        		
        		Date now = new Date();
        		
        		// After the end date the row shows the expired text in opaque red. Before it, the
        		// row shows the end date as dd.MM.yyyy with the view count, in opaque blue.
        		if (now.compareTo(d) > 0) {
        			actual.setText(String.format(getString(R.string.bulletinlistactivity_expire),views));
        			actual.setTextColor(0xffff0000);
        		} else {
            		
                    actual.setText(String.format(getString(R.string.bulletinlistactivity_actualto),DateFormat.format("dd.MM.yyyy", d), views));
                	actual.setTextColor(0xff0000ff);
        			
        		}
        		
    		}
    		
    		
    	
    		
    		String imageurl = data.get(dataOffset).get("image");
    		
    		// An empty image field shows the nophoto drawable without calling the image loader.
    		if (imageurl.length() > 0) {
    			imgloader.displayImage(imageurl, image, options);
    	    		
    			image.setVisibility(View.VISIBLE);
    			
       		} else {
    			
    			image.setImageDrawable(getResources().getDrawable(R.drawable.nophoto));
    		}
    		
    		
    		return V;
    	}
    		
    }
    
    /**
     * Fetches bulletins for the current mode in the background. On the main thread it then fills
     * mylist, the subscription header, the adapter and the click handler.
     */
    private class LoadTask extends AsyncTask<String, Void, String> {
    	
    	@Override
    	   protected void onPreExecute() {
    	    	   
    		// Back cancels the dialog, and cancelling closes the whole activity, not just the
    		// load. A touch outside does not cancel it.
    		dialog = ProgressDialog.show(BulletinListActivity.this, "",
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

    	   protected String doInBackground(String... arg0) {
    	    
    		   String jsondata;
    		   
    		   // A JSON reply passed in the data extra is used as is, with no request. Otherwise
    		   // the first match wins: user, search, own or archive, favourites, then category.
    		   if (getIntent().getStringExtra("data") != null) {
    			   jsondata = getIntent().getStringExtra("data");
    		   } else 
    	    		   if (loaduser != null) {
    	    			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    	    			   data.add(new BasicNameValuePair("city", city));
    	    			   data.add(new BasicNameValuePair("id", loaduser));
    	    			   jsondata = loader.sendData("bulletinsUser", data);	  
    	    		   } else if (search != null) {
    	    			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    	    			   data.add(new BasicNameValuePair("query", search));
    	    			   data.add(new BasicNameValuePair("city", city));
    	    			   // id goes along as additionalData, so a search started from a category
    	    			   // carries that category.
    	    			   data.add(new BasicNameValuePair("additionalData", id));
    	    			   jsondata = loader.sendData("bulletinSearch", data);
    	    		   } else if (id.equals("my") || id.equals("archive")) {
    	    			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    	    			   data.add(new BasicNameValuePair("city", city));
    	    			   // Own and archived lists are looked up by all stored phones, and
    	    			   // archive adds archived=YES.
    	    			   data.add(new BasicNameValuePair("additionalData", phonesManager.getPhonesString()));
    	    			   if (id.equals("archive")) {
        	    			   data.add(new BasicNameValuePair("archived", "YES"));
        	    		   }
    	    			   jsondata = loader.sendData("myBulletinsList", data);
    	    		   } else if (id.equals("fav")) {
    	    			   
    	    			   
    	    			   
    	    			   // Favourite ids are copied into a String array for
    	    			   // PhonesManager.implodeArray, using "|" as the separator.
    	    			   String favoritesS[] = new String[favorites.length()];
    	    			   int len = favorites.length();
    	    			   for (int i=0; i < len; i++) {
    	    				   favoritesS[i] = favorites.optString(i);
    	    			   }
    	    			   
    	    			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    	    			   data.add(new BasicNameValuePair("id",id));
    	    			   data.add(new BasicNameValuePair("city", city));
    	    			   data.add(new BasicNameValuePair("favorites",PhonesManager.implodeArray(favoritesS, "|")));
    	    			   jsondata = loader.sendData("bulletinsList", data);
    	    		   } else {
    	    			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    	    			   // The category request carries the id and, once any filter is set, the
    	    			   // whole filters object as JSON text.
    	    			   if (filters.length() > 0) {
    	    				   data.add(new BasicNameValuePair("filter", filters.toString()));   
    	    			   }
    	    			   data.add(new BasicNameValuePair("id",id));
    	    			   jsondata = loader.sendData("bulletinsList", data);
    	    		   }
    	    		   
    	        return jsondata;
    	   }
    	  
    	   
    	   protected void onPostExecute(String jsonstring) {
    		   
    		   // On an error reply the error dialog shows, the progress dialog closes and loaded
    		   // stays false, so onRestart will try again.
    		   if (isError(jsonstring)) {
    			   
    			   showErrorDialog(BulletinListActivity.this, jsonstring);
    			   dialog.dismiss();
    			   return; 
    		   }
    		   
    		   
    		   ListView lv = (ListView) findViewById(R.id.emptylinear);
    		   
       			try {
       				JSONObject json = new JSONObject(jsonstring);
       				// loaded is set as soon as the reply parses, before data is read. A reply that
       				// parses but lacks data still counts as loaded.
       				loaded = true;
       				JSONArray data = json.getJSONArray("data");
       				
       				// A title in the reply replaces the one from the extras.
       				if (json.has("title")) {
       					setTitle(json.optString("title"));
       				}
       				
       				// An empty own list offers to add a bulletin instead. Either button closes
       				// this activity.
       				if (id != null && id.equals("my") && data.length() == 0) {
       					
       					AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
       					builder.setMessage(getString(R.string.bulletinlistactivity_3));
       						builder.setCancelable(true);
       						builder.setNegativeButton(
       								getString(R.string.cancel),
       								new DialogInterface.OnClickListener() {
       									public void onClick(DialogInterface dialog, int id) {
       										finish();
       									}
       								});
       						builder.setPositiveButton(
       								getString(R.string.add),
       								new DialogInterface.OnClickListener() {
       									public void onClick(DialogInterface dialog, int id) {
       										
       										Intent intent = new Intent();
       										intent.setClass(BulletinListActivity.this, BulletinAddActivity.class);
       										intent.putExtra("city", city);
       										 
       										startActivity(intent);
       										finish();
       									}
       								});
       						AlertDialog alertDialog = builder.create();
       						alertDialog.show();
       					
       				}
       				
       				// An empty search shows a no-results dialog that closes the activity on OK.
       				// Binding below still runs, with no rows.
       				if (search != null && data.length() == 0) {
       					AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
       					builder.setMessage(getString(R.string.noresults));
           					builder.setCancelable(true);
           					builder.setNeutralButton(
           							getString(R.string.ok),
           							new DialogInterface.OnClickListener() {
           								public void onClick(DialogInterface dialog, int id) {
           									finish();
           								}
           							});
           					AlertDialog alertDialog = builder.create();
           					alertDialog.show();
       					
       				}
       				
       				 
       			   
       			   // getString requires id, title, smallphoto and price on every row. A missing
       			   // one throws into the catch below and skips the rest of the block.
       			   for (int i=0; i < data.length(); i++) {
       				   HashMap<String, String> map = new HashMap<String, String>();
       				   
       				  
       				   JSONObject e = data.getJSONObject(i);
       				   
       				   
       				   map.put("id", e.getString("id").toString());
       		           map.put("name",  e.getString("title").toString());
       		           map.put("image", e.getString("smallphoto").toString());
       		           map.put("text", e.getString("price").toString());
       		           map.put("item", e.toString());
       		           // phone and actualto are kept only when actualto is present and not JSON
       		           // null.
       		           if (!e.isNull("actualto")) {
       		        	   map.put("phone", e.getString("phone"));
       		        	   map.put("actualto", e.getString("actualto"));
       		           }
       		           mylist.add(map);           
       			   }
       			   // optString gives an empty string when the reply has no footerAd.
       			   initFooterBanner(json.optString("footerAd"));
       			
       			
       			final JSONObject subscription = json.optJSONObject("subscription");
       			// The subscription row appears only when the reply has one and the list is not
       			// favourites.
       			if (json.has("subscription") && (id == null || !id.equals("fav"))) {
       				subV.setVisibility(View.VISIBLE);
       				CheckBox subCh = (CheckBox)subV.findViewById(R.id.subCheckbox);
       				subCh.setText(subscription.optString("title"));
       				// state 1 means subscribed. Any other value, or none, leaves the box
       				// unchecked.
       				if (subscription.optInt("state") == 1) {
       					subCh.setChecked(true);
       				} else {
       					subCh.setChecked(false);
       				}
       				// The listener is attached after setChecked, so setting the initial state
       				// sends no subscribe request.
       				subCh.setOnCheckedChangeListener(new OnCheckedChangeListener() {
       					
       					

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							SubscribeTask st = new SubscribeTask();
							
							if (isChecked) {
								st.state = "1";
							} else {
								st.state = "0";
							}
							st.oid = subscription.optString("id");
							st.otype = subscription.optString("type");
							st.box = buttonView;
							// The box and this listener go to the task, which passes them to
							// unsaved when the request fails.
							st.listener = this;
							st.execute();
							
						}
       					
					});
       			}
       			
       	        
       	        // Each load builds a new adapter over the same mylist, with this reply's inlineAds
       	        // or none.
       	        adapter = new BulletinListAdapter(mylist, BulletinListActivity.this);
       	        adapter.initInlineAds(json.optJSONObject("inlineAds"));
       	        
       	      
       	        
       				
       			} catch (Exception e) {
       				e.printStackTrace();
       			} 
       				
       			// Runs even when parsing threw. The ListView then gets whatever adapter was last
       			// assigned.
       			lv.setAdapter(adapter);
             	lv.setTextFilterEnabled(true);
             	dialog.dismiss();
             	
             	
             	lv.setOnItemClickListener(new OnItemClickListener() {    
             		@Override
             		 public void onItemClick(AdapterView<?> adapter, View v, int position,
             		   long itemId) {
             		  
             			// ListView positions count the header views. They are subtracted so the
             			// position matches the adapter's ad and data indexing; a tap on a header
             			// row itself is ignored.
             			final int fpos = position - lv.getHeaderViewsCount();
             			if (fpos < 0) return;
             		
             			if (!BulletinListActivity.this.adapter.onAdClick(fpos)) {
             			
             			int dataOffset = BulletinListActivity.this.adapter.dataOffset(fpos);
             		
             		  // dataOffset turns the adapter position into a mylist index by skipping the
             		  // ads before it.
             		  final String positionid = mylist.get(dataOffset).get("id");
             	  	
             		  Intent intent = new Intent();
             		 intent.setClass(BulletinListActivity.this, BulletinActivity.class);
             		 Bundle b = new Bundle();
             		 b.putString("id", positionid);
             		 b.putString("title", mylist.get(dataOffset).get("name"));
             		 intent.putExtras(b);

             		 // Request code 1 lets a 127 result from the bulletin screen reload this list.
             		 startActivityForResult(intent, 1);
             		 
             			}
             		  
             		 }
             		});
            
    		   
    		   super.onPostExecute(jsonstring);
    	   }
    }
    
	  /**
	   * Loads the current category's filter fields and adds one tappable header row per field. A
	   * field with more than two values opens a multi-choice dialog; one or two values open a
	   * single-choice dialog.
	   */
	  private class LoadFields extends AsyncTask<String, Void, String> {
	    	
	    	@Override
	    	   protected void onPreExecute() {
	    	    	   
	    		
	    		
	    		super.onPreExecute();
	    	   }

	    	   protected String doInBackground(String... arg0) {
	    	    
	    		   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    			   data.add(new BasicNameValuePair("category", id));
    			   data.add(new BasicNameValuePair("filter", "1"));
	    		   return loader.sendData("getBulletinFields", data);
	    	   }
	    	  
	    	   
	    	   protected void onPostExecute(String result) {
	    		
	    		   super.onPostExecute(result);
	    		   // dialog here is the progress dialog of the LoadTask started in onCreate, so
	    		   // whichever task finishes first closes it.
	    		   dialog.dismiss();
	    		   
	    		   // A null or empty reply leaves fieldsLL empty and the list unfiltered.
	    		   if (result == null || result.length() == 0) {
	    			   return;
	    		   }
	    		   
	    		   try {
	    			    JSONObject json = new JSONObject(result);
	    			    
	    			   JSONArray data = json.optJSONArray("data");
	    			   
	    			   
	    			   // Each field object supplies a title, a values array and the key its choice
	    			   // is stored under in filters.
	    			   for (int k=0; k < data.length(); k ++) {
	    				  
	    				   final JSONObject sub = data.optJSONObject(k);
	    				   
	    				   
	    				   final LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    				   
	    				   final View V = vi.inflate(R.layout.bulletinfilterlayout, fieldsLL, false);
	    				   
	    				   TextView text = (TextView)V.findViewById(R.id.text1);
	    				   text.setText(sub.getString("title"));
	    				   
	    				   
	    				   final TextView subText = (TextView)V.findViewById(R.id.textView34);
	    				   // subText shows the current choice and stays hidden until a value is
	    				   // picked.
	    				   subText.setVisibility(View.GONE);
	    				   
	    				   fieldsLL.addView(V);
	    				   
	    				   	final	JSONArray values = sub.optJSONArray("values");
	    				   	final	String[] resultingArray = new String[values.length()];
	    				    
	    				   		 
	    				   		for (int j=0; j < values.length(); j++) {
	    				   			resultingArray[j] = values.optString(j);
	    				   		}
	    				   		
	    				   		
	    				   		
	    				   	V.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										
										
										 // A field with values a, b, c gets checkboxes. A field
										 // with only a, b gets radio buttons.
										 if (resultingArray.length > 2) {
												// choice and mSelectedItems are new on each tap, so
												// the dialog opens with nothing checked, and OK
												// replaces the field's filter rather than adding to
												// it.
												final JSONArray choice = new JSONArray();
		        				    		
												
												 final ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();  // Where we track the selected items
		        				    		    AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
		        				    		    // Set the dialog title
		        				    		    builder.setTitle(sub.optString("title"))
		        				    		    // Specify the list array, the items to be selected by default (null for none),
		        				    		    // and the listener through which to receive callbacks when items are selected
		        				    		           .setMultiChoiceItems(resultingArray, null,
		        				    		                      new DialogInterface.OnMultiChoiceClickListener() {
		        				    		               @Override
		        				    		               public void onClick(DialogInterface dialog, int which,
		        				    		                       boolean isChecked) {
		        				    		                   if (isChecked) {
		        				    		                       // If the user checked the item, add it to the selected items
		        				    		                       mSelectedItems.add(which);
		        				    		                   } else if (mSelectedItems.contains(which)) {
		        				    		                       // Else, if the item is already in the array, remove it 
		        				    		                       mSelectedItems.remove(Integer.valueOf(which));
		        				    		                   }
		        				    		               }
		        				    		           })
		        				    		    // Set the action buttons
		        				    		           .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        				    		               @Override
		        				    		               public void onClick(DialogInterface dialog, int id) {
		        				    		            		try {
		        				    		                     
		        				    		                	   // Values are added in the order they were checked,
		        				    		                	   // not the order shown.
		        				    		                	   for (int sel : mSelectedItems) {
		        				    		                		   
		        				    		                		   choice.put(resultingArray[sel]);
		        				    		                		   
		        				    		                	   }
		        				    		                	 
		        				    		                	   
		        				    		                	   // An OK with nothing checked still stores an empty
		        				    		                	   // array under the key, which makes filters non-empty
		        				    		                	   // for the next load.
		        				    		                	   filters.put(sub.optString("key"), choice);
		                      				    			  
		        				    		                       Log.v("filters", filters.toString());
		                      				    			  mylist.clear();
		                      				    			  subText.setVisibility(View.VISIBLE);
		                      				    			  
		                      				    			  List<String> list = new ArrayList<String>();

							                      	         for (int i=0; i < choice.length(); i++) {
							                      	        	 list.add(choice.optString(i));
							                      	         }
		                      				    			  
		                      				    			  subText.setText(TextUtils.join(", ", list));
															} catch (JSONException e) {
																Log.v("exception", e.toString());
															}
		        				    		                      // Reloads after every OK, once mylist has been
		        				    		                      // cleared inside the try.
		        				    		                      refresh();  
		        				    		               }
		        				    		           })
		        				    		           .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        				    		               @Override
		        				    		               public void onClick(DialogInterface dialog, int id) {
		        				    		                   // Cancel removes this field's filter entirely and
		        				    		                   // reloads.
		        				    		                   filters.remove(sub.optString("key"));
 		                      				            
		        				    		                   Log.v("filters", filters.toString());
 		                  				    			 
 			        				    		          	
		        				    		                   mylist.clear();
		        				    		                  	subText.setVisibility(View.GONE);
		        				    		                   refresh();
		        				    		               }
		        				    		           });

		        				    		    AlertDialog dialog = builder.create();
		        				    		    dialog.show();
											
											 
										 } else {
		        				    		 
		        				    		 
		        				    		// Starts from the array already stored for this key,
		        				    		// if any. The value equal to its first item is
		        				    		// preselected, and -1 means nothing is checked.
		        				    		JSONArray choiceP = new JSONArray();
		        				    		  if (filters.has(sub.optString("key"))) {
		        				    			  choiceP = filters.optJSONArray(sub.optString("key"));
		        				    		  }
		        				    		  final JSONArray choice = choiceP;
		        				    		  
		        				    		  int selected = -1;
	                      				   		  
	                      				   		  for (int j=0; j < resultingArray.length; j++) {
	                      				   			  if (resultingArray[j].equals(choice.optString(0))) {
	                      				   				  selected = j;
	                      				   			  }
	                      				   		  }
	                      				   		  
	                      				   		  
	                      				    	  AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
	                      				    	  builder.setTitle(sub.optString("title"))
	                      				    	         .setSingleChoiceItems(resultingArray, selected, new DialogInterface.OnClickListener() {
	                      				    	             public void onClick(DialogInterface dialog, int which) {
	                      				    	            	 
	                      				    	            	 try {
	                      				    	            		 
	                      				    	            		 // Each tap overwrites index 0, so the array holds
	                      				    	            		 // one value. filters gets it on OK.
	                      				    	            		 choice.put(0, resultingArray[which]);
	                      				    	            		 
	                      								  		} catch (JSONException e) {
	                      								  			Log.v("exception", e.toString());
	                      								  		}
	                      				    	            	 
	                      				    	             }
	                      				    	         })
	                      				    	         .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                      				    	             public void onClick(DialogInterface dialog, int id) {
	                      				    	                 
	                      				    	            	 try {
	                      							  				filters.put(sub.optString("key"), choice);
	                      				    	            	 } catch (JSONException e) {
	                      				    	            		 Log.v("exception", e.toString());
	                      				    	            	 }
	                      				    	                 Log.v("filters", filters.toString());
	                      				    			    	  mylist.clear();
	                      				    			    	  subText.setVisibility(View.VISIBLE);
	                      				    			    	  // The chosen value is shown under the field title.
	                      				    			    	  subText.setText(choice.optString(0));
	                      				    			    	  refresh();
	                      				    	             }
	                      				    	         })
	                      				    	         .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                      				    	             public void onClick(DialogInterface dialog, int id) {
	                      				    	                 
	                      				    	            	 // Cancel drops this field's filter, hides its text
	                      				    	            	 // and reloads.
	                      				    	            	 filters.remove(sub.optString("key"));
	                      				    	            	 Log.v("filters", filters.toString());
	                      				    			    	  mylist.clear();
	                      				    			    	  subText.setVisibility(View.GONE);
                      				    			    	  
	                      				    	                  refresh();
	                      				    			    	  
	                      				    	             }
	                      				    	         });
	                      				    	  AlertDialog dialog = builder.create();
	                      				    	  dialog.show();
	                        					
										 }
									}});
	    			   
	    				   
	    					   
	    					   
											
	    			   }
	    			    
	    		   } catch (JSONException e) {
	   				e.printStackTrace();
	   			}
	    		}
	    	   }
    
	  
	  /**
	   * Sends one subscribe request. The checkbox listener sets oid, otype, state, box and
	   * listener before execute.
	   */
	  private class SubscribeTask extends AsyncTask<String, Void, String> {
	    	private ProgressDialog dialog;
	    	
	    	public String oid;
	    	public String otype;
	    	public String state;
	    	public CompoundButton box;
	    	public OnCheckedChangeListener listener;
	    	
	    	@Override
	    	   protected void onPreExecute() {
	    	    	   
	    		// The four-argument show leaves the dialog not cancelable, so back does not
	    		// dismiss it while the request runs.
	    		dialog = ProgressDialog.show(BulletinListActivity.this, "",
                       getString(R.string.loading), false);
	    		dialog.setCanceledOnTouchOutside(false);
	    		super.onPreExecute();
	    	   }

	    	   protected String doInBackground(String... arg0) {
	    	       
	    		   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
	    		   data.add(new BasicNameValuePair("oid", oid));
	    		   data.add(new BasicNameValuePair("otype", otype));
	    		   data.add(new BasicNameValuePair("state", state));
	    		   return loader.sendData("subscribe", data);
	    	   }
	    	   
	    	   
	    	   protected void onPostExecute(String result) {
	    		   
	    		   super.onPostExecute(result);
	    		   
	    		   // Log.v throws on a null message, so a failed request is told before it.
	    		   dialog.dismiss();
	    		   if (isError(result)) {
	    			   showErrorDialog(BulletinListActivity.this, result);
	    			   unsaved(box, state, listener);
	    			   return;
	    		   }
	    		   
	    		   Log.v("result", result);
	    		   
	    		   try {
	 				JSONObject json = new JSONObject(result);
	 				String status = json.getString("status");
	 				
	 				// Only an "error" status shows a message. When the call fails, the checkbox
	 				// goes back.
	 				if (status.equals("error")) {
	 					
	 					AlertDialog.Builder builder = new AlertDialog.Builder(BulletinListActivity.this);
	 					builder.setMessage(json.getString("message"));

						builder.setCancelable(true);
						builder.setNeutralButton(
								getString(R.string.ok),null);
												
						AlertDialog dialog = builder.create();
						dialog.show();
						unsaved(box, state, listener);
	 				}
	 				
	 				if (status.equals("ok")) {
	 					
	 				}
	 			
	 			
	 		} catch (JSONException e) {
	 			// A reply that does not parse, or has no status, also hands the box back to
	 			// unsaved.
	 			e.printStackTrace();
	 			unsaved(box, state, listener);
	 		}
	 		}
	    	   }
}
