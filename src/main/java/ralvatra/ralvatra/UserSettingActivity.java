/*
 * Shows the user's settings screen, with the rows offered depending on whether PhonesManager holds
 * any registered phones. The username, phone list and avatar come from a "getSettings" server
 * reply. refresh runs on every onResume, so the screen is rebuilt after returning from the
 * verification, nickname, avatar and phone-manager screens it opens. A home address picked in
 * AddressSelectorActivity (request code 0) is saved under "myHome" in the default shared
 * preferences, shown, and sent to the server through a "subscribe" call. Both server calls run in
 * AsyncTasks behind a progress dialog, using the loader and imgloader members of BaseActivity.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingActivity extends BaseActivity {
	/**
	 * The latest settings load; a new task replaces it on each refresh.
	 */
	LoadTask lt;

	/**
	 * Assigned by updateHomeText when the home row is shown, and reused by onActivityResult to
	 * save the chosen address.
	 */
	SharedPreferences prefs;
	/**
	 * Rebuilt on every refresh so that phones registered on another screen are picked up.
	 */
	PhonesManager pm;
	/**
	 * A non-empty phone array counts as registered: the register row is hidden and the username,
	 * avatar and phone rows are shown. An empty array does the reverse. Then a fresh LoadTask
	 * fetches the settings.
	 */
	public void refresh(){
		pm = new PhonesManager(this);
	
		View register = findViewById(R.id.register);
		View changeUsername = findViewById(R.id.changeUsername);
		View changeAvatar = findViewById(R.id.changeAvatar);
		View authPhones = findViewById(R.id.authPhones);
		if(pm.getPhones().length > 0){
			register.setVisibility(View.GONE);
			changeUsername.setVisibility(View.VISIBLE);
			changeAvatar.setVisibility(View.VISIBLE);
			authPhones.setVisibility(View.VISIBLE);
		}else{
			register.setVisibility(View.VISIBLE);
			changeUsername.setVisibility(View.GONE);
			changeAvatar.setVisibility(View.GONE);
			authPhones.setVisibility(View.GONE);
		}
		lt = new LoadTask();
		lt.execute();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies before any view is inflated.
		setTheme(R.style.LightTheme);
		super.onCreate(savedInstanceState);
		
		
		
		
		setContentView(R.layout.settingslayout);
		
		View register = findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// addNumber does not use its View argument, so null is passed.
				addNumber(null);
			}
		});
		View changeUsername = findViewById(R.id.changeUsername);
		changeUsername.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeUsername();
			}
		});
		View changeAvatar = findViewById(R.id.changeAvatar);
		changeAvatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeAvatar();
			}
		});
		View authPhones = findViewById(R.id.authPhones);
		authPhones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phonesManager();
			}
		});
		
		View myHome = findViewById(R.id.myHome);
		myHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectAddress();
			}
		});
		
		View myHomeDesc = findViewById(R.id.myHomeDesc);
		myHomeDesc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The description row opens the same selector as the home row.
				selectAddress();
			}
		});
		
		// Only the home text is filled here; refresh is left to onResume, which follows onCreate.
		updateHomeText();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refresh();
		
	}


	public void updateHomeText(){
		// For city code "13" the home-address label, row and description are all hidden, and prefs
		// is not loaded.
		if(Config.appCity.equals("13")){
			View textView37 = findViewById(R.id.textView37);
			View myHome = findViewById(R.id.myHome);
			View myHomeDesc = findViewById(R.id.myHomeDesc);
			textView37.setVisibility(View.GONE);
			myHome.setVisibility(View.GONE);
			myHomeDesc.setVisibility(View.GONE);
		}else{
			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			TextView home = (TextView)findViewById(R.id.myHomeText);
			// Shows the "not selected" string until an address has been saved.
			home.setText(prefs.getString("myHome", getString(R.string.notselected)));
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 (the address selector) is handled. The verification result (code 2)
		// needs no handling because onResume's refresh re-reads the phones.
		if(resultCode == RESULT_OK){
			if(requestCode==0){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("myHome", data.getStringExtra("address"));
				editor.commit();
				updateHomeText();
				
				// Subscribes to the chosen address. For example, selecting an address with id "57"
				// sends oid=57, otype=myhome, state=1.
				SubscribeTask st = new SubscribeTask();
				st.state = "1";
				st.oid = data.getStringExtra("id");
				st.otype = "myhome";
				st.execute();
				
			}
		}
	}
	public void addNumber(View v){
		
		Intent intent = new Intent();
		
        intent.setClass(UserSettingActivity.this, VerificationActivity.class);		
		// Request code 2; onActivityResult does not act on it.
		startActivityForResult(intent, 2);
		
		
	}
	
	public void changeUsername(){
		Intent intent = new Intent();
		
	        intent.setClass(UserSettingActivity.this, ChangeNickname.class);		
			startActivity(intent);
	}
	
	public void changeAvatar(){
		Intent intent = new Intent();
		
	        intent.setClass(UserSettingActivity.this, ChangeAvatar.class);		
			startActivity(intent);
	}
	
	public void phonesManager(){
		Intent intent = new Intent();
		
	        intent.setClass(UserSettingActivity.this, PhonesManagerActivity.class);		
			startActivity(intent);
	}
	public void selectAddress(){
		Intent intent = new Intent();
		
        intent.setClass(UserSettingActivity.this, AddressSelectorActivity.class);		
		// Request code 0 is the one onActivityResult saves as the home address.
		startActivityForResult(intent, 0);
}
	
	/**
	 * Fetches the profile settings and fills the username, phone list and avatar; the params
	 * argument is unused.
	 */
	private class LoadTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
		/**
		 * Avatars are stretched to fill the view exactly and cached in memory and on disc.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserSettingActivity.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			
			// Only the first phone and its matching key authenticate the request; with no phones
			// it is sent without parameters.
			if(pm.getPhones().length > 0){
				data.add(new BasicNameValuePair("phone", pm.getPhones()[0]));
				data.add(new BasicNameValuePair("key", pm.getKeys()[0]));
				
			}
			
			return loader.sendData("getSettings", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				TextView myUsername = (TextView)findViewById(R.id.myUsername);
				TextView myPhones = (TextView)findViewById(R.id.myPhones);
				ImageView myAvatar = (ImageView)findViewById(R.id.imageViewAvatar);
				JSONObject json = new JSONObject(result);
				// optString returns "" for a missing key, so an absent or empty username hides the
				// label.
				if(json.optString("username").length() > 0 ){
					myUsername.setVisibility(View.VISIBLE);
					myUsername.setText(json.optString("username"));
				}else{
					myUsername.setVisibility(View.GONE);
				}
				
				if(pm.getPhones().length > 0 ){
					myPhones.setVisibility(View.VISIBLE);
					String phStr = "";
					// Each phone is formatted and newline-joined, and trim drops the final
					// newline. For example, two phones A and B give "A\nB".
					for (String phone : pm.getPhones()) {
						
						String formatted = MyUtils.formatPhoneNumber(phone);
						phStr += formatted+"\n";
					}
					
					myPhones.setText(phStr.trim());
				}else{
					myPhones.setVisibility(View.GONE);
				}
				
				// An empty or missing avatar URL hides the image; otherwise imgloader loads it
				// with the options above.
				if(json.optString("avatar").length() == 0 ){
					myAvatar.setVisibility(View.GONE);
				}else{
					myAvatar.setVisibility(View.VISIBLE);
					imgloader.displayImage(json.optString("avatar"), myAvatar, options);
				}
				
			} catch (JSONException e) {
				// On a parse failure the views keep their previous contents; the dialog is already
				// dismissed.
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * oid, otype and state must be set before execute, because doInBackground reads them.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
		public String oid,otype, state;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(UserSettingActivity.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("oid", oid));
			data.add(new BasicNameValuePair("otype", otype));
			data.add(new BasicNameValuePair("state", state));
			return loader.sendData("subscribe", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v("result", result);
			dialog.dismiss();
			String status;
			JSONObject json;
			try {
				json = new JSONObject(result);
				status = json.getString("status");
				// "error" shows the server's message and "ok" does nothing; any other status is
				// ignored. A reply without "status" throws JSONException, which is only printed.
				if(status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();	
					dialog.show();
					
				}else if(status.equals("ok")){
					
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	

}
