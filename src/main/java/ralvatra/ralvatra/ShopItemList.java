/*
 * Shows a list of shop items and lets the user manage a basket. LoadTask fetches the rows in the
 * background from one of several sources: a "data" extra, order history, the stored basket, a
 * search, or a category looked up by id. It then gives them to ShopItemListAdapter. basketItems
 * mirrors the stored basket as a JSON object keyed by item id and is reread from ShopBasket after
 * every change, because the adapter reads quantities from it while drawing basket rows and the
 * total footer. The footer computes changeTotal, which submit compares with the minOrder taken
 * from the last load. refresh reloads behind a progress dialog, while refreshHiddden reloads
 * silently after quantity changes.
 */
package ralvatra.ralvatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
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
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemList extends BaseActivity {

	/**
	 * Replaced by a new adapter on every successful load; the row handlers (addToBasket,
	 * removeItem) read rows from its data.
	 */
	private ShopItemListAdapter adapter;

	/**
	 * Keyed by item id, each value holding a "quantity"; it stays null if reading the stored
	 * basket throws, and the basket branches then fail on it.
	 */
	private JSONObject basketItems;
	/**
	 * Selects the load source: "history", "basket", or otherwise a category passed to getJSON.
	 */
	private String id;
	/**
	 * Optional shop filter for history; when present it is sent as "shop" and switches the
	 * empty-history message.
	 */
	private String extra;
	/**
	 * Non-null only when the intent carries "search"; the "data" extra, history and basket are
	 * checked before it.
	 */
	private String search;

	private PhonesManager pm;
	private ShopBasket basket;
	private LoadTask lt;
	/**
	 * Written only by the footer row in getView as items total plus delivery, so it stays 0 until
	 * the footer has been drawn.
	 */
	private long changeTotal;
	/**
	 * Taken from "minorder" of each successful reply; 0 when the key is absent.
	 */
	private long minOrder;
	/**
	 * Delivery cost as text, parsed with Integer.valueOf in the footer; a reply without the key
	 * keeps the earlier value.
	 */
	private String delivery;
	/**
	 * Set once a load has delivered the list; a load cancelled by onStop runs again in onRestart.
	 */
	private boolean loaded = false;

	/**
	 * Turned on when a reply has an "editable" key and never turned off here.
	 */
	public boolean editable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShop = true;
		supportInvalidateOptionsMenu();
		setContentView(R.layout.listviewwithbanner);
		basket = new ShopBasket(this);
		pm = new PhonesManager(this);
		try {
			basketItems = basket.getBasket();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		id = getIntent().getStringExtra("id");
		extra = getIntent().getStringExtra("extra");
		setTitle(getIntent().getStringExtra("title"));

		// An empty id avoids null checks in the many id.equals calls and leads to the category
		// branch unless "data" or search applies.
		if (id == null) {
			id = "";
		}
		// History is opened from place cards and lists without a phone check; it needs a phone.
		if (id.equals("history") && !checkAuth()) {
			finish();
			return;
		}

		// A search title replaces whatever title the intent passed.
		if (getIntent().hasExtra("search")) {
			setTitle(getString(R.string.search));
			search = getIntent().getStringExtra("search");
		}

		if (id.equals("basket")) {
			setTitle(getString(R.string.shopitemlist_1));
		}

		refresh();
	}

	/**
	 * Cancels only a background reload, so a visible load already running continues alongside the
	 * new one.
	 */
	public void refresh() {
		// A background reload still on its way would bring back rows of an older basket.
		if (lt != null && lt.hidden) lt.cancel(true);
		loaded = false;
		lt = new LoadTask();
		lt.execute();
	}

	/**
	 * Leaves loaded untouched, shows no dialog, and its errors are dropped in onPostExecute.
	 */
	public void refreshHiddden() {
		if (lt != null && lt.hidden) lt.cancel(true);
		lt = new LoadTask();
		lt.hidden = true;
		lt.execute();
	}

	@Override
	protected void onStop() {
		// A task cancelled here gets onCancelled instead of onPostExecute, so loaded stays false
		// and onRestart loads again.
		if (lt != null) {
			lt.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Back on the basket (checkout empties the stored basket), the list shows the basket as stored.
	 * Any other list reloads only when its load was cancelled before it delivered.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (id.equals("basket")) {
			try {
				basketItems = basket.getBasket();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refresh();
		} else if (!loaded) {
			refresh();
		}
	}

	/**
	 * Opens this same screen in history mode; without a phone, checkAuth starts verification
	 * instead.
	 */
	public void history(final View view) {
		if (checkAuth() == true) {
			Intent intent = new Intent();
			intent.setClass(this, ShopItemList.class);
			intent.putExtra("title", getString(R.string.shophistory));
			intent.putExtra("id", "history");

			startActivity(intent);
		}
	}

	/**
	 * Equal totals pass, for example minOrder 500 with changeTotal 500 goes on to OrderSelect,
	 * while 450 shows the minimum-order message with 500.
	 */
	public void submit(final View view) {

		if (changeTotal < minOrder) {
			AlertDialog.Builder msg;
			msg = new AlertDialog.Builder(view.getContext());
			msg.setMessage(String.format(getString(R.string.shopitemlist_2), minOrder));
			msg.setPositiveButton(getString(R.string.ok), null);
			msg.create().show();
		} else {
			pm.getPhones();

			PreferenceManager.getDefaultSharedPreferences(this).getString("addressDB", "");

			Intent intent = new Intent();
			intent.setClass(this, OrderSelect.class);
			intent.putExtra("total", changeTotal);

			startActivity(intent);
		}
	}

	/**
	 * True when at least one phone is registered; otherwise verification starts with request code
	 * 2, which onActivityResult ignores, so coming back does not reload.
	 */
	private boolean checkAuth() {
		String[] phones = pm.getPhones();
		boolean r = phones.length > 0;
		if (r == false) {
			Intent intent = new Intent();
			intent.setClass(this, VerificationActivity.class);
			startActivityForResult(intent, 2);
		}
		return r;
	}

	/**
	 * The button's grandparent is the item row whose tag getView set to the item id; quantity 2
	 * becomes 3, the list redraws from the new basketItems, then reloads quietly.
	 */
	public void addItem(final View view) {
		final View parent = (View) view.getParent().getParent();
		final String id = (String) parent.getTag();
		int quantity = basketItems.optJSONObject(id).optInt("quantity");
		quantity++;
		try {
			basket.setQuantity(id, quantity);
			basketItems = basket.getBasket();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		refreshHiddden();
	}

	/**
	 * Request code 0 ties this to onActivityResult, which reloads the list only when the editor
	 * returns RESULT_OK.
	 */
	@Override
	public void onActionSend() {
		Intent intent = new Intent();
		intent.setClass(this, ShopItemEdit.class);
		intent.putExtra("category", id);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((requestCode == 0) && (resultCode == RESULT_OK))
			refresh();
	}

	/**
	 * A quantity of 1 would drop to 0, so the user is asked first; answering "no" leaves the
	 * stored quantity at 1 and changes nothing.
	 */
	public void removeItem(final View view) {
		final View parent = (View) view.getParent().getParent();
		final String id = (String) parent.getTag();

		int quantity = basketItems.optJSONObject(id).optInt("quantity");
		quantity--;

		if (quantity == 0) {
			Builder msg = new AlertDialog.Builder(this);
			msg.setMessage(getString(R.string.shopitemlist_5));
			msg.setPositiveButton(getString(R.string.yes), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						basket.removeItem(id);
						basketItems = basket.getBasket();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The row goes at once: a redraw before the reload ends would find no basket
					// entry for it.
					for (int i = adapter.data.length() - 1; i >= 0; i--) {
						JSONObject row = adapter.data.optJSONObject(i);
						if (row != null && id.equals(row.optString("id"))) {
							adapter.data.remove(i);
						}
					}
					adapter.notifyDataSetChanged();
					// A visible reload that also clears loaded, unlike the background reload of
					// the other branch.
					refresh();
				}
			});
			msg.setNegativeButton(getString(R.string.no), null);
			msg.create().show();

		} else {
			try {
				basket.setQuantity(id, quantity);
				basketItems = basket.getBasket();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			// Only this branch reloads in the background: a reload sent before "yes" would bring
			// back the removed item's row.
			refreshHiddden();
		}
	}

	/**
	 * On the basket screen itself the basket action is hidden.
	 */
	@Override
	protected boolean onPrepareOptionsPanel(final View view, final Menu menu) {
		boolean shown = super.onPrepareOptionsPanel(view, menu);

		if ((id != null) && (id.equals("basket"))) {
			MenuItem item = menu.findItem(R.id.action_basket);
			item.setVisible(false);
		}

		return shown;
	}

	/**
	 * Reuses the loader's player; reset returns it to the idle state that setDataSource requires,
	 * stopping it first if it is still playing a click.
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
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			// prepare is synchronous, so start follows at once; a failure is printed and no sound
			// plays.
			mp.prepare();
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The buy image's tag is the row position set in getView. A disabled item only shows its
	 * message. A quantity picker appears for the current shop. An item from another shop asks to
	 * clear the basket; otherwise one unit is added.
	 */
	@SuppressLint("NewApi")
	public void addToBasket(final View view) {

		playSound();

		try {
			final JSONObject data = adapter.data.getJSONObject((Integer) view.getTag());

			String disabled = data.optString("disabled", "");

			if (disabled.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(disabled);
				builder.setNeutralButton("OK", null);
				builder.create().show();
				return;
			}

			// NumberPicker needs Honeycomb, so older devices and items from another shop take the
			// single-unit path below.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (data.optJSONObject("extra") != null)
					&& (data.optJSONObject("extra").optBoolean("selectQuantity", false) == true) && basket.checkId(data.optString("shop"))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				final NumberPicker np = new NumberPicker(this);
				np.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						return String.format(getString(R.string.qt_short), value);
					}
				});

				// The picker allows 1 to 100 units.
				np.setMaxValue(100);
				np.setMinValue(1);

				try {
					// Calls the picker's private changeValueByOne(true) to step it up once; when
					// the method cannot be found or called, the error is printed and the picker
					// keeps its value.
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
				builder.setNeutralButton(getString(R.string.ok), new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							basket.setId(data.optString("shop"));
							// A "discount" key makes the discounted price the one stored; with
							// neither key the price is 0.
							if (data.has("discount") == true)
								basket.addToBasket(data.optString("id"), np.getValue(), data.optLong("discount", 0));
							else
								basket.addToBasket(data.optString("id"), np.getValue(), data.optLong("price", 0));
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
					if (basket.checkId(data.optString("shop")) == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.othershop_msg));
						builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the basket does not add the item; the user has to tap
								// buy again.
								basket.init();
								supportInvalidateOptionsMenu();
							}
						});
						builder.setNegativeButton(getString(R.string.no), null);
						builder.create().show();
					} else {
						basket.setId(data.optString("shop"));
						if (data.has("discount") == true)
							basket.addToBasket(data.optString("id"), 1, data.optLong("discount", 0));
						else
							basket.addToBasket(data.optString("id"), 1, data.optLong("price", 0));
						addedNotification(data, 1);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reports the title and quantity added. With extra.disableRedirect, OK only closes and the
	 * menu is refreshed; otherwise OK opens this screen in basket mode for shopId.
	 */
	public void addedNotification(final JSONObject data, final int q) {
		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.itemactivity_itemadded_msg), data.opt("title"), q));

		if ((data.optJSONObject("extra") != null) && (data.optJSONObject("extra").optBoolean("disableRedirect", false) == true)) {
			builder.setNegativeButton("OK", null);
			supportInvalidateOptionsMenu();
		}

		else
			builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(ShopItemList.this, ShopItemList.class);
					intent.putExtra("id", "basket");
					intent.putExtra("shopid", shopId);
					startActivity(intent);
				}
			});

		builder.create().show();
	}

	/**
	 * hidden must be set before execute, because onPreExecute and onCancelled read it to decide
	 * whether a progress dialog exists.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		public boolean hidden = false;

		@Override
		protected void onPreExecute() {

			if (!hidden) {
				// The dialog is cancelable; backing out of it closes the whole screen.
				dialog = ProgressDialog.show(ShopItemList.this, "", getString(R.string.loading), true, true);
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
		protected void onCancelled() {
			// Hidden tasks never created a dialog, so only visible ones dismiss it.
			if (!hidden)
				dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {

			String d;
			// Rows handed over in the intent win over every other source and need no network.
			if (getIntent().getStringExtra("data") != null) {
				d = getIntent().getStringExtra("data");
			} else if (id.equals("history")) {
				// History needs at least one registered phone, because phones[0] is read
				// unguarded. onCreate closes the screen when checkAuth() finds none.
				String[] phones = pm.getPhones();

				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("phone", phones[0]));
				data.add(new BasicNameValuePair("key", pm.getKeyForPhone(phones[0])));

				if ((extra != null) && (extra.length() > 0)) {
					data.add(new BasicNameValuePair("shop", extra));
				}

				// The history request sends the first phone, its key and the optional shop filter.
				d = loader.sendData("shophistory2", data);
			} else if (id.equals("basket")) {
				// An empty basket skips the network and passes the "emptybasket" marker on to
				// onPostExecute.
				if (basketItems.length() == 0) {
					d = "emptybasket";
				} else {
					List<NameValuePair> data = new ArrayList<NameValuePair>();
					try {
						JSONObject send = new JSONObject();
						// The whole basket object is sent under "items" inside additionalData.
						send.put("items", basketItems);

						data.add(new BasicNameValuePair("additionalData", send.toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					d = loader.sendData("basket", data);
				}
			} else if (search != null) {
				Log.v("search", search);
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("search", search));
				// The search is limited to the current shop unless shopId is missing, empty or
				// "all".
				if ((shopId != null) && (shopId.length() > 0) && !shopId.equals("all"))
					data.add(new BasicNameValuePair("additionalData", shopId));
				d = loader.sendData("shopsearch", data);
			} else {
				d = loader.getJSON("shopitemlist", id);
			}

			return d;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String d) {
			super.onPostExecute(d);

			if (isError(d) == true && hidden == true) {
				// errors of a background refresh are ignored
			} else if (isError(d) == true) {
				showErrorDialog(ShopItemList.this, d);
				// loaded stays false on error, so returning to the screen after onStop retries the
				// load.
				dialog.dismiss();
			} else {

				if (hidden == false)
					dialog.dismiss();
				loaded = true;

				// With an empty array getCount still returns 1 in basket mode, so only the footer
				// shows, with the empty-basket text and the submit button hidden.
				if (d.equals("emptybasket") == true) {
					ListView lv = (ListView) findViewById(R.id.emptylinear);
					JSONArray data = new JSONArray();
					adapter = new ShopItemListAdapter(data, ShopItemList.this);
					lv.setAdapter(adapter);
					lv.setTextFilterEnabled(true);

				} else {
					try {
						JSONObject json = new JSONObject(d);

						minOrder = json.optLong("minorder");

						if (json.has("delivery") == true) {
							delivery = json.optString("delivery", null);
						}

						if (json.has("editable") == true) {
							editable = true;
							invalidateOptionsMenu();
						}

						// getJSONArray throws when "data" is missing; the catch below leaves the
						// previous list on screen.
						final JSONArray data = json.getJSONArray("data");

						// An empty search result closes the screen once OK is pressed.
						if (search != null && data.length() == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ShopItemList.this);
							builder.setMessage(getString(R.string.noresults));
							builder.setCancelable(true);
							builder.setNeutralButton(getString(R.string.ok), new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});

							AlertDialog dialog = builder.create();

							dialog.show();
						}

						// The shop-filtered history gets its own empty message; both messages
						// close the screen on OK.
						if (id.equals("history") && (data.length() == 0)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ShopItemList.this);
							builder.setMessage(getString(R.string.shopitemlist_7));
							if ((extra != null) && (extra.length() > 0)) {
								builder.setMessage(getString(R.string.shopitemlist_8));
							}
							builder.setCancelable(true);
							builder.setNeutralButton(getString(R.string.ok), new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});

							AlertDialog dialog = builder.create();

							dialog.show();
						}

						ListView lv = (ListView) findViewById(R.id.emptylinear);

						adapter = new ShopItemListAdapter(data, ShopItemList.this);
						initFooterBanner(json.optString("footerAd"));
						lv.setAdapter(adapter);
						lv.setTextFilterEnabled(true);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(android.widget.AdapterView<?> av, View view, int position, long itemId) {
								// Taps on the basket footer, whose position equals data.length(),
								// open nothing.
								if (position < data.length()) {
									Intent intent;
									intent = new Intent();
									intent.setClass(ShopItemList.this, ShopItem.class);
									try {
										intent.putExtra("id", data.getJSONObject(position).getString("id"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									intent.putExtra("shopid", shopId);
									startActivity(intent);
								}
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Posts the basket with the first registered phone as "buy". An "ok" status empties the stored
	 * basket, and OK on the result dialog closes the screen.
	 */
	private class SendTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ShopItemList.this, "", getString(R.string.loading), false);
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String[] phones = pm.getPhones();

			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("phone", phones[0]));
			data.add(new BasicNameValuePair("items", basketItems.toString()));
			return loader.sendData("buy", data);
		}

		@Override
		protected void onPostExecute(String jsonstring) {
			dialog.dismiss();
			try {
				Builder builder = new AlertDialog.Builder(ShopItemList.this);

				JSONObject json = new JSONObject(jsonstring);
				String status = json.getString("status");

				// A status other than "ok" or "error" shows the dialog with no message.
				if (status.equals("ok")) {
					builder.setMessage(getString(R.string.successorder_msg));
					basket.init();
				}

				if (status.equals("error")) {
					builder.setMessage(json.getString("message"));
				}

				builder.setCancelable(true);
				builder.setNeutralButton(getString(R.string.ok), new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

				AlertDialog dialog = builder.create();

				dialog.show();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws one row per entry of data; in basket mode one extra footer row at index data.length()
	 * shows the total and the submit button.
	 */
	private class ShopItemListAdapter extends BaseAdapter {
		private JSONArray data = null;
		private Activity activity = null;
		NumberFormat nf;
		DisplayImageOptions options;

		public ShopItemListAdapter(JSONArray items, Activity context) {
			data = items;
			activity = context;
			nf = NumberFormat.getInstance(Locale.getDefault());
			options = new DisplayImageOptions.Builder().showStubImage(android.R.color.transparent).cacheInMemory().cacheOnDisc()
					.imageScaleType(ImageScaleType.EXACTLY).build();
		}

		@Override
		public int getCount() {
			return id.equals("basket") ? (data.length() + 1) : data.length();
		}

		/**
		 * Returns null for a position with no entry, such as the basket footer.
		 */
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

		/**
		 * Makes the first occurrence of clickableText tappable; if it is not found the view is
		 * left unchanged. LinkMovementMethod is needed for the span to receive taps.
		 */
		public void clickify(TextView view, final String clickableText, final ClickSpan.OnClickListener listener) {
			CharSequence text = view.getText();
			String string = text.toString();
			ClickSpan span = new ClickSpan(listener);

			int start = string.indexOf(clickableText);
			int end = start + clickableText.length();
			if (start == -1)
				return;

			// Spannable text takes the span in place; other text is copied into a SpannableString
			// and set back.
			if (text instanceof Spannable) {
				((Spannable) text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				SpannableString s = SpannableString.valueOf(text);
				s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(s);
			}

			MovementMethod m = view.getMovementMethod();
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The footer sums price times stored quantity, for example 150×2 + 100×1 = 400; with
			// delivery "50" it shows 400, 50 and 450, and changeTotal becomes 450.
			if (position == data.length()) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.shoptotal, parent, false);

				TextView tv = (TextView) convertView.findViewById(R.id.textView1);
				long total = 0;

				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.optJSONObject(i);

					long price = item.optLong("price");
					long quantity = basketItems.optJSONObject(item.optString("id")).optLong("quantity");

					total += (price * quantity);
				}

				tv.setTextColor(Color.BLACK);
				if (delivery == null) {
					tv.setText(String.format(getString(R.string.shopitemlist_9), nf.format(total)));
					changeTotal = total;
				} else {
					long grandtotal = total + Integer.valueOf(delivery);
					tv.setText(String.format(getString(R.string.shopitemlist_10), nf.format(total), nf.format(Integer.valueOf(delivery)),
							nf.format(grandtotal)));
					changeTotal = grandtotal;
				}

				final Button submit = (Button) convertView.findViewById(R.id.button1);

				// An empty basket replaces the total text with the empty-basket message.
				if (data.length() == 0) {
					tv.setText(getString(R.string.nothinginbasket_msg));
					submit.setVisibility(View.GONE);
				} else {
					submit.setVisibility(View.VISIBLE);
				}

				// The tag marks this view as the footer so the item branch never reuses it.
				convertView.setTag("basketV");
			} else {
				// Item rows are recycled unless the recycled view is the footer. A separator row
				// has no tag.
				if (convertView == null || "basketV".equals(convertView.getTag())) {
					LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Basket rows and list rows use different layouts.
					if (id.equals("basket")) {
						convertView = vi.inflate(R.layout.shopitemlistbasket, parent, false);
					} else {
						convertView = vi.inflate(R.layout.shopitemlist, parent, false);
					}
				}

				try {
					final JSONObject post = data.getJSONObject(position);

					TextView textv1 = (TextView) convertView.findViewById(R.id.text);
					TextView textvsmall = (TextView) convertView.findViewById(R.id.smalltext);
					ImageView image = (ImageView) convertView.findViewById(R.id.image);
					RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
					ImageView buy = (ImageView) convertView.findViewById(R.id.imageView1);
					ImageView next = (ImageView) convertView.findViewById(R.id.imageViewNext);

					// Only the list layout has the navigation line, which links the shop title to
					// that shop's screen.
					if (!id.equals("basket")) {
						TextView nav = (TextView) convertView.findViewById(R.id.TextView01);

						if (post.has("nav")) {
							nav.setText(post.optString("nav"));
							clickify(nav, post.optString("shopTitle"), new ClickSpan.OnClickListener() {

								@Override
								public void onClick() {
									Intent i = new Intent();
									i.setClass(ShopItemList.this, ItemActivity.class);
									i.putExtra("id", post.optString("shop"));
									startActivity(i);
								}
							});
							nav.setVisibility(View.VISIBLE);
						} else {
							nav.setVisibility(View.GONE);
						}
					}

					if (post.has("separator") == true) {
						textv1.setText(post.getString("separator"));
						textv1.setTextColor(Color.BLUE);
						textvsmall.setVisibility(View.GONE);
						image.setVisibility(View.GONE);
						rating.setVisibility(View.GONE);
						buy.setVisibility(View.GONE);
						next.setVisibility(View.GONE);
					} else {
						textv1.setTextColor(Color.BLACK);
						textvsmall.setVisibility(View.VISIBLE);
						image.setVisibility(View.VISIBLE);
						rating.setVisibility(View.VISIBLE);
						rating.setRating((float) post.getDouble("rating"));

						textv1.setText(post.getString("title"));

						// addItem and removeItem read the item id back from this tag.
						convertView.setTag(post.optString("id"));
						if (id.equals("basket")) {
							// Basket rows show the stored quantity with the item price.
							final JSONObject bitem = basketItems.optJSONObject(post.optString("id"));
							textvsmall.setText(String.format(getString(R.string.shopitemlist_11), bitem.getString("quantity"),
									nf.format(post.getDouble("price"))));
						} else {

							// The grey price and the red discounted price go on two lines; the
							// strike-through covers the first characters, as many as the
							// currency_short form of the price has.
							if (post.has("discount")) {
								String stroke = String.format(getString(R.string.currency_short), nf.format(post.getDouble("price")));
								textvsmall
										.setText(Html
												.fromHtml(
														String.format(
																"<font color='gray'>%s руб.</font><br><font color='red'>%s руб. c Вашей скидкой</font>",
																nf.format(post.getDouble("price")), nf.format(post.getDouble("discount")))),
												TextView.BufferType.SPANNABLE);
								Spannable spannable = (Spannable) textvsmall.getText();
								spannable.setSpan(new StrikethroughSpan(), 0, stroke.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} else
								textvsmall.setText(String.format(getString(R.string.currency_short), nf.format(post.getDouble("price"))));

							// addToBasket reads this position back to find the row's data.
							buy.setTag(position);

							// Items without fastBuy show an arrow instead of a buy button and are
							// bought from the item screen.
							if (post.optBoolean("fastBuy") == false) {
								buy.setVisibility(View.GONE);
								next.setVisibility(View.VISIBLE);
							} else {
								buy.setVisibility(View.VISIBLE);
								next.setVisibility(View.GONE);
							}
						}

						// Rows with hidden equal to 1 get a light grey background.
						if (post.optInt("hidden") == 1) {
							convertView.setBackgroundColor(getResources().getColor(R.color.light_gray));
						} else {
							convertView.setBackgroundColor(getResources().getColor(R.color.white));
						}

						textvsmall.setTextColor(getResources().getColor(R.color.blue));
						// "gallery" is a pipe-separated list, and only its first entry is shown,
						// for example "a.jpg|b.jpg" shows "a.jpg".
						imgloader.displayImage(post.getString("gallery").split("\\|")[0], image, options);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return convertView;
		}
	}

}
