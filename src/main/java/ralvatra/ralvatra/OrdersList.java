/*
 * Shows a list of orders and opens the chosen one in OrdersItem, passing the item's "id". LoadTask
 * gets the order JSON either from the intent's "data" extra or from the server's "getorders" call
 * with this screen's id, and then hands the parsed "data" array to OrdersAdapter. While the screen
 * is resumed, a Timer starts silent reloads that show no dialog and no errors. refresh() and the
 * timer both write lastUpdate, and onResume uses it to delay the first timed reload.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersList extends BaseActivity {

	ListView lv;
	private OrdersAdapter adapter;
	/**
	 * The activity and the click listener read this array, while the adapter holds its own
	 * reference. onPostExecute replaces the two together, so a tapped position always matches the
	 * row on screen.
	 */
	private JSONArray data = new JSONArray();
	private ProgressDialog dialog;
	private String id;
	private LoadTask loadTask;
	private Timer threadUpdate;
	/**
	 * Time in milliseconds of the last load that was started. It is set both by refresh() and by
	 * each timer tick.
	 */
	private long lastUpdate;
	boolean isLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptylinear);
		setTitle(getIntent().getStringExtra("title"));
	    id = getIntent().getStringExtra("id");
		lv = (ListView)findViewById(R.id.emptylinear);
		adapter = new OrdersAdapter(data, this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = data.optJSONObject(position);
				Intent intent = new Intent();
				intent.setClass(OrdersList.this, OrdersItem.class);
				intent.putExtra("id", item.optString("id"));
				startActivity(intent);
			}
		});
        refresh();		
	}

	public void refresh() {
		lastUpdate = System.currentTimeMillis();
		loadTask = new LoadTask();
		loadTask.execute();
	}
	
	@Override
	protected void onResume() {
       // first silent reload comes 10 s after the last one, then every 20 s
       long when = 10000 - (System.currentTimeMillis() - lastUpdate);
       // For example, a load started 3 s ago gives 10000 - 3000 = 7000 ms. A load started 12 s ago
       // gives -2000, which is clamped to 0 so the timer fires at once.
       if (when < 0)
           when = 0;
       Log.v("when", "" + when);
       // A new Timer is built on every resume because onPause cancels the old one, and a cancelled
       // Timer cannot schedule new tasks.
       threadUpdate = new Timer();
       threadUpdate.schedule(new TimerTask() {
       @Override
       public void run() {
           lastUpdate = System.currentTimeMillis();
           Log.v("timer", "fired");
           // TimerTask runs on a background thread, so the AsyncTask is created and started on the
           // main thread instead.
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   loadTask = new LoadTask();
                   loadTask.hidden = true;
                   loadTask.execute();
               }
           });
       }
       }, when, 20000);
		super.onResume();
	}

	@Override
	protected void onPause() {
	  // Stops the timed reloads while the screen is not visible. The null check covers a pause
	  // before any resume has run.
	  if (threadUpdate != null)
	     threadUpdate.cancel();
	  super.onPause();
	}	
	
	private class OrdersAdapter extends BaseAdapter {

		private JSONArray data = null;
		private Activity activity = null;
		DisplayImageOptions options;
		
		public OrdersAdapter(JSONArray d, Activity a) {
			data = d;
			activity = a;
		}
		
		public void setData(JSONArray d) {
			data = d;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position is used as the id.
			return position;
		}

		@Override
		public View getView(int position, View V, ViewGroup parent) {

			try {
				JSONObject post = data.getJSONObject(position);
				if (V == null) {
				  LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  V = vi.inflate(R.layout.ordersitem, parent, false);
				}
				
				TextView title = ((TextView)V.findViewById(R.id.textView1));
				title.setText(post.optString("title"));

				// optInt returns 0 for a missing or non-numeric "status", so such orders appear
				// blue like status 0. Any status other than 0 or 1 is red.
				if (post.optInt("status") == 0)
				title.setTextColor(Color.BLUE);
				else if (post.optInt("status") == 1)
				title.setTextColor(Color.BLACK);
				else
				title.setTextColor(Color.RED);				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return V;
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, String> {

		/**
		 * Set only by the timer. It suppresses the progress dialog and drops failed results
		 * without an error dialog.
		 */
		public boolean hidden = false;
		
		@Override
		protected void onPreExecute() {
			Log.w("status", "update");
			// Cancelling the visible dialog closes the whole screen, not just the load.
			if (!isFinishing() && !hidden) {
			  dialog = ProgressDialog.show(OrdersList.this, "", getString(R.string.loading), false, true);
			  dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				  @Override
				  public void onCancel(DialogInterface dialog) {
			          finish();
				  }
			  });
			  dialog.setCanceledOnTouchOutside(false);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String data;

			// Data passed in the intent is used as is, and no request is sent. isLoaded is set
			// only when the server was actually called.
			if (getIntent().getStringExtra("data") != null) {
				data = getIntent().getStringExtra("data");
			} else {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
				nameValuePairs.add(new BasicNameValuePair("id", id));
				data = loader.sendData("getorders", nameValuePairs); 
				isLoaded = true;
			}
			
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Visible loads always reach this block, while hidden loads reach it only on success.
			// A hidden reload that fails leaves the current list unchanged.
			if (!hidden || !isError(result)) {
			  if (isError(result)) {
			  	showErrorDialog(OrdersList.this, result);
			  	dialog.dismiss();
			  }
			  else {
		        if (dialog != null)
		          dialog.dismiss();
		        // An empty response is ignored. A response that fails to parse, or that lacks a
		        // "data" array, only prints a stack trace and keeps the old list.
		        if (result.length() != 0) {
		          try {
			        JSONObject json = new JSONObject(result);
					Log.v("json", "" + json);
			        // This assigns the activity's field, not a local, so the click listener sees
			        // the new array too.
			        data = json.getJSONArray("data");
					adapter.setData(data);
		          } catch (Exception e) {
			        e.printStackTrace();
		          }
		        }
			  }
			}
		}
		
	}
	
	
}
