/*
 * Shows one TV channel's schedule as a single list, loaded in the background or taken as-is from a
 * "data" intent extra. Unless past shows are being viewed, a block of per-channel settings rows
 * sits above the schedule sections: a favorite toggle, the channel's number on the user's set, and
 * a time shift. The three settings are JSON objects in default shared preferences, keyed by
 * channel id. They are parsed in onCreate, changed in place by the row handlers, and written back
 * as strings. refresh starts a LoadTask, whose onPostExecute rebuilds the flat row array and hands
 * it to ShowsAdapter, which picks a layout for each row from flag keys.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVChannelActivity extends BaseActivity
{
	ListView lv;
	ShowsAdapter adapter;
	/**
	 * Channel id from the intent; it is the key into favorites, buttons and shifts, and is sent as
	 * the request's "id" parameter.
	 */
	private String id;
	/**
	 * True when opened from the history row: the settings block is left out, showOld=1 is sent,
	 * and the list scrolls to the current show after loading.
	 */
	private boolean old;
	/**
	 * Optional query, sent with the request and passed on to the history screen.
	 */
	String search;

	/**
	 * Rows on screen; each successful load replaces it with a new array and passes that array to
	 * the adapter, which keeps its own reference.
	 */
	private JSONArray data = new JSONArray();
	private LoadTask lt;
	/**
	 * Set only after a non-empty reply parses; while it stays false, onRestart reloads.
	 */
	private boolean loaded = false;

	/**
	 * Channel id to the channel number the user typed, stored under "tvbuttons".
	 */
	JSONObject buttons;
	/**
	 * Channel id to the shift in hours as a string such as "-3" or "2", stored under "tvshifts";
	 * the whole object is sent as the "shift" parameter.
	 */
	JSONObject shifts;
	/**
	 * Channel id to a boolean, stored under "tvfavorites".
	 */
	JSONObject favorites;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emptylinear);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Each preference defaults to "{}", so a missing entry gives an empty object; if a stored
		// string fails to parse, the exception is swallowed and that field and any after it keep
		// their prior value.
		try
		{
			favorites = new JSONObject(prefs.getString("tvfavorites", "{}"));
			buttons = new JSONObject(prefs.getString("tvbuttons", "{}"));
			shifts = new JSONObject(prefs.getString("tvshifts", "{}"));
		}
		catch (JSONException e)
		{
		}

		setTitle(getIntent().getStringExtra("title"));
		id = getIntent().getStringExtra("id");
		old = getIntent().getBooleanExtra("old", false);
		search = getIntent().getStringExtra("search");

		lv = (ListView) findViewById(R.id.emptylinear);

		// The adapter starts on the empty array so the list can be attached before the first load
		// returns.
		adapter = new ShowsAdapter(data, this);
		lv.setAdapter(adapter);

		refresh();
	}

	public void refresh()
	{
		// Cleared before the task starts, so a stop during this load makes onRestart run it again.
		loaded = false;
		// A new task each time, because an AsyncTask instance executes only once; lt always holds
		// the latest task, which is the one onStop cancels.
		lt = new LoadTask();
		lt.execute();
	}

	@Override
	protected void onStop()
	{
		// Cancelling in onStop keeps a load from delivering after the screen leaves view; a
		// cancelled task does not run onPostExecute, it dismisses its dialog in onCancelled.
		if (lt != null) lt.cancel(true);
		super.onStop();
	}

	/**
	 * A load cancelled by onStop is run again when the screen comes back.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (!loaded) refresh();
	}

	/**
	 * Fetches the schedule off the UI thread behind a progress dialog, then builds the row list on
	 * the UI thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			// An indeterminate, cancelable dialog: backing out of it closes the whole screen
			// through finish in the cancel listener, while touches outside it are ignored.
			dialog = ProgressDialog.show(TVChannelActivity.this, "", getString(R.string.loading), true, true);
			dialog.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String s = "";
			// When a "data" extra is present, it is used as the reply and no request is made.
			if (getIntent().getStringExtra("data") != null) {
				s = getIntent().getStringExtra("data");
			}
			else
			{
				List<NameValuePair> nvps = new ArrayList<NameValuePair>(10);
				nvps.add(new BasicNameValuePair("id", id));
				// The shifts map for every channel is sent, not only this channel's value.
				nvps.add(new BasicNameValuePair("shift", shifts.toString()));
				if (old) nvps.add(new BasicNameValuePair("showOld", "1"));
				if (search != null)
					nvps.add(new BasicNameValuePair("search", search));
				s = loader.sendData("tvchannel", nvps);
			}

			return s;
		}

		@Override
		protected void onCancelled()
		{
			dialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);

			// A reply that isError recognizes is shown through showErrorDialog and is not parsed.
			if(isError(result))
			{
				showErrorDialog(TVChannelActivity.this, result);
				dialog.dismiss();
			}
			else
			{
				dialog.dismiss();

				// An empty reply leaves the rows and loaded unchanged, so onRestart will try
				// again.
				if (result.length() == 0) return;

				try
				{
					JSONObject json = new JSONObject(result);
					loaded = true;

					// Rows are flat objects that the adapter tells apart by flag keys: "title"
					// alone is a header, and fav, help, button, shift and history mark the
					// settings rows.
					data = new JSONArray();
					if (!old)
					{
						JSONObject d = new JSONObject();
						d.put("title", getString(R.string.settings));
						data.put(d);
						d = new JSONObject();
						d.put("fav", true);
						data.put(d);
						d = new JSONObject();
						d.put("name", "Можно указать номер этого канала на вашем телевизоре, для более удобного его поиска");
						d.put("help", true);
						data.put(d);
						d = new JSONObject();
						d.put("name", getString(R.string.tvchannelactivity_1));
						d.put("button", true);
						data.put(d);
						d = new JSONObject();
						d.put("name", "Если время указанное в программе не сходится с временем передач у вас в телевизоре, выставьте на сколько часов программа не соответствует");
						d.put("help", true);
						data.put(d);
						d = new JSONObject();
						d.put("name", "Установить сдвиг времени");
						d.put("shift", true);
						data.put(d);
						// An object with no keys renders as a type 1 row with an empty title and
						// no "time", so it shows as a blank separator on the grouped background.
						d = new JSONObject();
						data.put(d);
						d = new JSONObject();
						d.put("name", getString(R.string.tvchannelactivity_2));
						d.put("history", true);
						data.put(d);
					}

					// The reply has the shape {"data":[{"section":..., "data":[show, ...]}, ...]};
					// each section adds a header row followed by its shows as they arrive.
					JSONArray da = json.optJSONArray("data");
					for (int i=0;i<da.length();i++)
					{
						JSONObject d = da.optJSONObject(i);

						JSONObject shead = new JSONObject();
						shead.put("title", d.optString("section"));
						data.put(shead);

						JSONArray shows = d.optJSONArray("data");

						for (int i1=0;i1<shows.length();i1++)
						{
							JSONObject show = shows.optJSONObject(i1);

							data.put(show);
						}
					}

					adapter.setData(data);

					// For past shows, the list scrolls so the row flagged "now" sits three rows
					// below the top; all rows are scanned, so a later "now" row overrides an
					// earlier one.
					if (old)
					{
						for (int i=0;i<data.length();i++)
						{
							JSONObject program = data.optJSONObject(i);
							if (program.has("now"))
							{
								lv.setSelection(i - 3);
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Renders the mixed row list; each view carries its row type as a string tag, so a recycled
	 * view is reused only for the same type.
	 */
	private class ShowsAdapter extends BaseAdapter
	{      
		/**
		 * Separate from the activity's data field; setData is how the rows are swapped and
		 * redrawn.
		 */
		private JSONArray data = null;
		private Activity activity = null;
	    DisplayImageOptions options;
	    
	    public ShowsAdapter(JSONArray d, Activity a)
	    {
	        data = d;
	        activity = a;
	    }

	    public void setData(JSONArray list)
		{
	    	data = list;
	    	notifyDataSetChanged();
		}

		public int getCount()
	    {
			return data.length();
	    }

		public Object getItem(int position)
	    {
			// Gives null when the position holds no object.
			JSONObject result = null;
			try {
				result = data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    return result;
	    }
	    
	    public long getItemId(int position)
	    {
	    	return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    { 	
			JSONObject d;
			try
			{
				// The position is offset by the header count; this activity adds no header views,
				// so positions map straight to row indexes.
				d = data.getJSONObject(position-lv.getHeaderViewsCount());
				// row types: 1 show or section, 2 favorite, 3 channel number, 4 history, 5 help, 6 time shift
				String mode = "1";
				// The flags are checked in this order, so a row with several flags takes the first
				// match, and a row with none is type 1.
				if (d.optBoolean("shift")) mode = "6";
				else
				if (d.optBoolean("help")) mode = "5";
				else
				if (d.optBoolean("history")) mode = "4";
				else
				if (d.optBoolean("button")) mode = "3";
				else
				if (d.optBoolean("fav")) mode = "2";

				// A view inflated for another type has a different layout and different IDs, so a
				// new one is inflated; types 3, 4 and 6 share tvlistitem2 but keep their own tags.
				if (convertView==null || !convertView.getTag().equals(mode))
				{
		            LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            if (mode.equals("1"))
		            {
						convertView = vi.inflate(R.layout.tvchannelitem, parent, false);
						convertView.setTag(mode);
		            }
		            if (mode.equals("2"))
		            {
						convertView = vi.inflate(R.layout.tvsettings, parent, false);
						convertView.setTag(mode);
		            }
		            if (mode.equals("3"))
		            {
						convertView = vi.inflate(R.layout.tvlistitem2, parent, false);
						convertView.setTag(mode);
		            }
		            if (mode.equals("4"))
		            {
						convertView = vi.inflate(R.layout.tvlistitem2, parent, false);
						convertView.setTag(mode);
		            }
		            if (mode.equals("5"))
		            {
						convertView = vi.inflate(R.layout.tvhelp, parent, false);
						convertView.setTag(mode);
		            }
		            if (mode.equals("6"))
		            {
						convertView = vi.inflate(R.layout.tvlistitem2, parent, false);
						convertView.setTag(mode);
		            }
				}
				if (mode.equals("1"))
				{
					TextView title = (TextView) convertView.findViewById(R.id.textView1);
                	TextView now = (TextView) convertView.findViewById(R.id.textView2);
					TextView stitle = (TextView) convertView.findViewById(R.id.textView3);
					ImageView calview = (ImageView) convertView.findViewById(R.id.imageView2);

					// Both text views get the same title; only one is visible, title for shows and
					// stitle for section headers.
					title.setText(d.optString("title"));
					stitle.setText(d.optString("title"));
					now.setText(d.optString("time2"));

					// A "time" key marks a show row; rows without it are section headers or
					// separators.
					if (d.has("time"))
					{
						stitle.setVisibility(View.GONE);
						title.setVisibility(View.VISIBLE);

						if (d.has("now"))
						{
							convertView.setBackgroundColor(getResources().getColor(R.color.gray_E3));
						}
						else
						{
							convertView.setBackgroundColor(Color.WHITE);
						}

						View prl1 = convertView.findViewById(R.id.prog1);
						View prl2 = convertView.findViewById(R.id.prog2);
						View prlm = convertView.findViewById(R.id.progl);

						// The progress fraction splits the bar by layout weight: with progress
						// 0.25, prog1 gets weight 0.25 and prog2 gets 0.75, each 3dp high.
						if (d.has("progress"))
						{
							prl1.setVisibility(View.VISIBLE);
							prl2.setVisibility(View.VISIBLE);
							prlm.setVisibility(View.VISIBLE);
							
							float density = getResources().getDisplayMetrics().density;
							prl1.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (3*density), (float) d.optDouble("progress")));
							prl2.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (3*density), 1-(float) d.optDouble("progress")));
						}
						else
						{
							prl1.setVisibility(View.GONE);
							prl2.setVisibility(View.GONE);
							prlm.setVisibility(View.GONE);
						}
						
						// The calendar button appears only on shows that are neither current nor
						// past.
						if (!d.has("now") && !d.has("old"))
						{
							calview.setVisibility(View.VISIBLE);
							calview.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent(Intent.ACTION_INSERT);
									intent.setType("vnd.android.cursor.item/event");
									intent.putExtra(Events.TITLE, String.format(getString(R.string.tvchannelactivity_3), getTitle(), d.optString("title")));
									// "time" is epoch seconds and every event lasts one hour: time
									// 1000 gives an end of 4600, and both are multiplied by 1000
									// for the calendar's millisecond extras.
									Integer sdate = d.optInt("time");
									Integer edate = sdate + 3600;
							        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long)sdate*1000);
							        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long)edate*1000);
									startActivity(intent);
								}
							});
						}
						else
						{
							calview.setVisibility(View.GONE);
						}
					}
					else
					{
						stitle.setVisibility(View.VISIBLE);
						title.setVisibility(View.INVISIBLE);
						calview.setVisibility(View.GONE);
						convertView.setBackgroundColor(getResources().getColor(R.color.grouped_background));
					}					
				}
				if (mode.equals("2"))
				{
					CheckBox cb = (CheckBox) convertView.findViewById(R.id.subCheckbox);
					// An absent key reads as false, so the box starts unchecked.
					cb.setChecked(favorites.optBoolean(id));

					cb.setOnCheckedChangeListener(new OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Each toggle updates the shared map and commits the whole favorites
							// object synchronously.
							try {
								favorites.put(id, isChecked);
								Editor e = prefs.edit();
								e.putString("tvfavorites", favorites.toString());
								e.commit();
							} catch (JSONException e) {}
						}
					});
				}
				if (mode.equals("3"))
				{
					TextView title = (TextView) convertView.findViewById(R.id.text1);
					TextView info = (TextView) convertView.findViewById(R.id.textView2);

					title.setText(d.optString("name"));
					info.setText(d.optString("now"));

					ImageView iconview =(ImageView) convertView.findViewById(R.id.imageView2);

					info.setVisibility(View.GONE);
					iconview.setVisibility(View.GONE);

					convertView.setBackgroundColor(Color.WHITE);

					TextView tshift = (TextView) convertView.findViewById(R.id.TextView1);

					// When a number is saved, the row title switches to another label and the
					// number shows beside it; INVISIBLE keeps the label's space when there is no
					// number.
					if (buttons.optString(id).length()>0)
					{
						title.setText(getString(R.string.tvchannelactivity_4));
						tshift.setText(buttons.optString(id));
						tshift.setVisibility(View.VISIBLE);
					}
					else
					{
						tshift.setVisibility(View.INVISIBLE);
					}

					convertView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(TVChannelActivity.this);
							final EditText edittext = new EditText(TVChannelActivity.this);
							edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
							// Digits only, at most three characters.
							edittext.setFilters(new InputFilter[] {new LengthFilter(3)});
							alert.setMessage(String.format(getString(R.string.enter_number_for), getTitle()));
							alert.setView(edittext);

							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									try
									{  
										String YouEditTextValue = edittext.getText().toString();
										// An empty entry is stored as an empty string, which this
										// row treats as no number.
										buttons.put(id, YouEditTextValue);
										Log.v("buttons", buttons.toString());
										Editor e = prefs.edit();
										e.putString("tvbuttons", buttons.toString());
										e.commit();
										// The number is not sent with the request, so a redraw is
										// enough and no reload is needed.
										adapter.notifyDataSetChanged();
									}  
									catch (JSONException e)
									{
									}
								}
							});

							alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									
								}
							});

							AlertDialog dialog = alert.create();
							// Asks for the soft keyboard to appear together with the dialog.
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							dialog.show();
						}
					});
				}
				if (mode.equals("4"))
				{
					TextView title = (TextView) convertView.findViewById(R.id.text1);
					TextView info = (TextView) convertView.findViewById(R.id.textView2);

					title.setText(d.optString("name"));
					info.setText(d.optString("now"));

					ImageView iconview =(ImageView) convertView.findViewById(R.id.imageView2);

					info.setVisibility(View.GONE);
					iconview.setVisibility(View.GONE);

					convertView.setBackgroundColor(Color.WHITE);

					TextView tshift = (TextView) convertView.findViewById(R.id.TextView1);
					tshift.setVisibility(View.GONE);

					convertView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Opens another instance of this screen for the same channel with old
							// set, so it lists past shows.
							Intent intent = new Intent();
							intent.setClass(TVChannelActivity.this, TVChannelActivity.class);

							intent.putExtra("id", id);
							intent.putExtra("title", getTitle());
							intent.putExtra("old", true);
							intent.putExtra("search", search);

							startActivity(intent);
						}
					});
				}
				if (mode.equals("5"))
				{
					TextView title = (TextView) convertView.findViewById(R.id.textView41);
					title.setText(d.optString("name"));
					convertView.setBackgroundColor(Color.WHITE);
				}
				if (mode.equals("6"))
				{
					TextView title = (TextView) convertView.findViewById(R.id.text1);
					TextView info = (TextView) convertView.findViewById(R.id.textView2);

					title.setText(d.optString("name"));
					info.setText(d.optString("now"));

					ImageView iconview =(ImageView) convertView.findViewById(R.id.imageView2);

					info.setVisibility(View.GONE);
					iconview.setVisibility(View.GONE);

					convertView.setBackgroundColor(Color.WHITE);

					TextView tshift = (TextView) convertView.findViewById(R.id.TextView1);
					
					// Absent and "0" both hide the label; a positive value gets a plus sign, so
					// "3" shows as "+3" while "-2" stays as it is.
					if (!shifts.optString(id, "0").equals("0"))
					{
						if (Integer.valueOf(shifts.optString(id, "0"))>0)
						{
							tshift.setText("+"+shifts.optString(id));
						}
						else
						{
							tshift.setText(shifts.optString(id));
						}
						tshift.setVisibility(View.VISIBLE);
						tshift.setBackgroundColor(Color.TRANSPARENT);
						tshift.setTextColor(Color.BLUE);
					}
					else
					{
						tshift.setVisibility(View.INVISIBLE);
					}

					convertView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(TVChannelActivity.this);
							String[] choices = {"-10 часов","-9 часов","-8 часов","-7 часов","-6 часов","-5 часов","-4 часа","-3 часа","-2 часа","-1 час","нет сдвига","+1 час","+2 часа","+3 часа","+4 часа","+5 часов","+6 часов","+7 часов","+8 часов","+9 часов","+10 часов"};
							final NumberPicker numberPicker = new NumberPicker(TVChannelActivity.this);
							numberPicker.setMinValue(0);
							// The 21 choices, indexes 0 to 20, stand for -10 to +10 hours; a saved
							// "-3" starts the picker at index 7.
							numberPicker.setMaxValue(choices.length-1);
							// index 10 means no shift; the picker starts at the saved shift
							numberPicker.setValue(10 + Integer.valueOf(shifts.optString(id, "0")));
							numberPicker.setDisplayedValues(choices);
							numberPicker.setWrapSelectorWheel(false);
							// Blocks the picker's inner text field, so a value can only be chosen
							// by scrolling.
							numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
							alert.setMessage(String.format(getString(R.string.enter_number_for), getTitle()));
							alert.setView(numberPicker);

							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									Log.v("dialog", "selected value: "+(numberPicker.getValue()-10));
									try
									{
										// Turns the index back into hours, so index 13 is stored
										// as "3".
										String cshift = Integer.toString(numberPicker.getValue()-10);
										shifts.put(id, cshift);
										Log.v("shifts", shifts.toString());
										Editor e = prefs.edit();
										e.putString("tvshifts", shifts.toString());
										e.commit();
										// The server applies the shifts sent with the request, so
										// refresh reloads the schedule; result code 1 goes to
										// whatever started this screen.
										setResult(1);
										refresh();
									}  
									catch (JSONException e)
									{
									}
								}
							});

							alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									
								}
							});

							AlertDialog dialog = alert.create();
							dialog.show();
						}
					});
				}
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
            // On a JSONException, the incoming convertView is returned as it was.
            return convertView;
	    }
	}
}
