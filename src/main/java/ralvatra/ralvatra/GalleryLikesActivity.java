/*
 * Shows the users who liked an item whose id and title arrive as intent extras, loading the list
 * as JSON in the background. onCreate starts a LoadTask, which shows a progress dialog, fetches
 * "likes" for the id through loader, and on success puts a GalleryLikesAdapter over the response's
 * "data" array and handles row taps. The loaded flag is shared with onRestart, so a load cancelled
 * by onStop runs again. Tapping a user whose photo_count is 0 shows an alert; any other user opens
 * GalleryMainActivity for that user.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryLikesActivity extends BaseActivity {

	private String id;

	private LoadTask lt;

	/**
	 * Set true in onPostExecute once the response parses as JSON, and never reset here, so after
	 * that onRestart does not reload.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listviewwithbanner);

		id = getIntent().getStringExtra("id");
		setTitle(getIntent().getStringExtra("title"));

		refresh();
	}

	public void refresh() {
		lt = new LoadTask();
		lt.execute();
	}

	@Override
	protected void onStop() {
		// cancel(true) may interrupt the background load; a cancelled task never reaches
		// onPostExecute, so onRestart loads the list again.
		lt.cancel(true);
		super.onStop();
	}

	/**
	 * A load cancelled by onStop is run again when the screen comes back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!loaded) {
			refresh();
		}
	}

	/**
	 * Each row shows the username, hides the image view and hides the arrow for users with no
	 * photos.
	 */
	private class GalleryLikesAdapter extends BaseAdapter {

		private JSONArray data = null;

		private Activity activity = null;

		DisplayImageOptions options;

		public GalleryLikesAdapter(JSONArray d, Activity a) {
			data = d;
			activity = a;
			options = new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent).cacheInMemory()
					.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).build();
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject;
			try {
				jsonObject = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View V, ViewGroup parent) {

			// A recycled row is reused as is, and every view it shows is set again below.
			if (V == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				V = vi.inflate(R.layout.mainmenurowlayout, parent, false);
			}

			try {
				JSONObject post = data.getJSONObject(position);

				TextView text = (TextView) V.findViewById(R.id.text1);
				ImageView image = (ImageView) V.findViewById(R.id.image);
				text.setText(post.getString("username"));

				image.setVisibility(View.GONE);

				ImageView arrow = (ImageView) V.findViewById(R.id.imageView1);

				// A missing photo_count counts as 1, so {"username":"a"} still shows the arrow.
				// INVISIBLE keeps the arrow's space, so text stays aligned across rows.
				if (post.optInt("photo_count", 1) == 0) {
					arrow.setVisibility(View.INVISIBLE);
				} else {
					arrow.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return V;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {

			// This four-argument show makes a dialog the user cannot cancel, so only onPostExecute
			// or onCancelled dismisses it.
			dialog = ProgressDialog.show(GalleryLikesActivity.this, "",
					GalleryLikesActivity.this.getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return loader.getJSON("likes", id);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task never reaches onPostExecute, so the dialog has to be closed here.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On an error result, loaded stays false, so the next onRestart tries the load again.
			if (isError(result)) {
				showErrorDialog(GalleryLikesActivity.this, result);
				dialog.dismiss();
			} else {
				dialog.dismiss();
				try {
					JSONObject json = new JSONObject(result);
					loaded = true;
					final JSONArray data = json.getJSONArray("data");
					ListView lv = (ListView) findViewById(R.id.emptylinear);
					ListAdapter adapter = new GalleryLikesAdapter(data, GalleryLikesActivity.this);

					initFooterBanner(json.optString("footerAd"));

					lv.setAdapter(adapter);

					lv.setTextFilterEnabled(true);

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View v, int position, long itemId) {

							// No header views are added to this list, so the tapped position is
							// also the index into data.
							JSONObject post = data.optJSONObject(position);

							if (post.optInt("photo_count", 1) == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(GalleryLikesActivity.this);
								builder.setMessage(getString(R.string.gallerylikesactivity_1));
								builder.setCancelable(true);

								builder.setNeutralButton(getString(R.string.ok), null);
								AlertDialog dialog = builder.create();

								dialog.show();
							} else {
								Intent intent = new Intent();
								intent.setClass(GalleryLikesActivity.this, GalleryMainActivity.class);
								intent.putExtra("user", post.optString("user"));
								// The "id" extra is the literal "user", and the user's own id goes
								// in the "user" extra.
								intent.putExtra("id", "user");
								intent.putExtra("title", post.optString("username"));
								startActivity(intent);
							}
						}
					});

				} catch (Exception e) {
					// A parse or view failure is only logged, and the list stays without an
					// adapter.
					e.printStackTrace();
				}
			}
		}

	}

}
