/*
 * Runs a two-step phone verification. step1 takes a number and CheckPhone asks the server to start
 * a check; step2 takes the key, which CheckKeyAsync confirms. On success the phone and the
 * server's reply are stored through PhonesManager and the activity returns RESULT_OK. The check
 * type starts as "sms" and is replaced by GetCheckType's reply. For "rcli" the key has four digits
 * and a 30-second countdown is shown. A CallStateListener compares the SHA-1 of a ringing caller's
 * last three digits with pin_hash; on a match it tries to end the call and submits the caller's
 * last four digits as the key. A "phone" intent extra skips step1, and the check starts as soon as
 * the type arrives.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity {
	/**
	 * Number being verified, taken from the intent extra or from the step1 field.
	 */
	public String phone;
	/**
	 * Code sent to "checkKey", typed by the user or taken from an incoming call.
	 */
	public String key;
	/**
	 * Set from the "checkPhone" reply; compared against hashed caller digits.
	 */
	public String pin_hash;
	/**
	 * Check method, sent to the server as authType and deciding the key length.
	 */
	public String type;
	CountDownTimer timer;
	private ScrollView scroll;
	private RelativeLayout step1;
	private RelativeLayout step2;
	private RelativeLayout timerV;
	private RelativeLayout nocallV;
	/**
	 * Returned by finish; it becomes RESULT_OK only after a successful key check, so leaving
	 * earlier reports RESULT_CANCELED.
	 */
	private int status = RESULT_CANCELED;
	public TelephonyManager tm;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
		 // Default until GetCheckType's reply overwrites it.
		 type = "sms";
		 	super.onCreate(savedInstanceState);
	        setContentView(R.layout.verificationlayout); 
	        step1 = (RelativeLayout)findViewById(R.id.step1); 
	        step2 = (RelativeLayout)findViewById(R.id.step2);
	        timerV = (RelativeLayout)findViewById(R.id.timer);
	        nocallV = (RelativeLayout)findViewById(R.id.nocall);
	        
	        scroll = (ScrollView)findViewById(R.id.verificationscroll);
	        
	       
	        
	        
	        callStateListener = new CallStateListener();
	        tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	        // The listener stays registered until onDestroy switches it to LISTEN_NONE.
	        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	        
	        
	        phone = getIntent().getStringExtra("phone");
	        
	        // With no phone extra, only the number-entry step is shown.
	        if(phone==null){
	        	 step2.setVisibility(View.GONE);
	        	 
	        	 EditText phoneV = (EditText)findViewById(R.id.phone);
	        	 if(tm.getLine1Number() != null && tm.getLine1Number().length() > 0){
	        		 // Normalises the SIM number. For example, "89001234567" becomes
	        		 // "+89001234567" and then "+79001234567", while "+7900…" becomes "++7900…"
	        		 // and then "+7900…".
	        		 String linePhone = "+"+tm.getLine1Number();
	        		linePhone = linePhone.replace("++", "+");
	        		linePhone = linePhone.replace("+8", "+7");
	        		
	        		 phoneV.setText(linePhone);
	        	 }else{
	        		 // Pre-fills the +7 prefix and puts the cursor after it.
	        		 phoneV.setText("+7");
		        		phoneV.setSelection(2);
	        	 }

	        }else{
	        	
	        	step1.setVisibility(View.GONE);
	        	 
	        }
	        
	        
	        // When the reply arrives, GetCheckType starts the check itself if phone is already
	        // known.
	        GetCheckType st = new GetCheckType(this);
	        st.execute();
	        
	    }
	 /**
	  * Dismissing by the button or by cancel both call finish, which returns status.
	  */
	 public void showSuccessAlert(){

	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
	        builder.setMessage(getString(R.string.verificationactivity_1));
	        builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			           finish();
			       }
			   });
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 		   public void onCancel(DialogInterface dialog) {
	 		    finish();
	 		   }
	 		  });
	        
	        AlertDialog dialog = builder.create();	
	        dialog.show();
	        
	 }
	
	 /**
	  * Falls back to an SMS check after a missed call: it restores the SMS prompt and the
	  * three-digit hint, then asks the server again.
	  */
	 public void checkSms(View v){
	    nocallV.setVisibility(View.GONE);
	    type = "sms";
	    TextView t2 = (TextView)findViewById(R.id.textView2);
	    t2.setText(getString(R.string.verificationlayout_3));
	    
	    EditText keyV = (EditText)findViewById(R.id.key);
	    keyV.setHint("000");
	    
	    checkPhone(null);
	 }
	
	 public void checkPhone(View v){
        	EditText phoneV = (EditText)findViewById(R.id.phone);
		        // The field is validated only when step1 is visible; otherwise phone came from the
		        // intent.
		        if(step1.getVisibility() == View.VISIBLE){
					// Rejects input shorter than 12 characters ("+7" plus ten digits is exactly
					// 12) and numbers starting with 8 or +8.
					if(phoneV.getText().length() < 12 || phoneV.getText().toString().startsWith("+8")|| phoneV.getText().toString().startsWith("8") ){
						 
						 AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
					        builder.setMessage(getString(R.string.verificationactivity_2));
					        builder.setCancelable(true);
					        builder.setNeutralButton(getString(R.string.ok), null);
					        
					        
					        AlertDialog dialog = builder.create();	
					        dialog.show();
					        return;
					     }else{
					    	 phone = phoneV.getText().toString();
					     }
				}
		        
		        
		       // The request is sent without waiting for it, and step2 is shown at once.
		       CheckPhone cp = new CheckPhone(this);
		       cp.execute();
        	
        		  
		        step2.setVisibility(View.VISIBLE);

		        
		        if(type.equals("rcli")){
					timerV.setVisibility(View.VISIBLE);
			        
					
					// Counts down 30000 ms in one-second ticks, showing the seconds left. When it
					// ends, the timer view is swapped for the no-call view.
					timer = new CountDownTimer(30000, 1000) {

					     public void onTick(long millisUntilFinished) {
					    	 
					    	 TextView sec = (TextView)findViewById(R.id.textView40);
					    	 sec.setText(String.format("%d сек.", millisUntilFinished / 1000));
					     }

					     public void onFinish() {
					    	 timerV.setVisibility(View.GONE);
					    	 nocallV.setVisibility(View.VISIBLE);
					     }
					  }.start();
					  
		        }
		        
		        
		        // Posted so the scroll and focus happen after the newly visible step2 has been
		        // laid out.
		        scroll.post(new Runnable() {
		            @Override
		            public void run() {
		                scroll.fullScroll(View.FOCUS_DOWN);
		                EditText key = (EditText)findViewById(R.id.key);
		                key.requestFocus();
		            }
		        });
	  }
	
	
	public CallStateListener callStateListener;
	/**
	 * Reacts only to ringing; idle and off-hook states do nothing.
	 */
	private class CallStateListener extends PhoneStateListener{
		
		@Override
        public void onCallStateChanged(int state,String incomingNumber){
            switch(state){
                case TelephonyManager.CALL_STATE_IDLE:
                  
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    try{
                	    // Any exception in this block, such as from a number shorter than three
                	    // characters, is swallowed and the call is left alone.
                	    String hash = AeSimpleSHA1.SHA1(incomingNumber.substring(incomingNumber.length()-3));
						Log.v("call", "hash: "+hash);
						
                	    if(pin_hash.equals(hash)){
                	    	HangupCall();
                	    	
                	    	EditText keyV = (EditText)findViewById(R.id.key);
                	    	// The key is the caller's last four digits. For example, a number
                	    	// ending in 5678 is matched on the hash of "678" and submits "5678".
                	    	keyV.setText(incomingNumber.substring(incomingNumber.length()-4));
                	    	key = incomingNumber.substring(incomingNumber.length()-4);
                	    	CheckKeyAsync ck = new CheckKeyAsync(VerificationActivity.this);
                	    	ck.execute();
                	    }
                    }catch(Exception e){}
                    break;
         }
    }

		
		
	}
	/**
	 * Requires exactly 3 characters for SMS checks and 4 for "rcli"; any other length shows an
	 * alert and sends nothing.
	 */
	public void checkKey(View v){
    	 int keyLength = 3;

    	EditText keyV = (EditText)findViewById(R.id.key);
    	if(type.equals("rcli"))
    		keyLength = 4;
    	if(keyV.getText().length() != keyLength){
  			 AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
  		        builder.setMessage(getString(R.string.verificationactivity_5));
  		        builder.setCancelable(true);
  		        builder.setNeutralButton(getString(R.string.ok), null);
  		        
  		        
  		        AlertDialog dialog = builder.create();	
  		        dialog.show();
  		        return;
  		     }else{
	    	 key = keyV.getText().toString();
	    	 CheckKeyAsync ck = new CheckKeyAsync(this);
	    	 ck.execute();
  		     }

    	
     }
	 /**
	  * Overridden so every exit reports status, with an empty result intent.
	  */
	 @Override
	    public void finish() {
	        // Prepare data intent 
	        Intent data = new Intent();
	        setResult(status, data);
	        super.finish();
	    }
    /**
     * Uses reflection: it calls the hidden getITelephony on TelephonyManager, then endCall on the
     * object it returns. Any failure is printed, not thrown.
     */
    private void HangupCall(){
		try {
				TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				Class c = Class.forName(tm.getClass().getName());
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				Object telephonyService = m.invoke(tm);
				c = Class.forName(telephonyService.getClass().getName());
				m = c.getDeclaredMethod("endCall");
				m.setAccessible(true);
				m.invoke(telephonyService);

			} catch (Exception ex) {
			    System.out.println("Failed to hangup the call...:"+ ex.getMessage());
			}
      }
    @Override
	protected void onStop() {
		super.onStop();
		// timer stays null unless an "rcli" check was started.
		if(timer != null)
			timer.cancel();
	}
    @Override
	protected void onDestroy() {
		tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
		
			/**
			 * Sends phone, authType and platform, and keeps only pin_hash from the reply ("" if
			 * absent). An unparsable reply is ignored.
			 */
			private class CheckPhone extends AsyncTask<Void, String, String> {

				Context ctx;
				
				public CheckPhone(Context context){
					super();
					
					ctx = context;
				}
				@Override
				protected String doInBackground(Void... param) {
					List<NameValuePair> data = new ArrayList<NameValuePair>(5);
					
					  data.add(new BasicNameValuePair("phone", phone));
					  data.add(new BasicNameValuePair("authType", type));
					  data.add(new BasicNameValuePair("platform", "android"));
					 
						 return loader.sendData("checkPhone", data);
					 
				}
				
				@Override
				protected void onPostExecute (String result){
					Log.v("type", "result"+result);
					
					JSONObject json;
					try {
						json = new JSONObject(result);
						pin_hash = json.optString("pin_hash");
					} catch (JSONException e) {
					}
					super.onPostExecute(result);

				}
			
					
				
			}
			
			/**
			 * Asks the server for the check type with no parameters; optString yields "" when the
			 * reply has no type.
			 */
			private class GetCheckType extends AsyncTask<Void, String, String> {

				Context ctx;
				
				public GetCheckType(Context context){
					super();
					
					ctx = context;
				}
				@Override
				protected String doInBackground(Void... param) {
					List<NameValuePair> data = new ArrayList<NameValuePair>(5);
					
					  
					 
						 return loader.sendData("checkType", data);
					 
				}
				
				@Override
				protected void onPostExecute (String result){
					Log.v("type", "result"+result);
					
					JSONObject json;
					try {
						json = new JSONObject(result);
						type = json.optString("type");
						// For "rcli", the prompt and a four-digit hint replace the SMS defaults.
						if(type.equals("rcli")){
						    TextView t2 = (TextView)findViewById(R.id.textView2);
						    t2.setText(getString(R.string.verificationactivity_4));
						    
						    EditText keyV = (EditText)findViewById(R.id.key);
						    keyV.setHint("0000");
						}
						
						// A phone passed in the intent starts the check without user input.
						if(phone!=null)
							checkPhone(null);
						
						
						
					} catch (JSONException e) {
					}
					super.onPostExecute(result);

				}
			
					
				
			}
			/**
			 * Submits phone, key, platform and authType to "checkKey", then handles the reply on
			 * the UI thread.
			 */
			private class CheckKeyAsync extends AsyncTask<Void, String, String> {

				Context ctx;
				
				public CheckKeyAsync(Context context){
					super();
					
					ctx = context;
				}
				@Override
				protected String doInBackground(Void... param) {
					List<NameValuePair> data = new ArrayList<NameValuePair>(5);
					
					  data.add(new BasicNameValuePair("phone", phone));
					  data.add(new BasicNameValuePair("key", key));
					  data.add(new BasicNameValuePair("platform", "android"));
					  data.add(new BasicNameValuePair("authType", type));
						 return loader.sendData("checkKey", data);
					 
				}
				
				@Override
				protected void onPostExecute (String result){
					
					// isError replies are shown as errors and the literal "false" means a wrong
					// key. Any other reply is stored as this phone's key.
					if(isError(result)){
						showErrorDialog(VerificationActivity.this, result);
					}else if(result.equals("false")){
						 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					        builder.setMessage(getString(R.string.verificationactivity_3));
					        builder.setCancelable(true);
					        builder.setNeutralButton(getString(R.string.ok), null);
					        
					        
					        AlertDialog dialog = builder.create();	
					        dialog.show();
						
					}else{
						PhonesManager pm = new PhonesManager(ctx);
						pm.registerPhone(phone, result);
						// Set before the success alert so that the finish it triggers returns
						// RESULT_OK.
						status = RESULT_OK;
						showSuccessAlert();
					}
					super.onPostExecute(result);

				}
			
					
				
			}

}
