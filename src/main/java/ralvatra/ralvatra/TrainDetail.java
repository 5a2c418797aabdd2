/*
 * Shows the stops of one train. onCreate puts a header view above a list, binds the TrainWay
 * adapter to an empty station array and starts LoadTask. LoadTask takes its JSON either from a
 * "data" intent extra or from a getTrain request for the "id" extra. It then hands the rtstation
 * array to the adapter and fills the title bar and header from the detail object. The loaded flag,
 * set by LoadTask and read by onRestart, decides whether returning to the screen loads again.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetail extends BaseActivity{
	
	ListView lv;
	TrainWay adapter;
	private LoadTask lt;
	/**
	 * Becomes true as soon as a response parses as a JSON object, before its arrays are read, so a
	 * response that later fails to yield stations still counts as loaded and onRestart does not
	 * retry it.
	 */
	private boolean loaded = false;
	private String id;
	/**
	 * Starts empty so the adapter reports zero rows before any response; onPostExecute replaces
	 * the field and passes the new array to the adapter.
	 */
	private JSONArray stations = new JSONArray();
	private View header;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.emptylinear);
        
        id = getIntent().getStringExtra("id");
        Log.v("id",id);
        lv = (ListView)findViewById(R.id.emptylinear);
        
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list with attachToRoot false so the list supplies its layout
        // params; the header is added before setAdapter, which older platform versions require.
        header = vi.inflate(R.layout.traindetailheader,lv, false);
        lv.addHeaderView(header);
        
        
        adapter = new TrainWay(stations, this);
        lv.setAdapter(adapter);

        refresh();
	}
    
    public void refresh(){
        lt = new LoadTask();
        lt.execute();
    }
    
    @Override
    protected void onStop() {
    	// Cancelling only stops the result from being delivered; with cancel(true) onPostExecute
    	// is skipped and the task's onCancelled dismisses the progress dialog from onPreExecute.
    	if(lt!=null)lt.cancel(true);
    	super.onStop();
    }
    
    /**
     * A load cancelled by onStop is run again when the screen comes back.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if(!loaded)refresh();
    }
    
    /**
     * Renders one row per entry of a JSONArray of stations; the array is held by reference, and
     * setData swaps it and asks the list to redraw.
     */
    private class TrainWay extends BaseAdapter {
        private JSONArray data = null;
        private Activity activity = null;
        DisplayImageOptions options;

        public TrainWay(JSONArray d, Activity a) {
            data = d;
            activity = a;
        }

        public void setData(JSONArray d) {
        	data = d;
        	notifyDataSetChanged();
        }

        public int getCount() {
            return data.length();
        }

        public Object getItem(int position) {
        	JSONObject jsonObject = null;
            try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return jsonObject;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list offers one and inflates a row only otherwise; if a key
         * is missing, the JSONException is logged and the fields not yet set keep what the
         * recycled row had.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            
            try{
            JSONObject post = data.getJSONObject(position);
            if (convertView == null) {
                LayoutInflater vi2 =  (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi2.inflate(R.layout.traindetaillistitem,  parent, false);
            }
            
            TextView title = (TextView)vi.findViewById(R.id.textView1);
            TextView time = (TextView)vi.findViewById(R.id.textView2);
            
            title.setText(post.getString("title"));
            time.setText(post.optString("arrival_local",""));
            
            // A stop whose arrival equals its departure is drawn gray, every other stop black with
            // a blue time; both branches set colours because recycled rows carry the previous
            // row's colours.
            if(post.getString("arrival").equals(post.getString("departure"))){
            	title.setTextColor(getResources().getColor(R.color.gray));
            	time.setTextColor(getResources().getColor(R.color.gray));
            }else{
            	title.setTextColor(getResources().getColor(R.color.black));
            	time.setTextColor(getResources().getColor(R.color.blue));
            }
            
            }catch(JSONException e){
            	e.printStackTrace();
            }
            return vi;
        }
    }
    
    private class LoadTask extends AsyncTask<Void,Void,String>{
    	
    	private ProgressDialog dialog;
    	
        @Override
        protected void onPreExecute() {
        	// Indeterminate and cancelable: the back key cancels it and closes the screen through
        	// the listener below, while the next line makes touches outside do nothing.
        	dialog = ProgressDialog.show(TrainDetail.this, "", getString(R.string.loading),true,true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				TrainDetail.this.finish();
    			}
    		});
        	dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
        	String jsondata = "";
        	
        	// A "data" extra supplies the JSON directly and skips the request; otherwise the train
        	// id is sent as the "train" parameter of getTrain.
        	if (getIntent().getStringExtra("data") != null) {
        		jsondata = getIntent().getStringExtra("data");
        	} else {
        		List<NameValuePair> data = new ArrayList<NameValuePair>(10);
        		data.add(new BasicNameValuePair("train",id));
        		jsondata = loader.sendData("getTrain", data);
        	}
        	        	
	        return jsondata;
        }
        
        @Override
        protected void onCancelled() {
        	dialog.dismiss();
        	super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            
            // Error results are shown in a dialog and loaded stays false, so onRestart will try
            // again.
            if (isError(result)) {
            	showErrorDialog(TrainDetail.this,result);
            	dialog.dismiss();
            } else {
            	dialog.dismiss();
            	if (result.length() != 0) {
    				try {
    					JSONObject json = new JSONObject(result);
    					loaded = true;
    								
    					Log.v("json",""+json);
    					// Assigns the field; the TextView declared a few lines down reuses the
    					// name stations and shadows this field for the rest of the block.
    					stations = json.getJSONArray("rtstation");
    					adapter.setData(stations);
    					// optJSONObject returns null when detail is missing; the next line then
    					// throws and the catch below ends the update with the list already filled.
    					JSONObject details = json.optJSONObject("detail");
    					setTitle(String.format(getString(R.string.train), details.optString("number")));
    					TextView title = (TextView)header.findViewById(R.id.textView1);
    					TextView when = (TextView)header.findViewById(R.id.textView2);
    					TextView stations = (TextView)header.findViewById(R.id.textView3);
    					
    					title.setText(String.format(getString(R.string.train), details.optString("number")));
    					when.setText(String.format(getString(R.string.traindetail_1),details.optString("days")));
    					stations.setText(String.format(getString(R.string.traindetail_2),details.optString("stops")));
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
            }
        }
    }
}
