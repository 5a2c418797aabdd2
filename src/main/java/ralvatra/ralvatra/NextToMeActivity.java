/*
 * Loads a list of places from the server in the background and shows them in a ListView. The query
 * can be a text search, a category near the user, a company's branches or a cinema list. onCreate
 * reads the extras into fields and starts LoadTask. Its onPostExecute builds the rows, the
 * optional search and map headers, and a location listener that re-sorts the same row list by
 * distance. The adapter, comparator and map button all share that one list. onStop removes the
 * location updates and onRestart requests them again.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NextToMeActivity extends BaseActivity {
	
	private String id;
	private String city;
	private ProgressDialog dialog;
	private String extra;
	private String branch;
	private LocationListener listener;
	private LocationManager locationManager;
	private String search;
	private Location currentlocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptylinear);
		
		Intent intent = getIntent();
		extra = getIntent().getStringExtra("extra");
		
		Bundle b = intent.getExtras();
		// With a "search" extra the screen runs a text query; otherwise it lists the category
		// named by "id".
		if (b.containsKey("search")) {
			search = b.getString("search"); 
		}else {
			id = b.getString("id") ;
			Log.v("id","init id:" + id);
		}
		
		
		// An "id" extra is read here even in search mode, so a search can also carry a category
		// that the search header passes on.
		if(intent.hasExtra("id")) {
			id = intent.getStringExtra("id");
		}			
		
		 
		city = intent.getStringExtra("city");
		Log.v("city","city: " + city);
		
		if (b.getString("title")==null) {
			setTitle(getString(R.string.search));
		}else {
			setTitle(b.getString("title"));
		}
		
		// A "branch" extra forces id to "branches", so doInBackground sends the branch and that id
		// to "nexttome" instead of the city.
		if (intent.hasExtra("branch")) {
			branch = intent.getStringExtra("branch");
			id = "branches";
		}
		
		// The string argument is ignored; doInBackground reads only the fields set above.
		LoadTask lt = new LoadTask();
		lt.execute("");
	}
	
	
	@Override
	protected void onStop() {
		// locationManager stays null until a load succeeds, so stopping before then has no updates
		// to remove.
		if (locationManager!=null) {
			locationManager.removeUpdates(listener);
		}
		super.onStop();
	}

	/**
	 * Location updates removed by onStop are requested again when the screen comes back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (locationManager!=null) {
			requestUpdates();
		}
	}

	/**
	 * Registers the one shared listener with every provider, asking for at most one update per 10
	 * seconds and 30 metres. locationManager and listener must both be set first.
	 */
	private void requestUpdates() {
		for(String s:locationManager.getAllProviders()){
			locationManager.requestLocationUpdates(s,10000,30,listener);
		}
	}
	
	/**
	 * Formats a distance in metres in three ranges. For example, 742.6 gives 743 in the first
	 * format. 2345 gives round(23.45)=23, then 23.0/10=2.3 in the second. 23456 gives
	 * round(23.456)=23 in the third.
	 */
	private String convertDistanceToString (float distance) {
		if (distance<1000){
			return String.format(getString(R.string.nexttomeactivity_1), Math.round(distance));
		}else if (distance<10000) {
			return String.format(getString(R.string.nexttomeactivity_2), (float) Math.round(distance/100)/10);
		} else {
			return String.format(getString(R.string.nexttomeactivity_3), Math.round(distance/1000));
		}
	}


	/**
	 * Orders rows by straight-line distance from a fixed location. As a side effect it writes the
	 * formatted distance into each row it compares, which is how rows get the text shown under
	 * their address. A list with a single row is never compared and gets no distance.
	 */
	private class LocationComparator implements Comparator<HashMap<String, String>>{

		private Location loc;
		
		public LocationComparator(Location mylocation) {
			super();
			loc = mylocation;
		}

		@Override
		public int compare(HashMap<String, String> item1,
				HashMap<String, String> item2) {
			// Every row has "lat" and "long", because onPostExecute uses getString for them and
			// drops any entry without them.
			Location loc1 = new Location((String) null);
			loc1.setLatitude(new Double(item1.get("lat")));
			loc1.setLongitude(new Double(item1.get("long")));
			
			Float distance1 =  new Float(loc.distanceTo(loc1));
			item1.put("distance", convertDistanceToString (distance1));
			
			Location loc2 = new Location((String) null);
			loc2.setLatitude(new Double(item2.get("lat")));
			loc2.setLongitude(new Double(item2.get("long")));
			
			Float distance2 =  new Float(loc.distanceTo(loc2));
			item2.put("distance", convertDistanceToString (distance2));
						
			return distance1.compareTo(distance2);
		}
		
	}

	
	/**
	 * Holds the same list object as mylist, so sorting that list in place and calling
	 * notifyDataSetChanged reorders the rows on screen.
	 */
	private class NextToMeAdapter extends BaseAdapter{

		private ArrayList<HashMap<String, String>> data = null;
		private Activity activity = null;
		DisplayImageOptions options;
		
		public NextToMeAdapter(ArrayList<HashMap<String, String>> d,Activity a) {
			data = d;
			activity = a;
					options	 = new DisplayImageOptions.Builder()
								.cacheInMemory()
								.cacheOnDisc()
								.build() 	;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View V, ViewGroup parent) {
			View vi = V;

			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (vi==null) {
				LayoutInflater inflator = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
				vi = inflator.inflate(R.layout.companylist_item, parent,false);
			}

			TextView textv1 = (TextView)vi.findViewById(R.id.text);
			TextView textvsmall = (TextView)vi.findViewById(R.id.smalltext);
			ImageView image = (ImageView)vi.findViewById(R.id.imageView2);
			RatingBar rating = (RatingBar)vi.findViewById(R.id.rating);
			// The rating bar appears only for a non-empty "rating" value and is hidden otherwise.
			if (data.get(position).get("rating")!=null&&data.get(position).get("rating").length()>0) {
				rating.setRating(Float.parseFloat(data.get(position).get("rating")));
				rating.setVisibility(View.VISIBLE);
			}else {
				rating.setVisibility(View.GONE);
			}
			// Any row whose entry had a "yellow" key gets a tinted background; the value itself is
			// never read.
			if (data.get(position).get("yellow")!=null) {
				vi.setBackgroundColor(Color.rgb(249, 245, 221));
			}else{
				vi.setBackgroundColor(Color.WHITE);
			}
			ImageView next = (ImageView) vi.findViewById(R.id.imageView1);
			ImageView lock = (ImageView) vi.findViewById(R.id.imglock);
			CheckBox action = (CheckBox) vi.findViewById(R.id.action);
			// Every branch sets visibility explicitly, and the call listener is cleared, because
			// rows are recycled and would otherwise keep the state from an earlier item.
			action.setVisibility(View.GONE);
			lock.setOnClickListener(null);
			// "locked" takes precedence over "phones", so a locked row shows the lock icon and no
			// call action. The arrow shows only when neither key is present.
			if (data.get(position).containsKey("locked")) {
				next.setVisibility(View.GONE);
				lock.setVisibility(View.VISIBLE);
				lock.setImageResource(R.drawable.the7);
			}else{
				if (data.get(position).containsKey("phones")) {
					next.setVisibility(View.GONE);
					lock.setVisibility(View.VISIBLE);
					lock.setImageResource(R.drawable.call);
					lock.setOnClickListener(new View.OnClickListener() {
						 						
						@Override
						public void onClick(View arg0) {
							 // Uses the first "|"-separated entry and the part after its "@"; for
							 // "a@b|c@d" that is "b", which MyUtils then formats.
							 final String  phone = MyUtils.formatPhoneNumber(data.get(position).get("phones").split("\\|")[0].split("@")[1]);
							AlertDialog.Builder msg = new AlertDialog.Builder(NextToMeActivity.this);
				    		msg.setMessage(phone);
				    		msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									// ACTION_CALL places the call directly instead of opening the
									// dialer.
									intent.setAction(Intent.ACTION_CALL);			
									intent.setData(Uri.parse("tel:"+phone));
									startActivity(intent);									
								}});
				    		msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
				    		
				    		AlertDialog d = msg.create();
				    		
				    		d.show();
				    		
						}
					});
				}else {
					next.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the icon's space, so plain rows line up with rows that show
					// an icon.
					lock.setVisibility(View.INVISIBLE);
				}
			}
			
			
			
			String text2  = data.get(position).get("text");
			
			// "distance" is present only after the first location fix has sorted the list.
			if (data.get(position).containsKey("distance")) {
				text2 = text2 + "\n" + data.get(position).get("distance");
			}
			
			textv1.setText(data.get(position).get("name"));
			textv1.setVisibility(View.VISIBLE);
			textvsmall.setText(text2);
			textvsmall.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			
			return vi;
		}
		
	}
	
	private class LoadTask extends AsyncTask<String, Void, String>{

		
		@Override
		protected void onPreExecute() {
			// Touches outside the dialog do not dismiss it; onPostExecute dismisses it on both the
			// error and the success path.
			dialog = ProgressDialog.show(NextToMeActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String jsondata;
			
			// Search mode sends the city as additionalData with the query. Other modes send the
			// id, plus either the branch or the city.
			if (search!=null) {
				
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
		    	data.add(new BasicNameValuePair("additionalData", city));
		    	data.add(new BasicNameValuePair("query", search));
		    	    		
		    	jsondata = loader.sendData("search", data);
			}else {
			
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
	    	data.add(new BasicNameValuePair("id", id));
	    	
	    	if (branch!=null) {
	    		data.add(new BasicNameValuePair("branch", branch));
	    	}else {
	    		data.add(new BasicNameValuePair("additionalData", city));
	    	}
	    	
	    	// The cinema category goes to "list" with the city as an extra parameter; every other
	    	// id goes to "nexttome".
	    	if (id.equals("cinema")) {
	    		data.add(new BasicNameValuePair("city", city));
		    	jsondata = loader.sendData("list", data);
	    	}else {
	    		jsondata = loader.sendData("nexttome", data);
	    	}
	    	
	    	}
			
			return jsondata;
		}
		
		@Override
		protected void onPostExecute(String jsonstring) {
			
			final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String,String>>();
			
			// On an error nothing else is built: no list, no headers and no location listener.
			if (isError(jsonstring)) {
				showErrorDialog(NextToMeActivity.this, jsonstring);					
				dialog.dismiss();
			}else{
			
				try {
					JSONObject json = new JSONObject(jsonstring);
					// A non-empty "title" in the response replaces the title set in onCreate.
					if (json.optString("title","").length()>0) {
						NextToMeActivity.this.setTitle(json.optString("title"));
					}
					JSONArray data = json.getJSONArray("data");
					for(int i=0; i<data.length(); i++){
					    
					    HashMap<String, String> map = new HashMap<String, String>();
					    JSONObject e = data.getJSONObject(i);
					    
					    // id, title, img, address, lat and long are required. A missing one throws
					    // a JSONException, which is caught below, so entries before it are kept
					    // and the rest are dropped.
					    map.put("id",  e.getString("id").toString());
					    map.put("name",  e.getString("title").toString());
					    map.put("image",  e.getString("img").toString());
					    map.put("text",  e.getString("address").toString());
					    
					    map.put("lat",  e.getString("lat").toString());
					    map.put("long",  e.getString("long").toString());
					    // Optional flags are stored as "yes"; the adapter checks only whether the
					    // key is present.
					    if (e.has("yellow")) {
					    	map.put("yellow",  "yes");
					    }
					    if (e.has("locked")) {
					    	map.put("locked",  "yes");
					    }
					    // An empty "phones" value is not stored, so such rows show the arrow
					    // instead of a call icon.
					    if (e.has("phones")&&e.optString("phones").length()>0) {
					    	map.put("phones",  e.getString("phones").toString());
					    }
					    if (e.has("rating")) {
					    	map.put("rating",  e.optString("rating"));
					    }
					         
					    mylist.add(map);
					    
					}
				} catch (Exception e) {
					e.printStackTrace();
				}		
				      
			
			
				ListView lv = (ListView) findViewById(R.id.emptylinear);
				
				final BaseAdapter adapter = new NextToMeAdapter(mylist,NextToMeActivity.this);
				Log.v("id", "id:" + id);
				// The search header is added before the map header, so it sits at the top of the
				// list.
				if (extra!=null && extra.equals("search")) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
					View V = vi.inflate(R.layout.searchlayout, lv,false);
					
					final EditText s = (EditText)V.findViewById(R.id.editText1);
					s.setImeActionLabel(getString(R.string.find), KeyEvent.KEYCODE_ENTER);
					s.setHint(getString(R.string.search_in_this_place));
					// Any editor action opens ItemListActivity with the typed text and the current
					// category id, whatever the action code.
					s.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			            public boolean onEditorAction(TextView v, int actionId,
			                    KeyEvent event) {
			            	Log.v("enter", "test");
			                	Intent intent = new Intent();
								intent.setClass(NextToMeActivity.this, ItemListActivity.class);
				                intent.putExtra("search",v.getText().toString());
				                intent.putExtra("category", id);						
			                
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
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {	
							// The clear button is visible only while the field has text.
							if (s.length()>0) {
								cleartext.setVisibility(View.VISIBLE);
							}else{
								cleartext.setVisibility(View.INVISIBLE);
							}
							
						}
					});
					lv.addHeaderView(V);
				}
				
				// && binds tighter than ||, so this is (a non-null id other than "all") or search
				// mode.
				if(id!=null&&!id.equals("all")||search!=null) {
					
					LinearLayout ll = new LinearLayout(NextToMeActivity.this);
					ll.setBackgroundColor(Color.WHITE);
		        	
					float scale = NextToMeActivity.this.getResources().getDisplayMetrics().density;
		        	
		        	Button showonmap = new Button(NextToMeActivity.this);
		        	showonmap.setText(getString(R.string.showonmap));
		        	showonmap.setBackgroundResource(R.drawable.button_background);
		        	LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        	c.setMargins((int) scale*10, (int) scale*10, (int) scale*10, (int) scale*10);
		        	showonmap.setLayoutParams(c);	   
		        	showonmap.setOnClickListener(new View.OnClickListener() {
		        		@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(NextToMeActivity.this, ShowOnMapActivity.class);
							Bundle b = new Bundle();
			                // The whole row list is passed to the map screen, including any
			                // distances set so far. The device position is added only once a fix
			                // has arrived.
			                b.putSerializable("data", mylist);
			                if (currentlocation!=null) {
			                	b.putDouble("longtitude", currentlocation.getLongitude());
				                b.putDouble("latitude", currentlocation.getLatitude());
							}
			               
			                
			                intent.putExtras(b);
							startActivity(intent);						
						}
					});
		        	ll.addView(showonmap);
		        	
		        	lv.addHeaderView(ll);
					
					
				}
				 
				// Both headers are added before setAdapter, which older Android versions require.
				lv.setAdapter(adapter);
			    lv.setTextFilterEnabled(true);
			    dialog.dismiss();
			    
			    //for location
			    locationManager = (LocationManager) getApplicationContext()
		                .getSystemService(LOCATION_SERVICE);
		        // Define a listener that responds to location updates
		        listener = new LocationListener() {
		            @Override
		            public void onStatusChanged(String provider, int status, Bundle extras) {
		            }

		            @Override
		            public void onProviderEnabled(String provider) {
		            }

		            @Override
		            public void onProviderDisabled(String provider) {
		            }

		            @Override
		            public void onLocationChanged(Location location) {
		                // Each fix is stored for the map button, and the list is re-sorted in
		                // place so the nearest place comes first.
		                currentlocation = location;
		                Collections.sort(mylist, new LocationComparator(location));
		                Log.v("sorted", "" + mylist.toString());
		                adapter.notifyDataSetChanged();
		                
		            }
		        };
	            requestUpdates();
	            
			    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v, int position,
							long id) {
						// getItemAtPosition goes through the header-wrapping adapter, so positions
						// count the headers and clicking a header row returns the header's item
						// (null), which opens nothing.
						HashMap<String, String> item = (HashMap<String, String>) adapter.getItemAtPosition(position);
						if (item == null) return;
						// The clicked row's server id and name become the id and title of the
						// ItemActivity that opens.
						String positionid = item.get("id");
						Intent intent = new Intent();
						intent.setClass(NextToMeActivity.this, ItemActivity.class);
						Bundle b = new Bundle();
						b.putString("id", positionid);
		                b.putString("title", item.get("name"));
						intent.putExtras(b);

						startActivity(intent);
					}				
				});		        
			    
			    super.onPostExecute(jsonstring);
			}
		}	
	}	
	
	
	

}
