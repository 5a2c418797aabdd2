/*
 * Runs the checkout screen, where the customer picks an address, a delivery day and time, and the
 * banknote to pay with, then places the order. onCreate starts LoadTask, which fetches server
 * presets, and then builds the list from the saved addresses in the "addressDB" preference. When
 * the presets arrive, initList rebuilds the list with the presets first and the saved addresses
 * after them. selectedAddress indexes that combined order, and every selection starts a PriceTask
 * whose total replaces the local one. SendTask posts the same fields to "buy2". The static
 * deliveryTime and changeFrom are shared with TimePickerFragment and go into both requests.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSelect extends BaseActivity {
	private ShopBasket basket;
	/**
	 * Provides the phone list; the first entry, when there is one, is sent as "phone" in each of
	 * the three requests.
	 */
	private PhonesManager pm;
	/**
	 * Index into the combined list, with -1 meaning nothing is chosen. Values below
	 * addressPresets.length() are presets; higher values point into addressDB at the value minus
	 * that length. For example, with 2 presets and 3 saved addresses, index 3 is addressDB[1].
	 */
	private int selectedAddress = -1;
	/**
	 * Static, so the chosen time and change are visible to the static TimePickerFragment; onCreate
	 * resets them, so they do not carry over into the next checkout.
	 */
	private static String deliveryTime = "Как можно скорее";
	private static String changeFrom = "Есть без сдачи";
	/**
	 * Local total from the "total" extra, or 0 when the extra is missing; it is shown until
	 * serverTotal arrives.
	 */
	private long total;
	private SharedPreferences pref;
	/**
	 * Parsed again from preferences on every initList, so edits made in OrderAddAddress show up
	 * after a rebuild.
	 */
	private JSONArray addressDB;
	/**
	 * Starts empty, so the first initList shows only saved addresses; LoadTask later replaces it
	 * with the server's "data" array.
	 */
	private JSONArray addressPresets;
	/**
	 * An empty string means no server price yet; updatePrice and change fall back to the local
	 * total.
	 */
	private String serverTotal = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressselect);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The statics keep their values across activity instances, so they are reset here before
		// the screen shows them.
		deliveryTime = "Как можно скорее";
		changeFrom = "Есть без сдачи";
		
		basket = new ShopBasket(this);
		pm = new PhonesManager(this);
		
		total = getIntent().getLongExtra("total", 0);		
		
		Log.v("data", "Total: "+total);
				
		addressPresets = new JSONArray();
		
		// Runs asynchronously, so initList below runs first with no presets and runs again when
		// LoadTask finishes.
		LoadTask lt = new LoadTask();
		lt.execute("");
		
		// serverTotal is still empty at this point, so this shows the local total.
		updatePrice();
		
		try {
			initList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always writes the local total first, then overwrites it with the server total once one is
	 * known, so the server figure wins.
	 */
	public void updatePrice()
	{
		TextView tP = (TextView) findViewById(R.id.orderTotal);
		tP.setText(String.format(getString(R.string.orderselect_1), total));
		
		if(serverTotal.length()>0){
			tP.setText(String.format(getString(R.string.orderselect_2), serverTotal));
		}
	}
	
	/**
	 * Rebuilds every row from scratch; row order must match the combined index that
	 * refreshSelectedAddress and the tasks rely on.
	 */
	public void initList() throws JSONException
	{
		String addressDBstr = pref.getString("addressDB", "[]");
		addressDB = new JSONArray(addressDBstr);
		
		Log.v("data", "addressDB: "+addressDB.toString());
		
		// A single saved address is preselected; it sits after the presets in the combined index.
		if(addressDB.length()==1){
			// Uses the current preset count, so when LoadTask rebuilds the list the single saved
			// address stays checked at its new index.
			selectedAddress=addressPresets.length();
		}
		
		final LinearLayout ll = (LinearLayout)findViewById(R.id.addressList);
		// Clears old rows so repeated calls from LoadTask and onActivityResult do not duplicate
		// entries.
		ll.removeAllViews();
		
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        
        
        // Preset rows come first and their index equals their position in addressPresets.
        for (int i = 0; i < addressPresets.length(); i++) {
        	final int c= i;
        	JSONObject item = addressPresets.optJSONObject(i);            
                        
            View V = vi.inflate(R.layout.addressselectitem, ll, false);
            TextView text = (TextView) V.findViewById(R.id.TextView01);
                      
            // orderselect_3 wraps the preset's "address", and a non-empty "additional" is appended
            // on a new line.
            String address = String.format(getString(R.string.orderselect_3), item.optString("address"));
            if(item.optString("additional").length()>0){
            	address += "\n"+item.optString("additional");
            }
            
            text.setText(address);
            
            ImageView pencil = (ImageView)V.findViewById(R.id.ImageView02);
            // Presets cannot be edited, so the pencil is hidden; INVISIBLE still keeps its space
            // in the row layout.
            pencil.setVisibility(View.INVISIBLE);
                                    
            V.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedAddress=c;
					refreshSelectedAddress();
				}
			});
            
            ll.addView(V);
		}
                
        for (int i = 0; i < addressDB.length(); i++) {
        	final int c= i;
        	JSONObject item = addressDB.optJSONObject(i);            
                        
            View V = vi.inflate(R.layout.addressselectitem, ll, false);
            TextView text = (TextView) V.findViewById(R.id.TextView01);
            
            // Builds "customer\nstreet building[ - apt]\n". Each non-empty entrance, floor, code
            // and phone is then folded in through its format string, with the text so far as the
            // first argument. For example, customer "A", street "Lenina", building "5", apt "12"
            // gives "A\nLenina 5 - 12\n" before any extras.
            String address = item.optString("customer", getString(R.string.orderselect_4))+"\n";
            address += item.optString("street")+" "+item.optString("building");
            if(item.optString("apt").length()>0){
            	address += " - "+item.optString("apt");
            }
            address += "\n";
            if((item.optString("entrance").length()>0)){
            	address = String.format(getString(R.string.orderselect_5), address, item.optString("entrance"));
            }
            if((item.optString("floor").length()>0)){
            	address = String.format(getString(R.string.orderselect_6), address, item.optString("floor"));
            }
            if((item.optString("code").length()>0)){
            	address = String.format(getString(R.string.orderselect_7), address, item.optString("code"));
            }
            if((item.optString("phone").length()>0)){
            	address = String.format(getString(R.string.orderselect_8), address, item.optString("phone"));
            }
            
            
            text.setText(address);
           
            ImageView pencil = (ImageView)V.findViewById(R.id.ImageView02);
            
            // Editing passes the addressDB index rather than the combined index; request code 1
            // makes onActivityResult rebuild the list.
            pencil.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				    Intent intent=new Intent();
				    intent.setClass(OrderSelect.this, OrderAddAddress.class);
				    intent.putExtra("mode", c);
				    startActivityForResult(intent, 1);
				}
			});
            
            V.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Adds the preset count so this saved address maps onto its place in the
					// combined list.
					selectedAddress=c+addressPresets.length();
					refreshSelectedAddress();
				}
			});            
            
            ll.addView(V);
		}
        
        // Shows the checkmark and, when something is selected, requests a fresh price.
        refreshSelectedAddress();
	}
	
	public void refreshSelectedAddress()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.addressList);
		
		// Relies on child i of the list being combined index i; with -1 no row matches, so every
		// checkmark is hidden.
		for (int i = 0; i < ll.getChildCount(); i++) {
			ImageView checkmark = (ImageView)ll.getChildAt(i).findViewById(R.id.ImageView01);
			if(i==selectedAddress){
				checkmark.setVisibility(View.VISIBLE);
			} else {
				checkmark.setVisibility(View.INVISIBLE);
			}
		}
		
		// Each selection starts a new PriceTask, so the total shown follows the address that was
		// last chosen.
		if(selectedAddress>=0){
			
			PriceTask pt = new PriceTask();
			pt.execute();
			
			JSONObject item;
			if(selectedAddress>=addressPresets.length()){
				item = addressDB.optJSONObject(selectedAddress-addressPresets.length());
			} else{
				item = addressPresets.optJSONObject(selectedAddress);
			}      	
			 
			TextView time = (TextView) findViewById(R.id.TextView02);
			View payment = findViewById(R.id.payment);
			
			// Only presets carry an "address" key. Selecting a preset hides the payment block and
			// uses orderselect_9 as the time label; a saved address shows payment and the
			// delivery_at label.
			if(item.has("address")){
				payment.setVisibility(View.GONE);     			
				time.setText(getString(R.string.orderselect_9));
			} else{
				payment.setVisibility(View.VISIBLE);
				time.setText(getString(R.string.delivery_at));	
			}		
		}
	}

	public void addAddress(View V){
	    Intent intent=new Intent();
	    intent.setClass(OrderSelect.this, OrderAddAddress.class);
	    // -2 is passed instead of an addressDB index, and onActivityResult rebuilds the list on
	    // return.
	    intent.putExtra("mode", -2);
	    startActivityForResult(intent, 1);
	}
	
	public void change(View V) {
		final List<String> items = new ArrayList<String>();
		// The server's total with delivery, once it has answered, is what the customer pays.
		long total = serverTotal.length() > 0 ? Math.round(Double.parseDouble(serverTotal)) : this.total;
		
		// Offers the total rounded up to the next multiple of 5000, 1000, 500 and 100, in that
		// order. Exact multiples and repeats are skipped. A total of 1230 gives 5000, 2000, 1500
		// and 1300. A total of 4800 gives only 5000: 1000 and 500 round up to that same 5000, and
		// 4800 is already a multiple of 100. A total that is a multiple of 5000, including 0,
		// yields no options.
		double avg = (double)total/5000;
            if (Math.ceil(avg) * 5000 != total) {
            	String ch = String.format(getString(R.string.currency_short2), Math.ceil(avg)*5000);
            	if(!items.contains(ch)){
            		items.add(ch);
            	}
            }
            
            avg = (double)total/1000;
            if (Math.ceil(avg) * 1000 != total) {
            	String ch = String.format(getString(R.string.currency_short2), Math.ceil(avg) * 1000);
            	if(!items.contains(ch)){
            		items.add(ch);
            	}
            }

            avg = (double)total/500;
            if (Math.ceil(avg) * 500 != total) {
            	String ch = String.format(getString(R.string.currency_short2), Math.ceil(avg) * 500);
            	if(!items.contains(ch)){
            		items.add(ch);
            	}
            }

            avg = (double)total/100;
            if (Math.ceil(avg) * 100 != total) {
            	String ch = String.format(getString(R.string.currency_short2), Math.ceil(avg) * 100);
            	if(!items.contains(ch)){
            		items.add(ch);
            	}
            }
            
            String[] stringArray = items.toArray(new String[items.size()]);
            
            AlertDialog.Builder msg = new AlertDialog.Builder(V.getContext());   
            msg.setTitle(getString(R.string.change_from));            
            msg.setItems(stringArray, new DialogInterface.OnClickListener() {		    
			      public void onClick(DialogInterface dialog, int which) {
			    	  // Stored in the static field that PriceTask and SendTask send as "money".
			    	  changeFrom = items.get(which);
			    	  updateChangeFrom();
			      }
            });
            msg.create().show(); 		
	}
	
	public void deliverAt(View V){
		// Ten entries: today, tomorrow, then eight dates formatted dd.MM.yyyy, starting two days
		// from now.
		final String[] days = new String[10];
	    days[0] = getString(R.string.today);
	    days[1] = getString(R.string.tommorow);	    
	    
	    Date now = new Date();
	    // 86400000 ms is one day; 86400000*2 is 172800000, which still fits in an int.
	    now.setTime(now.getTime()+86400000*2);
	    
	    for(int i=2;i<10;i++){
	    	days[i] = ""+DateFormat.format("dd.MM.yyyy", now);	    	
	    	now.setTime(now.getTime()+86400000);
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.delivery_date_select));
	    builder.setCancelable(true);
	    builder.setItems(days, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Choosing a day replaces the whole value with the day label, and the time picker
            	// then appends the time. If the picker is dismissed, only the day remains.
            	deliveryTime = days[which];
            	updateDeliveryTime();
        		DialogFragment newFragment = new TimePickerFragment();
        	    newFragment.show(getSupportFragmentManager(), "timePicker");
            }
        });
	    	    
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}

    public void updateDeliveryTime() {    	
        TextView text = (TextView)findViewById(R.id.textView3);
        text.setText(deliveryTime);
    }

    public void updateChangeFrom() {    	
        TextView text = (TextView)findViewById(R.id.TextView03);
        text.setText(changeFrom);
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        if(arg0==2)
        {
        	Log.v("test", "success");
        }
        
        if(arg0==1)
        {
        	try {
				selectedAddress = -1;
        		initList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    }

	public void sendClick(View V)
	{
	    // An order cannot be sent without a chosen row, so this shows orderselect_10 instead of
	    // starting SendTask.
	    if(selectedAddress==-1){
	    	AlertDialog.Builder msg = new AlertDialog.Builder(V.getContext());
	    	msg.setMessage(getString(R.string.orderselect_10));
	    	msg.setPositiveButton(getString(R.string.ok), null);
	    	msg.create().show();
	    }
	    else {
			SendTask st = new SendTask();
			st.execute();		    	
	    }
	}    
    
	/**
	 * Time picker defaulting to 40 minutes from now. For today the earliest allowed time is that
	 * same moment, unless it falls after midnight.
	 */
	public static class TimePickerFragment extends DialogFragment
	                            implements TimePickerDialog.OnTimeSetListener {
	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current time as the default values for the picker
	        final Calendar c = Calendar.getInstance();
	        // 40 minutes are added with hour wraparound. For example, 14:50 becomes 15:30, and
	        // 23:35 becomes 0:15.
	        int hour = c.get(Calendar.HOUR_OF_DAY);
	        int minute = c.get(Calendar.MINUTE);
	        
	            // Default to 40 minutes from now
	            if(minute+40>=60){
	                hour = (hour + 1) % 24;
	                minute = minute+40-60;
	            } else{
	                minute = minute + 40;
	            }

	        // Create a new instance of TimePickerDialog and return it
	    	RangeTimePickerDialog dialog = new RangeTimePickerDialog(getActivity(), this, hour, minute, true);

	        // The lower bound applies only when the chosen day label is today; after a wrap past
	        // midnight the new hour is smaller than the current one, so no minimum is set.
	        if(deliveryTime.contains(getString(R.string.today)) && hour >= c.get(Calendar.HOUR_OF_DAY))
	        {
	        	dialog.setMin(hour, minute);
	        }
	       
	        return dialog;
	    
	    }
	
	    /**
	     * Appends " H:MM" after the day label, padding minutes to two digits but not hours, so 9
	     * and 5 give " 9:05". getActivity must be an OrderSelect.
	     */
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    	Log.v("data", "time set: "+hourOfDay+":"+minute);
	    	if(minute<10)
	        	deliveryTime += " "+hourOfDay+":0"+minute;
	    	else
	        	deliveryTime += " "+hourOfDay+":"+minute;
	
	    	OrderSelect activity=(OrderSelect)getActivity();
	    	activity.updateDeliveryTime();
	    }
		
	}
	
	/**
	 * Fetches pickup presets for the current basket and first phone, blocking the screen with a
	 * progress dialog until the reply arrives.
	 */
	private class LoadTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			dialog = ProgressDialog.show(OrderSelect.this, "", 
                    getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			
		   JSONObject b = null;
		try {
			b = basket.getBasket();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String[] phones = pm.getPhones();
		
		   List<NameValuePair> data = new ArrayList<NameValuePair>();
		   if(phones.length>0){
			   data.add(new BasicNameValuePair("phone", phones[0]));
		   }
		   data.add(new BasicNameValuePair("items", b.toString()));
			    			   
		   return loader.sendData("getDeliveryPresets", data);
		}
		
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			if (isError(jsonstring)) {
				showErrorDialog(OrderSelect.this, jsonstring);
				return;
			}
			
			try {
			        AlertDialog.Builder builder = new AlertDialog.Builder(OrderSelect.this);
					JSONObject json = new JSONObject(jsonstring);
					Log.v("loaded presets", ""+json);
					
					// A reply without "data" throws, and the catch leaves the existing list as it
					// is.
					addressPresets = json.getJSONArray("data");
					initList();
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Places the order, sending the basket, the selected row's fields and the static money and
	 * time values to "buy2".
	 */
	private class SendTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			dialog = ProgressDialog.show(OrderSelect.this, "", 
                    getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			
		   JSONObject b = null;
		try {
			b = basket.getBasket();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String[] phones = pm.getPhones();
		
		   List<NameValuePair> data = new ArrayList<NameValuePair>();
		   if(phones.length>0){
			   data.add(new BasicNameValuePair("phone", phones[0]));
		   }
		   data.add(new BasicNameValuePair("items", b.toString()));
		   
		   JSONObject item;
		   // Resolves the combined index the same way refreshSelectedAddress does; sendClick
		   // ensures it is not -1.
		   if(selectedAddress>=addressPresets.length()){
			   item = addressDB.optJSONObject(selectedAddress-addressPresets.length());
		   } else{
			   item = addressPresets.optJSONObject(selectedAddress);
		   }
		   
		   // A preset is sent as a pickup, with the self_delivery text as street and the preset's
		   // address in "apt"; the other address fields are left out.
		   if(item.has("address")){
			   data.add(new BasicNameValuePair("street", getString(R.string.self_delivery)));
			   data.add(new BasicNameValuePair("apt", item.optString("address")));
		   } else{
			   data.add(new BasicNameValuePair("street", item.optString("street")));
			   data.add(new BasicNameValuePair("building", item.optString("building")));
			   data.add(new BasicNameValuePair("entrance", item.optString("entrance")));
			   data.add(new BasicNameValuePair("code", item.optString("code")));
			   data.add(new BasicNameValuePair("floor", item.optString("floor")));
			   data.add(new BasicNameValuePair("apt", item.optString("apt")));
		   }
		   
		   // optString gives "" for missing keys, so presets without phone or customer send empty
		   // values.
		   data.add(new BasicNameValuePair("phonecontact", item.optString("phone")));
		   data.add(new BasicNameValuePair("customer", item.optString("customer")));		
		   data.add(new BasicNameValuePair("money", changeFrom));
		   
		   data.add(new BasicNameValuePair("time", deliveryTime));
		   		   
		   return loader.sendData("buy2", data);
		}
		
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			if (isError(jsonstring)) {
				showErrorDialog(OrderSelect.this, jsonstring);
				return;
			}
			
			try {
			        AlertDialog.Builder builder = new AlertDialog.Builder(OrderSelect.this);
					JSONObject json = new JSONObject(jsonstring);
					
					String status = json.getString("status");
					
					// "ok" clears the basket and shows the success message, and "error" shows the
					// server's message. The OK button finishes the activity in both cases.
					if(status.equals("ok"))
					{
						builder.setMessage(getString(R.string.successorder_msg));					
						basket.init();
					}
					
					if(status.equals("error"))
					{
						builder.setMessage(json.getString("message"));
					}
											
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                finish();
				           }
				    });
					
					AlertDialog dialog = builder.create();
					dialog.show();

			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without a status tells nothing of the order.
				showErrorDialog(OrderSelect.this, jsonstring);
			}
		}
	}	
	
	/**
	 * Repeats SendTask's payload to "getDeliveryPrice" without a progress dialog, so price updates
	 * happen silently.
	 */
	private class PriceTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
		   JSONObject b = null;
		try {
			b = basket.getBasket();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String[] phones = pm.getPhones();
		
		   List<NameValuePair> data = new ArrayList<NameValuePair>();
		   if(phones.length>0){
			   data.add(new BasicNameValuePair("phone", phones[0]));
		   }
		   data.add(new BasicNameValuePair("items", b.toString()));
		   
		   JSONObject item;
		   if(selectedAddress>=addressPresets.length()){
			   item = addressDB.optJSONObject(selectedAddress-addressPresets.length());
		   } else{
			   item = addressPresets.optJSONObject(selectedAddress);
		   }
		   
		   if(item.has("address")){
			   data.add(new BasicNameValuePair("street", getString(R.string.self_delivery)));
			   data.add(new BasicNameValuePair("apt", item.optString("address")));
		   } else{
			   data.add(new BasicNameValuePair("street", item.optString("street")));
			   data.add(new BasicNameValuePair("building", item.optString("building")));
			   data.add(new BasicNameValuePair("entrance", item.optString("entrance")));
			   data.add(new BasicNameValuePair("code", item.optString("code")));
			   data.add(new BasicNameValuePair("floor", item.optString("floor")));
			   data.add(new BasicNameValuePair("apt", item.optString("apt")));
		   }
		   
		   data.add(new BasicNameValuePair("phonecontact", item.optString("phone")));
		   data.add(new BasicNameValuePair("customer", item.optString("customer")));		
		   data.add(new BasicNameValuePair("money", changeFrom));

		   data.add(new BasicNameValuePair("time", deliveryTime));
		   
		   return loader.sendData("getDeliveryPrice", data);
		}
		
		protected void onPostExecute(String jsonstring) {
			// A failed price request keeps the local total.
			if (isError(jsonstring)) return;
			
			try {
			        AlertDialog.Builder builder = new AlertDialog.Builder(OrderSelect.this);
					JSONObject json = new JSONObject(jsonstring);
					Log.v("loaded presets", ""+json);
					
					// optString returns "" when "total" is absent, which makes updatePrice keep
					// showing the local total.
					serverTotal = json.optString("total");
					updatePrice();
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	
}
