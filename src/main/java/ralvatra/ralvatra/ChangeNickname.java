/*
 * Screen for viewing and changing the user's nickname on the server. On start it makes sure a
 * verified phone exists, sending the user to verification otherwise, and then fetches the current
 * name. The submit handler sends a new name once it is longer than three characters. Both requests
 * go through one background task that posts the first stored phone and key plus an action name,
 * and the reply handler branches on that action. Opened with the mustReturn flag, the screen asks
 * for a name and hands RESULT_OK back to its caller after a successful change.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNickname extends BaseActivity {

	String id;
	PhonesManager pm;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		pm = new PhonesManager(this);
		setContentView(R.layout.changenickname);
		
		// checkAuth returns false and starts verification when no phone is stored, so the fetch is
		// skipped here and redone in onActivityResult.
		if (checkAuth())
		{
			SendTask st = new SendTask();
			String[] params = {pm.getPhones()[0],pm.getKeys()[0],"getUsername"};
			st.execute(params);
		}
		
	    // In mustReturn mode the current-name labels are hidden, an explanation is shown and the
	    // button gets a different caption.
	    if (getIntent().getBooleanExtra("mustReturn", false))
	    {

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.changenickname_1));
	    	builder.setCancelable(true);
	    	builder.setNeutralButton(getString(R.string.ok),null);
	    	AlertDialog dialog = builder.create();
	    	dialog.show();
	    	
	    	View t1 = findViewById(R.id.textView1);
	    	View t2 = findViewById(R.id.textView2);
	    	t1.setVisibility(View.GONE);
	    	t2.setVisibility(View.GONE);
	    	
	    	Button submit = (Button) findViewById(R.id.button1);
	    	submit.setText(getString(R.string.changenickname_2));
	    }
	    
	    final Button submit = (Button) findViewById(R.id.button1);
	    EditText newusername = (EditText) findViewById(R.id.editText1);
	    // The button shows only for input longer than three characters: "abc" hides it and "abcd"
	    // shows it. submit repeats the same check.
	    newusername.addTextChangedListener(new TextWatcher(){
		public void afterTextChanged(Editable s) {
			if (s.length() > 3)
			{
				submit.setVisibility(View.VISIBLE);
			}
			else
			{
				submit.setVisibility(View.GONE);
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}});
	}
	
	public void submit(View V)
	{
		if (checkAuth())
		{
			EditText newusername = (EditText) findViewById(R.id.editText1);
			if (newusername.length() > 3)
			{
				SendTask st = new SendTask();
				// The action name at index 2 chooses both the request sent and the branch taken on
				// the reply; the chosen name goes at index 3.
				String[] params = {pm.getPhones()[0],pm.getKeys()[0],"chooseUsername",newusername.getText().toString()};
				st.execute(params);
			}
		}
	}
	
	/**
	 * A non-empty phone list counts as a completed verification; request code 2 leads back to
	 * onActivityResult.
	 */
	private boolean checkAuth()
	{
		boolean r = false;
		if (pm.getPhones().length > 0)
		{
			r = true;
		}
		else
		{
			Intent intent = new Intent();
		    intent.setClass(this,VerificationActivity.class);
		    startActivityForResult(intent, 2);
		}
		return r;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After a verification that did not end in a phone the screen closes; otherwise the
		// nickname is fetched.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK)
			finish();
		else if (checkAuth())
		{
			SendTask st = new SendTask();
			String[] params = {pm.getPhones()[0],pm.getKeys()[0],"getUsername"};
			st.execute(params);
		}
	}
	
	private class SendTask extends AsyncTask<String, Void, String>
	{
		private ProgressDialog dialog;
		/**
		 * Holds the params of this run so onPostExecute can tell which action the reply answers.
		 */
		private String[] task;
		
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(ChangeNickname.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		protected String doInBackground(String... params)
		{
			task = params;
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("phone", params[0]));
			data.add(new BasicNameValuePair("key", params[1]));
			// Only the chooseUsername action carries a username field.
			if (params[2].equals("chooseUsername"))
			{
				data.add(new BasicNameValuePair("username", params[3]));
			}
			
			return loader.sendData(params[2], data);
		}
		
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (isError(result))
			{
				dialog.dismiss();
				showErrorDialog(ChangeNickname.this, result);
				return;
			}
			Log.v("result",result);
			dialog.dismiss();
			try {
				JSONObject json = new JSONObject(result);
				// The reply to getUsername fills the name label; any other action is treated as a
				// name change and read for its status.
				if (task[2].equals("getUsername"))
				{
					TextView username = (TextView) findViewById(R.id.textView2);
					username.setText(json.getString("username"));
				}
				else
				{
					String status = json.getString("status");
					if (status.equals("error"))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangeNickname.this);
				    	builder.setMessage(json.getString("message"));
				    	builder.setCancelable(true);
				    	builder.setNeutralButton(getString(R.string.ok),null);
				    	AlertDialog dialog = builder.create();
				    	dialog.show();
					}
					// After a change, a caller that asked for a result gets RESULT_OK and the
					// screen closes. Otherwise the user is told, and the name is fetched again so
					// the label shows it. A status other than error or ok does nothing.
					if (status.equals("ok"))
					{
						if (getIntent().getBooleanExtra("mustReturn", false))
						{
							Intent intent = new Intent();
							setResult(RESULT_OK,intent);
							finish();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(ChangeNickname.this);
					    	builder.setMessage(getString(R.string.changenickname_3));
					    	builder.setCancelable(true);
					    	builder.setNeutralButton(getString(R.string.ok),null);
					    	AlertDialog dialog = builder.create();
					    	dialog.show();
					    	
					    	SendTask st = new SendTask();
							String[] params = {pm.getPhones()[0],pm.getKeys()[0],"getUsername"};
							st.execute(params);
						}
					}
				}
			}
			catch (JSONException e)
			{
				// A reply that isn't valid JSON or lacks the expected field is only logged; the
				// progress dialog has already been dismissed.
				e.printStackTrace();
			}
		}
	}
}
