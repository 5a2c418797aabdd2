/*
 * Fetches the city's menu as a JSON array in the background and wraps each object in a
 * MainMenuItem in items. The grid gets its adapter only after that load finishes. A tap reads the
 * same list by position and passes the entry's type, id, extra and title to openActivity, and the
 * adapter reads title and image from the same objects.
 */
package ralvatra.ralvatra;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The main menu: the city's entries from the backend as grid cells; a tap opens the entry's screen.
 */
public class MainActivity extends BaseActivity {
    private AsymmetricGridView grid;
    private final ArrayList<MainMenuItem> items = new ArrayList<MainMenuItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
        setTitle(Config.appName);
        grid = (AsymmetricGridView) findViewById(R.id.grid);
        // Lays the menu out in four columns.
        grid.setRequestedColumnCount(4);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // internal holds the raw JSON object of the entry.
                JSONObject item = items.get(position).internal;
                // With the fallback set to null, a missing "extra" arrives as null rather than "".
                openActivity(item.optString("type"), item.optString("id"), item.optString("extra", null), item.optString("title"));
            }
        });
        new LoadTask().execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            return loader.getJSON("menu", Config.appCity);
        }

        protected void onPostExecute(String result) {
            if (isError(result)) {
                showErrorDialog(MainActivity.this, result);
                return;
            }
            try {
                JSONArray menu = new JSONArray(result);
                for (int i = 0; i < menu.length(); i++) {
                    items.add(new MainMenuItem(menu.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // MenuAdapter is built over the items list itself.
            grid.setAdapter(new AsymmetricGridViewAdapter<MainMenuItem>(MainActivity.this, grid, new MenuAdapter()));
        }
    }

    private class MenuAdapter extends ArrayAdapter<MainMenuItem> {
        MenuAdapter() {
            super(MainActivity.this, R.layout.mainmenurowlayout, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is given.
            View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.mainmenurowlayout, parent, false);
            JSONObject item = getItem(position).internal;
            ((TextView) v.findViewById(R.id.text1)).setText(item.optString("title"));
            imgloader.displayImage(item.optString("image"), (ImageView) v.findViewById(R.id.image));
            return v;
        }
    }
}
