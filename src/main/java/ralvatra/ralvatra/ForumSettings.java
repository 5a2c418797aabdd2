/*
 * Screen that sets how the user is notified about one forum thread, as level 0 (none), 1 (replies)
 * or 2 (all), shown as two checkboxes. The level passed in the "current" extra sets the boxes at
 * start. Each checkbox change works out the new level and sends it at once through SubscribeTask,
 * after the same phone check that ForumReply uses.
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
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumSettings extends BaseActivity {
	String id;
	PhonesManager pm;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		id = getIntent().getStringExtra("thread");
		pm = new PhonesManager(this);
		
    	setContentView(R.layout.forumsettings);
    	
    	CheckBox reply = (CheckBox)findViewById(R.id.checkBox1);
    	CheckBox all = (CheckBox)findViewById(R.id.CheckBox01);
    	
    	int current = getIntent().getIntExtra("current", 0);
    	// Level 1 or higher ticks the replies box, and level 2 ticks both.
    	if(current >= 1) {
    		reply.setChecked(true);
    	}
    	
    	if(current == 2) {
    		all.setChecked(true);
    	}
    }
	
	/**
	 * Runs on every checkbox click. Ticking "all" forces "replies" on, so the level is 2 whenever
	 * "all" is ticked, 1 when only replies is ticked, and 0 when neither is. Unticking replies
	 * while "all" is still ticked turns replies back on and sends 2.
	 */
	public void valueChanged(View view) {
		CheckBox reply = (CheckBox)findViewById(R.id.checkBox1);
    	CheckBox all = (CheckBox)findViewById(R.id.CheckBox01);
    	
    	if(all.isChecked()) {
    		reply.setChecked(true);
    	}
    	
    	int current = 0;
    	
    	if(reply.isChecked()) {
    		current = 1;
    	}
    	
    	if(all.isChecked()) {
    		current = 2;
    	}
    	
    	if(checkAuth()) {
	    	SubscribeTask st = new SubscribeTask();
			st.execute(new String[]{pm.getPhones()[0], pm.getKeys()[0], current+""});
			
			// RESULT_OK is set as soon as the request starts, without waiting for the server's
			// answer.
			setResult(RESULT_OK);
	    }
	}
	
	private boolean checkAuth() {
    	if(pm.getPhones().length > 0) {
    		return true;
    	}
		Intent intent = new Intent();
		intent.setClass(this, VerificationActivity.class);
		startActivityForResult(intent, 2);
		return false;
	}
	
	private class SubscribeTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		
    	@Override
    	protected void onPreExecute() {
			this.dialog = ProgressDialog.show(ForumSettings.this, "", getString(R.string.loading), false);
			this.dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
    	
    	@Override
    	protected String doInBackground(String... params) {
    		List<NameValuePair> data = new ArrayList<NameValuePair>(10);
    		// The id is the "thread" extra read in onCreate, and the level goes out as text, for
    		// example "2".
    		data.add(new BasicNameValuePair("id", id));
        	data.add(new BasicNameValuePair("subscribe", params[2]));
        	data.add(new BasicNameValuePair("phone", params[0]));
        	data.add(new BasicNameValuePair("key", params[1]));
    		
    		return loader.sendData("forumsubscribe", data);
		}
			
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// result is null when sendData fails, which is told the way a failed load is.
			if (isError(result)) {
				showErrorDialog(ForumSettings.this, result);
				this.dialog.dismiss();
				return;
			}
			Log.v("result", result);
			this.dialog.dismiss();
			
			JSONObject json;
			try {
				json = new JSONObject(result);
				String status = json.getString("status");
				
				if(status.equals("error")) {
					AlertDialog.Builder builder1 = new AlertDialog.Builder(ForumSettings.this);
					builder1.setMessage(json.getString("message"));
					builder1.setCancelable(true);
					builder1.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {

					   }
					});
					
					AlertDialog alert1 = builder1.create();
					alert1.show();
				}
				
				if(status.equals("chooseusername")) {
					Intent intent = new Intent();
					intent.putExtra("mustReturn", true);
					intent.setClass(ForumSettings.this, ChangeNickname.class);
					startActivityForResult(intent, 2);
				}
				
				// A successful change needs no further action; the screen stays open for more
				// changes.
				if(status.equals("ok")) {
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorDialog(ForumSettings.this, result);
			}
		}
	}
}
