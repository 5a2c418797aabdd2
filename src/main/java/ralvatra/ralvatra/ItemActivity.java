/*
 * Shows one post fetched from the server by id and turns its JSON into a configurable screen of
 * contact, map, schedule, shop and link sections. onCreate reads the extras and calls refresh,
 * whose LoadTask fetches the post off the UI thread. LoadTask's onPostExecute parses the reply
 * into the activity's fields, fills the views of itemlayout_new, then detaches the main column's
 * sections and re-adds them in the order given by "displayScheme". The click handlers, dialogs and
 * the CallTask, RateTask and SubscribeTask requests all read those fields, so they assume a load
 * has completed and data is set. Shop items go into a ShopBasket, and PhonesManager gates rating
 * behind a stored phone.
 */
package ralvatra.ralvatra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare, taken from its superclasses: loader for server requests and
 * the shared MediaPlayer, imgloader for images, isError and showErrorDialog for failed replies,
 * and sharePage, openActivity, unsaved, isShop and shopId.
 */
public class ItemActivity extends BaseActivity {

	/**
	 * addToBasket compares the basket's id with this post's id before adding a single item, and
	 * offers to clear the basket when they differ.
	 */
	private ShopBasket basket;
	/**
	 * The reply's "data" object; it stays null until a reply parses, and onRestart reloads while
	 * it is null. Handlers such as onNewCallClick and onMapClick read it without a null check, so
	 * they must only run after a load.
	 */
	private JSONObject data;
	/**
	 * Single phone number, used when "phones" is empty, both in the phones section and in
	 * onCallClick.
	 */
	private String tel;
	private String site;
	private String email;
	/**
	 * Coordinates and zoom are kept as the server's strings and inserted unparsed into the
	 * navigation URIs, the static map request and the MapActivity extras.
	 */
	private String latitude;
	private String longtitude;
	private String mapzoom;
	private String phones;
	/**
	 * Set only when the reply has a "subscription" key and never cleared, so the settings section
	 * appears only while it is non-null.
	 */
	private JSONObject subscription;
	/**
	 * Inline ads keyed by name; the "ad" section shows just the entry under the first name.
	 */
	private JSONObject inlineAds;
	/**
	 * Ordered section names that decide which parts of the layout are shown and where; a built-in
	 * default is used when the post gives none.
	 */
	private JSONArray scheme;
	/**
	 * Progress dialog shared by LoadTask and RateTask, each of which assigns it in onPreExecute
	 * and dismisses it when its request ends.
	 */
	private ProgressDialog dialog;
	/**
	 * Most recent LoadTask, kept so onStop can cancel it.
	 */
	private LoadTask lt;
	/**
	 * "|"-separated image URLs feeding the slider, the photo count row and GalleryActivity.
	 */
	private String gallery;
	private String id;
	/**
	 * Starts as the "type" extra and is replaced by the post's "type", empty when absent, during
	 * loading; the share path and the room branching read the replaced value.
	 */
	private String type;
	private String films;
	private String rooms;
	/**
	 * Number of slider images, equal to the adapter count and to the length of mDotsText.
	 */
	private int mDotsCount;
	/**
	 * Shop items of the post; the buy image of row i carries tag i so addToBasket can fetch
	 * shop[i].
	 */
	private JSONArray shop;
	/**
	 * Stored phones and keys; a rating is sent only when it holds at least one phone.
	 */
	private PhonesManager pm;
	/**
	 * Non-empty when the post lists upcoming films, in which case onSMS opens them instead of
	 * composing a message.
	 */
	private String cinemasoon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemlayout_new);

		basket = new ShopBasket(this);

		// The launching intent must carry extras with an "id"; getExtras returns null for an
		// intent without extras, and the next line would then throw.
		Bundle b = getIntent().getExtras();

		id = b.getString("id");
		type = b.getString("type");

		setTitle(" ");

		pm = new PhonesManager(this);

		refresh();

	}

	/**
	 * A new task is made on each call because an AsyncTask instance can run only once.
	 */
	public void refresh() {
		lt = new LoadTask();
		lt.execute();
	}

	@Override
	protected void onStop() {
		// Cancelling makes onCancelled run instead of onPostExecute, so the dialog is dismissed
		// and data stays null for onRestart to notice.
		if (lt != null)
			lt.cancel(true);
		super.onStop();
	}

	/**
	 * A load cancelled by onStop before the post arrived is run again when the screen comes back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (data == null)
			refresh();
	}

	/**
	 * Fetches the post and builds the whole screen; its helper methods also serve the navigation
	 * and social-link taps created while building.
	 */
	private class LoadTask extends AsyncTask<String, Void, String> {

		/**
		 * True when at least one activity can handle the intent; used to open Instagram profiles
		 * in the app only when something in that package can take them.
		 */
		private boolean isIntentAvailable(Context ctx, Intent intent) {
		    final PackageManager packageManager = ctx.getPackageManager();
		    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		            PackageManager.MATCH_DEFAULT_ONLY);
		    return list.size() > 0;
		}
		
	
		/**
		 * The dialog can be cancelled with Back but not by touching outside, and cancelling closes
		 * the activity instead of leaving an empty screen.
		 */
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ItemActivity.this, "",
					getString(R.string.loading), true, true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					ItemActivity.this.finish();

				}
			});
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a worker thread and returns the raw reply text, which onPostExecute checks
			// with isError before parsing.
			return loader.getJSON("post", id);
		}

		/**
		 * Called instead of onPostExecute after cancel, so the progress dialog is closed here.
		 */
		@Override
		protected void onCancelled() {
			dialog.dismiss();
			super.onCancelled();
		}

		/**
		 * Day of the year, 1 to 366, of the given date in the default time zone.
		 */
		private int getDay(Date d) {

			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			return cal.get(Calendar.DAY_OF_YEAR);

		}

		/**
		 * Opens navigation to the stored coordinates using the chooser index saved as
		 * "defaultnav": 0 starts Google Maps navigation, 1 builds a route in Yandex Navigator or
		 * opens its store page when nothing in that package handles the route action, 2 sends a
		 * geo URI labelled with the post title to any map app. Other values do nothing.
		 */
		public void openNav(int which) {
			switch (which) {
			case 0:
				Uri gmmIntentUri = Uri.parse("google.navigation:q="
						+ latitude + "," + longtitude);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
				break;
			case 1:
				Intent intent2 = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                intent2.setPackage("ru.yandex.yandexnavi");

                // The extras are added only when an activity in the navigator package handles the
                // action; otherwise the intent is replaced by a market link.
                List<ResolveInfo> infos2 = getPackageManager().queryIntentActivities(intent2, 0);
                if ((infos2 != null) && (infos2.size() != 0)) {
                    intent2.putExtra("lat_to", latitude);
                    intent2.putExtra("lon_to", longtitude);
                } else {
                    intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                }

                startActivity(intent2);
				break;
			case 2:
				Uri gmmIntentUri2 = Uri.parse("geo:"+latitude+","+longtitude+"?q="+data.optString("title"));
				Intent mapIntent2 = new Intent(Intent.ACTION_VIEW, gmmIntentUri2);
				startActivity(mapIntent2);
			}
			
		}
		
		/**
		 * Builds the screen in two passes: first the reply is parsed and views are filled inside
		 * one try block, then the main column's sections are re-added in scheme order. An error
		 * reply shows a dialog and returns before any view is touched.
		 */
		@Override
		protected void onPostExecute(String jsonstring) {

			if (isError(jsonstring)) {
				showErrorDialog(ItemActivity.this, jsonstring);
				dialog.dismiss();
				return;
			}

			final TextView navHistory = (TextView) findViewById(R.id.navHistory);
			TextView description = (TextView) findViewById(R.id.textViewDescription);
			TextView address = (TextView) findViewById(R.id.textViewAddress);
			TextView worktime = (TextView) findViewById(R.id.textViewWorkTime);
			LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout);
			LinearLayout layout = (LinearLayout) findViewById(R.id.textViewLayout);
			final View addressView = findViewById(R.id.relAddress);
			View worktimeView = findViewById(R.id.relWorktime);
			final TextView imagecount = (TextView) findViewById(R.id.textView14);
			Gallery gallView = (Gallery) findViewById(R.id.gallery);
			LinearLayout mDotsLayout = (LinearLayout) findViewById(R.id.linearLayout2);
			Button button = (Button) findViewById(R.id.buttonReplys);
			final RatingBar rating = (RatingBar) findViewById(R.id.rating);
			TextView ratingText = (TextView) findViewById(R.id.ratingText);
			ratingText.setTypeface(ratingText.getTypeface(), Typeface.BOLD);
			// Only user changes count, so the setRating call further down sends no vote. Without a
			// stored phone the user is sent to VerificationActivity with request code 2 and no
			// vote is sent.
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
						boolean fromUser) {
					if (fromUser) {
						if (pm.getPhones().length>0) {
							RateTask rt = new RateTask();
							rt.execute(""+rating);
						} else {
							Intent intent = new Intent();
							intent.setClass(ItemActivity.this, VerificationActivity.class);
							startActivityForResult(intent, 2);
						}
					}
				}
			});
			Button sms = (Button) findViewById(R.id.buttonSMS);
			final ImageView map = (ImageView) findViewById(R.id.imageView1);

			// Memory and disk cached options for the logo, the static map and shop thumbnails.
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory().cacheOnDisc()
					.build();

			// Options for room icons: a transparent placeholder while loading, and power-of-two
			// downsampling so icons are decoded at a reduced size.
			final DisplayImageOptions optionsMenu = new DisplayImageOptions.Builder()
			.showStubImage(android.R.color.transparent)
			.cacheInMemory()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();


			try {
				JSONObject json = new JSONObject(jsonstring);
				data = json.getJSONObject("data");
				
				if (json.has("subscription")) {
					subscription = json.optJSONObject("subscription");
				}
				
				scheme = data.optJSONArray("displayScheme");
				
				// The default order leaves out web, slider, buttons and shophistory, so those
				// sections are hidden unless the server lists them, while settings and ad still
				// depend on their objects being present.
				if (scheme == null) {
					scheme = new JSONArray("[\"title\", \"image\", \"nav\", \"phones\", \"info\", \"action\",\"settings\",  \"rating\", \"ad\",\"detail\"]");
				}
				
				inlineAds = json.optJSONObject("inlineAds");
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ItemActivity.this);
				
				final String message = data.optString("rules", "");
				// Acceptance is remembered per post under the key id+"accepted". The dialog cannot
				// be dismissed: No closes the screen and Yes stores true so it is not asked again.
				// Building continues behind the dialog.
				if ((message.length()>0) && !pref.getBoolean(id+"accepted", false)) {
					AlertDialog.Builder msg = new AlertDialog.Builder(ItemActivity.this);
					msg.setMessage(message);
					msg.setCancelable(false);
					msg.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					msg.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean(id+"accepted", true);
							edit.commit();
						}
					});
					msg.create().show();
					
				}
				
				final String motd = data.optString("motd", "");
				// Shown on every load; onNewCallClick and onCallClick show the same message
				// instead of calling when the post has "lockCall".
				if (motd.length()>0) {
					
					AlertDialog.Builder msg = new AlertDialog.Builder(ItemActivity.this);
					msg.setMessage(motd);
					msg.setCancelable(true);
					msg.setNeutralButton(getString(R.string.ok), null);
					msg.create().show();
					
					
				}
				
				// The fields that the layout below reads are empty when their key is missing.
				tel = data.optString("tel");
				site = data.optString("site");
				email = data.optString("email");
				phones = data.optString("phones");
				films = data.optString("films");
				gallery = data.optString("gallery");
				type = data.optString("type");
				// A post with its own type is shared as type/id, any other as post/id, e.g. type
				// "cinema" and id 42 give "cinema/42".
				if (type.length() > 0) {
					sharePage(type+"/"+id, data.optString("title"));
				} else {
					sharePage("post/"+id, data.optString("title"));
				}
				
				rooms = data.optString("rooms");
				// isNull covers both a missing key and JSON null, so cinemasoon becomes empty in
				// both cases.
				if (!data.isNull("cinemasoon")) {
					cinemasoon = data.getString("cinemasoon");
				} else {
					cinemasoon = "";
				}
				if (!data.isNull("nav_history")) {
					// Titles are joined with arrows, e.g. [{title:Food},{title:Cafes}] gives "Food
					// → Cafes"; an item without a title adds no text, and the arrow goes before
					// each titled item past index 0.
					String text = "";
					JSONArray nav = data.optJSONArray("nav_history");
					for (int i=0;i<nav.length();i++) {
						JSONObject item = nav.getJSONObject(i);
						if (item.has("title")) {
							text = text + ((i>0)?" → ":"") + item.getString("title");
						}
					}
					navHistory.setText(text);
					// The breadcrumb text is set first because clickify searches the view's
					// current text; each title links its first occurrence in that text, and an
					// item without a type opens nothing.
					for (int i=0;i<nav.length();i++) {
						final JSONObject item = nav.getJSONObject(i);
						if (item.has("title")) 
						clickify(navHistory, item.getString("title"), new ClickSpan.OnClickListener() {

							@Override
							public void onClick() {
								Log.v("nav","clicked item: " + item);
								// These shadow the activity's id and type. Every type opens its
								// screen through openActivity, with the link's title.
								String id = item.optString("id");
								String type = item.optString("type");
								
								if (type.length()>0) {
									
									openActivity(type, id, null, item.optString("title"));
								}
							}
						});
					}
				} else {
					navHistory.setVisibility(View.GONE);
				}
				// optString gives an empty string for a missing key, so a post without a
				// description hides the view.
				if (data.optString("description").length() > 0) {
					description.setText(data.getString("description"));
					description.setTextSize(15);
				} else {
					description.setVisibility(View.GONE);
				}

				View navigation = findViewById(R.id.relNav);

				// getString throws when "address" is absent, which skips the rest of this try
				// block; an empty address hides both the address row and the navigation row.
				if (data.getString("address").length() == 0) {
					addressView.setVisibility(View.GONE);
					navigation.setVisibility(View.GONE);
				} else {
					address.setText(data.getString("address"));
					View navCog = navigation.findViewById(R.id.imageView1);
					// The cog inside the navigation row only changes the saved "defaultnav" choice
					// and starts no navigation. The list order matches the indices handled by
					// openNav.
					navCog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);
							builder.setTitle(getString(R.string.choose_nav_software));
							builder.setItems(new CharSequence[]
									{"Google Maps", getString(R.string.yandex_nav), getString(R.string.other)}, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
									final SharedPreferences.Editor edit = pref.edit();
									edit.putInt("defaultnav", which);
									edit.commit();
							    }
							});
							builder.create().show();
						}
					});
					navigation.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// -1 means no choice is saved yet: the chooser is shown, its answer
							// saved and used at once, and later taps go straight to openNav.
							int which = pref.getInt("defaultnav", -1);
							if (which == -1) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);
								builder.setTitle(getString(R.string.choose_nav_software));
								builder.setItems(new CharSequence[]
										{"Google Maps", getString(R.string.yandex_nav), getString(R.string.other)}, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
										final SharedPreferences.Editor edit = pref.edit();
										edit.putInt("defaultnav", which);
										edit.commit();
										openNav(which);
								    }
								});
								builder.create().show();
							} else {
								openNav(which);
							}
						}
					});
				}

				View branchV = findViewById(R.id.relativeLayout7);

				// A missing "branch" defaults to "0", which hides the branches row; otherwise the
				// count from "branch_count" is shown, and onBranchesClick passes "branch" on.
				if (data.optString("branch", "0").equals("0")) {
					branchV.setVisibility(View.GONE);
				}
				else {
					branchV.setVisibility(View.VISIBLE);

					TextView branchCount = (TextView) findViewById(R.id.textViewNum);
					branchCount.setText(data.optString("branch_count", "0"));
				}

				WebView web = (WebView) findViewById(R.id.webView1);
				if (data.has("web")) {
					String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>";
					String end = "</body></html>";

					String webText = data.optString("web");

					// Case-sensitive swap of the font name used in the server's HTML.
					webText = webText.replace("helvetica", "sans-serif-light");

					// The fragment is wrapped in a UTF-8 document and passed percent-encoded.
					// URLEncoder writes spaces as "+", which would stay literal in the loaded
					// data, so they are turned back into spaces; real plus signs were already
					// encoded as %2B and are unaffected.
					web.loadData(URLEncoder.encode(start + webText + end, "UTF-8").replaceAll(
							"\\+", " "), "text/html; charset=utf-8", null);

				} else {
					web.setVisibility(View.GONE);
				}

				View additionalView = findViewById(R.id.relAdditional);

				if (data.has("addTitle")){
					additionalView.setVisibility(View.VISIBLE);

					TextView addTitle = (TextView) findViewById(R.id.TextView01);
					TextView addText = (TextView) findViewById(R.id.TextView02);
					addTitle.setText(data.optString("addTitle"));
					addText.setText(data.optString("addText"));
				}
				else {
					additionalView.setVisibility(View.GONE);
				}


				// Weekly hours are shown as three aligned columns (day, hours, break) in a
				// horizontal row placed in the worktime block, whose plain text view is hidden.
				if(data.has("worktime2")) {

					RelativeLayout worktimeLL = (RelativeLayout) findViewById(R.id.relWorktime);
					// The row carries tag "1" so a later load looks up the row made earlier
					// instead of creating a fresh one.
					LinearLayout verticalLL = (LinearLayout) worktimeLL.findViewWithTag("1");

					if (verticalLL == null)
						verticalLL = new LinearLayout(ItemActivity.this);

					verticalLL.setTag("1");

					verticalLL.setOrientation(LinearLayout.HORIZONTAL);
					verticalLL.setLayoutParams(worktime.getLayoutParams());
					worktimeLL.addView(verticalLL); 

					worktime.setVisibility(View.GONE);
					LinearLayout.LayoutParams linear = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.WRAP_CONTENT,
			                LinearLayout.LayoutParams.WRAP_CONTENT);
			        float scale = getResources().getDisplayMetrics().density;
			        param.setMargins(0, 0, (int)scale*10, 0);

					TextView day = new TextView(ItemActivity.this);
					day.setTextColor(Color.BLACK);
					day.setLayoutParams(param);

					day.setTextSize(18);
					verticalLL.addView(day);

					TextView time = new TextView(ItemActivity.this);
					time.setTextColor(Color.BLACK);
					time.setLayoutParams(param);

					time.setTextSize(18);

					verticalLL.addView(time);

					TextView vac = new TextView(ItemActivity.this);
					vac.setTextColor(Color.BLACK);
					vac.setLayoutParams(param);

					vac.setTextSize(18);
					verticalLL.addView(vac);

					String dayR="";
					String timeR="";
					String vacR="";

					JSONArray wt2 = data.optJSONArray("worktime2");

					for (int i=0;i<wt2.length();i++) {

						JSONObject j = wt2.optJSONObject(i);

						String hday = j.optString("hday");

						// Weekend days, matched without case against the localized short names,
						// are coloured red.
						if (hday.equalsIgnoreCase(getString(R.string.sat_short)) || hday.equalsIgnoreCase(getString(R.string.sun_short)))
							hday = "<font color='red'>" + hday + "</font>";

						String cO="";
						String cE="";
						// Any "today" key, whatever its value, colours that whole line blue in all
						// three columns.
						if (j.has("today"))  {
							cO = "<font color='blue'>";
							cE = "</font>";
						}

						// Each column gets a <br> before every row after the first so lines stay
						// aligned, e.g. {Mon, 9-18, 13-14} and {Tue, 10-16, ""} give "Mon<br>Tue",
						// "9-18<br>10-16" and "13-14<br>".
						if (i>0) {
							dayR += "<br>";
							timeR += "<br>";
							vacR += "<br>";
						}

						
						dayR += cO + hday + cE;
						timeR += cO + j.optString("worktime") + cE ;
						vacR += cO + j.optString("lunch") +cE ;
					}

					day.setText(Html.fromHtml(dayR), TextView.BufferType.SPANNABLE);
					time.setText(Html.fromHtml(timeR), TextView.BufferType.SPANNABLE);
					vac.setText(Html.fromHtml(vacR), TextView.BufferType.SPANNABLE);	
				}
				else {
					// Without worktime2, an empty "worktime" hides the row; getString throws if
					// the key is missing.
					if (data.getString("worktime").length() == 0) {
						worktimeView.setVisibility(View.GONE);



					} else {
						worktime.setText(data.getString("worktime"));
					}
				}

				// getString throws for a missing key, so a post without coordinates skips the map,
				// rating and shop setup below.
				latitude = data.getString("lat");
				longtitude = data.getString("long");
				mapzoom = data.getString("mapzoom");

				// Set from code, so the rating listener sees fromUser false and sends no vote.
				rating.setRating((float) data.getDouble("rating"));
				// One decimal in the default locale, e.g. 4.25 shows as 4.3 or 4,3 depending on
				// the locale.
				ratingText.setText(String.format("%.1f", data.getDouble("rating")));


				// Static map size: full width and 37% of screen height, or 650 wide and 37% of
				// that on screens wider than 650 px, e.g. 1080x1920 gives 650x240 and 600x1024
				// gives 600x378.
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				int height = (int) (display.getHeight() * 0.37);

				if (width > 650) { width = 650; height  = (int) (width * 0.37); }

				// A non-null "altMap" replaces the generated image with the layout's alternative
				// block; otherwise that block is hidden and the image shows the logo or, without
				// one, a static map.
				if (!data.isNull("altMap")) {
					TextView textOnMap = (TextView) findViewById(R.id.textViewOnMap);
					textOnMap.setText("");
					textOnMap.setVisibility(View.GONE);
					map.setVisibility(View.GONE);
				} else {
					View altMap = findViewById(R.id.altMap);
					altMap.setVisibility(View.GONE);
					String logo = data.getString("logo");
					if (logo.length() > 0) {

						TextView textOnMap = (TextView) findViewById(R.id.textViewOnMap);
						textOnMap.setText(getString(R.string.itemactivity_1));
						textOnMap.setText("");

						imgloader.displayImage(logo, map, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								DisplayMetrics displaymetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

								int width =  displaymetrics.widthPixels;
								// Once loaded, the image is stretched to full screen width with
								// the bitmap's aspect ratio, e.g. a 650x240 bitmap on a 1080 px
								// screen becomes 1080x398 after integer division.
								int height = loadedImage.getHeight() * width/loadedImage.getWidth();
								map.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

							}
						});

					} else {

						DisplayMetrics displaymetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

						int i = (int) (displaymetrics.widthPixels / displaymetrics.density);
						int i2 = (int) (i*0.45);

						// The static map is centred on the post with a marker at the same point;
						// the URL takes longitude before latitude, and its size is the width and
						// height computed above.
						imgloader.displayImage(
								"http://static-maps.yandex.ru/1.x/?ll="
										+ longtitude + "," + latitude
										+ "&z=" + mapzoom + "&size=" + width + "," + height
										+ "&pt=" + longtitude + ","
										+ latitude
										+ ",pm2bll&l=pmap&key=YOUR_YANDEX_MAPS_KEY",
								map, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								DisplayMetrics displaymetrics = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

								int width =  displaymetrics.widthPixels;
								int height = loadedImage.getHeight() * width/loadedImage.getWidth();
								map.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

							}
						}); 
					}
				}


				// Shop posts set the inherited isShop and shopId, rebuild the options menu and
				// hide the on-map text, the SMS button and the error button.
				if (data.optBoolean("shopControls", false)) {
					isShop = true;
					shopId = id;

					supportInvalidateOptionsMenu();

					TextView textOnMap = (TextView) findViewById(R.id.textViewOnMap);

					textOnMap.setVisibility(View.GONE);

					if (data.getString("address").length() == 0) {
						addressView.setVisibility(View.GONE);
					}

					sms.setVisibility(View.GONE);

					View sendError = findViewById(R.id.buttonError);
					sendError.setVisibility(View.GONE);
				}


			} catch (Exception e1) {

				// Any other failure after data is set is only logged, and building continues with
				// whatever was filled so far.
				e1.printStackTrace();
				// A reply without the post is shown as a server error.
				if (data == null) {
					showErrorDialog(ItemActivity.this, jsonstring);
					dialog.dismiss();
					return;
				}
			}
			
			// Take the layout's sections out and add them back in the order of the display scheme
			View titleV = ll.getChildAt(0);
			// Sections are found by position, so itemlayout_new must keep these thirteen children
			// in this order, with the detail list at index 10 before the slider and the shop
			// history.
			View mapV = ll.getChildAt(1);
			View navV = ll.getChildAt(2);
			LinearLayout phonesL = (LinearLayout) ll.getChildAt(3);
			View infoV = ll.getChildAt(4);
			LinearLayout actionsL = (LinearLayout) ll.getChildAt(5);
			View buttonsV = ll.getChildAt(6);
			View ratingV = ll.getChildAt(7);
			View detailV = ll.getChildAt(8);
			View webV = ll.getChildAt(9);
			View sliderV = ll.getChildAt(11);
			View shopHistoryV = ll.getChildAt(12);
			final LinearLayout detailsL = (LinearLayout) ll.getChildAt(10);

			// Removing all children drops every section the scheme does not name; p is the next
			// insertion index in the column.
			ll.removeAllViews();
			int p = 0;
			
			// Runs even when parsing above threw after the post was read; the fields it reads are
			// set by then.
			for (int k=0;k<scheme.length();k++) {
				// Each scheme entry is compared against every section name and unknown names are
				// ignored. A name listed twice would add an already attached view again, which
				// Android rejects with an exception.
				final String section = scheme.optString(k);
				Log.v("cur section", ""+section);
				// Web needs both the scheme entry and web content, since the view was hidden when
				// there is none.
				if (section.equals("web") && data.has("web")) {
					ll.addView(webV,p);
					p++;
				}
				if (section.equals("shophistory")) {
					ll.addView(shopHistoryV,p);
					p++;
				}
				if (section.equals("slider")) {
					ll.addView(sliderV,p);
					p++;
					mDotsLayout.removeAllViews();
					// An empty gallery still splits into one empty string, so the slider then
					// shows a single dot and "1/1".
					gallView.setAdapter(new ImageAdapter(ItemActivity.this, gallery.split("\\|")));	
					mDotsCount = gallView.getAdapter().getCount();
					mDotsText = new TextView[mDotsCount];
					imagecount.setTextColor(Color.BLACK);
					for (int i = 0; i < mDotsCount; i++) {
						mDotsText[i] = new TextView(ItemActivity.this);
						mDotsText[i].setText("●");
						mDotsText[i].setTextSize(18);
						mDotsText[i].setTypeface(null, Typeface.BOLD);
						mDotsText[i].setTextColor(Color.GRAY);
						mDotsLayout.addView(mDotsText[i]);
					}
					imagecount.setText("1/" + mDotsCount);
					// Selection greys every dot and darkens the current one, e.g. position 2 of 5
					// shows "3/5".
					gallView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView adapterView, View view, int pos,
								long l) {

							for (int i = 0; i < mDotsCount; i++) {
								mDotsText[i].setTextColor(Color.GRAY);
							}

							mDotsText[pos].setTextColor(Color.BLACK);
							imagecount.setText((pos + 1) + "/" + mDotsCount);
						}

						@Override
						public void onNothingSelected(AdapterView adapterView) {

						}
					});

					// The tapped position is passed to GalleryActivity together with the whole
					// "|"-separated list.
					gallView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							Intent intent = new Intent();
							intent.setClass(ItemActivity.this, GalleryActivity.class);
							intent.putExtra("images", gallery);
							intent.putExtra("position", position);
							startActivity(intent);

						}
					});
				}
				if (section.equals("title")) {
					TextView title = (TextView) titleV.findViewById(R.id.title);
					title.setText(data.optString("title"));
					
					TextView titleDetail = (TextView) titleV.findViewById(R.id.titleDetail);
					// The stats line is hidden when empty instead of leaving a blank line under
					// the title.
					if (data.optString("stats").length() > 0) {
						titleDetail.setText(data.optString("stats"));
					} else {
						titleDetail.setVisibility(View.GONE);
					}
					ll.addView(titleV,p);
					p++;
				}
				
				if (section.equals("phones")) {
					
					
					// Shadows the field; an empty list with a tel becomes "@"+tel so it goes
					// through the same label@number parsing with no label.
					String phones = data.optString("phones");
					if ((phones.length() == 0) && (tel.length()>0) ) {
						phones = ("@"+tel);
					}
					if (phones.length() > 0) {

						String[] phonesArray = phones.split("\\|");

						for (final String entry : phonesArray) {
							// Each entry needs an "@" followed by the number; the label is shown
							// only when non-empty and different from the number, e.g. "123@123"
							// shows just the number.
							final String[] ph = entry.split("@");
							LayoutInflater vi = (LayoutInflater) getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
							View V = vi.inflate(R.layout.callitemlayout,ll, false);

							
							TextView descriptionT = (TextView) V
									.findViewById(R.id.textView1);
							TextView num = (TextView) V.findViewById(R.id.textView2);

							if (ph[0].length() > 0 && !ph[0].equals(ph[1])) {
								descriptionT.setText(ph[0]);
							}

							num.setText(MyUtils.formatPhoneNumber(ph[1]));

							
							V.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Tapping a row goes through onNewCallClick, which may show
									// the lock message instead of offering the call.
									onNewCallClick(ph[1]);
								}
							});
							phonesL.addView(V);
						}
						
						// The phones block is placed only when it ended up with at least one row.
						if (phonesL.getChildCount()>0) {
							ll.addView(phonesL,p);
							p++;
						}

					}
				}
				if (section.equals("image")) {
					ll.addView(mapV,p);
					p++;
				}
				if (section.equals("nav")) {
					ll.addView(navV,p);
					p++;
				}
				if (section.equals("info")) {
					ll.addView(infoV,p);
					p++;
				}
				if (section.equals("settings") && (subscription != null)) {
					LayoutInflater inflater = LayoutInflater.from(ItemActivity.this); 
					View subV = inflater.inflate(R.layout.subscription, null);
					// Copying the first placed section's layout params makes the subscription row
					// lay out like it.
					if (ll.getChildCount()>0) {
						subV.setLayoutParams(ll.getChildAt(0).getLayoutParams());
					}
					subV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.grouped_item));
					ll.addView(subV,p);
					p++;
					CheckBox subCh = (CheckBox) subV.findViewById(R.id.subCheckbox);
					subCh.setText(subscription.optString("title"));
					// State 1 means subscribed; any other value, or none, leaves the box
					// unchecked.
					if (subscription.optInt("state") == 1) {
						
						subCh.setChecked(true);
					} else {
						subCh.setChecked(false);
					}
					subCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Each change sends one request with the new state; the box, the state
							// and this listener go along so a failed change can be handed to
							// unsaved.
							SubscribeTask st = new SubscribeTask();
							if (isChecked) {
								st.state = "1";
							} else {
								st.state = "0";
							}
							st.oid = subscription.optString("id");
							st.otype = subscription.optString("type");
							st.box = buttonView;
							st.listener = this;
							st.execute();
						}
					});
				}
				// Link rows are added in a fixed order: online, photos, photo album, photo
				// gallery, panorama, video, site, email, the social profiles, replies, contact and
				// RPN. The block itself is placed only if it has children.
				if (section.equals("action")) {
					if (data.optString("online").length() > 0) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						text.setText(getString(R.string.itemactivity_2));
						image.setImageResource(R.drawable.online);

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(data.optString("online")));
								startActivity(intent);
							}
						});
						actionsL.addView(V);
					}
					if (gallery.length() > 0) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.camera_);
						// Count of gallery entries, e.g. three URLs joined by "|" give 3.
						text.setText(String.format(getString(R.string.photo_n),gallery.split("\\|").length));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								onGalleryClick(v);
							}
						});
						actionsL.addView(V);
					}
					if (data.has("photoalbum")) {

						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.camera_);
						text.setText(getString(R.string.itemactivity_3));


						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ItemActivity.this, GalleryListActivity.class);
								intent.putExtra("city", data.optString("city"));
								Bundle b = new Bundle();
								b.putString("id", data.optString("photoalbum"));
								b.putString("city", data.optString("city"));
								intent.putExtras(b);
								startActivity(intent);
							}
						});
						actionsL.addView(V);
					}
					if (data.has("photogallery")) {

						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.camera_);
						text.setText(getString(R.string.itemactivity_4));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ItemActivity.this, GalleryMainActivity.class);
								intent.putExtra("id", data.optString("photogallery"));
								startActivity(intent);
							}
						});
						actionsL.addView(V);
					}

					// Panorama needs Android 5.0 or later; older devices never get this row.
					if (data.has("panorama") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.panorama);
						text.setText(getString(R.string.itemactivity_5));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ItemActivity.this, PanoramaActivity.class);
								intent.putExtra("panorama", data.optString("panorama"));
								startActivity(intent);
							}
						});
						actionsL.addView(V);
					}

					if (data.has("video")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.video2);
						text.setText(getString(R.string.video));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Intent video = new Intent();
								video.setClass(ItemActivity.this, VideoActivity.class);
								video.putExtra("url", data.optString("video"));
								startActivity(video);
							}
						});
						actionsL.addView(V);
					}

					if (site.length() > 0) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.globe);

						URL url;
						// The row shows only the host; a site value without a protocol, or
						// otherwise unparsable, throws MalformedURLException and no row is added.
						try {
							url = new URL(site);
							text.setText(url.getHost());
							V.setOnClickListener(new View.OnClickListener() {				
								@Override
								public void onClick(View v) {
									onSiteClick(v);
								}
							});
							actionsL.addView(V);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
					}
					if (email.length() > 0) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.envelope);
						text.setText(email);
						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								onEmailClick(v);
							}
						});
						actionsL.addView(V);
					}
					if (data.has("twitter")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.twitter);
						text.setText(data.optString("twitter"));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								String url = "http://twitter.com/"+data.optString("twitter");
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);

							}
						});
						actionsL.addView(V);
					}

					if (data.has("instagram")) {


						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.instargram);
						text.setText(data.optString("instagram"));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								// The _u/ path is opened in the Instagram app when it can handle
								// it; otherwise the plain web profile opens in a browser.
								Uri uri = Uri.parse("http://instagram.com/_u/" + data.optString("instagram"));
								Intent insta = new Intent(Intent.ACTION_VIEW, uri);

								insta.setPackage("com.instagram.android");

								if (isIntentAvailable(ItemActivity.this, insta)) {
									startActivity(insta);
								} else {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + data.optString("instagram"))));
								}

							}
						});
						actionsL.addView(V);
					}

					if (data.has("vk")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.vk);
						text.setText(data.optString("vk"));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								String url = "http://vk.com/"+data.optString("vk");
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);							}
						});
						actionsL.addView(V);
					}

					if (data.has("facebook")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.facebook);
						text.setText(data.optString("facebook"));
						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								String url = "http://facebook.com/"+data.optString("facebook");
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);

							}
						});
						actionsL.addView(V);
					}

					if (data.has("odnoklassniki")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.odnoklassniki);
						text.setText(data.optString("odnoklassniki"));
						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								String url = "http://odnoklassniki.ru/"+data.optString("odnoklassniki");
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								startActivity(i);
							}
						});

						actionsL.addView(V);
					}

					if (data.has("replys")) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.talk);
						// The "replys" value is put into the localized label as a string.
						text.setText(String.format(getString(R.string.itemactivity_replys),data.optString("replys")));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								onReplysClick(v);
							}
						});

						actionsL.addView(V);
					}

					if (data.optBoolean("contact", false)) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.report);
						text.setText(getString(R.string.itemactivity_6));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								onContactClick(v);
							}
						});

						actionsL.addView(V);
					}

					if (data.optBoolean("RPN", false)) {
						LayoutInflater vi = (LayoutInflater) getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						View V = vi.inflate(R.layout.actionlayout, ll, false);

						ImageView image = (ImageView) V.findViewById(R.id.image);
						TextView text = (TextView) V.findViewById(R.id.text1);

						image.setImageResource(R.drawable.report);
						text.setText(getString(R.string.itemactivity_7));

						V.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {

								onRPNClick(v);
							}
						});

						actionsL.addView(V);
					}
					
					// The links block joins the column only when at least one link row was added.
					if (actionsL.getChildCount()>0) {
						ll.addView(actionsL,p);
						p++;
					}
				}
				if (section.equals("buttons")) {
					ll.addView(buttonsV,p);
					p++;
				}
				if (section.equals("rating")) {
					ll.addView(ratingV,p);
					p++;
				}
				if (section.equals("ad") && inlineAds != null) {
					// Only the ad under the first key returned by names() is shown.
					final String key = inlineAds.names().optString(0);

					final JSONObject ad = inlineAds.optJSONObject(key);
					Log.v("ad",""+ad);

					LayoutInflater vi = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					View V = vi.inflate(R.layout.aditem, ll, false);
					ImageView img = (ImageView) V.findViewById(R.id.adimage);

					imgloader.displayImage(ad.optString("img"),
							img,
							new DisplayImageOptions.Builder()
					.showStubImage(android.R.color.transparent)
					.cacheInMemory().cacheOnDisc()
					.imageScaleType(ImageScaleType.EXACTLY)
					.build());

					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displaymetrics);

					int width = displaymetrics.widthPixels;
					// The ad image is scaled to full screen width with the server's aspect ratio,
					// e.g. w=640, h=160 on a 1080 px screen gives height 1080*160/640 = 270. Without
					// a "w" the image keeps its own height.
					int height = adHeight(ad, width);

					img.setLayoutParams(new LinearLayout.LayoutParams(width,
							height));	
					ll.addView(V,p);
					p++;
					V.setOnClickListener(new View.OnClickListener() {

						// Ad targets by type: post and extra open another ItemActivity with just
						// the id, web a WebpageActivity, itemlist an ItemListActivity and newslist
						// a NewsListActivity with an empty title; any other type starts nothing.
						public void onClick(View v) {

							String type = ad.optString("type");
							String id = ad.optString("id");

							Intent intent = new Intent();

							if (type.equals("post") || type.equals("extra")) {
								intent.setClass(ItemActivity.this, ItemActivity.class);
								Bundle b = new Bundle();
								b.putString("id", id);
								intent.putExtras(b);
								startActivity(intent);
							} else if (type.equals("web")) {
								intent.setClass(ItemActivity.this, WebpageActivity.class);
								intent.putExtra("id", id);	
								startActivity(intent);
							} else if (type.equals("itemlist")) {
								intent.setClass(ItemActivity.this, ItemListActivity.class);
								Bundle b = new Bundle();
								b.putString("id", id);
								intent.putExtras(b);
								startActivity(intent);
							} else if (type.equals("newslist")) {
								intent.setClass(ItemActivity.this, NewsListActivity.class);
								intent.putExtra("title", "");
								intent.putExtra("id", id);
								startActivity(intent);
							}

						}
					});
				}
				// The detail header and its list are added together; the list is filled from shop
				// items, showtimes or films and hidden at the end if it stayed empty.
				if (section.equals("detail")) {
					ll.addView(detailV,p);
					p++;
					ll.addView(detailsL,p);
					p++;
					if (data.has("shop")) {

						shop = data.optJSONArray("shop");

						// Prices use the device locale's grouping, e.g. 1234.5 shows as "1,234.5"
						// in an English locale before the currency format wraps it.
						NumberFormat nf = NumberFormat.getInstance(Locale
								.getDefault());

						for (int i = 0; i < shop.length(); i++) {

							final JSONObject shitem = shop.optJSONObject(i);

							LayoutInflater vi = (LayoutInflater) getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);


							View V = vi.inflate(R.layout.shopitemlist, ll, false);

							V.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.grouped_listitem));

							TextView textv1 = (TextView) V.findViewById(R.id.text);
							TextView textvsmall = (TextView) V
									.findViewById(R.id.smalltext);
							ImageView image = (ImageView) V.findViewById(R.id.image);
							RatingBar rt = (RatingBar) V.findViewById(R.id.rating);

							rt.setRating((float) shitem.optDouble("rating"));

							textv1.setText(shitem.optString("title"));
							V.setTag(shitem.optString("id"));

							textvsmall.setText(String.format(
									getString(R.string.currency_short),
									nf.format(shitem.optDouble("price"))));

							final ImageView buy = (ImageView) V
									.findViewById(R.id.imageView1);

							// The index tag is how addToBasket finds this item in shop.
							buy.setTag(i);

							ImageView next = (ImageView) V
									.findViewById(R.id.imageViewNext);

							// fastBuy items show the buy button; others show an arrow and are
							// opened through the row tap.
							if (!shitem.optBoolean("fastBuy")) {
								buy.setVisibility(View.GONE);
								next.setVisibility(View.VISIBLE);
							} else {
								buy.setVisibility(View.VISIBLE);
								next.setVisibility(View.GONE);
							}

							textvsmall.setTextColor(getResources().getColor(R.color.blue));

							// Only the first image of the item's gallery is used as its thumbnail.
							imgloader.displayImage(
									shitem.optString("gallery").split("\\|")[0],
									image, options);

							V.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(ItemActivity.this, ShopItem.class);
									intent.putExtra("id", shitem.optString("id"));
									startActivity(intent);
								}
							});
							detailsL.addView(V);
						}
					}
					// showtimes is an array of rooms, each an array of shows. With more than one
					// room a row per room opens RoomActivity with that room's JSON; otherwise the
					// shows are listed directly. Any parse error is logged and leaves the rows
					// built so far.
					if (data.has("showtimes")) {
						try {
							
							if (data.optJSONArray("showtimes").length()>1) {
								
								for (int i=0;i<data.getJSONArray("showtimes").length();i++) {
									
									final JSONArray room = data.getJSONArray("showtimes").getJSONArray(i);
									// The room name is taken from the room's first show.
									final String title = room.optJSONObject(0).optString("room");
									LayoutInflater vi = (LayoutInflater) getSystemService(
											Context.LAYOUT_INFLATER_SERVICE);
									View V = vi.inflate(R.layout.mainmenurowlayout, ll, false);
									V.setBackgroundDrawable(getResources().getDrawable(R.drawable.grouped_listitem));


									TextView label = (TextView) V.findViewById(R.id.text1);
									ImageView image = (ImageView) V.findViewById(R.id.image);

									image.setVisibility(View.GONE);

									label.setText(title);

									V.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.setClass(ItemActivity.this,RoomActivity.class);
											intent.putExtra("showtimes", room.toString());
											intent.putExtra("cinemaTitle",data.optString("short_title"));
											intent.putExtra("title", title);
											intent.putExtra("city", data.optString("city"));
											startActivity(intent);
										}
									});
									detailsL.addView(V);
								}
								
							} else {
								
								for (int i=0;i<data.getJSONArray("showtimes").length();i++) {
									final JSONArray room = data.getJSONArray("showtimes").getJSONArray(i);
									for (int j=0;j<room.length();j++) {
										final JSONObject show = room.getJSONObject(j);
				
										// A show without cinema_id is a header row showing only
										// its time; shows with cinema_id list title, time and
										// description and open FilmActivity.
										if (!show.has("cinema_id")) {
											LayoutInflater vi = (LayoutInflater) getSystemService(
													Context.LAYOUT_INFLATER_SERVICE);
											View V = vi.inflate(R.layout.filmitemlayout, ll, false);
											V.setBackgroundDrawable(getResources().getDrawable(R.drawable.grouped_listitem));


											TextView filmTitle = (TextView) V.findViewById(R.id.textView1);
											TextView filmTime = (TextView) V.findViewById(R.id.textView2);
											TextView price = (TextView) V.findViewById(R.id.textView3);
											ImageView next = (ImageView) V.findViewById(R.id.imageView2);
				
											filmTitle.setText(show.optString("time"));
											filmTitle.setTextSize(17);
											filmTime.setVisibility(View.GONE);
				
											next.setVisibility(View.GONE);
											price.setVisibility(View.GONE);
				
											detailsL.addView(V);
										}
				
										if (show.has("cinema_id")) {
											LayoutInflater vi = (LayoutInflater) getSystemService(
													Context.LAYOUT_INFLATER_SERVICE);
											View V = vi.inflate(R.layout.filmitemlayout, ll, false);
											V.setBackgroundDrawable(getResources().getDrawable(R.drawable.grouped_listitem));
				
				
											TextView filmTitle = (TextView) V.findViewById(R.id.textView1);
											TextView filmTime = (TextView) V.findViewById(R.id.textView2);
											TextView price = (TextView) V.findViewById(R.id.textView3);
				
											price.setText(show.optString("description"));
				
											filmTitle.setText(show.optString("title"));
				
				
											filmTime.setText(show.optString("time"));
				
											V.setOnClickListener(new View.OnClickListener() {
												public void onClick(View v) {
													Intent intent = new Intent();
													intent.setClass(ItemActivity.this, FilmActivity.class);
				
													try {
														intent.putExtra("id",show.getString("film_id"));
														intent.putExtra("title", show.getString("title"));
														intent.putExtra("time", show.optString("time"));
														intent.putExtra("city", data.getString("city"));
														intent.putExtra("cinema", data.getString("short_title"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
													startActivity(intent);
												}
											});
											detailsL.addView(V);
										}
				
									}
								}
							}
							
							

						} catch (Exception e1) {

							e1.printStackTrace();
						}
					} else if (((films.length() != 0)&&(!data.has("shop")))) {
						// Reached only when the post has no showtimes; with films and no shop the
						// description is hidden and the films fill the detail list.
						description.setVisibility(View.GONE);
						// Rooms and films are paired by index: rooms "Hall 1|Hall 2" with films
						// "A%B" give Hall 1 with A and Hall 2 with B, so films needs at least as
						// many "%" parts as rooms has entries.
						if (rooms.length() != 0) {
							String[] rooms_array = rooms.split("\\|");
							String[] films_array = films.split("%");
							int i = 0;
							for (final String room : rooms_array) {
								Log.e("rooms", room);
								final String film = films_array[i];
								i++;

								LayoutInflater vi = (LayoutInflater) getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
								View V = vi.inflate(R.layout.mainmenurowlayout, ll, false);
								V.setBackgroundDrawable(getResources().getDrawable(R.drawable.grouped_listitem));


								TextView label = (TextView) V.findViewById(R.id.text1);
								ImageView image = (ImageView) V.findViewById(R.id.image);
								image.setVisibility(View.GONE);

								// For extra and shop posts the room is "kind@label" with an
								// optional "@icon"; the label is shown and the icon, when present,
								// is loaded.
								if (type.equals("extra") || type.equals("shop")) {
									label.setText(room.split("@")[1]);
									if (room.split("@").length>2) {
										imgloader.displayImage(room.split("@")[2], image, optionsMenu);
										image.setVisibility(View.VISIBLE);
									}
								} else {
									label.setText(room);
								}

								V.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent();
										// The kind picks the target: shop opens ShopItemList,
										// category CategoryListActivity, news WebpageActivity and
										// room RoomActivity; the paired films value is passed as
										// id or films.
										if (type.equals("extra") || type.equals("shop")) {
											if (room.split("@")[0].equals("shop")) {
												intent.setClass(ItemActivity.this, ShopItemList.class);
												intent.putExtra("id", film);
												intent.putExtra("title", room.split("@")[1]);
											}
											if (room.split("@")[0].equals("category")) {
												intent.setClass(ItemActivity.this, CategoryListActivity.class);
												intent.putExtra("id", film);
												intent.putExtra("title", room.split("@")[1]);
											}
											if (room.split("@")[0].equals("news")) {
												intent.setClass(ItemActivity.this, WebpageActivity.class);
												intent.putExtra("id", film);
												intent.putExtra("title", room.split("@")[1]);
											}
											if (room.split("@")[0].equals("room")) {
												intent.setClass(ItemActivity.this, RoomActivity.class);
												intent.putExtra("films", film);
												intent.putExtra("type", type);
												intent.putExtra("title", room.split("@")[1]);
											}
										} else {
											intent.setClass(ItemActivity.this, RoomActivity.class);
											intent.putExtra("films", film);
											intent.putExtra("cinemaTitle",getTitle());
											intent.putExtra("type", type);
											intent.putExtra("title", room);
											intent.putExtra("city", data.optString("city"));
										}
										// The shop flags set by shopControls are passed on every
										// route.
										intent.putExtra("shopid", shopId);
										intent.putExtra("isShop", isShop);
										startActivity(intent);
									}
								});
								detailsL.addView(V);
							}
						} else {
							// Without rooms each "|" entry is either "separator@date", which
							// becomes a header and the date for the entries after it, or
							// "title@time" with an optional "@price", e.g.
							// "separator@Mon|Film@10:00@300" gives a Mon header and a Film row at
							// 10:00 priced 300.
							String[] films_array = films.split("\\|");
							String latest_date = null;
							for (String film_string: films_array ) {
								final String[] film = film_string.split("@");
								LayoutInflater vi = (LayoutInflater) getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
								View V = vi
										.inflate(R.layout.filmitemlayout, ll, false);
								V.setBackgroundDrawable(getResources().getDrawable(R.drawable.grouped_listitem));


								TextView filmTitle = (TextView) V.findViewById(R.id.textView1);
								TextView filmTime = (TextView) V.findViewById(R.id.textView2);
								TextView price = (TextView) V.findViewById(R.id.textView3);
								ImageView next = (ImageView) V.findViewById(R.id.imageView2);

								if (film[0].equalsIgnoreCase("separator") ) {
									latest_date = film[1];
									filmTitle.setText(film[1]);
									filmTitle.setTextSize(17);
									filmTime.setVisibility(View.GONE);
									next.setVisibility(View.GONE);
									price.setVisibility(View.GONE);
								} else {
									filmTitle.setText(film[0]);
									filmTitle.setTextSize(16);
									filmTime.setText(film[1]);
									if (film.length>2) { price.setVisibility(View.VISIBLE); price.setText(film[2]); } else price.setVisibility(View.GONE);
									// The current date is captured per row, so each film keeps the
									// header above it even though latest_date changes later.
									final String latestFinalDate = latest_date;
									V.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.setClass(ItemActivity.this, FilmActivity.class);
											// "when" is the localized text built from the show
											// time, that date and the screen title; "query" is the
											// film title.
											intent.putExtra("when",String.format(getString(R.string.itemactivity_when), film[1], latestFinalDate,getTitle()));
											intent.putExtra("query", film[0]);
											startActivity(intent);
										}
									});
								}
								detailsL.addView(V);
							}
						}
					}
				}
			}
			
			// A detail list with no rows is hidden.
			if (detailsL.getChildCount()==0) {
				detailsL.setVisibility(View.GONE);
			}
			

			// The dialog closes only after every section is built.
			dialog.dismiss();

			super.onPostExecute(jsonstring);
		}
	}

	/**
	 * Makes the first occurrence of clickableText in the view's text tappable with a ClickSpan; if
	 * the text is not found nothing changes. Text that is not already Spannable is copied into a
	 * SpannableString and set back, and the view gets LinkMovementMethod so the span receives
	 * taps.
	 */
	public static void clickify(TextView view, final String clickableText,final ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);

		int start = string.indexOf(clickableText);
		int end = start + clickableText.length();
		if (start == -1) return;

		if (text instanceof Spannable) {
			((Spannable)text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// Without LinkMovementMethod the view would not pass taps to its spans.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * With "lockCall" and a motd, only the message is shown. Otherwise the number is reported to
	 * the server through CallTask before the user confirms, then a dialog offers to call it.
	 */
	public void onNewCallClick(final String phone) {

		
		final String motd = data.optString("motd", "");
		if (data.has("lockCall") && (motd.length()>0)) {
			final AlertDialog.Builder msg = new AlertDialog.Builder(this);
			msg.setMessage(motd);
			msg.setCancelable(true);
			msg.setNeutralButton(getString(R.string.ok), null);
			msg.create().show();
			
		} else {

			CallTask ct = new CallTask();
			ct.execute(phone);
			final AlertDialog.Builder msg = new AlertDialog.Builder(this);
			msg.setMessage(phone);

			msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					call(phone);

				}
			});
			msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			msg.create().show();
		}
	}

	/**
	 * Call handler taking a View, with the same lock check as onNewCallClick. An empty phones
	 * value confirms and calls tel; otherwise CallTask is sent with an empty phone and
	 * CallActivity receives the raw phones list.
	 */
	public void onCallClick(final View V) {

		final String motd = data.optString("motd", "");

		if (data.has("lockCall") && (motd.length()>0)) {
			final AlertDialog.Builder msg = new AlertDialog.Builder(this);
			msg.setMessage(motd);
			msg.setCancelable(true);
			msg.setNeutralButton(getString(R.string.ok), null);
			msg.create().show();
			
		} else {
			
			if (phones.length() == 0) {

				CallTask ct = new CallTask();
				ct.execute(tel);
				final AlertDialog.Builder msg = new AlertDialog.Builder(V.getContext());
				msg.setMessage(tel);
				msg.setPositiveButton(getString(R.string.call), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						call(tel);

					}
				});
				msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				msg.create().show();
			} else {

				CallTask ct = new CallTask();
				ct.execute("");

				Intent intent = new Intent();
				intent.setClass(ItemActivity.this, CallActivity.class);
				intent.putExtra("phones", phones);
				startActivity(intent);
			}
		}
	}

	/**
	 * Reports a call for this post with the given phone; the reply is not used.
	 */
	private class CallTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("post", id));
			data.add(new BasicNameValuePair("phone", params[0]));
			return loader.sendData("call", data);

		}
	}

	/**
	 * ACTION_CALL starts the call without showing the dialer first and needs the CALL_PHONE
	 * permission; tel goes after "tel:" as given.
	 */
	private void call(String tel) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);

		intent.setData(Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	/**
	 * Asks before opening site in a browser, showing the full address as the message.
	 */
	public void onSiteClick(View V) {
		final AlertDialog.Builder msg = new AlertDialog.Builder(V.getContext());
		msg.setMessage(site);
		msg.setPositiveButton(getString(R.string.itemactivity_8),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(site));
				startActivity(intent);

			}
		});
		msg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		msg.create().show();
	}

	/**
	 * Sends a plain-text ACTION_SEND with the address in EXTRA_EMAIL, leaving the choice of app to
	 * the system.
	 */
	public void onEmailClick(View V) {
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		final String aEmailList[] = { email };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.setType("text/plain");
		startActivity(emailIntent);
	}

	/**
	 * Opens NextToMeActivity with the post's "branch" value.
	 */
	public void onBranchesClick(View V) {
		Intent branches = new Intent(this, NextToMeActivity.class);
		branches.putExtra("branch", data.optString("branch"));
		startActivity(branches);
	}

	/**
	 * A post with rules shows the rules here every time, whether or not they were accepted, and
	 * opens no map; otherwise a non-empty address opens MapActivity with the coordinates and zoom,
	 * and an empty one does nothing.
	 */
	public void onMapClick(View V) {

		String message = data.optString("rules", "");
		if (message.length()>0) {
			AlertDialog.Builder msg = new AlertDialog.Builder(this);
			msg.setMessage(message);
			msg.setCancelable(false);
			msg.setNeutralButton(getString(R.string.ok), null);
			msg.create().show();
			
		} else if (data.optString("address").length() > 0) {
			Intent intent = new Intent();
			intent.setClass(this, MapActivity.class);
			Bundle b = new Bundle();
			b.putString("latitude", latitude);
			b.putString("longtitude", longtitude);
			b.putString("mapzoom", mapzoom);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Same target as onErrorClick, with contact set to true.
	 */
	public void onContactClick(View V) {
		Intent intent = new Intent();
		intent.setClass(this, WriteMention.class);
		intent.putExtra("postid", data.optString("id"));
		intent.putExtra("posttitle", data.optString("title"));
		intent.putExtra("contact", true);
		startActivity(intent);
	}

	/**
	 * Opens WriteRosPotrebNadzor for this post's id.
	 */
	public void onRPNClick(View V) {
		Intent intent = new Intent();
		intent.setClass(this, WriteRosPotrebNadzor.class);
		intent.putExtra("post", data.optString("id"));
		startActivity(intent);
	}

	/**
	 * Opens WriteMention for this post without the contact flag.
	 */
	public void onErrorClick(View V) {
		Intent intent = new Intent();
		intent.setClass(this, WriteMention.class);
		intent.putExtra("postid", data.optString("id"));
		intent.putExtra("posttitle", data.optString("title"));
		startActivity(intent);
	}

	/**
	 * Opens GalleryActivity with all images and no start position.
	 */
	public void onGalleryClick(View V) {
		Intent intent = new Intent();
		intent.setClass(this, GalleryActivity.class);
		intent.putExtra("images", gallery);
		startActivity(intent);
	}

	/**
	 * The comments id is prefixed with "post", e.g. id 42 becomes "post42".
	 */
	public void onReplysClick(View V) {
		Intent intent = new Intent();
		intent.setClass(this, CommentsListActivity.class);
		intent.putExtra("id", "post" + id);
		intent.putExtra("title", getString(R.string.itemactivity_9));
		startActivity(intent);
	}

	/**
	 * Adapter for the slider: one ImageView per URL, square and as wide as the screen, loaded
	 * through imgloader.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int mGalleryItemBackground;
		private Context mContext;
		private String[] images;

		public ImageAdapter(Context c, String[] imgs) {
			mContext = c;
			images = imgs;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = new ImageView(mContext);

			imgloader.displayImage(images[position], view);

			view.setPadding(20, 20, 20, 20);

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();

			// Width and height both equal the display width, e.g. 1080x1080 on a 1080 px screen,
			// and FIT_CENTER keeps the whole image inside.
			view.setLayoutParams(new Gallery.LayoutParams(width, width));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setBackgroundResource(mGalleryItemBackground);

			return view;
		}
	}

	/**
	 * Opens this shop's purchase history through ShopItemList with id "history" and the post id as
	 * extra.
	 */
	public void onHistory(View V) {
		Intent intent = new Intent();
		intent.setClass(this, ShopItemList.class);
		intent.putExtra("title", getString(R.string.shophistory));
		intent.putExtra("id", "history");
		intent.putExtra("extra", id);
		startActivity(intent);
	}
	
	/**
	 * With cinemasoon set it opens the upcoming films in RoomActivity as type theater; otherwise
	 * it opens a messaging app with a text about the post.
	 */
	public void onSMS(View V) {
		
		if (cinemasoon.length() > 0) {
			Intent intent = new Intent();
			intent.setClass(this, RoomActivity.class);
			intent.putExtra("films", cinemasoon);
			intent.putExtra("type", "theater");
			intent.putExtra("title", getString(R.string.soon_in_cinema));
			startActivity(intent);
			
		} else {
		
			String phones = "";
			String text = "";
			try {
				if (data.getString("phones").length()>0) {
					// Numbers are taken from "label@number" entries and joined with trailing
					// spaces, e.g. "Desk@123|@456" gives "123 456 ", so the text reads "title,
					// address, 123 456 ".
					String[] phones_split = data.getString("phones").split("\\|");
					for (String phone: phones_split) {
						String[] phone_split = phone.split("@");
						phones += phone_split[1]+" ";
					}
	
				} else if (data.getString("tel").length()>0) {
					phones = data.getString("tel");
				}
	
				text = data.getString("title") + ", " + data.getString("address");
		
				if (phones.length()>0) {
					text += ", "+phones;
				}
			} catch (JSONException e) {
				// A missing phones, tel, title or address key that getString needs leaves without
				// sending anything.
				return;
			}
		
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			sendIntent.putExtra("sms_body", text); 
			// The mms-sms type with the sms_body extra opens the messaging app with the text
			// prefilled.
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
		}
	}
	
	/**
	 * Plays the click.mp3 asset on the player held by loader. The player is reset in both branches
	 * because setDataSource is allowed only in its idle state, and prepare runs synchronously on
	 * the calling thread.
	 */
	public void playSound() {
		final MediaPlayer mp = loader.mp;
		if (mp.isPlaying()) {
			mp.stop();
			mp.reset();
		} else {
			mp.reset();
		}
		try {
			AssetFileDescriptor afd = getAssets().openFd("click.mp3");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mp.prepare();
		    mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
	}
	/**
	 * Called with a shop row's buy image, whose tag is the item's index in shop. A "disabled" text
	 * blocks the item, a selectQuantity flag on Android 3.0 or later asks for 1 to 100 pieces, and
	 * otherwise one piece is added after checking that the basket belongs to this post.
	 */
	@SuppressLint("NewApi")
	public void addToBasket(View V) {

		playSound();
		
		try {
			// Shadows the activity's data with the selected shop item.
			final JSONObject data = shop.getJSONObject((Integer) V.getTag());
			String disabled = data.optString("disabled", "");
			if (disabled.length()>0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(disabled);
				builder.setNeutralButton("OK", null);
				builder.create().show();
			} else if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)&& ( (data.optJSONObject("extra")!= null)&&data.optJSONObject("extra").optBoolean("selectQuantity", false))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// NumberPicker needs API 11, which the version check above guarantees.
				final NumberPicker np = new NumberPicker(this);
				np.setFormatter(new NumberPicker.Formatter() {
				@Override
					public String format(int value) {
						return String.format(getString(R.string.qt_short), (value));
					}
				});
				np.setMaxValue(100);
				np.setMinValue(1);
				// Step the picker through its private method so the formatter is applied to the shown value
				try {
					 Method method = np.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
					    method.setAccessible(true);
					    method.invoke(np, true);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace(); 
				}
				builder.setView(np);
				builder.setTitle(getString(R.string.choosequantity));
				builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							basket.addToBasket(data.optString("id"), np.getValue(), data.optLong("price",0));
							addedNotification(data, np.getValue());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				try {
					// A basket from another shop prompts to clear it; after Yes the basket is only
					// cleared and the item must be tapped again.
					if (!basket.checkId(id)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.othershop_msg));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								basket.init();
							}
						});
						builder.setNegativeButton(getString(R.string.no), null);
						builder.create().show();
					} else {
						// The basket is claimed for this post before the item is added.
						basket.setId(id);
						basket.addToBasket(data.optString("id"), 1, data.optLong("price",0));
						addedNotification(data, 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Confirms the addition with the item's title and quantity. With disableRedirect the user
	 * stays and the options menu is rebuilt; otherwise OK opens the basket list.
	 */
	public void addedNotification(JSONObject data, int q) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.itemactivity_itemadded_msg), data.opt("title"), q));
		if ((data.optJSONObject("extra")!= null)&&data.optJSONObject("extra").optBoolean("disableRedirect", false)) {
			builder.setNegativeButton("OK", null);
			supportInvalidateOptionsMenu();
		} else {
			builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(ItemActivity.this, ShopItemList.class);
					intent.putExtra("id", "basket");
					startActivity(intent);	
				}
			});
		}
		builder.create().show();
	}

	
	/**
	 * Sends one subscription change. The caller must set oid, otype, state, box and listener
	 * before execute; when isError flags the reply, the status is "error" or the reply does not
	 * parse, the change is handed to unsaved.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String> {
		public String oid;
		public String otype;
		public String state;
		public CompoundButton box;
		public CompoundButton.OnCheckedChangeListener listener;
		/**
		 * Own dialog, separate from the activity's shared one; the four-argument show makes it not
		 * cancellable.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ItemActivity.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);

			data.add(new BasicNameValuePair("oid", oid));
			data.add(new BasicNameValuePair("otype", otype));
			data.add(new BasicNameValuePair("state", state));

			return loader.sendData("subscribe", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isError(result)) {
				showErrorDialog(ItemActivity.this, result);
				dialog.dismiss();
				unsaved(box, state, listener);
				return;
			}
			Log.v("result",result);
			dialog.dismiss();

			try {
				JSONObject json = new JSONObject(result);

				String status = json.getString("status");

				if (status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
					unsaved(box, state, listener);
				}

				if (status.equals("ok")) {

				}

			} catch (JSONException e) {
				e.printStackTrace();
				unsaved(box, state, listener);
			}
		}

	}

	/**
	 * Sends the user's vote with the first stored phone and key. Status ok shows the accepted
	 * message, error shows the server's message, and a reply flagged by isError shows the error
	 * dialog.
	 */
	private class RateTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Replaces the activity's shared dialog reference with this task's non-cancellable
			// dialog.
			dialog = ProgressDialog.show(ItemActivity.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The rating listener checked that at least one phone exists; keys is read at the same
			// index.
			String[] phones = pm.getPhones();
			String[] keys = pm.getKeys();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("phone", phones[0]));
			data.add(new BasicNameValuePair("key", keys[0]));
			data.add(new BasicNameValuePair("postid", id));
			data.add(new BasicNameValuePair("rate", params[0]));
			return loader.sendData("rate", data);
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			if (isError(jsonstring)) {
				showErrorDialog(ItemActivity.this, jsonstring);
				return;
			}
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ItemActivity.this);

				JSONObject json = new JSONObject(jsonstring);

				String status = json.getString("status");

				// Any other status still shows a dialog, with only the OK button.
				if (status.equals("ok")) {
					builder.setMessage(getString(R.string.voteaccepted));
				}
				if (status.equals("error")) {
					builder.setMessage(json.getString("message"));
				}

				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.ok), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		

		}
	}
	
	/**
	 * One dot per slider image, created with the slider section and recoloured on selection.
	 */
	private TextView[] mDotsText;

}
