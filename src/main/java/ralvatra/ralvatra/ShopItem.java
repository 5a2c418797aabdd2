/*
 * Shows one shop item, fetched as JSON by LoadTask, and lets the user buy, rate, hide, edit or
 * share it by SMS. onCreate reads the item id and calls refresh, which runs LoadTask. Its
 * onPostExecute fills the views and stores the item's JSON in data and the unit price to charge in
 * price; onBuy, addedNotification, onEdit and onSMS read those two fields. HideTask and RateTask
 * each post one change through loader.sendData and show the server status in a dialog. onStop
 * cancels a pending load, onRestart repeats it until one has delivered the item, and a successful
 * edit also reloads.
 */
package ralvatra.ralvatra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Display;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItem extends BaseActivity {
	private ProgressDialog dialog;
	private String id, gallery;
	/**
	 * Unit price put in the basket: the item's price, replaced by its discount price when there is
	 * one. For example, price 1500 with discount 1200 stores 1200.
	 */
	private long price;
	/**
	 * Stays null until the first load succeeds; onBuy, onEdit and onSMS do nothing before that.
	 */
	private JSONObject data;
	private ShopBasket basket;
	private PhonesManager pm;
	/**
	 * Set once a load has delivered the item; a load cancelled by onStop runs again in onRestart.
	 */
	private boolean loaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shopitem);
		isShop = true;
		supportInvalidateOptionsMenu();
		Bundle b = getIntent().getExtras();
		// This id names the item in every request here: the shopitem load, the rating, the hide
		// post and the comment thread key.
		id = b.getString("id");
		setTitle(b.getString("title"));

		pm = new PhonesManager(this);
		basket = new ShopBasket(this);

		refresh();
	}

	/**
	 * Clears loaded first, so that onRestart starts another load if this one is cancelled or
	 * fails.
	 */
	public void refresh() {
		loaded = false;
		lt = new LoadTask();
		lt.execute();
	}

	/**
	 * Holds the latest load so onStop can cancel it; cancelling leads to onCancelled, which
	 * dismisses the progress dialog.
	 */
	LoadTask lt;

	@Override
	protected void onStop() {
		if (lt != null) {
			lt.cancel(true);
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!loaded) {
			refresh();
		}
	}

	public void onReplysClick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, CommentsListActivity.class);
		// The thread key is the id with a shopitem prefix; for example, id 42 gives shopitem42.
		intent.putExtra("id", "shopitem" + id);
		intent.putExtra("title", getString(R.string.otzyvy));
		startActivity(intent);
	}

	/**
	 * Plays click.mp3 from assets on the MediaPlayer held by loader. The player is reset first
	 * because setDataSource is only allowed in the idle state that reset returns it to.
	 */
	public void playSound() {
		MediaPlayer mp = loader.mp;
		if (mp.isPlaying()) {
			mp.stop();
			mp.reset();
		} else {
			mp.reset();
		}
		try {
			AssetFileDescriptor afd = getAssets().openFd("click.mp3");
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	public void onBuy(View view) {
		if (data == null) return;
		playSound();

		// A non-empty disabled string blocks buying and is shown to the user as it is.
		String disabled = data.optString("disabled", "");
		if (disabled.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(disabled);
			builder.setNeutralButton("OK", null);
			builder.create().show();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && data.optJSONObject("extra") != null && data.optJSONObject("extra").optBoolean("selectQuantity", false)
				&& basket.checkId(data.optString("shop"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final NumberPicker np = new NumberPicker(this);
			np.setFormatter(new NumberPicker.Formatter() {

				@Override
				public String format(int value) {
					return String.format(getString(R.string.qt_short), value);
				}
			});
			// Quantities range from 1 to 100, and each is shown through the qt_short format.
			np.setMaxValue(100);
			np.setMinValue(1);
			// steps the picker once through its hidden changeValueByOne(boolean)
			try {
				Method method = np.getClass().getDeclaredMethod(
						"changeValueByOne", boolean.class);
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

			builder.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Binds the basket to this item's shop before adding np.getValue()
								// units at the stored unit price.
								basket.setId(data.optString("shop"));
								basket.addToBasket(id, np.getValue(), price);
								addedNotification(np.getValue());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			try {
				// checkId false means the basket belongs to another shop, so the user is asked to
				// empty it. Yes only resets the basket and refreshes the menu; the item is not
				// added until Buy is tapped again.
				if (!basket.checkId(data.optString("shop"))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.othershop_msg));
					builder.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									basket.init();
									supportInvalidateOptionsMenu();
								}
							});
					builder.setNegativeButton(getString(R.string.no), null);
					builder.create().show();
				} else {
					basket.setId(data.optString("shop"));
					basket.addToBasket(id, 1, price);
					addedNotification(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Confirms the addition with the item title and quantity. With extra.disableRedirect, OK only
	 * closes the dialog and the menu is refreshed at once; otherwise OK opens ShopItemList with id
	 * basket.
	 */
	public void addedNotification(int quantity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(
				getString(R.string.itemactivity_itemadded_msg),
				data.opt("title"), quantity));
		if (data.optJSONObject("extra") != null && data.optJSONObject("extra").optBoolean("disableRedirect", false)) {
			builder.setNegativeButton("OK", null);
			supportInvalidateOptionsMenu();
		} else {
			builder.setNegativeButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setClass(ShopItem.this, ShopItemList.class);
							intent.putExtra("id", "basket");
							startActivity(intent);
						}
					});
		}
		builder.create().show();
	}

	public void onEdit(View view) {
		if (data == null) return;
		Intent intent = new Intent();
		intent.setClass(this, ShopItemEdit.class);
		intent.putExtra("item", data.toString());
		intent.putExtra("id", id);
		// Request code 0 marks the edit screen; onActivityResult reloads the item when it returns
		// RESULT_OK.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the edit screen's success reloads. Request 2, from the verification screen opened
		// by the rating bar, takes no action here.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			refresh();
		}
	}

	public void onSMS(View view) {
		if (data == null) return;
		String smsBody = String.format(getString(R.string.shopitem_3),
				data.optString("title"), data.optString("price"),
				data.optString("shop_title"), data.optString("shop_phone"));

		// The mms-sms type opens a messaging app with the shopitem_3 text, filled with title,
		// price, shop title and shop phone, as sms_body.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", smsBody);
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}

	/**
	 * Supplies the gallery with one image per URL. Each call builds a new ImageView, loads the URL
	 * through imgloader and sizes it as a square as wide as the screen, with 20 px padding.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int mGalleryItemBackground;
		private Context mContext;

		private String[] images;

		public ImageAdapter(Context context, String[] imgs) {
			mContext = context;
			images = imgs;
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return images[position];
		}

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
			view.setLayoutParams(new Gallery.LayoutParams(width, width));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setBackgroundResource(mGalleryItemBackground);

			return view;
		}
	}

	/**
	 * Number of gallery images and therefore of dots; the selection listener loops up to this
	 * count.
	 */
	private int mDotsCount;
	/**
	 * This screen's own dots, recreated on each load.
	 */
	private TextView[] mDotsText;

	private class LoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is cancelable: back cancels it, and its cancel listener closes the whole
			// screen. setCanceledOnTouchOutside(false) keeps a stray tap outside it from doing the
			// same.
			dialog = ProgressDialog.show(ShopItem.this, "",
					getString(R.string.loading), true, true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			// Runs after the cancel in onStop and only dismisses the dialog, leaving loaded false
			// so that onRestart reloads.
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			return loader.getJSON("shopitem", id);
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			// On a loader error the message is shown and loaded stays false.
			if (isError(jsonstring)) {
				showErrorDialog(ShopItem.this, jsonstring);
				dialog.dismiss();
			} else {
				TextView address = (TextView) findViewById(R.id.textViewAddress);
				TextView worktime = (TextView) findViewById(R.id.textViewWorkTime);
				WebView web = (WebView) findViewById(R.id.webView1);
				Gallery gallView = (Gallery) findViewById(R.id.gallery1);
				LinearLayout mDotsLayout = (LinearLayout) findViewById(R.id.image_count);
				LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout);
				Button replys = (Button) findViewById(R.id.buttonReplys);
				RatingBar rating = (RatingBar) findViewById(R.id.rating);
				rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// Only user touches count, so the setRating call further down sends no
						// vote. With no stored phone the vote is dropped and VerificationActivity
						// opens with request code 2.
						if (fromUser) {
							if (pm.getPhones().length > 0) {
								RateTask rt = new RateTask();
								rt.execute(String.valueOf(rating));
							} else {
								Intent intent = new Intent();
								intent.setClass(ShopItem.this,
										VerificationActivity.class);
								startActivityForResult(intent, 2);
							}
						}
					}
				});
				Button button = (Button) findViewById(R.id.buttonSMS);

				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.cacheInMemory().cacheOnDisc().build();

				try {
					JSONObject json = new JSONObject(jsonstring);
					// loaded is set as soon as data parses, before the fields below are read. A
					// missing field later on aborts the rest of the filling through the catch, but
					// the item still counts as loaded.
					data = json.getJSONObject("data");
					loaded = true;

					// These flags sit on the outer object, not on data: without editable the Edit
					// button is hidden, and canHide shows the hide checkbox.
					if (!json.has("editable")) {
						View edit = findViewById(R.id.buttonEdit);
						edit.setVisibility(View.GONE);
					}

					CheckBox hideCh = (CheckBox) findViewById(R.id.subCheckbox);
					if (json.has("canHide")) {
						hideCh.setVisibility(View.VISIBLE);
						// The checkbox state is restored before its listener is attached, so on
						// the first load restoring it posts no HideTask.
						if (data.optString("hidden", "NO").equals("YES")) {
							hideCh.setChecked(true);
						} else {
							hideCh.setChecked(false);
						}
						hideCh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								HideTask st = new HideTask();
								if (isChecked) {
									st.state = "1";
								} else {
									st.state = "0";
								}
								st.execute();
							}
						});
					} else {
						hideCh.setVisibility(View.GONE);
					}

					JSONObject extra = data.optJSONObject("extra");
					if (extra != null && extra.optBoolean("disableBuy")) {
						Button buy = (Button) findViewById(R.id.buttonBuy);
						buy.setVisibility(View.GONE);
					}

					// getLong throws on a missing or non-numeric price, which skips everything
					// after it.
					price = data.getLong("price");
					replys.setText(String.format(getString(R.string.shopitem_1),
							data.getString("replys")));
					setTitle(data.getString("title"));
					sharePage(
							"shop/" + data.optString("shop") + "/i" + id,
							getTitle().toString());

					address.setText(data.getString("title"));
					NumberFormat nf = NumberFormat
							.getInstance(Locale.getDefault());
					// With a discount, the HTML renders the old price in gray and the discounted
					// one in red. A StrikethroughSpan then covers the first stroke.length()
					// characters, the length of the price in currency_short format.
					if (data.has("discount")) {
						String stroke = String.format(
								getString(R.string.currency_short),
								nf.format(data.getDouble("price")));
						worktime.setText(Html.fromHtml(String
								.format("<font color='gray'>%s руб.</font><br><font color='red'>%s руб. c Вашей скидкой</font>",
										nf.format(data.getDouble("price")),
										nf.format(data.getDouble("discount")))),
								TextView.BufferType.SPANNABLE);

						Spannable spannable = (Spannable) worktime.getText();
						spannable.setSpan(new StrikethroughSpan(), 0,
								stroke.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The discount becomes the unit price that onBuy adds to the basket.
						price = data.getLong("discount");
					} else {
						worktime.setText(String.format(
								getString(R.string.currency_short),
								nf.format(data.getDouble("price"))));
					}
					// The gallery field is a |-separated URL list; for example, a.jpg|b.jpg gives
					// two images. An empty field still splits into one empty entry, and so one
					// dot.
					gallView.setAdapter(new ImageAdapter(ShopItem.this,
							data.getString("gallery").split("\\|")));
					mDotsCount = gallView.getAdapter().getCount();
					mDotsText = new TextView[mDotsCount];
					// Old dots are removed so that a reload does not append a second row.
					mDotsLayout.removeAllViews();
					for (int i = 0; i < mDotsCount; i++) {
						mDotsText[i] = new TextView(ShopItem.this);
						mDotsText[i].setText(".");
						mDotsText[i].setTextSize(45);
						mDotsText[i].setTypeface(null, Typeface.BOLD);
						mDotsText[i].setTextColor(Color.GRAY);

						mDotsLayout.addView(mDotsText[i]);
					}
					gallView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView adapterView, View view,
								int pos, long itemId) {

							// Grays every dot, then colors the one at the selected position red.
							for (int i = 0; i < mDotsCount; i++) {
								mDotsText[i].setTextColor(Color.GRAY);
							}

							mDotsText[pos].setTextColor(Color.RED);
						}

						@Override
						public void onNothingSelected(AdapterView adapterView) {
						}
					});
					rating.setRating((float) data.getDouble("rating"));
					// The description is wrapped in a UTF-8 HTML page and URL-encoded for
					// loadData. URLEncoder turns spaces into +, which are turned back into spaces,
					// while a literal + in the text was already encoded as %2B.
					String start = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
							+ "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
							+ "<head><body>";
					String end = "</body></html>";
					web.loadData(
							URLEncoder.encode(
									start + data.getString("description") + end,
									"UTF-8").replaceAll("\\+", " "),
							"text/html; charset=utf-8", null);

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after a parse failure too, so the dialog never stays open.
				dialog.dismiss();
				super.onPostExecute(jsonstring);
			}
		}
	}

	/**
	 * Posts the item id as post, with state 1 when the checkbox is checked and 0 when it is not.
	 * An error status shows the server message; ok needs nothing, since the checkbox already shows
	 * the new state.
	 */
	private class HideTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		public String id;
		public String state;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShopItem.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>(10);
			data.add(new BasicNameValuePair("post", ShopItem.this.id));
			data.add(new BasicNameValuePair("state", state));
			return loader.sendData("hideShopItem", data);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isError(result)) {
				dialog.dismiss();
				showErrorDialog(ShopItem.this, result);
				return;
			}
			Log.v("result", result);
			dialog.dismiss();

			JSONObject json;
			try {
				json = new JSONObject(result);
				String status = json.getString("status");

				if (status.equals("error")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ShopItem.this);
					builder.setMessage(json.getString("message"));
					builder.setCancelable(true);
					builder.setNeutralButton(getString(R.string.ok), null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				if (status.equals("ok")) {
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a vote with the first stored phone and its key, the item id, and the rating as text,
	 * such as 4.0. It is started only when a phone is stored, so phones[0] exists. The reply shows
	 * voteaccepted on ok or the server message on error.
	 */
	private class RateTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShopItem.this, "",
					getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String[] phones = pm.getPhones();
			String[] keys = pm.getKeys();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("phone", phones[0]));
			data.add(new BasicNameValuePair("key", keys[0]));
			data.add(new BasicNameValuePair("postid", id));
			data.add(new BasicNameValuePair("rate", params[0]));
			return loader.sendData("shoprate", data);
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			if (isError(jsonstring)) {
				showErrorDialog(ShopItem.this, jsonstring);
				return;
			}
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShopItem.this);
				JSONObject json = new JSONObject(jsonstring);
				String status = json.getString("status");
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

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
