/*
 * Wraps the platform time picker in a DialogFragment. The setters are read by onCreateDialog when
 * the dialog is built, so they must be called before show. An initial time of zero or less opens
 * the picker on the current time.
 */
package pickers

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Time picker opened on a given moment (AttendanceViewHolder): the chosen hour (0-23) and minute
 * are reported to the listener.
 */
class TimePickerDialog : DialogFragment() {
    private var is24Hour = false
    private var showSeconds = false
    private var initialTime = 0L
    private var listener: android.app.TimePickerDialog.OnTimeSetListener? = null

    fun setIs24HourView(is24Hour: Boolean) {
        this.is24Hour = is24Hour
    }

    /** The platform picker has no seconds column; the setting is kept as given. */
    fun setShowSeconds(showSeconds: Boolean) {
        this.showSeconds = showSeconds
    }

    fun setInitialTime(time: Long) {
        initialTime = time
    }

    fun setOnTimeSetListener(listener: android.app.TimePickerDialog.OnTimeSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        if (initialTime > 0) calendar.timeInMillis = initialTime
        // HOUR_OF_DAY gives 0-23 in either display mode. is24Hour only chooses between a 24-hour
        // dial and AM/PM: 14:30 shows as 2:30 PM when it is false.
        return android.app.TimePickerDialog(requireContext(), listener,
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour)
    }

    companion object {
        @JvmStatic
        fun newInstance(): TimePickerDialog = TimePickerDialog()
    }
}
