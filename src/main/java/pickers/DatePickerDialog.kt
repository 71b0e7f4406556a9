/*
 * Wraps the platform date picker in a DialogFragment. The setters store the range, the start day
 * and the listener, and onCreateDialog applies them when the fragment is shown, so they must be
 * called before show. Zero in any of the three times means unset.
 */
package pickers

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Date picker limited to a range of days (AttendanceViewHolder): the selected day is reported to
 * the listener as year, month (0-based) and day of month.
 */
class DatePickerDialog : DialogFragment() {
    private var minDate = 0L
    private var maxDate = 0L
    private var selectedDate = 0L
    private var listener: android.app.DatePickerDialog.OnDateSetListener? = null

    fun setDateRange(min: Long, max: Long) {
        minDate = min
        maxDate = max
    }

    fun setSelectedDate(date: Long) {
        selectedDate = date
    }

    fun setOnDateSetListener(listener: android.app.DatePickerDialog.OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        // An unset start day opens on today. Example: a selectedDate on 15 March opens at month 2,
        // day 15, because Calendar months start at 0.
        if (selectedDate > 0) calendar.timeInMillis = selectedDate
        val dialog = android.app.DatePickerDialog(requireContext(), listener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        if (minDate > 0) dialog.datePicker.minDate = minDate
        if (maxDate > 0) dialog.datePicker.maxDate = maxDate
        return dialog
    }

    companion object {
        @JvmStatic
        fun newInstance(): DatePickerDialog = DatePickerDialog()
    }
}
