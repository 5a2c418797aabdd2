/*
 * Lets the user pick an address in two levels from JSON arrays bundled as raw resources for
 * Config.appCity. Without an "id" extra the screen lists the first level, and choosing a row opens
 * a second copy of this activity with that row's id and name, which lists the matching
 * second-level file. Choosing a row there returns its id and the joined name with RESULT_OK; the
 * first copy forwards that result unchanged and closes. A search field filters the current list by
 * name.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressSelectorActivity extends BaseActivity {
    private AddressAdapter adapter;
    public String id;
    ListView lv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.listviewwithsearch);
	id = getIntent().getStringExtra("id");

	try {

	    InputStream in_s;

	    // The resource id is looked up by name at run time. A name with no matching raw file
	    // yields 0, and the exception from opening it lands in the catch below.
	    in_s = getResources().openRawResource(getResources().getIdentifier("address_" + Config.appCity, "raw", getPackageName()));

	    // On the second level the first-level stream is closed and replaced by the file named
	    // after the city and the chosen id.
	    if (id != null) {
		in_s.close();
		in_s = getResources().openRawResource(getResources().getIdentifier("a_" + Config.appCity + "_" + id, "raw", getPackageName()));
	    }

	    byte[] b;

	    // The whole resource is read in one call sized by available() and decoded with the
	    // platform default charset.
	    b = new byte[in_s.available()];
	    in_s.read(b);
	    in_s.close();

	    final JSONArray json = new JSONArray(new String(b));
	    Log.v("info", "loaded data: " + json);
	    lv = (ListView) findViewById(R.id.emptylinear);

	    adapter = new AddressAdapter(json, this);
	    lv.setAdapter(adapter);

	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowId) {
		    final JSONObject item = (JSONObject) adapter.getItem(position);
		    // id marks the level: at the second level the pick is returned, and at the first it
		    // opens the next level with request code 0.
		    if (AddressSelectorActivity.this.id != null) {
			Intent result = new Intent();
			result.putExtra("id", item.optString("id"));
			// The row name is appended to the first-level name: an address extra "A" and a row
			// named "B" give "A, B".
			result.putExtra("address", getIntent().getStringExtra("address") + ", " + item.optString("name"));

			setResult(RESULT_OK, result);

			AddressSelectorActivity.this.finish();
		    } else {
			final Intent intent = new Intent();
			intent.setClass(AddressSelectorActivity.this, AddressSelectorActivity.class);
			intent.putExtra("id", item.optString("id"));
			intent.putExtra("address", item.optString("name"));
			startActivityForResult(intent, 0);
		    }
		}

	    });

	    final EditText f = (EditText) findViewById(R.id.editText1);
	    final View cleartext = findViewById(R.id.cleartext);
	    View.OnClickListener clear = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		    f.setText("");
		}
	    };
	    cleartext.setOnClickListener(clear);
	    // The clear button is shown only while the field has text; the watcher below keeps this in
	    // step.
	    if (f.length() > 0)
		cleartext.setVisibility(View.VISIBLE);
	    else
		cleartext.setVisibility(View.INVISIBLE);

	    f.addTextChangedListener(new TextWatcher() {

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		@Override
		public void afterTextChanged(final Editable s) {
		    if (s.length() > 0)
			cleartext.setVisibility(View.VISIBLE);
		    else
			cleartext.setVisibility(View.INVISIBLE);
		    // A leading space is added to both the query and each name, so a match must begin a
		    // name or follow a space: "str" finds "Green Street" but "reet" does not.
		    final String filter = " " + s.toString().toLowerCase();

		    if (s.length() > 0) {
			JSONObject row;
			final JSONArray filtered = new JSONArray();
			// Filtering always runs over the full loaded array rather than the previous result, so
			// deleting characters widens the list again.
			for (int i = 0; i < json.length(); i++) {
			    row = json.optJSONObject(i);

			    final String txt = (" " + row.optString("name"));

			    if (txt.toLowerCase().contains(filter))
				filtered.put(row);
			}
			adapter.setData(filtered);
		    } else
			adapter.setData(json);
		}
	    });

	} catch (final Exception e) {
	    // Any failure in this block is only logged, and the screen stays open.
	    Log.v("exception", "" + e);
	}

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	case 0:

	    // A cancelled second level leaves this screen open; a result is passed up with its extras
	    // untouched.
	    if (resultCode == RESULT_OK) {
		setResult(RESULT_OK, data);
		AddressSelectorActivity.this.finish();
	    }
	    break;

	}

    }

    private class AddressAdapter extends BaseAdapter {
	private JSONArray data = null;
	private Activity activity = null;

	public AddressAdapter(final JSONArray items, final Activity act) {
	    data = items;
	    activity = act;
	}

	public void setData(final JSONArray newData) {
	    data = newData;
	    notifyDataSetChanged();
	}

	@Override
	public int getCount() {
	    return data.length();
	}

	@Override
	public Object getItem(final int arg0) {
	    JSONObject jsonObject = null;
	    try {
		jsonObject = data.getJSONObject(arg0);
	    } catch (final JSONException e) {
		e.printStackTrace();
	    }
	    return jsonObject;
	}

	@Override
	public long getItemId(final int arg0) {
	    return arg0;
	}

	@Override
	public View getView(final int ind, final View convertView, final ViewGroup parent) {

	    try {

		final JSONObject post = data.getJSONObject(ind);

		View vi = convertView;

		if (convertView == null)
		    vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addressselectorlistitem,
			    parent, false);
		final TextView title = (TextView) vi.findViewById(R.id.textView1);

		// Rows show the short type at the first level and the full type at the second, where id is
		// the enclosing activity's field.
		title.setText(post.optString("typeShort") + ". " + post.optString("name"));
		if (id != null)
		    title.setText(post.optString("type") + " " + post.optString("name"));

		return vi;

	    } catch (final JSONException e) {
		e.printStackTrace();
	    }
	    return convertView;
	}

    }
}
