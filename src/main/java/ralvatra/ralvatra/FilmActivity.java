/*
 * Shows one film's details from the server, looked up either by the "id" extra or by the "query"
 * search text. LoadTask fills the views and keeps the film object in data. openVideo,
 * inviteFriend, openReplys and RateTask read that object, so openVideo, inviteFriend and RateTask
 * work only after a load has finished. The user's rating starts RateTask, or the verification
 * screen when no phone is stored. The subscription checkbox starts SubscribeTask. onStop cancels a
 * running load, and onRestart loads again while no film has arrived.
 */
package ralvatra.ralvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilmActivity extends BaseActivity {
	
	/**
	 * Holds the most recent load task so that onStop can cancel it; each refresh replaces it.
	 */
	private LoadTask lt;
	/**
	 * Holds the "id" extra when one is present, otherwise the search text; LoadTask sends it under
	 * the matching key.
	 */
	private String query;
	/**
	 * Holds the film's "data" object from the last successful load and is null before then.
	 */
	private JSONObject data;
	private PhonesManager pm;
	/**
	 * Holds the "lvideo" link; an empty value hides the video button.
	 */
	private String video;
	private SharedPreferences preferences;
	/**
	 * Holds the "city" extra, which LoadTask sends as "globalcity".
	 */
	private String city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.filmlayout);
		pm = new PhonesManager(this);
		// The same hasExtra("id") test is repeated in LoadTask to pick the endpoint, so both
		// always take the same branch; only the search branch sets the title early, and LoadTask
		// later replaces it with the film name.
		if(getIntent().hasExtra("id")){
			query = getIntent().getStringExtra("id");
		}else{
			query = getIntent().getStringExtra("query");
			setTitle(query);
		}
		
		city = getIntent().getStringExtra("city");
		refresh();
	}
	/**
	 * An AsyncTask instance can run only once, so every reload needs a new task.
	 */
	public void refresh(){
		lt = new LoadTask();
		lt.execute();
	}

	
	@Override
	protected void onStop() {
		// Cancelling with interrupt stops the load when the screen leaves view; the cancelled
		// task dismisses its progress dialog.
		if(lt != null)
			lt.cancel(true);
		super.onStop();
	}
	
	/**
	 * A load cancelled by onStop is run again when the screen comes back without its film.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(data == null)
			refresh();
	}
	
	public void openVideo(View view){
		Intent i1 = new Intent();
		i1.setClass(this, VideoActivity.class);
		i1.putExtra("url", data.optString("lvideo"));
		startActivity(i1);
	}
	
	/**
	 * Builds a dialog from the "when" text of each "invite" entry; the invite button is hidden
	 * when "invite" is absent, so the array is expected here.
	 */
	public void inviteFriend(View view){
		final List<String> list = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.filmactivity_2));
		JSONArray invite = data.optJSONArray("invite");
		for(int i = 0 ; i < invite.length() ; i++){
			list.add(invite.optJSONObject(i).optString("when"));
		}
		builder.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The share text is filled with the film name and the chosen time, taken from the
				// list by the same index the dialog reports.
				String smsBody = String.format(getString(R.string.filmactivity_invite),data.optString("name"),list.get(item));
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
				sendIntent.setType("text/plain");

				startActivity(sendIntent);
			}
			
		});
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	public void openReplys(View view){
		Intent i1 = new Intent();
		i1.setClass(this, CommentsListActivity.class);
		// The comments screen identifies this film by prefixing "film" to the loaded film's id;
		// before the load that is query, the "id" extra or the search text.
		i1.putExtra("id", "film"+(data != null ? data.optString("id") : query));
		i1.putExtra("title", getString(R.string.otzyvy));
		startActivity(i1);
	}
	/**
	 * Sends the user's star rating for the loaded film, signed with the first stored phone and
	 * key, and shows the server's reply in a dialog.
	 */
	private class RateTask extends AsyncTask<String, Void, String>{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FilmActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);	
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// The field is copied first because the request list declared next takes the name data
			// and hides the field.
			JSONObject jsdata = data;
			String[] phones = pm.getPhones();
			String[] keys = pm.getKeys();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			// Index 0 is present because the rating listener starts this task only when getPhones
			// returns at least one entry.
			data.add(new BasicNameValuePair("phone", phones[0]));
			data.add(new BasicNameValuePair("key", keys[0]));
			data.add(new BasicNameValuePair("postid", jsdata.optString("id")));
			data.add(new BasicNameValuePair("type", "1"));
			// The value is in star-bar units, not the server's scale; three and a half stars is
			// sent as "3.5".
			data.add(new BasicNameValuePair("rate", arg0[0]));
			return loader.sendData("rate", data);
		}
		
		@Override
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(FilmActivity.this);
				JSONObject json = new JSONObject(jsonstring);
				String status = json.getString("status");
				// A status other than "ok" or "error" still shows the dialog, with no message.
				if(status.equals("ok")){
					builder.setMessage(getString(R.string.voteaccepted));
				}
				if(status.equals("error")){
					builder.setMessage(json.getString("message"));
				}
				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.ok), null);

				AlertDialog dialog = builder.create();

				dialog.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Sends a subscribe or unsubscribe request; the checkbox listener sets every public field
	 * before calling execute.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String>{
		private ProgressDialog dialog;
		
		public String state;
		public String oid;
		public String otype;
		public CompoundButton box;
		public CompoundButton.OnCheckedChangeListener listener;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FilmActivity.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Here data is a local request list and does not refer to the film field.
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("oid", oid));
			data.add(new BasicNameValuePair("otype", otype));
			data.add(new BasicNameValuePair("state", state));		
			return loader.sendData("subscribe", data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Log.v throws on a null message, so a failed request is told before it.
			if(isError(result)){
				showErrorDialog(FilmActivity.this, result);
				// On a failed request, the checkbox, the requested state and the listener are
				// passed to unsaved.
				unsaved(box, state, listener);
				return;
			}
			Log.v("result", result);
			JSONObject json;
			try {
				json = new JSONObject(result);
				String status = json.getString("status");
				if(status.equals("error")){
					AlertDialog.Builder builder = new AlertDialog.Builder(FilmActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);

					AlertDialog dialog = builder.create();

					dialog.show();
					unsaved(box, state, listener);
				}
				if(status.equals("ok")){

				}

			} catch (JSONException e) {
				e.printStackTrace();
				unsaved(box, state, listener);
			}


		}

	}

	/**
	 * Fetches the film and builds the whole screen from the reply.
	 */
	private class LoadTask extends AsyncTask<Void,Void,String>{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable; pressing back cancels it, and its cancel
			// listener then finishes the activity.
			dialog = ProgressDialog.show(FilmActivity.this, "",
					FilmActivity.this.getString(R.string.loading), true,true);
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.setCanceledOnTouchOutside(false);		
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String jsondata = "";
			// An "id" extra selects the "filmById" endpoint, and search text selects "film".
			if(getIntent().hasExtra("id")){
				
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
				data.add(new BasicNameValuePair("id", query));
				// The cinema screen's mode ("0" films, "1" cinemas); "0" when it was never chosen.
				data.add(new BasicNameValuePair("city", preferences.getString("selectedMode", "0")));
				data.add(new BasicNameValuePair("globalcity", city));
				jsondata = loader.sendData("filmById", data) ;
				
			}else{
				List<NameValuePair> data = new ArrayList<NameValuePair>(10);
				data.add(new BasicNameValuePair("query", query));
				data.add(new BasicNameValuePair("city", preferences.getString("selectedMode", "0")));
				data.add(new BasicNameValuePair("globalcity", city));
				jsondata = loader.sendData("film", data);
			}
			return jsondata;
		}
		
		/**
		 * After cancel, onPostExecute does not run, so this is where the progress dialog is
		 * dismissed on that path.
		 */
		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An error result leaves data unchanged, so a first load that fails keeps data null
			// and onRestart tries again.
			if(isError(result)){
				
				showErrorDialog(FilmActivity.this, result);
				dialog.dismiss();
			}
			else{

				dialog.dismiss();
				JSONObject json;
				// Posters are cached both in memory and on disc.
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
				try {
					json = new JSONObject(result);
					// data is stored before any view is filled, so a missing key further on still
					// leaves it non-null, and onRestart will then not reload.
					data = json.getJSONObject("data");
					Log.v("data",""+String.valueOf(data));
					TextView description = (TextView)findViewById(R.id.textViewDescription);
					TextView name = (TextView)findViewById(R.id.textView2);
					TextView original_name = (TextView)findViewById(R.id.textView3);
					TextView genre = (TextView)findViewById(R.id.textView5);
					TextView year = (TextView)findViewById(R.id.textView7);
					TextView duration = (TextView)findViewById(R.id.textView9);
					ImageView poster = (ImageView)findViewById(R.id.imageView1);

					// getString throws on a missing key; the catch at the end then stops the rest
					// of the setup, which leaves the screen partly filled.
					imgloader.displayImage(data.getString("img"), poster, options);
					description.setText(data.getString("description"));
					description.setTextSize(15);
					name.setText(data.getString("name"));
					setTitle(data.getString("name"));
					sharePage("film/"+data.optString("id"), getTitle().toString());
					original_name.setText(data.getString("original_name"));
					genre.setText(data.getString("genre"));
					year.setText(data.getString("year"));
					duration.setText(String.format(getString(R.string.filmactivity_3), data.getString("duration")));
					RatingBar rating = (RatingBar)findViewById(R.id.rating);
					TextView ratingText = (TextView)findViewById(R.id.ratingText);
					ratingText.setTypeface(ratingText.getTypeface(), Typeface.BOLD);
					// the server rating is halved to fit the star bar
					rating.setRating((float)data.getDouble("rating")/2);
					// The text shows the same halved value to one decimal; for example, a server
					// rating of 8.4 becomes 4.2 stars and the text "4.2".
					ratingText.setText(String.format("%.1f", (float)data.getDouble("rating")/2));
					rating.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating,
								boolean fromUser) {
							// fromUser is false for the setRating call above, so only a user's
							// touch sends a rating.
							if(fromUser){
								// With no stored phone, the verification screen opens with request
								// code 2, and the chosen rating is not sent.
								if(pm.getPhones().length <= 0){
									Intent i1 = new Intent();
									i1.setClass(FilmActivity.this, VerificationActivity.class);
									startActivityForResult(i1, 2);
								}else{
									RateTask rt = new RateTask();
									rt.execute(String.valueOf(rating));
								}
								
							}

						}
					});


					View videoButton = findViewById(R.id.actionVideo);
					// The button is shown by the same field that openVideo plays.
					video = data.optString("lvideo");
					// optString returns an empty string for a missing key, so a film without
					// "lvideo" also hides the button.
					if(video.length() == 0){
						videoButton.setVisibility(View.GONE);
					}
					View inviteButton = findViewById(R.id.actionInvite);
					if(!data.has("invite")){
						inviteButton.setVisibility(View.GONE);
					}
					TextView replys = (TextView)findViewById(R.id.TextView01);
					replys.setText(String.format(getString(R.string.filmactivity_replys), data.optString("replys")));
					// Each showtime adds one row; rows without "cinema_id" show only the time and
					// do nothing on a tap.
					if(data.has("showtimes")){
						LinearLayout ll = (LinearLayout)findViewById(R.id.showtimesL);
						JSONObject map = data.optJSONObject("map");
						JSONArray showtimes = data.optJSONArray("showtimes");
						for(int i = 0 ; i < showtimes.length() ; i++){
							final JSONObject show = showtimes.optJSONObject(i);
							// The two tests are exact opposites, so each showtime builds exactly
							// one row.
							if(!show.has("cinema_id")){
								LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View l = vi.inflate(R.layout.filmitemlayout, ll,false);
								l.setBackgroundResource(R.drawable.grouped_listitem);
								TextView filmTitle = (TextView)l.findViewById(R.id.textView1);
								TextView filmTime = (TextView)l.findViewById(R.id.textView2);
								TextView price  = (TextView)l.findViewById(R.id.textView3);
								ImageView next = (ImageView)l.findViewById(R.id.imageView2);
								filmTitle.setText(show.optString("time"));
								filmTitle.setTextSize(17);
								filmTime.setVisibility(View.GONE);
								next.setVisibility(View.GONE);
								price.setVisibility(View.GONE);
								ll.addView(l);
							}
							if(show.has("cinema_id")){
								LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View l = vi.inflate(R.layout.filmitemlayout, ll,false);
								l.setBackgroundResource(R.drawable.grouped_listitem);
								TextView filmTitle = (TextView)l.findViewById(R.id.textView1);
								TextView filmTime = (TextView)l.findViewById(R.id.textView2);
								TextView price  = (TextView)l.findViewById(R.id.textView3);								
								price.setText(show.optString("description"));
								// "map" maps a cinema id to the name shown in the row; an id
								// missing from it gives an empty title.
								filmTitle.setText(map.optString(show.optString("cinema_id")));
								filmTime.setText(show.optString("time"));
								// Tapping a cinema row opens ItemActivity with that cinema's id.
								l.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent i1 = new Intent();
										i1.setClass(FilmActivity.this, ItemActivity.class);
										Bundle b = new Bundle();
										b.putString("id", show.optString("cinema_id"));
										i1.putExtras(b);
										startActivity(i1);
									}
								});
								ll.addView(l);
							}
						}


					}
					// The subscription is read from the top-level reply, not from the film object.
					if(json.has("subscription")){
						final JSONObject subscription = json.optJSONObject("subscription");
						CheckBox subCh = (CheckBox)findViewById(R.id.subCheckbox);
						// The checked state is set before the listener is attached, so restoring
						// the saved state sends no request.
						if(subscription.optInt("state") == 1){
							subCh.setChecked(true);
						}else{
							subCh.setChecked(false);
						}
						subCh.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								SubscribeTask st = new SubscribeTask();
								if(isChecked)
									st.state="1";
								else 
									st.state="0";
								st.oid = subscription.optString("id");
								st.otype = subscription.optString("type");
								st.box = buttonView;
								// The listener passes itself along with the box, so the task can
								// give both to unsaved when the request fails.
								st.listener = this;
								st.execute();
							}
						});
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
