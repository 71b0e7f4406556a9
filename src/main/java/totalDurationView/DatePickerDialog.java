/*
 * onCreateDialog builds a platform date picker dialog each time the fragment creates its dialog,
 * seeded with the current date, and routes its result through the listener set beforehand.
 */
package totalDurationView;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker shown as a fragment (written from its caller, NewTaskView): it opens on today's date
 * and hands the picked year, month (0-11) and day to the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface DatePickedListener {
        void onDatePicked(DatePicker datePicker, int year, int month, int day);
    }

    /**
     * A plain field, not saved state: a fragment the system recreates starts without a listener,
     * and a pick then reaches no one.
     */
    private DatePickedListener datePickedListener;

    public static DatePickerDialog newInstance() {
        return new DatePickerDialog();
    }

    public void setDatePickedListener(DatePickedListener listener) {
        this.datePickedListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calendar months start at 0, so a picker opened in March starts on month 2.
        Calendar today = Calendar.getInstance();
        return new android.app.DatePickerDialog(requireContext(), (view, year, month, day) -> {
            if (datePickedListener != null) {
                datePickedListener.onDatePicked(view, year, month, day);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }
}
