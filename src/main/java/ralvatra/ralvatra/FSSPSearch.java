/*
 * Runs a search screen whose mode comes from the "type" intent extra: 0 is a person form (first
 * name, last name, patronymic, birthday), 1 a company form, 2 a number form, and 4 reruns a search
 * for a "sid" extra at once. submit2 checks the fields the mode requires, then starts SendTask,
 * which posts them with the mode and the first known phone to "getrssp". SendTask routes the
 * reply: one result opens FSSPItem, several open FSSPList, and none offer a subscription toggle
 * through SubscribeTask. The person form's values live in default SharedPreferences under "fssp";
 * onCreate restores them and onStop saves them in mode 0. Mode 0 also loads an inline ad through
 * LoadTask on start.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FSSPSearch extends BaseActivity {
	/**
	 * Holds the saved person-form values parsed from the "fssp" preference, under the keys
	 * firstname, lastname, patronymic and birthday.
	 */
	JSONObject fssp;
	/**
	 * Read from the intent once; onCreate, submit2, onStop and SendTask all branch on it, and
	 * values other than 0, 1, 2 and 4 get no layout.
	 */
	int type = 0;
	/**
	 * Sent to the server only in mode 4.
	 */
	String sid = "";
	/**
	 * Assigned only in modes 0 and 4, which covers the mode 0 save in onStop that uses it.
	 */
	SharedPreferences prefs;
	private PhonesManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 0);
		pm = new PhonesManager(this);
		if(type == 0 || type == 4){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			try {
				// A missing preference falls back to "{}", so on first run optString below yields
				// empty strings.
				fssp = new JSONObject(prefs.getString("fssp", "{}"));
			} catch (JSONException e1) {}

			setContentView(R.layout.fsspsearch);		
			final EditText firstname = (EditText) findViewById(R.id.editText1);
			final EditText lastname = (EditText) findViewById(R.id.editText2);
			final EditText birthday = (EditText) findViewById(R.id.editText4);
			// The birthday is filled through the date picker: gaining focus opens managed dialog
			// 1, and onDateSet clears focus again, so the next tap refocuses the field and reopens
			// the picker.
			birthday.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						showDialog(1);
					}			
				}
			});
			
			final EditText patronymic = (EditText) findViewById(R.id.editText3);
			// The keyboard search action on the last field submits the same way as the on-screen
			// button.
			patronymic.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if(actionId == EditorInfo.IME_ACTION_SEARCH){
						submit2(null);
						handled = true;
					}
					return handled;
				}
			});

			// The watchers are attached before the saved values are set below, so afterTextChanged
			// runs for restored text and shows the clear buttons of fields that are not empty.
			initClearButton(firstname);
			initClearButton(lastname);
			initClearButton(patronymic);
			initClearButton(birthday);
			
			
			firstname.setText(fssp.optString("firstname"));
			lastname.setText(fssp.optString("lastname"));
			patronymic.setText(fssp.optString("patronymic"));
			birthday.setText(fssp.optString("birthday"));
			
			// sid must be set before submit2 because SendTask adds it to the request; mode 4 skips
			// the ad load, and submit2 runs no field check for it.
			if(type == 4){
				sid = getIntent().getStringExtra("sid");
				submit2(null);
			} else {
				LoadTask lt = new LoadTask();
				lt.execute();
			}
		}
		// Company mode; only the company field gets a search action, and the address field that
		// SendTask also reads is not checked.
		if(type == 1) {
			setContentView(R.layout.fsspsearch2);
			
			final EditText company = (EditText) findViewById(R.id.editText1);
			company.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if(actionId == EditorInfo.IME_ACTION_SEARCH){
						submit2(null);
						handled = true;
					}
					return handled;
				}
			});
		}
		// Number mode, with a single required field.
		if(type == 2) {
			setContentView(R.layout.fsspsearch3);
			
			final EditText number = (EditText) findViewById(R.id.editText1);
			number.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if(actionId == EditorInfo.IME_ACTION_SEARCH){
						submit2(null);
						handled = true;
					}
					return handled;
				}
			});
		}
		
		
	}
	
	/**
	 * The clear button is looked up inside the field's own parent, so each field must share a
	 * container with its own cleartext view; clearing the text fires the watcher, which then hides
	 * the button.
	 */
	public void initClearButton(final EditText edit){
		final View button = ((View) edit.getParent()).findViewById(R.id.cleartext);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				edit.setText("");
			}
		});
        edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// INVISIBLE rather than GONE keeps the button's space, so the row does not change
				// width while typing.
				if(s.length() > 0){
					button.setVisibility(LinearLayout.VISIBLE);
				} else {
					button.setVisibility(LinearLayout.INVISIBLE);
				}
			}
        });
	}
	
	@Override
	protected void onStop(){
		// Only mode 0 writes the four fields back into the "fssp" JSON and commits it; any
		// exception is swallowed and the activity still stops.
		if(type == 0){
			EditText firstname = (EditText) findViewById(R.id.editText1);
			EditText lastname = (EditText) findViewById(R.id.editText2);
			EditText patronymic = (EditText) findViewById(R.id.editText3);
			EditText birthday = (EditText) findViewById(R.id.editText4);
			try {
				fssp.put("firstname", firstname.getText().toString());
				fssp.put("lastname", lastname.getText().toString());
				fssp.put("patronymic", patronymic.getText().toString());
				fssp.put("birthday", birthday.getText().toString());
				SharedPreferences.Editor e = prefs.edit();
				e.putString("fssp", fssp.toString());
				e.commit();
			} catch (Exception e) {}
		} 
		super.onStop();
	}
	
	/**
	 * Opens a new instance of this activity in company mode; the View parameter matches the form
	 * of a layout click handler.
	 */
	public void open1(View V){
		Intent intent = new Intent();
		intent.setClass(this, FSSPSearch.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}
	
	/**
	 * Opens a new instance of this activity in number mode.
	 */
	public void open2(View V){
		Intent intent = new Intent();
		intent.setClass(this, FSSPSearch.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}
	
	/**
	 * Shows a cancelable alert instead of sending when a required field is empty: both names in
	 * mode 0, company in mode 1, number in mode 2. Modes with no check, such as 4, go straight to
	 * SendTask.
	 */
	public void submit2(View V){
		if(type == 0){
			EditText firstname = (EditText) findViewById(R.id.editText1);
			EditText lastname = (EditText) findViewById(R.id.editText2);
			if(firstname.length() == 0 || lastname.length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.fsspsearch_6));
				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			}
		}
		if(type == 1){
			EditText company = (EditText) findViewById(R.id.editText1);
			if(company.length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.fsspsearch_7));
				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			}
		}
		if(type == 2){
			EditText number = (EditText) findViewById(R.id.editText1);
			if(number.length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.fsspsearch_8));
				builder.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			}
		}
		
		SendTask st = new SendTask();
		st.execute("");
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		if(id == 1){
			// DatePickerDialog months are zero-based, so month 1 opens the picker on 1 February
			// 1985.
			DatePickerDialog dialog = new DatePickerDialog(this, myCallBack, 1985, 1, 1);
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}
	
	OnDateSetListener myCallBack = new OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			EditText birthday = (EditText) findViewById(R.id.editText4);
			// The picker's months run 0 to 11, so one is added before formatting; for example day
			// 5, month index 2 and year 1990 become "05.03.1990".
			monthOfYear++;
			String day = ""+dayOfMonth;
			String month = ""+monthOfYear;
			if(dayOfMonth < 10){
				day = "0"+day;
			}
			if(monthOfYear < 10){
				month = "0"+month;
			}
			birthday.setText(day+"."+month+"."+year);
			birthday.clearFocus();
		}
	};
	
	/**
	 * Posts the current mode's fields to "getrssp" and picks the next screen from the number of
	 * results.
	 */
	private class SendTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FSSPSearch.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			// Every request carries the mode; the other pairs depend on it.
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("type", ""+type));
			if(type == 0){
				EditText firstname = (EditText) findViewById(R.id.editText1);
				EditText lastname = (EditText) findViewById(R.id.editText2);
				EditText patronymic = (EditText) findViewById(R.id.editText3);
				EditText birthday = (EditText) findViewById(R.id.editText4);
				data.add(new BasicNameValuePair("firstname", firstname.getText().toString()));
				data.add(new BasicNameValuePair("lastname", lastname.getText().toString()));
				data.add(new BasicNameValuePair("patronymic", patronymic.getText().toString()));
				data.add(new BasicNameValuePair("birthday", birthday.getText().toString()));
			}
			if(type == 1){
				EditText company = (EditText) findViewById(R.id.editText1);
				EditText address = (EditText) findViewById(R.id.editText2);
				data.add(new BasicNameValuePair("company", company.getText().toString()));
				data.add(new BasicNameValuePair("address", address.getText().toString()));
			}
			if(type == 2){
				EditText number = (EditText) findViewById(R.id.editText1);
				data.add(new BasicNameValuePair("number", number.getText().toString()));
			}
			if(type == 4){
				data.add(new BasicNameValuePair("sid", sid));
			}
			// Only the first registered phone is sent, and only when there is one.
			if(pm.getPhones().length > 0){
				data.add(new BasicNameValuePair("phone", pm.getPhones()[0]));
			}
			return loader.sendData("getrssp", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("result", result);
			// The progress dialog is dismissed before parsing, so it closes even when the reply is
			// not valid JSON.
			dialog.dismiss();
			try {
				final JSONObject json = new JSONObject(result);
				// With no results, a reply that has a "subscription" object offers to change it;
				// otherwise a plain alert is shown.
				if(json.optJSONObject("data").optJSONArray("list").length() == 0){
					if(json.has("subscription")){
						final JSONObject subscription = json.optJSONObject("subscription");
						// State "1" offers a SubscribeTask with state "0", and any other value
						// offers one with state "1". Both copy the person fields and type from the
						// reply and take the first phone and key from PhonesManager.
						if(subscription.optString("state").equals("1")){
							AlertDialog.Builder builder = new AlertDialog.Builder(FSSPSearch.this);
							builder.setMessage(getString(R.string.fsspsearch_1));
							builder.setCancelable(true);
							builder.setPositiveButton(getString(R.string.fsspsearch_2), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SubscribeTask st = new SubscribeTask();
									st.state = "0";
									st.firstname = subscription.optString("firstname");
									st.lastname = subscription.optString("lastname");
									st.patronymic = subscription.optString("patronymic");
									st.birthday = subscription.optString("birthday");
									st.otype = subscription.optString("type");
									st.phone = pm.getPhones()[0];
									st.key = pm.getKeys()[0];
									st.execute();
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), null);
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(FSSPSearch.this);
							builder.setMessage(getString(R.string.fsspsearch_3));
							builder.setCancelable(true);
							builder.setPositiveButton(getString(R.string.fsspsearch_4), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SubscribeTask st = new SubscribeTask();
									st.state = "1";
									st.firstname = subscription.optString("firstname");
									st.lastname = subscription.optString("lastname");
									st.patronymic = subscription.optString("patronymic");
									st.birthday = subscription.optString("birthday");
									st.otype = subscription.optString("type");
									st.phone = pm.getPhones()[0];
									st.key = pm.getKeys()[0];
									st.execute();
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(FSSPSearch.this);
						builder.setMessage(getString(R.string.fsspsearch_5));
						builder.setCancelable(true);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else if (json.optJSONObject("data").optJSONArray("list").length() == 1){
					Intent intent = new Intent();
					intent.setClass(FSSPSearch.this, FSSPItem.class);
					intent.putExtra("json", json.optJSONObject("data").optJSONArray("list").optJSONObject(0).toString());
					startActivity(intent);
				} else {
					Intent intent = new Intent();
	            	intent.setClass(FSSPSearch.this, FSSPList.class);
	            	intent.putExtra("json", json.toString());
	            	startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Sends a subscription change to "subscribeRssp". The caller must set every public field
	 * before execute, because doInBackground reads them directly.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		public String firstname;
		public String lastname;
		public String patronymic;
		public String birthday;
		public String otype;
		public String phone;
		public String key;
		public String state;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FSSPSearch.this, "", getString(R.string.loading), false);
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
			// The "user" value is always "0" in this request.
			data.add(new BasicNameValuePair("user", "0"));
			data.add(new BasicNameValuePair("phone", phone));
			data.add(new BasicNameValuePair("key", key));
			data.add(new BasicNameValuePair("state", state));
			return loader.sendData("subscribeRssp", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("result", result);
			dialog.dismiss();
			try {
				final JSONObject json = new JSONObject(result);
				// getString throws when "status" is absent, or "message" is absent on error; the
				// catch below only prints the trace. A status other than "error" shows nothing.
				String status = json.getString("status");
				if(status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(FSSPSearch.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				if(status.equals("ok")){
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	
	
	/**
	 * Fetches "getrsspads" with no parameters. When the reply has "inlineAds", it shows the "idx0"
	 * entry as a clickable image at the top of fssplinear.
	 */
	private class LoadTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FSSPSearch.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			return loader.sendData("getrsspads", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("result", result);
			dialog.dismiss();
			try {
				final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.fssplinear);
				final JSONObject json = new JSONObject(result);
				if(json.has("inlineAds")){
					final JSONObject ad = json.optJSONObject("inlineAds").optJSONObject("idx0");
					View V = ((LayoutInflater) FSSPSearch.this.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.aditem, linearLayout, false);
		            ImageView img = (ImageView) V.findViewById(R.id.adimage);
		            FSSPSearch.this.imgloader.displayImage(ad.optString("img"), img,
		            		new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent).cacheInMemory()
		            		.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).build());
		            DisplayMetrics displaymetrics = new DisplayMetrics();
		            FSSPSearch.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		            // scale the ad to the screen width, keeping its aspect ratio
		            int width = displaymetrics.widthPixels;
		            // Integer arithmetic on the ad's own w and h; for example, a 1080 px screen
		            // with h 200 and w 600 gives 1080*200/600 = 360.
		            int height = width * ad.optInt("h", 0) / ad.optInt("w", 0);
		            img.setLayoutParams(new AbsListView.LayoutParams(width, height));
		            // Index 0 puts the ad above the form's other children.
		            linearLayout.addView(V, 0);
		            V.setOnClickListener(new OnClickListener() {
		            	@Override
		    			public void onClick(View v) {
		            		// This local type is the ad's own string and shadows the activity's
		            		// mode field; it goes with the ad id to openActivity.
		            		String type = ad.optString("type");
		            		String id = ad.optString("id");
		            		FSSPSearch.this.openActivity(type, id);
		    			}
		    		});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
