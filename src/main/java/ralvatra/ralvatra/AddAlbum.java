/*
 * Lets a verified user create an album. The category and city come in as extras and the title and
 * public flag come from the form; SendTask posts them with the first stored phone and key as
 * "addGallery". A reply with status "ok" closes the screen with RESULT_OK, "error" shows the
 * server message, and "chooseusername" opens ChangeNickname. With no stored phone, submitting
 * opens verification instead.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAlbum extends BaseActivity {
    private String city;
    PhonesManager pm;
    String id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Both extras are read once here and sent unchanged by SendTask as "category" and "city".
	id = getIntent().getStringExtra("id");
	city = getIntent().getStringExtra("city");

	pm = new PhonesManager(this);

	setContentView(R.layout.addalbum);

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(getString(R.string.addalbum_1));
	builder.setCancelable(true);
	builder.setNeutralButton(getString(R.string.ok), null);
	AlertDialog dialog = builder.create();
	dialog.show();
    }

    /**
     * Does nothing for an empty title. The parameter order phone, key, title, public flag is the
     * one doInBackground reads by index.
     */
    public void submit(final View v) {
	if (checkAuth()) {
	    final EditText title = (EditText) findViewById(R.id.editText1);
	    final ToggleButton makePublic = (ToggleButton) findViewById(R.id.toggleButton1);
	    // The toggle is sent as the string "1" when checked and "0" otherwise.
	    String mPublic = "0";
	    if (makePublic.isChecked())
		mPublic = "1";

	    if (title.length() > 0) {
		final SendTask st = new SendTask();
		final String p[] = { pm.getPhones()[0], pm.getKeys()[0], title.getText().toString(), mPublic };
		st.execute(p);
	    }

	}
    }

    /**
     * Returns true only when at least one phone is stored. Otherwise it starts
     * VerificationActivity with request code 2 and returns false, so the current submit is dropped
     * and must be repeated.
     */
    private boolean checkAuth() {
	boolean can = false;
	if (pm.getPhones().length > 0)
	    can = true;
	else {
	    final Intent it = new Intent();
	    it.setClass(this, VerificationActivity.class);
	    startActivityForResult(it, 2);
	}
	return can;
    }

    private class SendTask extends AsyncTask<String, Void, String> {
	private ProgressDialog dialog;

	@Override
	protected void onPreExecute() {
	    dialog = ProgressDialog.show(AddAlbum.this, "", getString(R.string.loading), false);
	    dialog.setCanceledOnTouchOutside(false);
	    super.onPreExecute();
	}

	@Override
	protected String doInBackground(final String... params) {
	    final List<NameValuePair> data = new ArrayList<NameValuePair>(10);
	    data.add(new BasicNameValuePair("category", id));
	    data.add(new BasicNameValuePair("city", city));
	    data.add(new BasicNameValuePair("title", params[2]));
	    data.add(new BasicNameValuePair("phone", params[0]));
	    data.add(new BasicNameValuePair("key", params[1]));
	    data.add(new BasicNameValuePair("public", params[3]));

	    return loader.sendData("addGallery", data);
	}

	@Override
	protected void onPostExecute(final String result) {
	    super.onPostExecute(result);
	    Log.v("result", result);
	    dialog.dismiss();

	    // Only the three statuses below are acted on. Any other status leaves the screen open with
	    // no message, and a reply that is not JSON is only logged.
	    try {
		final JSONObject json = new JSONObject(result);
		final String status = json.getString("status");

		if (status.equals("error")) {
		    final AlertDialog.Builder builder = new AlertDialog.Builder(AddAlbum.this);
		    builder.setMessage(json.getString("message"));
		    builder.setCancelable(true);
		    builder.setNeutralButton(getString(R.string.ok), null);
		    final AlertDialog dialog = builder.create();
		    dialog.show();
		}
		// mustReturn is passed so ChangeNickname returns here; request code 2 is the same one used
		// for verification.
		if (status.equals("chooseusername")) {
		    Intent it = new Intent();
		    it.putExtra("mustReturn", true);
		    it.setClass(AddAlbum.this, ChangeNickname.class);
		    startActivityForResult(it, 2);
		}
		if (status.equals("ok")) {
		    setResult(RESULT_OK, new Intent());
		    AddAlbum.this.finish();
		}

	    } catch (final JSONException e) {
		e.printStackTrace();
	    }

	}
    }

}
