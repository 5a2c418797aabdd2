/*
 * Collects a complaint form of six text fields and sends it to the server as a "sendRPN" request.
 * submit first requires a verified phone, then checkValid checks field lengths in a fixed order,
 * and only an empty error string starts SendTask. SendTask reads the fields straight from the
 * views and adds the first phone and the "post" extra. On an "ok" reply the user is told, and the
 * screen closes. LoadTask and refresh follow the hint loading of the message screen, but onCreate
 * does not start them.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteRosPotrebNadzor extends BaseActivity {
	
	/**
	 * Read from the "id" extra and used only by LoadTask's request.
	 */
	String id;
	/**
	 * Set only by refresh; onStop cancels it when one exists.
	 */
	LoadTask lt;
	PhonesManager pm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		id	= getIntent().getStringExtra("id");
		pm	= new PhonesManager(WriteRosPotrebNadzor.this);
		setTitle(getString(R.string.writerospotrebnadzor_1));
		setContentView(R.layout.writerospotrenmadzor);
	}
	
	public void refresh(){
		lt = new LoadTask();
		lt.execute();
	}
	
	protected void onStop(){
		if (lt!=null){
			lt.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * True when a phone is stored. Otherwise VerificationActivity opens with request code 2, and
	 * false stops the submit.
	 */
	private boolean checkAuth(){
		if (pm.getPhones().length>0){
			return true;
		}
		Intent intent = new Intent();
		intent.setClass(WriteRosPotrebNadzor.this, VerificationActivity.class);
		startActivityForResult(intent, 2);
		return false;
	}
	
	/**
	 * Returns the message for the first rule that fails, checked in this order: complaint under 10
	 * characters, name under 2, familyname under 2, address under 20, email under 5. An empty
	 * string means all rules passed. For example, a 12-character complaint with a one-letter name
	 * yields the writerospotrebnadzor_3 message, and address is never looked at. fathername is not
	 * checked.
	 */
	private String checkValid(){
		String error 				= "";
		EditText familyname 		= (EditText) findViewById(R.id.familyname);
		EditText name 				= (EditText) findViewById(R.id.name);
		EditText fathername 		= (EditText) findViewById(R.id.fathername);
		EditText address 			= (EditText) findViewById(R.id.address);
		EditText email 				= (EditText) findViewById(R.id.email);
		EditText complaint 			= (EditText) findViewById(R.id.complaint);
		if (complaint.length()<10){
			error = getString(R.string.writerospotrebnadzor_2);
		} else if (name.length()<2){
			error = getString(R.string.writerospotrebnadzor_3);
		} else if (familyname.length()<2){
			error = getString(R.string.writerospotrebnadzor_4);
		} else if (address.length()<20){
			error = getString(R.string.writerospotrebnadzor_5);
		} else if (email.length()<5){
			error = getString(R.string.writerospotrebnadzor_6);
		}
		
		return error;
	}
	
	/**
	 * Without a stored phone nothing is sent and no notice appears; the verification screen opens
	 * instead.
	 */
	public void submit(View view){
		if (checkAuth()){
			String error = checkValid();
			if (error.length()==0){
				SendTask st = new SendTask();
				// No parameters are passed, because SendTask reads every field from the views
				// itself.
				String params[] = {};
				st.execute(params);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(WriteRosPotrebNadzor.this);
				
				builder.setMessage(error);
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.ok),
				        null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	private class SendTask extends AsyncTask<String, Void, String>{
		
		private ProgressDialog dialog;
		
		protected void onPreExecute(){
			dialog	= ProgressDialog.show(WriteRosPotrebNadzor.this, "", getString(R.string.sending), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data	= new ArrayList<NameValuePair>(10);
			if (pm.getPhones().length>0){
				data.add(new BasicNameValuePair("phone",pm.getPhones()[0]));
			}
			// The "post" extra is sent under the key "id".
			if (getIntent().getStringExtra("post")!=null){
				data.add(new BasicNameValuePair("id",getIntent().getStringExtra("post")));
			}
			
			EditText familyname 		= (EditText) findViewById(R.id.familyname);
			EditText name 				= (EditText) findViewById(R.id.name);
			EditText fathername 		= (EditText) findViewById(R.id.fathername);
			EditText address 			= (EditText) findViewById(R.id.address);
			EditText email 				= (EditText) findViewById(R.id.email);
			EditText complaint 			= (EditText) findViewById(R.id.complaint);
			
			data.add(new BasicNameValuePair("familyname", familyname.getText().toString()));
			data.add(new BasicNameValuePair("name", name.getText().toString()));
			data.add(new BasicNameValuePair("fathername", fathername.getText().toString()));
			data.add(new BasicNameValuePair("address", address.getText().toString()));
			data.add(new BasicNameValuePair("email", email.getText().toString()));
			data.add(new BasicNameValuePair("complaint", complaint.getText().toString()));
			return loader.sendData("sendRPN", data);
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (isError(result)){
				showErrorDialog(WriteRosPotrebNadzor.this, result);
				dialog.dismiss();
				return;
			}
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				JSONObject json 	= new JSONObject(result);
				String status	= json.getString("status");
				// On "ok", pressing the dialog's button finishes the screen; a missing "message"
				// falls back to a default string.
				if (status.equals("ok")){
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteRosPotrebNadzor.this);
					builder.setMessage(json.optString("message", getString(R.string.writerospotrebnadzor_7)));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok),
					        new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
					AlertDialog dialog 	= builder.create();
					dialog.show();
				}
				if (status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(WriteRosPotrebNadzor.this);
					builder.setMessage(json.optString("message", getString(R.string.error)));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok),
					        null);
					AlertDialog dialog 	= builder.create();
					dialog.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(WriteRosPotrebNadzor.this, result);
			}
		}
	}
	
	/**
	 * Requests "getMention" with id and puts the reply's "hint" on the editText1 field.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String>{
		private ProgressDialog dialog;
		
		protected void onPreExecute(){
			dialog	= ProgressDialog.show(WriteRosPotrebNadzor.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return loader.getJSON("getMention",id);
		}
		
		/**
		 * The reply is logged and parsed without an isError check, and a reply that is not JSON is
		 * only logged.
		 */
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			Log.v("result", result);
			dialog.dismiss();
			
			try {
				JSONObject json 		= new JSONObject(result);
				EditText message   		= (EditText) findViewById(R.id.editText1);
				message.setHint(json.optString("hint"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
