package ralvatra.ralvatra;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker that cannot go below a minimum time: whenever the user turns the wheels to an
 * earlier time, the picker is set back to the minimum. Without setMin it behaves like a plain
 * TimePickerDialog. Used by the checkout screens so that "today" cannot be given a time that has
 * already passed.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

    /**
     * -1 means no minimum has been set.
     */
    private int minHour = -1;
    private int minMinute = -1;

    public RangeTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,
            boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    /**
     * Sets the earliest time the picker allows. The time is compared as hour, then minute, so a
     * minimum of 14:15 refuses 14:10 and 13:50 but allows 14:15 and 15:00.
     */
    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // The base class records the changed time before any reset to the minimum.
        super.onTimeChanged(view, hourOfDay, minute);
        // No minimum set; any time is accepted.
        if (minHour < 0) {
            return;
        }
        if ((hourOfDay < minHour) || ((hourOfDay == minHour) && (minute < minMinute))) {
            // updateTime calls back here with the minimum, which passes the check and stops.
            updateTime(minHour, minMinute);
        }
    }
}
