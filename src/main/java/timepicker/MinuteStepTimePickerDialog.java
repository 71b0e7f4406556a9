/*
 * Time picker dialog that can snap the selected minute to a quarter hour (0, 15, 30 or 45) each
 * time the picker reports a change. Without snapping it writes the reported minute back unchanged.
 * While snapMinute sets the minute it swaps the picker's listener for a no-op. Afterwards it
 * installs a listener that sends later changes back into snapMinute.
 */
package timepicker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

public class MinuteStepTimePickerDialog extends TimePickerDialog {

    private boolean snapEnabled;

    private TimePicker.OnTimeChangedListener
            snapListener = (view, hourOfDay, minute) -> ignoreTimeChange(view, hourOfDay, minute);

    private TimePicker.OnTimeChangedListener
            plainListener = (view, hourOfDay, minute) -> relayTimeChange(view, hourOfDay, minute);


    public MinuteStepTimePickerDialog(Context context, int themeResId,
                                      TimePickerDialog.OnTimeSetListener listener, int hourOfDay,
                                      int minute, boolean is24HourView, boolean snapEnabled) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
        this.snapEnabled = snapEnabled;
    }

    private static void ignoreTimeChange(TimePicker timePicker, int hourOfDay, int minute) {
    }

    private void relayTimeChange(TimePicker timePicker, int hourOfDay, int minute) {
        snapMinute(timePicker, hourOfDay, minute);
    }

    /**
     * Rounds down to the quarter, e.g. 37 becomes 30; a negative minute falls to 45, and a minute
     * above 59 reaches 30 through the second branch. The hour is never changed.
     */
    private void snapMinute(TimePicker timePicker, int hourOfDay, int minute) {
        if (!snapEnabled) {
            timePicker.setCurrentMinute(minute);
            return;
        }
        // Swap in a no-op listener so setting the minute below does not re-enter this method.
        timePicker.setOnTimeChangedListener(snapListener);
        int snappedMinute = -1;
        if (minute >= 45 && minute <= 59) {
            snappedMinute = 45;
        } else if (minute >= 30) {
            snappedMinute = 30;
        } else if (minute >= 15) {
            snappedMinute = 15;
        } else if (minute >= 0) {
            snappedMinute = 0;
        } else {
            snappedMinute = 45;
        }
        // One minute past a quarter means the picker stepped forward: move on to the next quarter.
        if (minute - snappedMinute == 1) {
            if (minute >= 45 && minute <= 59) {
                snappedMinute = 0;
            } else if (minute >= 30) {
                snappedMinute = 45;
            } else if (minute >= 15) {
                snappedMinute = 30;
            } else {
                snappedMinute = 15;
            }
        }
        timePicker.setCurrentMinute(snappedMinute);
        // From the first snap on, the picker's listener is plainListener rather than the dialog,
        // so later changes reach snapMinute through relayTimeChange.
        timePicker.setOnTimeChangedListener(plainListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        snapMinute(view, hourOfDay, minute);
    }
}
