/*
 * Lists either films or showtimes passed in the launching intent, and opens a detail screen when a
 * row is tapped. With a showtimes extra, the list comes from a JSON array of objects; otherwise it
 * comes from a '|'-separated string whose items are '@'-separated fields. In both forms some rows
 * are headings: a film item whose first field is "separator", or a showtime object without
 * cinema_id. Headings get larger text, hide the time, price and arrow, and take no click. Other
 * rows turn those views back on because the list reuses row views. The type extra decides whether
 * a film row opens a web page or the film screen.
 */
package ralvatra.ralvatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends BaseActivity {
    /**
     * Read from the launching intent. It must be present before a film row is tapped, since equals
     * is called on it.
     */
    private String type;
    private String city;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emptylinear);
        String filmsstring = getIntent().getStringExtra("films");
        type = getIntent().getStringExtra("type");
        city = getIntent().getStringExtra("city");
        setTitle(getIntent().getStringExtra("title"));
        ListView lv = (ListView)findViewById(R.id.emptylinear);

        // The showtimes extra wins when present; the films string is used only in the other
        // branch.
        if(getIntent().hasExtra("showtimes")) {
            ListAdapter adapter = new ShowtimesAdapter(getIntent().getStringExtra("showtimes"));
            lv.setAdapter(adapter);
            lv.setTextFilterEnabled(true);
        }else {
            ListAdapter adapter = new FilmListAdapter(filmsstring);
            lv.setAdapter(adapter);
            lv.setTextFilterEnabled(true);
        }
    }
    private class FilmListAdapter extends BaseAdapter{
        String[] films;

        public FilmListAdapter(String filmsstring) {
            // For example, "separator@X|Film@19:00@300" gives one heading row and one film row
            // with a time and a price.
            films = filmsstring.split("\\|");
        }
        @Override
        public int getCount() {
            return films.length;
        }

        @Override
        public Object getItem(int position) {
            return films[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The date of the nearest heading at or above the row, or null when there is none.
         */
        String latestDate(int position) {
            // Walks upward from the row itself, so a heading row returns its own second field.
            for (int i = position; i >= 0; i--) {
                String[] row = films[i].split("@");
                // Heading items must carry a second field, since it is read here.
                if (row[0].equalsIgnoreCase("separator")) return row[1];
            }
            return null;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filmitemlayout, parent, false);
            }
            // Fields are title, time, an optional price, and for type "extra" an id in the fourth
            // slot.
            final String[] film = films[position].split("@");
            TextView filmTitle = (TextView)convertView.findViewById(R.id.textView1);
            TextView filmTime = (TextView)convertView.findViewById(R.id.textView2);
            TextView price = (TextView)convertView.findViewById(R.id.textView3);
            ImageView next = (ImageView) convertView.findViewById(R.id.imageView2);
            // The heading marker is matched without regard to case.
            if(film[0].equalsIgnoreCase("separator")){
                filmTitle.setText(film[1]);
                filmTime.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                filmTitle.setTextSize(17);
                price.setVisibility(View.GONE);
                // The listener is cleared because the row view may have been reused from a
                // clickable row.
                convertView.setOnClickListener(null);
            }else {
                // Visibilities are set back here because a reused heading view had hidden them.
                next.setVisibility(View.VISIBLE);
                filmTime.setVisibility(View.VISIBLE);
                filmTitle.setText(film[0]);
                filmTitle.setTextSize(16);
                filmTime.setText(film[1]);
                // A third field, when present, is shown as the price.
                if(film.length>2){
                    price.setVisibility(View.VISIBLE);
                    price.setText(film[2]);
                }else{
                    price.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // In extra mode the fourth field is the page id, so those items need four
                        // fields.
                        if(type.equals("extra")){
                            intent.setClass(RoomActivity.this, WebpageActivity.class);
                            intent.putExtra("id", film[3]);
                        }else {
                            intent.setClass(RoomActivity.this, FilmActivity.class);
                            // The format takes time, the date of the heading above the row and the
                            // cinema title, in that order.
                            intent.putExtra("when", String.format(getString(R.string.roomactivity_1),
                                    film[1], latestDate(position), getIntent().getStringExtra("cinemaTitle")));
                            intent.putExtra("query", film[0]);
                            intent.putExtra("city", city);
                        }
                        // shopId is passed in both branches.
                        intent.putExtra("shopid", shopId);
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
    private class ShowtimesAdapter extends BaseAdapter{
        JSONArray showtimes;

        @Override
        public int getCount() {
            return showtimes.length();
        }

        @Override
        public Object getItem(int position) {
            // optJSONObject returns null for an element that is not an object.
            return showtimes.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject show = showtimes.optJSONObject(position);
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filmitemlayout, parent, false);
            }
            TextView filmTitle = (TextView)convertView.findViewById(R.id.textView1);
            TextView filmTime = (TextView)convertView.findViewById(R.id.textView2);
            TextView price = (TextView)convertView.findViewById(R.id.textView3);
            ImageView next = (ImageView) convertView.findViewById(R.id.imageView2);
            // Objects without cinema_id act as headings and show their time field as the heading
            // text.
            if(!show.has("cinema_id")){
                filmTitle.setText(show.optString("time"));
                filmTime.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                filmTitle.setTextSize(17);
                price.setVisibility(View.GONE);
                // Cleared so a reused clickable view does not keep its old listener.
                convertView.setOnClickListener(null);
            }else {
                next.setVisibility(View.VISIBLE);
                filmTime.setVisibility(View.VISIBLE);
                filmTitle.setText(show.optString("title"));
                filmTitle.setTextSize(16);
                filmTime.setText(show.optString("time"));
                // optString gives "" for a missing key, so a missing description hides the price
                // view.
                if(show.optString("description").length()>0){
                    price.setVisibility(View.VISIBLE);
                    price.setText(show.optString("description"));
                }else{
                    price.setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(RoomActivity.this, FilmActivity.class);
                        // Unlike the film list, this target gets id, title, time and cinema as
                        // separate extras.
                        intent.putExtra("id", show.optString("film_id"));
                        intent.putExtra("title", show.optString("title"));
                        intent.putExtra("time", show.optString("time"));
                        intent.putExtra("city", city);
                        intent.putExtra("cinema", getIntent().getStringExtra("cinemaTitle"));
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
        /**
         * Parses the showtimes JSON once. A parse error is only printed.
         */
        public ShowtimesAdapter(String sh) {
            try {
                showtimes = new JSONArray(sh);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
