/*
 * Collects a delivery address and contact phone on one screen. Addresses are stored as a JSON
 * array string in default shared preferences, and the screen either saves an address or also
 * places the basket as an order. The intent extra "mode" picks the case: an index of zero or more
 * edits that saved address, -1 adds it and sends the order, and any other negative value only adds
 * it. sendClick checks the phone, writes the address list back, and for -1 starts SendTask, which
 * posts the basket, address fields, change amount and delivery time and shows the server's answer.
 * The change and delivery-time choices live in static fields that dialog callbacks and the nested
 * time picker fragment update and the buttons then display.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class OrderAddAddress extends BaseActivity {

	private ShopBasket basket;
	private PhonesManager pm;
	/**
	 * Order total read from the intent extra "total", 0 if absent; change() offers bills rounded
	 * up from it.
	 */
	private long total;
	/**
	 * Read once in onCreate; -1 when the extra is missing, which is the send-order case.
	 */
	private int mode;
	/**
	 * Static, so the static TimePickerFragment sees them; onCreate resets them for each new
	 * instance of this screen.
	 */
	static private String deliveryTime = "Как можно скорее";
	static private String changeFrom = "Есть без сдачи";
	private SharedPreferences pref;
	/**
	 * Saved addresses in list order; index mode refers into it. Loaded from the "addressDB"
	 * preference, defaulting to an empty array "[]", and written back whole after each edit,
	 * delete or save.
	 */
	private JSONArray addressDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressadd);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		deliveryTime = "Как можно скорее";
		changeFrom = "Есть без сдачи";
		basket = new ShopBasket(this);
		pm = new PhonesManager(this);
		total = getIntent().getLongExtra("total",0);
		mode = getIntent().getIntExtra("mode", -1);
		
		String addressDBstr = pref.getString("addressDB", "[]");
		try {
			addressDB = new JSONArray(addressDBstr);
			Log.v("data", "addressDB: "+addressDB.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Edit case: fill the fields from the stored entry and hide the mode1 section. The mode >=
		// 0 branch is the only one that leaves Button03 visible.
		if(mode>=0){
			loadData();
			findViewById(R.id.mode1).setVisibility(View.GONE);
			Button save = (Button) findViewById(R.id.button1);
			save.setText(getString(R.string.save));
		} else {
			findViewById(R.id.Button03).setVisibility(View.GONE);
			EditText phone = (EditText) findViewById(R.id.EditText07);
			// Prefill the contact phone with the first phone PhonesManager returns, if there is
			// one.
			String phones[] = pm.getPhones();
			if(phones.length>0){
				phone.setText(phones[0]);
			}
			// Negative modes other than -1 save an address without ordering, so they get the save
			// label too.
			if(mode!=-1){
				findViewById(R.id.mode1).setVisibility(View.GONE);
				Button save = (Button) findViewById(R.id.button1);
				save.setText(getString(R.string.save));
			}
		}
	}
	
	public void loadData(){
		EditText street = (EditText) findViewById(R.id.EditText03);
		EditText building = (EditText) findViewById(R.id.EditText01);
		EditText entrance = (EditText) findViewById(R.id.EditText02);
		EditText code = (EditText) findViewById(R.id.EditText05);
		EditText floor = (EditText) findViewById(R.id.EditText06);
		EditText apt = (EditText) findViewById(R.id.EditText04);
		EditText phone = (EditText) findViewById(R.id.EditText07);
		EditText customer = (EditText) findViewById(R.id.editText5);
		
		JSONObject address = addressDB.optJSONObject(mode);
				
		// Each field falls back to optString's empty string when its key is absent from the stored
		// entry.
		street.setText(address.optString("street"));
		building.setText(address.optString("building"));
		entrance.setText(address.optString("entrance"));
		code.setText(address.optString("code"));
		floor.setText(address.optString("floor"));
		apt.setText(address.optString("apt"));
		phone.setText(address.optString("phone"));
		customer.setText(address.optString("customer"));
	}
	
	public void deleteClick(View v){
		// Rebuilds the array without entry mode, commits it synchronously, and reports RESULT_OK
		// so the caller can react.
		addressDB = remove(mode, addressDB);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("addressDB", addressDB.toString());
		edit.commit();
		setResult(Activity.RESULT_OK,null);
		finish();		
	}
	
	/**
	 * Returns a new array rather than changing from. Entries that are not JSON objects are dropped
	 * by asList first, then the object at idx of that list is removed. An idx outside the list
	 * throws IndexOutOfBoundsException from ArrayList.remove.
	 */
	public static JSONArray remove(int idx, JSONArray from) {
	    List<JSONObject> objs = asList(from);
	    objs.remove(idx);

	    JSONArray ja = new JSONArray();
	    for (JSONObject obj:objs) {
	        ja.put(obj);
	    }

	    return ja;
	}

	/**
	 * Copies only the object entries, keeping their order; null and non-object entries are
	 * skipped, so the result can be shorter than ja.
	 */
	public static List<JSONObject> asList(JSONArray ja) {
	    int len = ja.length();
	    ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        final JSONObject obj = ja.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	    }
	    return result;
	}

	
	public void sendClick(View v){

		EditText street = (EditText) findViewById(R.id.EditText03);
		EditText building = (EditText) findViewById(R.id.EditText01);
		EditText entrance = (EditText) findViewById(R.id.EditText02);
		EditText code = (EditText) findViewById(R.id.EditText05);
		EditText floor = (EditText) findViewById(R.id.EditText06);
		EditText apt = (EditText) findViewById(R.id.EditText04);
		EditText phone = (EditText) findViewById(R.id.EditText07);
		EditText customer = (EditText) findViewById(R.id.editText5);
		
		String phoneStr = phone.getText().toString();
		
		// The phone must be exactly 12 characters and start with "+7", for example "+79991234567".
		if(phoneStr.length()!=12){
			AlertDialog.Builder msg = new AlertDialog.Builder(v.getContext());
			msg.setMessage(getString(R.string.orderaddaddress_1));
			msg.setPositiveButton(getString(R.string.ok), null);
			msg.create().show();			
		} else {
			if(!phoneStr.startsWith("+7")){
				AlertDialog.Builder msg = new AlertDialog.Builder(v.getContext());
				msg.setMessage(getString(R.string.orderaddaddress_2));
				msg.setPositiveButton(getString(R.string.ok), null);
				msg.create().show();	
			} else {
		
				// Only a valid phone reaches this point. The address object is stored before any
				// network call, so it is kept even if sending later fails.
				JSONObject address = new JSONObject();
				try {
					address.put("street", street.getText().toString());
					address.put("building", building.getText().toString());
					address.put("entrance", entrance.getText().toString());
					address.put("code", code.getText().toString());
					address.put("floor", floor.getText().toString());
					address.put("apt", apt.getText().toString());
					address.put("phone", phone.getText().toString());
					address.put("customer", customer.getText().toString());
					// Editing replaces the entry at index mode in place. Every other mode appends,
					// including -1, so each placed order also adds a saved address.
					if(mode>=0){
						addressDB.put(mode, address);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("addressDB", addressDB.toString());
						edit.commit();
					} else {
						addressDB.put(address);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("addressDB", addressDB.toString());
						edit.commit();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// Only -1 places an order; edits and plain saves just return RESULT_OK.
				if(mode==-1){
					SendTask st = new SendTask();
					st.execute();
				} else {
					setResult(Activity.RESULT_OK,null);
					finish();
				}
			}
		}
	}

	/**
	 * Offers change amounts: the total rounded up to the next multiple of 5000, 1000, 500 and 100.
	 * It skips a multiple that equals the total and any amount whose formatted text is already
	 * listed. For total 4600 the steps give 5000, 5000, 5000 and 4700, so the list is 5000 and
	 * 4700. For total 0 every step matches and the list is empty.
	 */
	public void change(View v){
		final List<String> items = new ArrayList<String>();
		double avg;
		// total is a long, so dividing by 5000. gives a fractional quotient that ceil rounds up.
		avg = total/5000.;
		if( java.lang.Math.ceil(avg)*5000. != total){
			String ch = String.format(getString(R.string.currency_short2),(java.lang.Math.ceil(avg)*5000.));
			if(!items.contains(ch)){
				items.add(ch);
			}
		}
		avg = total/1000.;
		if( java.lang.Math.ceil(avg)*1000. != total){
			String ch = String.format(getString(R.string.currency_short2),(java.lang.Math.ceil(avg)*1000.));
			if(!items.contains(ch)){
				items.add(ch);
			}
		}
		avg = total/500.;
		if( java.lang.Math.ceil(avg)*500. != total){
			String ch = String.format(getString(R.string.currency_short2),(java.lang.Math.ceil(avg)*500.));
			if(!items.contains(ch)){
				items.add(ch);
			}
		}
		avg = total/100.;
		if( java.lang.Math.ceil(avg)*100. != total){
			String ch = String.format(getString(R.string.currency_short2),(java.lang.Math.ceil(avg)*100.));
			if(!items.contains(ch)){
				items.add(ch);
			}
		}
		final String[] stringArray = items.toArray(new String[items.size()]);
		AlertDialog.Builder msg = new AlertDialog.Builder(v.getContext());
		msg.setTitle(getString(R.string.change_from));
		msg.setItems(stringArray, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // The chosen text goes into the static changeFrom and is later sent as the
		        	   // money field.
		        	   changeFrom = items.get(which);
		        	   updateChangeFrom();
		           }
		    });
		msg.create().show();
	}
	
	/**
	 * Sends the order off the UI thread, with a progress dialog shown until the reply arrives. The
	 * reply string is first checked with isError, then parsed as JSON.
	 */
	private class SendTask extends AsyncTask <String, Void, String>{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {			
			dialog = ProgressDialog.show(OrderAddAddress.this, "", getString(R.string.loading), false);
			// Touches outside the progress dialog do not close it while the request runs.
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			JSONObject b = null;
			try {
				b = basket.getBasket();
			} catch (JSONException e){
				e.printStackTrace();
			}
			// The phone pair comes from PhonesManager's first phone and is omitted if it has none.
			// The contact number typed on this screen goes separately as phonecontact.
			String phones[] = pm.getPhones();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			if(phones.length>0){
				data.add(new BasicNameValuePair("phone", phones[0]));
			}
			data.add(new BasicNameValuePair("items", b.toString()));
			

			EditText street = (EditText) findViewById(R.id.EditText03);
			EditText building = (EditText) findViewById(R.id.EditText01);
			EditText entrance = (EditText) findViewById(R.id.EditText02);
			EditText code = (EditText) findViewById(R.id.EditText05);
			EditText floor = (EditText) findViewById(R.id.EditText06);
			EditText apt = (EditText) findViewById(R.id.EditText04);
			EditText phone = (EditText) findViewById(R.id.EditText07);
			EditText customer = (EditText) findViewById(R.id.editText5);

			data.add(new BasicNameValuePair("street", street.getText().toString()));
			data.add(new BasicNameValuePair("building", building.getText().toString()));
			data.add(new BasicNameValuePair("entrance", entrance.getText().toString()));
			data.add(new BasicNameValuePair("code", code.getText().toString()));
			data.add(new BasicNameValuePair("floor", floor.getText().toString()));
			data.add(new BasicNameValuePair("apt", apt.getText().toString()));
			data.add(new BasicNameValuePair("phonecontact", phone.getText().toString()));			
			data.add(new BasicNameValuePair("customer", customer.getText().toString()));
			// money and time carry the static changeFrom and deliveryTime: either their defaults
			// from onCreate or what the dialogs set.
			data.add(new BasicNameValuePair("money", changeFrom));			
			data.add(new BasicNameValuePair("time", deliveryTime));
			// The string returned by loader.sendData for "buy2" is passed to onPostExecute.
			return loader.sendData("buy2", data);
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			if (isError(jsonstring)) {
				showErrorDialog(OrderAddAddress.this, jsonstring);
				return;
			}
			try {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						OrderAddAddress.this);
				JSONObject json = new JSONObject(jsonstring);
				String status = json.getString("status");
				// On status ok the success message is shown and basket.init() is called. On error
				// the server's message field is shown, and any other status leaves the dialog
				// without a message. In each case the OK button finishes the activity.
				if (status.equals("ok")) {
					builder.setMessage(getString(R.string.successorder_msg));
					basket.init();
				}
				if (status.equals("error")) {
					builder.setMessage(json.getString("message"));
				}
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without a status tells nothing of the order.
				showErrorDialog(OrderAddAddress.this, jsonstring);
			}
		}
	}

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Starts the picker 40 minutes from now, carrying into the hour. For example, 13:35
         * becomes 14:15, and 23:35 becomes 0:15 with no minimum.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Default to the current time plus 40 minutes
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            if(minute + 40 >= 60){
            	hour = (hour + 1) % 24;
            	minute = minute + 40 - 60;
            } else {
            	minute = minute + 40;
            }
            // Create a new instance of TimePickerDialog and return it
            RangeTimePickerDialog dialog = new RangeTimePickerDialog(getActivity(), this, hour, minute,true);
            // The minimum applies only when the chosen day contains the today label and the start
            // hour did not wrap past midnight; for other days any time is allowed.
            if(deliveryTime.contains(getString(R.string.today)) && hour >= c.get(Calendar.HOUR_OF_DAY)){
            	dialog.setMin(hour, minute);
            }
            return dialog;
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		Log.v("data","time set: "+hourOfDay+":"+minute);
    		// Minutes are zero-padded but hours are not, so hour 9 and minute 5 append " 9:05" to
    		// the day label chosen in deliverAt.
    		if(minute<10){
    			deliveryTime = deliveryTime + " " + hourOfDay + ":0" + minute;
    		} else {
    			deliveryTime = deliveryTime + " " + hourOfDay + ":" + minute;    			
    		}
        	// getActivity is cast to this activity, so the fragment must be shown from
        	// OrderAddAddress.
        	OrderAddAddress activity = (OrderAddAddress) getActivity();
        	activity.updateDeliveryTime();
        }
    }
	
	/**
	 * Lists ten days: the today and tomorrow labels, then eight dd.MM.yyyy dates starting two days
	 * from now. Picking one replaces deliveryTime with that label, so earlier picks do not pile
	 * up. It then opens the time picker, which appends the time.
	 */
	public void deliverAt(View v) {
		// Use the Builder class for convenient dialog construction
		final String [] days = new String[]{	getString(R.string.today),
												getString(R.string.tommorow),
												"",
												"",
												"",
												"",
												"",
												"",
												"",
												""};
		Date now = new Date();
		// Two days in milliseconds, 172,800,000, still fits in int arithmetic.
		now.setTime( now.getTime() + 1000*60*60*24*2 );
		for(int i=2;i<10;i++){
			days[i] = "" + android.text.format.DateFormat.format("dd.MM.yyyy", now);
			// Each pass advances one day, so slots 2 to 9 cover day +2 through day +9.
			now.setTime( now.getTime() + 1000*60*60*24 );
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delivery_date_select));
		builder.setCancelable(true);
		
		builder.setItems(days, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deliveryTime = days[which];
				updateDeliveryTime();
				// Let the user pick the delivery time next
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getSupportFragmentManager(), "timePicker");
			}
		});

		// Create the AlertDialog object and show it
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Button02 shows the delivery choice; called after each day pick and again after the time is
	 * appended.
	 */
	public void updateDeliveryTime() {
		Button text = (Button) findViewById(R.id.Button02);
		text.setText(deliveryTime);
	}
	
	/**
	 * Button01 shows the change amount chosen in change().
	 */
	public void updateChangeFrom() {
		Button text = (Button) findViewById(R.id.Button01);
		text.setText(changeFrom);
	}
}
