/*
 * Shows a list of banks' currency rates for one course id, loaded from the server's course action
 * or taken whole from a data extra. A background task parses the reply, puts its title into a list
 * header and hands the rows to reSort. reSort orders them by the mode picked in a two-button
 * segmented control and passes a new array to the adapter. A row opens either a branch list or a
 * single item, and tapping its phone reports the number to the server before offering to dial it.
 * Loading is cancelled in onStop and retried in onRestart until one load succeeds.
 */
package ralvatra.ralvatra;

import info.hoang8f.android.segmented.SegmentedGroup;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoursesActivity extends BaseActivity {

	/**
	 * Rows in current display order. reSort replaces this array rather than changing it, and the
	 * adapter keeps its own reference, which setData updates.
	 */
	private JSONArray data = new JSONArray();
	private CoursesAdapter adapter;
	private LoadTask lt;
	/**
	 * Set only when a reply parses; onRestart uses it to decide whether to load again.
	 */
	private boolean loaded = false;
	private String id;
	ListView lv;
	/**
	 * Mode 0 sorts by sell rate ascending and highlights the sell column; mode 1 sorts by buy rate
	 * descending and highlights buy.
	 */
	private int sortMode = 0;
	private View header;
	
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseslayout);
		
		
	    setTitle(getIntent().getStringExtra("title"));
	    id = getIntent().getStringExtra("id");
	    sharePage("courses/"+id,String.format(getString(R.string.coursesactivity_course),getTitle().toString()));
		lv = (ListView) findViewById(R.id.emptylinear);
		lv.setDivider(new ColorDrawable(0xff000000));
		lv.setDividerHeight(1);
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header holds the course title, filled in after loading. It is added before
        // setAdapter so that it appears in the list.
        header = vi.inflate(R.layout.coursesheader, lv, false);
		lv.addHeaderView(header);
		adapter = new CoursesAdapter(data,this);
		lv.setAdapter(adapter);
		
		SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.segmented2);
		// With a weight sum of 2 and a weight of 1 on each child, the two buttons split the width
		// equally.
		segmented.setWeightSum(2);
		segmented.setTintColor(0xff000000);
		RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		for (int i = 0; i < segmented.getChildCount(); i++) {
			segmented.getChildAt(i).setLayoutParams(param);
		}
		
		// Any choice other than button21 means mode 1; the list is re-sorted at once from the data
		// already held.
		segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		    	if (checkedId == R.id.button21)
		    	{
		    		sortMode = 0;
		    	}
		    	else
		    	{
		    		sortMode = 1;
		    	}
		    	reSort();
		    }
		});
		refresh();
	}
	
	public void refresh()
	{
		lt = new LoadTask();
		lt.execute();
	}
	
	@Override
	protected void onStop()
	{
		// cancel(true) keeps the task from reaching onPostExecute; onCancelled dismisses its
		// dialog instead.
		if (lt != null)
		{
			lt.cancel(true);
		}
		super.onStop();
	}
	
	/**
	 * A load cancelled by onStop is run again when the screen comes back.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (!loaded)
		{
			refresh();
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog dialog;
		protected void onPreExecute()
		{
			// The dialog can be cancelled with back, and doing so closes the whole screen rather
			// than only the load.
			dialog = ProgressDialog.show(CoursesActivity.this, "", getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		
		protected String doInBackground(Void... params)
		{
			String data;
			// A data extra supplies the whole reply, so no request is sent.
			if (getIntent().getStringExtra("data") != null)
			{
				data = getIntent().getStringExtra("data");
			}
			else
			{
				List<NameValuePair> data2 = new ArrayList<NameValuePair>(10);
				data2.add(new BasicNameValuePair("id", id));
				data = loader.sendData("course",data2);
			}
			return data;
		}

		@Override
		protected void onCancelled()
		{
			dialog.dismiss();
			super.onCancelled();
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The progress dialog is dismissed on every path, and an empty reply leaves the list
			// as it was.
			if (isError(result))
			{
				showErrorDialog(CoursesActivity.this, result);
				dialog.dismiss();
			}
			else
			{
				dialog.dismiss();
				if (result.length() !=0) {
					try {
						JSONObject json = new JSONObject(result);
						// loaded is set once the reply parses as JSON, before the rows and title
						// are read.
						loaded = true;
						Log.v("json",""+json);
						data = json.getJSONArray("data");
						TextView ht = (TextView) header.findViewById(R.id.headText);
						// The title comes as HTML; a missing title gives empty text.
						ht.setText(Html.fromHtml(json.optString("title", "")), TextView.BufferType.SPANNABLE);
						ht.setBackgroundColor(0xffffffff);
						reSort();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void reSort()
	{
		Log.v("sort","resort with mode: "+sortMode);
		// The rows are copied into a list so Collections.sort can order them, then wrapped in a
		// new JSONArray.
		List<JSONObject> jsons = new ArrayList<JSONObject>(); 
		for (int i = 0; i < data.length(); i++)
		{
			jsons.add(data.optJSONObject(i));
		}
		// Mode 0: ascending by sell rate; mode 1: descending by buy rate
		Collections.sort(jsons, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// optDouble gives NaN when a rate is missing or not a number, for example a row
				// without sell.
				Double valA;
				Double valB;
				if (sortMode == 0)
				{
					valA = a.optDouble("sell");
					valB = b.optDouble("sell");
				}
				else
				{
					valA = a.optDouble("buy");
					valB = b.optDouble("buy");
				}
				// Equal values give 0 and a missing rate counts as the highest; in mode 1 the order
				// is turned round, so higher rates come first.
				int comp = valA.compareTo(valB);
		        if (sortMode == 1)
		        {
		        	comp = -comp;
		        }
		    	return comp;
		    }
		});
		// The sorted array replaces data and goes to the adapter, which redraws the list.
		data = new JSONArray(jsons);
		adapter.setData(data);
	}
	
	private class CoursesAdapter extends BaseAdapter
	{
		private JSONArray data = null;
		private Activity activity = null;
		DisplayImageOptions options;
		
		public CoursesAdapter(JSONArray d, Activity a)
		{
			data = d;
			activity = a;
		}
		
		public void setData(JSONArray d)
		{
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
			return position;
		}

		@Override
		public View getView(final int position, View V, ViewGroup parent) {
			
			try {
			    
				final JSONObject post = data.getJSONObject(position);

                // Recycled rows are reused, so every field, colour and listener below is set again
                // for each position.
                if (V == null) {
                	LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					V = vi.inflate(R.layout.coursesitem, parent, false);
				}
                
                TextView title = (TextView) V.findViewById(R.id.title);
                TextView buy = (TextView) V.findViewById(R.id.buy);
                TextView sell = (TextView) V.findViewById(R.id.sell);
                TextView call = (TextView) V.findViewById(R.id.call);
                
                title.setText(post.optString("bank"));
                // Rates are formatted in the current locale and any comma is then turned into a
                // point, so a comma decimal such as 75,50 shows as 75.50.
                sell.setText(String.format(Locale.getDefault(),getString(R.string.currency_short_float),post.optDouble("sell")).replace(",", "."));
                buy.setText(String.format(Locale.getDefault(),getString(R.string.currency_short_float),post.optDouble("buy")).replace(",", "."));
                call.setText(MyUtils.formatPhoneNumber(post.optString("phone")));
                
                // Even positions get the gray background and odd ones white, giving striped rows.
                if (position%2 == 0)
                {
                	V.setBackgroundColor(getResources().getColor(R.color.courses_gray));
                }
                else
                {
                	V.setBackgroundColor(0xffffffff);
                }
                
                // The column the list is sorted by is drawn white on black. The other column is
                // set back to black on transparent, undoing whatever a recycled row had.
                if (sortMode == 0)
                {
                	sell.setTextColor(0xffffffff);
                	sell.setBackgroundColor(0xff000000);
                	buy.setTextColor(0xff000000);
                	buy.setBackgroundColor(0x00000000);
                }
                else
                {
                	buy.setTextColor(0xffffffff);
                	buy.setBackgroundColor(0xff000000);
                	sell.setTextColor(0xff000000);
                	sell.setBackgroundColor(0x00000000);
                }
        		
                
                View open = V.findViewById(R.id.open);
                View dial = V.findViewById(R.id.dial);
                
                
                open.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// A row with open2 opens the branch list for that id; otherwise its open
						// value goes to the item screen.
						if (post.has("open2"))
						{
							Intent intent = new Intent();
							intent.setClass(CoursesActivity.this, NextToMeActivity.class);
							Bundle b = new Bundle();
							b.putString("id",post.optString("open2"));
							b.putString("title",getString(R.string.branches));
							intent.putExtras(b);
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent();
							intent.setClass(CoursesActivity.this, ItemActivity.class);
							Bundle b = new Bundle();
							b.putString("id",post.optString("open"));
							intent.putExtras(b);
							startActivity(intent);
						}
					}});
                
                dial.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						call(post.optString("phone"),MyUtils.formatPhoneNumber(post.optString("phone")));
					}});
                
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return V;
		}
	}
	
	/**
	 * Reports the number to the server in the background as soon as the prompt appears, whether or
	 * not the user then dials. The prompt shows the formatted number, and Call passes the raw one
	 * to dial.
	 */
	public void call(final String tel, String show)
	{
		CallTask ct = new CallTask();
		ct.execute(new String[]{tel});
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
    	msg.setMessage(show);
	    msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    	dial(tel);
		    }
	    });
	    msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
	    });
	    AlertDialog alert = msg.create();
	    alert.show();
	}
	
	private void dial(String tel)
	{
		Intent intent = new Intent();
		// ACTION_CALL places the call directly rather than opening the dialer, which on Android
		// needs the CALL_PHONE permission.
		intent.setAction(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:"+tel));
		startActivity(intent);
	}
	
	private class CallTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Sends the number under the call action; the reply is not used.
		 */
		protected String doInBackground(String... params)
		{
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("phone", params[0]));
			return loader.sendData("call", data);
		}
	}
}
