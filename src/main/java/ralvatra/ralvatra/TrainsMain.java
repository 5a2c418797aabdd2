/*
 * Searches trains between two stations for a chosen day and lists them; picking a row opens
 * TrainDetail with that train's uid. StationsTask loads the station list once, then wires both
 * AutoCompleteTextViews to one shared adapter whose VenueFilter matches titles and can pick a
 * station by itself when only one matches. Choosing a station or a day updates fromEsr, toEsr or
 * whenStr and calls refresh, which starts a LoadTask that posts getRasp and replaces the segment
 * array shown by TrainsListAdapter. A request is only sent once both station codes are set.
 */
package ralvatra.ralvatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainsMain extends BaseActivity {
	
	/**
	 * Holds the segments currently shown; the item click listener reads positions from this field,
	 * so LoadTask replaces it and the adapter's array together.
	 */
	private JSONArray data = new JSONArray();
	ListView lv;
	TrainsListAdapter adapter;
	/**
	 * Created by StationsTask once stations arrive and shared by both station fields; it starts
	 * empty and receives entries only through VenueFilter.publishResults.
	 */
	ArrayAdapter<JSONObject> searchAdapter;
	/**
	 * Appended to by StationsTask and read by VenueFilter; an empty constraint returns this list
	 * itself as the filter result.
	 */
	private List<JSONObject> stations = new ArrayList<JSONObject>();
	private LoadTask lt;
	/**
	 * Set when the latest load has delivered its result; onRestart loads again while it is not.
	 */
	private boolean loaded = false;
	/**
	 * Station codes sent as from and to; fromEsr starts from Config while toEsr starts null, which
	 * is why only the to-side comparisons check for null.
	 */
	private String fromEsr,toEsr;
	/**
	 * Date parameter in yyyy-MM-dd form; an empty string means no date is sent with the request.
	 */
	private String whenStr;
	/**
	 * Read by LoadTask.onPreExecute to skip the progress dialog; it is not reset after a load, so
	 * later refreshes such as date changes follow the value last set by a station choice.
	 */
	private boolean silentRefresh = false;
	/**
	 * 0 while the from field was last edited and 1 for the to field; the text watchers set it and
	 * the single-match handler in VenueFilter reads it.
	 */
	private int currentType = 0;
	

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.trainsmainlayout);
        setTitle(getIntent().getStringExtra("title"));
        
        lv = (ListView)findViewById(R.id.emptylinear);  
        adapter = new TrainsListAdapter(data, this);
        lv.setAdapter(adapter);
        
        StationsTask st = new StationsTask();
        st.execute();
        
        final AutoCompleteTextView fromV = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
        fromEsr = Config.trainsEsr;
        fromV.setText(Config.appCityName);
        
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        RadioGroup when = (RadioGroup)findViewById(R.id.segment_text);
        whenStr = dateFormat.format(new Date());
        when.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View radioButton = group.findViewById(checkedId);
		        int idx = group.indexOfChild(radioButton);
		        Calendar calendar = Calendar.getInstance();
		        // Button index 0 is today, 1 tomorrow, 2 any day (empty whenStr) and 3 opens the
		        // date picker, whose callback sets whenStr and refreshes.
		        if(idx == 0){
		        	whenStr = dateFormat.format(calendar.getTime());
		        	refresh();
		        }else if(idx == 1){
		        	// Adding to DAY_OF_YEAR carries into the next month or year, so the last day
		        	// of a month becomes the first of the next.
		        	calendar.add(Calendar.DAY_OF_YEAR, 1);
		        	whenStr = dateFormat.format(calendar.getTime());
		        	refresh();
		        }else if(idx == 2){
		        	whenStr = "";
		        	refresh();
		        }else if(idx == 3){
		        	showDialog(1);
		        }
		        Log.v("whenStr", idx + " " + whenStr);
			}
		});
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes data directly, which matches the adapter because this list has
            	// no header views.
            	JSONObject sel = data.optJSONObject(position);
				Intent intent = new Intent();
				intent.setClass(TrainsMain.this, TrainDetail.class);
				intent.putExtra("id", sel.optString("uid"));
				startActivity(intent);
            }
        });
                
        // With toEsr still null this load sends nothing and leaves the list empty, unless the
        // intent carries a data extra.
        refresh();
        
        final AutoCompleteTextView to = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView2);
        // The keyboard is forced visible only if the to field accepted focus.
        if(to.requestFocus()){
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
	}
    
    /**
     * Clears loaded before starting so onRestart reloads if this task is cancelled; an earlier
     * task still running is not stopped, and whichever finishes last sets the list.
     */
    public void refresh(){
        loaded = false;
        lt = new LoadTask();
        lt.execute();
    }
    
    @Override
    protected void onStop() {
    	// Cancelling hides any progress dialog through onCancelled and leaves loaded false for
    	// onRestart.
    	if(lt!=null)lt.cancel(true);
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if(!loaded)refresh();
    }
    
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Year, month and day are set together, so no field rolls into the next month.
			Calendar cal = Calendar.getInstance();
			cal.set(year, monthOfYear, dayOfMonth);
			Date sel = cal.getTime();
			whenStr = dateFormat.format(sel);
			
			Log.v("whenStr", whenStr);
			SimpleDateFormat show = new SimpleDateFormat("dd.MM");
			RadioButton rb = (RadioButton)findViewById(R.id.button_four);
			rb.setText(show.format(sel));
			
			refresh();
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {

			Calendar c = Calendar.getInstance();
			// The platform keeps the dialog built on the first showDialog call, so the date limits
			// are those computed at that first opening.
			DatePickerDialog dialog =  new DatePickerDialog(this, myCallBack,c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			DatePicker p = dialog.getDatePicker();
			
			p.setMinDate(c.getTimeInMillis());
			
			// The minimum is read before a month is added, so the picker spans today to the same
			// day next month; Calendar clamps the day when the next month is shorter, so the 31st
			// before a 30-day month gives the 30th.
			c.add(Calendar.MONTH, 1);
			
			p.setMaxDate(c.getTimeInMillis());
			
			return dialog;
		}
		return super.onCreateDialog(id);
	}
    
    private class TrainsListAdapter extends BaseAdapter {
        private JSONArray data = null;
        private Activity activity = null;
        DisplayImageOptions options;

        public TrainsListAdapter(JSONArray d, Activity a) {
            data = d;
            activity = a;
        }

        public void setData(JSONArray d) {
        	data = d;
        	notifyDataSetChanged();
        }

        public int getCount() {
            return data.length();
        }

        public Object getItem(int position) {
        	JSONObject jsonObject = null;
            try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return jsonObject;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            
            try{
            JSONObject post = data.getJSONObject(position);
            if (convertView == null) {
                LayoutInflater vi2 =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi2.inflate(R.layout.trainslistitem,  parent, false);
            }
            
            SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            TextView title = (TextView)vi.findViewById(R.id.textView3);
            TextView description = (TextView)vi.findViewById(R.id.textView4);
            TextView start = (TextView)vi.findViewById(R.id.textView1);
            TextView end = (TextView)vi.findViewById(R.id.textView2);
            TextView price = (TextView)vi.findViewById(R.id.textView5);	
            TextView time = (TextView)vi.findViewById(R.id.textView6);
            
            title.setText(post.getString("title"));
            description.setText(post.getString("days"));
            
            if(post.has("duration")){
            	// duration is parsed as a float and truncated for the string, so 95.9 is shown as
            	// 95.
            	Float timeVal = new Float(post.getString("duration"));
            	time.setText(String.format(getString(R.string.trainsmain_1),timeVal.intValue()));
            }else{
            	time.setText("");
            }
            
            if(post.has("tariff")){
            	Float priceVal = new Float(post.getString("tariff"));
            	price.setText(String.format(getString(R.string.currency_short2),priceVal.floatValue()));
            }else{
            	price.setText("");
            }
            
            // Departure strings shorter than six characters, such as "08:15", are shown as given;
            // longer ones are parsed as yyyy-MM-dd HH:mm and reduced to HH:mm. A JSON or parse
            // failure skips the rest, leaving the recycled row's earlier values.
            if(post.getString("departure").length()<6){
            	start.setText(post.getString("departure"));
            	end.setText(post.getString("arrival"));
            }else{
            	Date arrival = dateFormat.parse(post.getString("arrival"));
                Date departure = dateFormat.parse(post.getString("departure"));
                start.setText(outFormat.format(departure));
                end.setText(outFormat.format(arrival));
            }
            
            }catch(JSONException e){
            	e.printStackTrace();
            }catch(ParseException e){
            	e.printStackTrace();
            }
            return vi;
        }
    }
    
    private class LoadTask extends AsyncTask<Void,Void,String>{
    	
    	private ProgressDialog dialog;
    	
        @Override
        protected void onPreExecute() {
        	// When silent no dialog is created, which is why onCancelled and onPostExecute check
        	// dialog for null.
        	if(!silentRefresh){
	        	dialog = ProgressDialog.show(TrainsMain.this, "", getString(R.string.loading),true,true);
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				TrainsMain.this.finish();
	    			}
	    		});
	        	dialog.setCanceledOnTouchOutside(false);
	            super.onPreExecute();
        	}
        }

        @Override
        protected String doInBackground(Void... params) {
        	String jsondata = "";
        	
        	if (getIntent().getStringExtra("data") != null) {
        		jsondata = getIntent().getStringExtra("data");
        	} else {
        		List<NameValuePair> data = new ArrayList<NameValuePair>(10);
        		// Both codes must be non-empty; otherwise the result stays empty and onPostExecute
        		// leaves the list unchanged.
        		if(fromEsr != null && toEsr != null && fromEsr.length()!= 0 && toEsr.length()!=0){
	        		data.add(new BasicNameValuePair("from", fromEsr));
	        		data.add(new BasicNameValuePair("to", toEsr));
	        		if(whenStr.length()>0)data.add(new BasicNameValuePair("date", whenStr));
	        		jsondata = loader.sendData("getRasp", data);
        		}
        	}
        	        	
	        return jsondata;
        }
        
        @Override
        protected void onCancelled() {
        	if(dialog!=null)dialog.dismiss();
        	super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the task last started by refresh marks the screen loaded; an older task that
            // finishes still replaces the list.
            if(this == lt)loaded = true;
            
			if(dialog!=null)dialog.dismiss();
			
			if (result.length() != 0) {
				try {
					JSONObject json = new JSONObject(result);
								
					data = json.getJSONArray("segment");
					adapter.setData(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
    }
    
    private class StationsTask extends AsyncTask<Void,Void,String>{
    	
    	private ProgressDialog dialog;
    	
        @Override
        protected void onPreExecute() {
        	dialog = ProgressDialog.show(TrainsMain.this, "", getString(R.string.loading),true,true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				TrainsMain.this.finish();
    			}
    		});
        	dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
        	String jsondata = loader.getJSON("getStations", "");
        	       	        	
	        return jsondata;
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
			dialog.dismiss();
			
			try{
				
				// A malformed response or one without station throws here, and the catch then
				// skips all wiring below, leaving both fields without suggestions or selection
				// handlers.
				JSONObject json = new JSONObject(result);
                Log.v("json",""+json);
                JSONArray jArray = json.getJSONArray("station");
                
                if (jArray != null) { 
                   for (int i=0;i<jArray.length();i++){ 
                	  // Entries are appended, so the list holds one copy of each station only
                	  // because this task runs once, from onCreate.
                	  stations.add(jArray.getJSONObject(i));
                   }
                }
                
                searchAdapter = new ArrayAdapter<JSONObject>(TrainsMain.this,R.id.autoCompleteTextView1)
                {
                	private Filter filter;                  
                	
                	@Override
                	public View getView(int position, View convertView, ViewGroup parent) {
						
                		if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.trainsearchitem, parent, false);
                        }
                		TextView title = (TextView)convertView.findViewById(R.id.textview);
                        JSONObject venue = getItem(position);
                        // The station object is stored as the row's tag; the item click handlers
                        // below read the selection back from it.
                        convertView.setTag(venue);
                        
                        try{
                        	title.setText(venue.getString("title"));
                        }catch(JSONException e){
                        	
                        }
						return convertView;
					}
                    
                	@Override
                    public Filter getFilter()
                    {
                		// One VenueFilter per adapter, created on first use and reused for both
                		// fields.
                		if (filter == null) {
                			filter = new VenueFilter();
                        }
                        
                        return filter;
                    }
                };
                
                final AutoCompleteTextView from = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
                final AutoCompleteTextView to = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView2);
                
                from.setAdapter(searchAdapter);
                to.setAdapter(searchAdapter);
                
                from.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						// Marks the from field as the one being edited, so a single filter match
						// updates fromEsr; setText calls from code fire this as well.
						currentType = 0;
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
                
                to.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						// Same for the to field, so a single match updates toEsr.
						currentType = 1;
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
                
                // Tapping a field clears its text so a new station name can be typed.
                View.OnClickListener cleaner = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((AutoCompleteTextView)v).setText("");
					}
				};
				
				to.setOnClickListener(cleaner);
				from.setOnClickListener(cleaner);
                
                from.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	JSONObject item = (JSONObject)view.getTag();
                    	from.setText(item.optString("title"));
                    	// Reloads with the progress dialog only when the code changes; setText
                    	// above can re-run the filter, and if that finds this station as its only
                    	// match the same comparison stops a second load.
                    	if (!fromEsr.equals(item.optString("esr"))){
                    		fromEsr = item.optString("esr");
                    		silentRefresh = false;
                    		refresh();
                    	}
                    }
                });
                
                to.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	JSONObject item = (JSONObject)view.getTag();
                    	to.setText(item.optString("title"));
                    	// toEsr is null until a first choice, so any station counts as a change
                    	// then.
                    	if (toEsr == null || !toEsr.equals(item.optString("esr"))){
                    		toEsr = item.optString("esr");
                    		silentRefresh = false;
                    		refresh();
                    	}
                    }
                });
                
                
			}catch(Exception e){
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Filters the station list by title for the shared adapter; performFiltering runs on the
     * Filter's worker thread and publishResults on the UI thread.
     */
    private class VenueFilter extends Filter
    {
    	public int type = 0;
    	
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            Log.v("const",""+constraint);
            List<JSONObject> list = stations;

            FilterResults result = new FilterResults();
            String substr = null;
            
            if (constraint != null){
            	substr = constraint.toString().toLowerCase();
            }
            
            // If there's nothing to filter on, return the original data for your list
            if(substr == null || substr.length() == 0)
            {
                result.values = list;
                result.count = list.size();
            }
            else
            {
                ArrayList<JSONObject> retList = new ArrayList<JSONObject>();
                
                for (JSONObject venue : list){
                	try{
                    // Case-insensitive substring match, so "ab" keeps "Abc" and "Cab" but not
                    // "Acb"; stations without a title are skipped.
                    if(venue.getString("title").toLowerCase().contains(substr)){
                        retList.add(venue);
                    }
                	}catch(JSONException e){
                		
                	}
                }

                result.values = retList;
                result.count = retList.size();
                
                // A single match selects that station for the field being edited and reloads without a progress dialog;
                // this runs on a worker thread, so the selection is handed to the UI thread
                if(retList.size()==1){
                	final JSONObject item = retList.get(0);
                	runOnUiThread(new Runnable() {
                		@Override
                		public void run() {
                			Log.v("TYPE", "C:"+currentType);
                			// currentType is read when the runnable runs on the UI thread, so it
                			// names the field edited last at that moment.
                			if(currentType == 0){
                				if (!fromEsr.equals(item.optString("esr"))){
                					fromEsr = item.optString("esr");
                					silentRefresh = true;
                					refresh();
                				}
                			}else{
                				if (toEsr == null || !toEsr.equals(item.optString("esr"))){
                					toEsr = item.optString("esr");
                					silentRefresh = true;
                					refresh();
                				}
                			}
                		}
                	});
                }
            }
            
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
        	// The adapter is cleared first, so a filter with no matches leaves no suggestions.
        	searchAdapter.clear();
            if (results.count > 0)
            for (JSONObject o : (ArrayList<JSONObject>)results.values){
            	searchAdapter.add(o);
            }
        }
    }

}
