/*
 * Wraps one JSON object as a tile for an asymmetric grid, taking its column and row span from the
 * object's width and height fields. It is made Parcelable by writing the JSON text out and parsing
 * it back in.
 */
package ralvatra.ralvatra;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenuItem extends JSONObject implements AsymmetricItem {
    /**
     * Holds the actual data; the inherited JSONObject is left empty, so JSONObject methods called
     * on this item see no fields.
     */
    public JSONObject internal;

    /**
     * Lets Android rebuild items from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<MainMenuItem> CREATOR = new Parcelable.Creator<MainMenuItem>() {
        @Override
        public MainMenuItem createFromParcel(@NonNull Parcel in) {
            return new MainMenuItem(in);
        }

        @Override
        @NonNull
        public MainMenuItem[] newArray(int size) {
            return new MainMenuItem[size];
        }
    };

    public MainMenuItem(JSONObject in) {
        super();
        internal = in;
    }

    /**
     * Reads back the JSON text that writeToParcel wrote.
     */
    public MainMenuItem(Parcel in) {
        super();
        try {
            internal = new JSONObject(in.readString());
        } catch (JSONException e) {
            // Text that fails to parse gives an empty object, so both spans fall back to 2.
            internal = new JSONObject();
        }
    }

    @Override
    public int getColumnSpan() {
        // A missing or non-numeric width gives 2.
        return internal.optInt("width", 2);
    }

    @Override
    public int getRowSpan() {
        return internal.optInt("height", 2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Flags are ignored; the whole object is written as one string.
        dest.writeString(internal.toString());
    }
}
