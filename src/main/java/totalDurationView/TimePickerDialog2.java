/*
 * Only a holder for the nested interface; the private constructor keeps anyone from creating an
 * instance.
 */
package totalDurationView;

import android.widget.TimePicker;

/**
 * Time-picker callback type (written from its one user, NewTaskViewTimePickedListener, which
 * implements TimePickedListener; nothing shows a TimePickerDialog2).
 */
public final class TimePickerDialog2 {

    private TimePickerDialog2() {
    }

    public interface TimePickedListener {
        void onTimePicked(TimePicker timePicker, int hour, int minute);
    }
}
