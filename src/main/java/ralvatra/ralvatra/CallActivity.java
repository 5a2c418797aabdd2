package ralvatra.ralvatra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The phones of a place, from the extra "phones" ("label@number|label@number"). A tap calls the
 * number. ItemActivity has already told the server about the call.
 */
public class CallActivity extends BaseActivity {
    private String[] phones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emptylinear);
        setTitle(getString(R.string.call));

        String phonesstring = getIntent().getStringExtra("phones");
        // "".split would yield one empty entry and so one blank row; a missing or empty extra
        // gives no rows instead.
        if (phonesstring == null || phonesstring.length() == 0) {
            phones = new String[0];
        } else {
            // The pipe is escaped because split takes a regex; trailing empty entries are dropped,
            // but "a@1||b@2" keeps an empty middle entry.
            phones = phonesstring.split("\\|");
        }

        ListView lv = (ListView) findViewById(R.id.emptylinear);
        lv.setAdapter(new PhonesAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                call(getNumber(phones[position]));
            }
        });
    }

    /**
     * The label of an entry, or "" when it has none. An entry without '@' is a bare number.
     */
    private static String getLabel(String entry) {
        int at = entry.indexOf('@');
        return at < 0 ? "" : entry.substring(0, at);
    }

    private static String getNumber(String entry) {
        // Splits at the first '@' only: "Home@123" gives "123", "a@b@1" gives "b@1". With no '@',
        // indexOf is -1, so the whole entry is the number.
        return entry.substring(entry.indexOf('@') + 1);
    }

    /**
     * Calls at once; without the call permission the dialer opens with the number filled in.
     */
    private void call(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            startDialer(number);
        } catch (ActivityNotFoundException e) {
            // When no app handles ACTION_CALL, the dialer is tried too; startDialer only logs if
            // that fails as well.
            startDialer(number);
        }
    }

    private void startDialer(String number) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private class PhonesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return phones.length;
        }

        @Override
        public Object getItem(int position) {
            return phones[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.callitemlayout, parent, false);
            }
            TextView label = (TextView) convertView.findViewById(R.id.textView1);
            TextView num = (TextView) convertView.findViewById(R.id.textView2);

            String number = getNumber(phones[position]);
            String text = getLabel(phones[position]);
            // As on the place card, the label is shown only when it says more than the number.
            if (text.length() > 0 && !text.equals(number)) {
                label.setText(text);
                label.setVisibility(View.VISIBLE);
            } else {
                // Cleared so a recycled row does not keep the previous entry's label.
                label.setText("");
                label.setVisibility(View.GONE);
            }
            // Formatting is for display only; a tap calls the raw number from the entry.
            num.setText(MyUtils.formatPhoneNumber(number));
            return convertView;
        }
    }
}
