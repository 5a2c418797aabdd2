/*
 * Shows a single order's phone number and text, lets the user call that phone and accept the
 * order. LoadTask uses the JSON passed in the "data" extra when there is one; otherwise it fetches
 * "getorder" by id. The "data" object of the reply is kept in a field that drives the call and
 * accept buttons. Accepting posts the id to "acceptorder", and AcceptTask then removes the extra
 * and reloads from the server so the new status is shown.
 */
package ralvatra.ralvatra;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class OrdersItem extends BaseActivity{
	
	private LoadTask lt;
	/**
	 * Starts as an empty object, so optString reads before the first load return "".
	 */
	private JSONObject data = new JSONObject();
	/**
	 * Comes from the "id" extra and is replaced by the loaded order's id after accepting.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordersitemlayout);
		
		setTitle(getString(R.string.ordersitem_1));
		
		id = getIntent().getStringExtra("id");		
		refresh();
	}
	
	public void refresh()
	{
		lt = new LoadTask();
		lt.execute();		
	}

	private void call(String tel)
	{
	  Intent intent=new Intent();
	  // ACTION_CALL dials at once instead of opening the dialer, which Android permits only with
	  // the call-phone permission.
	  intent.setAction(Intent.ACTION_CALL);
	  intent.setData(Uri.parse("tel:"+tel));
	  startActivity(intent);
	}
	
	private class AcceptTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			// The dialog is cancelable: Back closes the whole screen, while touches outside are
			// ignored.
			dialog = ProgressDialog.show(OrdersItem.this, "", 
                    getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
						
					}
				});
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {

		   List<NameValuePair> data = new ArrayList<NameValuePair>();
		   // params[0] is the order id that the accept button passes.
		   data.add(new BasicNameValuePair("id", params[0]));
		   
		   return loader.sendData("acceptorder", data);
		}
		
		protected void onPostExecute(String result) {
			// The server reply is not inspected; the screen is reloaded whatever the outcome.
			super.onPostExecute(result);
			
			dialog.dismiss();
			try {
				// The accepted order is fetched by its id, not taken again from the passed data.
				id = data.optString("id");
				getIntent().removeExtra("data");
				refresh();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			dialog = ProgressDialog.show(OrdersItem.this, "", 
                    getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
					
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Void... params) {
			String result;
			
			// Passed data is shown until the order is accepted; AcceptTask then drops it.
			if(getIntent().getStringExtra("data")!=null)
			{
				result = getIntent().getStringExtra("data") ;
			} else {
			
			   List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			   data.add(new BasicNameValuePair("id", id));
			  
			   result = loader.sendData("getorder", data);
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
				// On error the message is shown and the views keep their previous content.
				if(isError(result)){
					showErrorDialog(OrdersItem.this, result);
					dialog.dismiss();
				} else {
					
					dialog.dismiss();
					
					// An empty reply leaves the screen unchanged.
					if(result.length()!=0)
					{
						try {
							JSONObject json = new JSONObject(result);
							Log.v("json", ""+json);
							
							// A reply without a "data" object throws and is caught below, leaving
							// the views untouched.
							data = json.getJSONObject("data");
														
							TextView text = (TextView) findViewById(R.id.textView1);
							text.setMovementMethod(new ScrollingMovementMethod());
							text.setText(String.format(getString(R.string.ordersitem_2), MyUtils.formatPhoneNumber(data.optString("phone")), data.optString("otext")));
							
							Button call = (Button) findViewById(R.id.button1);
							call.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									  call(data.optString("phone"));
									
								}
							});
														
							Button confirm = (Button) findViewById(R.id.button2);
							// Status 1 shows the ordersitem_3 label with the button disabled; any
							// other status offers acceptance.
							if(data.optInt("status")==1){
								confirm.setText(getString(R.string.ordersitem_3));
								confirm.setEnabled(false);								
							} else {
								confirm.setText(getString(R.string.accept_order));			
								confirm.setEnabled(true);
								confirm.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										  AcceptTask ct = new AcceptTask();
										  // Sends the id of the order currently shown, taken from
										  // the loaded data.
										  ct.execute(data.optString("id"));										
									}
								});
							}							
							
					    } catch (Exception e)
					    {
					    	e.printStackTrace();
					    }
					}
				}		
		}
	}	
}
