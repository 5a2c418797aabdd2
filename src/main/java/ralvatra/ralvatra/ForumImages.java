/*
 * Shows a JSON array of photos as a horizontal list, with one row inflated from forumimagesview
 * per array entry. The inner adapter reads the photos field on every call, so it uses whatever
 * setPhotos last stored.
 */
package ralvatra.ralvatra;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meetme.android.horizontallistview.HorizontalListView;

import org.json.JSONArray;

public class ForumImages extends HorizontalListView {
	private PhotosAdapter adapter;
	private JSONArray photos;
	private Activity activity;
	public ForumImages(Context context, AttributeSet attrs, JSONArray ph, Activity act) {
        super(context, attrs);
        // Photos and activity are set before the adapter is attached because the adapter reads
        // both.
        setPhotos(ph);
        activity = act;
        adapter = new PhotosAdapter();
        setAdapter(adapter);
    }
	
	private class PhotosAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			// The row count equals the array length; a null array throws here.
			return photos.length();
		}

		@Override
		public Object getItem(int position) {
			return photos.optString(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view is returned as it is; a new row is inflated only when none is given.
			if(convertView == null)
			{
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.forumimagesview, parent, false);
			}

			return convertView;
		}

	}

	public JSONArray getPhotos() {
		return photos;
	}

	public void setPhotos(JSONArray photos) {
		this.photos = photos;
	}
}
