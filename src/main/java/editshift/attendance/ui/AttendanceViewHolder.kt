/*
 * Shows one attendance entry, a map holding check-in and check-out times, as a row with both
 * times, the worked hours and a warning line. bind stores the shared entry lists, the shift
 * identifiers, an outside overlap range and the remove listener. It then formats each time field,
 * checks the order and overlaps, and attaches click handlers. Tapping a time opens a date picker
 * and then a time picker, whose result goes to the time listener rather than into the map. Overlap
 * checks write an "overLap" mark into the caller's maps, and deleting a saved entry sends the
 * edited list before notifying the remove listener.
 */
package editshift.attendance.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditAttendanceHelper
import com.renrirel.knownuggetssdk.views.editShiftAttendance.EditShiftAttendanceView
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import pickers.DatePickerDialog
import pickers.TimePickerDialog
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class AttendanceViewHolder(
    itemView: View,
    editAttendanceTimeListener: EditShiftAttendanceView.EditShiftAttendanceTimeListener
) : RecyclerView.ViewHolder(itemView) {

    private val checkInView: TextView = itemView.findViewById(ResourceIds.checkInText)
    private val checkOutView: TextView = itemView.findViewById(ResourceIds.checkOutText)
    private val deleteView: ImageView = itemView.findViewById(ResourceIds.deleteIcon)
    private val totalHoursView: TextView = itemView.findViewById(ResourceIds.totalHoursText)
    private val overlapWarningView: TextView = itemView.findViewById(ResourceIds.warningText)
    private val timeListener: EditShiftAttendanceView.EditShiftAttendanceTimeListener? = editAttendanceTimeListener

    /**
     * validateTimes fills these from the bound entry, and showTimePicker reads them as the
     * picker's starting time; both stay 0 until bind runs.
     */
    private var checkInTime: Long = 0
    private var checkOutTime: Long = 0

    /**
     * originalList is the saved snapshot used to tell saved entries from new ones.
     * attendanceEntries is the caller's live list, held by reference, so marks and removals made
     * here change that list directly.
     */
    private var originalList: ArrayList<HashMap<String, Any>> = ArrayList()
    private var attendanceEntries: ArrayList<HashMap<String, Any>> = ArrayList()
    private val context: Context = itemView.context
    /**
     * A delete tap before bind would throw, but the delete handler is attached only inside bind,
     * after this is set.
     */
    private lateinit var mRemoveListener: EditShiftAttendanceView.EditShiftAttendanceRemoveListener

    private var shiftId: String = ""
    private var shiftUserId: String = ""
    private var shiftDay: String = ""
    /**
     * The outside time range and its place name are compared with every entry by findOverlapIndex
     * and are printed in the warning text.
     */
    private var overlapStart: Long = 0
    private var overlapEnd: Long = 0
    private var overLapLocation: String = ""

    fun bind(
        attendanceEntries: ArrayList<HashMap<String, Any>>,
        hashMap: HashMap<String, Any>,
        originalList: ArrayList<HashMap<String, Any>>,
        shiftId: String,
        shiftUserId: String,
        shiftDay: String,
        overlapStart: Long,
        overlapEnd: Long,
        overLapLocation: String,
        mRemoveListener: EditShiftAttendanceView.EditShiftAttendanceRemoveListener
    ) {
        this.originalList = originalList
        this.attendanceEntries = attendanceEntries
        this.mRemoveListener = mRemoveListener
        this.shiftId = shiftId
        this.shiftUserId = shiftUserId
        this.shiftDay = shiftDay
        this.overlapStart = overlapStart
        this.overlapEnd = overlapEnd
        this.overLapLocation = overLapLocation
        // Check-in is bound before check-out, so the warning line ends with the check-out result.
        // Example: ci 10:00 and co 09:00 turn both fields to the error style and leave the
        // check-out-before-check-in message visible.
        bindTimeField(hashMap, true)
        bindTimeField(hashMap, false)
        // Each handler captures this row's map, and binding again replaces the handlers with ones
        // for the new map.
        checkInView.setOnClickListener { showCheckInPicker(hashMap) }
        checkOutView.setOnClickListener { showCheckOutPicker(hashMap) }
        deleteView.setOnClickListener { confirmRemove(hashMap) }
    }

    private fun bindTimeField(entryTimes: HashMap<String, Any>, isCheckIn: Boolean) {
        // -1 means no time is recorded, so the field is cleared.
        if (EditAttendanceHelper.getCiCo(entryTimes, isCheckIn) != -1L) {
            val formattedTime = DateTimeUtils.formatDateAmPmUpper(EditAttendanceHelper.getCiCo(entryTimes, isCheckIn), "dd MMM, h:mm aa")
            if (isCheckIn) checkInView.text = formattedTime else checkOutView.text = formattedTime
        } else if (isCheckIn) checkInView.text = "" else checkOutView.text = ""
        // validateTimes also refreshes checkInTime and checkOutTime, which the time picker reads
        // later.
        validateTimes(entryTimes, isCheckIn)
        updateTotalHours(entryTimes, 0, 0)
    }

    private fun showCheckInPicker(entryTimes: HashMap<String, Any>) {
        val startTime = EditAttendanceHelper.getCiCo(entryTimes, true)
        val endTime = EditAttendanceHelper.getCiCo(entryTimes, false)
        showDateTimePicker(startTime, endTime, true)
    }

    private fun showCheckOutPicker(entryTimes: HashMap<String, Any>) {
        val start = EditAttendanceHelper.getCiCo(entryTimes, true)
        val end = Date().time
        showDateTimePicker(start, end, false)
    }

    private fun showDateTimePicker(startTime: Long, endTime: Long, isCheckIn: Boolean) {
        val datePicker = DatePickerDialog.newInstance()
        // For check-in the same value is passed as both bounds of the date range, so endTime only
        // matters for check-out, where it is the current time.
        datePicker.setDateRange(startTime, if (isCheckIn) startTime else endTime)
        datePicker.setSelectedDate(startTime)
        datePicker.setOnDateSetListener { _, year, month, day -> showTimePicker(year, month, day, isCheckIn) }
        datePicker.show(getActivity().supportFragmentManager, "DATE_TIME_PICKER")
    }

    private fun showTimePicker(year: Int, month: Int, day: Int, isCheckIn: Boolean) {
        val timePicker = TimePickerDialog.newInstance()
        timePicker.setIs24HourView(false)
        timePicker.setShowSeconds(false)
        // These fields hold whatever the last validateTimes call read, which after bind is the
        // bound entry's times.
        timePicker.setInitialTime(if (isCheckIn) checkInTime else checkOutTime)
        timePicker.setOnTimeSetListener { _, hour, minute ->
            val calendar = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                // Check-in gets 1 ms and check-out 0 ms. So a check-in picked at 10:00 lands at
                // 10:00:00.001, just after a check-out picked at 10:00 on another entry, and the
                // inclusive overlap tests do not flag back-to-back entries.
                if (isCheckIn) set(Calendar.MILLISECOND, 1) else set(Calendar.MILLISECOND, 0)
            }
            // The picked time goes only to the listener; neither the map nor the text fields are
            // changed here.
            timeListener?.onTimeChanged(calendar.timeInMillis, isCheckIn)
        }
        timePicker.show(getActivity().supportFragmentManager, "START_TIME_PICKER")
    }

    private fun validateTimes(entryTimes: HashMap<String, Any>, isCheckIn: Boolean) {
        checkInTime = EditAttendanceHelper.getCiCo(entryTimes, true)
        checkOutTime = EditAttendanceHelper.getCiCo(entryTimes, false)

        if (isCheckIn) {
            if (checkInTime > checkOutTime) {
                checkInView.setBackgroundResource(DrawableIds.drawableTimeError)
                checkInView.setTextColor(Color.parseColor("#f75959"))
                overlapWarningView.visibility = View.VISIBLE
                overlapWarningView.text = context.getString(StringIds.checkInAfterCheckOut)
                // Returning early skips the overlap checks, so an out-of-order entry keeps any
                // overLap mark it already had.
                return
            } else {
                checkInView.setTextColor(context.resources.getColor(ColorIds.timeTextColor))
                checkInView.setBackgroundResource(DrawableIds.drawableTimeNormal)
                overlapWarningView.visibility = View.GONE
            }
        } else {
            if (checkOutTime < checkInTime) {
                checkOutView.setBackgroundResource(DrawableIds.drawableTimeError)
                checkOutView.setTextColor(Color.parseColor("#f75959"))
                overlapWarningView.visibility = View.VISIBLE
                overlapWarningView.text = context.getString(StringIds.checkOutBeforeCheckIn)
                return
            } else {
                checkOutView.setTextColor(context.resources.getColor(ColorIds.timeTextColor))
                checkOutView.setBackgroundResource(DrawableIds.drawableTimeNormal)
                overlapWarningView.visibility = View.GONE
            }
        }

        when {
            // findConflictingEntry runs on every pass and marks every overlapping entry in the
            // list before getOverLap reads this entry. The branch is taken when some pair overlaps
            // and this entry carries a mark.
            findConflictingEntry() != -1 && EditAttendanceHelper.getOverLap(entryTimes).isNotEmpty() -> {
                overlapWarningView.visibility = View.VISIBLE
                overlapWarningView.text = context.getString(StringIds.overlapWarning)
            }
            // This is reached only when the list-wide check fails. It compares every entry with
            // the outside range, marks the matches, and adds that range and its place to the
            // message.
            findOverlapIndex(overlapStart, overlapEnd) != -1 && EditAttendanceHelper.getOverLap(entryTimes).isNotEmpty() -> {
                overlapWarningView.visibility = View.VISIBLE
                overlapWarningView.text =
                    context.getString(
                        StringIds.overlapWarning
                    ) + " " + DateTimeUtils.formatWithPattern(
                        overlapStart,
                        "dd MMM yyyy,hh:mm a"
                    ) + " to " + DateTimeUtils.formatWithPattern(
                        overlapEnd,
                        "dd MMM yyyy,hh:mm a"
                    ) + " ," + overLapLocation
            }
            else -> {
                // The overLap mark set by either check is cleared once neither finds a conflict.
                if (entryTimes.containsKey("overLap")) {
                    entryTimes.remove("overLap")
                }
                overlapWarningView.visibility = View.GONE
            }
        }
    }

    private fun updateTotalHours(
        entryTimes: HashMap<String, Any>?,
        startTime: Long,
        endTime: Long
    ) {
        // The start and end arguments are used only when no map is given; bindTimeField, the only
        // caller here, always passes a map.
        var ci = startTime
        var co = endTime
        if (entryTimes != null) {
            ci = EditAttendanceHelper.getCiCo(entryTimes, true)
            co = EditAttendanceHelper.getCiCo(entryTimes, false)
        }

        LogInstrumentation.d("cicoTime", "ci: $ci" + "co: $co")

        // Each time is cut to whole seconds before subtracting. Example: ci 09:00:00.001 and co
        // 17:45:00.000 give 31500 s.
        val diff = (co / 1000) - (ci / 1000)
        LogInstrumentation.d("ciCoDiff", "$diff")
        // A negative span clears the shown total.
        if (diff < 0) {
            totalHoursView.text = ""
            return
        }

        // This gives the hours, then the leftover minutes, and drops the seconds: 31500 s is 8 h,
        // and 525 − 480 = 45 min, so the text is "08:45 Hrs".
        val totalOnesecond = "%02d:%02d Hrs".format(
            TimeUnit.SECONDS.toHours(diff),
            TimeUnit.SECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(
                TimeUnit.SECONDS.toHours(diff)
            )
        )

        totalHoursView.text = totalOnesecond
    }

    private fun showToast(messageRes: Int) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
    }

    private fun getActivity(): AppCompatActivity {
        // This throws ClassCastException if the row's context is not an AppCompatActivity.
        return itemView.context as AppCompatActivity
    }

    private fun confirmRemove(target: HashMap<String, Any>) {
        // The network check comes first, so while offline even an unsaved entry cannot be removed.
        if (!NetworkUtils.isOnWifiOrMobile(context)) {
            showToast(StringIds.noNetwork)
            return
        }

        LogInstrumentation.d("cicoMap", "" + target)
        // Entries not in originalList have never been saved, so they are dropped with no dialog
        // and no request. The overLap mark is left out, as the snapshot never carries it.
        if (!originalList.contains(HashMap(target).apply { remove("overLap") })) {
            mRemoveListener.onItemRemoved(target)
            return
        }
        AlertDialogHelper.showTitleMessageDialog(
            context,
            context.getString(StringIds.removeEntryTitle),
            context.getString(StringIds.removeEntryMessage),
            true,
            context.getString(StringIds.removeEntryOk),
            context.getString(StringIds.removeEntryCancel),
            true,
            object : AlertDialogHelper.OkCancelListener {
                override fun onOkClicked() {
                    // The entry leaves the live list before the request, so the request carries
                    // the list without it; remove drops the first map equal by content.
                    attendanceEntries?.remove(target)
                    EditAttendanceHelper.requestEditAttendanceAddEdit(
                        context,
                        shiftUserId,
                        shiftDay,
                        shiftId,
                        originalList,
                        attendanceEntries,
                        null
                    )
                    // The remove listener is told only after the request call returns.
                    mRemoveListener.onItemRemoved(target)
                }

                override fun onCancelClicked() {
                    return
                }
            })
    }

    // Marks entries whose time range overlaps another entry and returns the index of one, or -1
    private fun findConflictingEntry(): Int {
        var found = -1
        // Every ordered pair is compared, so an overlapping pair is met twice and both of its maps
        // get marked. Entries lacking ci or co are skipped, and an empty list returns -1. Example:
        // A 09–12, B 11–13, C 14–15 marks A and B and returns 1.
        attendanceEntries?.takeIf { it.size > 0 }?.forEachIndexed { index, entry ->
            attendanceEntries.forEachIndexed { i, _ ->
                if (index != i && attendanceEntries[index].containsKey("ci") && attendanceEntries[index].containsKey(
                        "co"
                    ) && attendanceEntries[i].containsKey("ci") && attendanceEntries[i].containsKey(
                        "co"
                    )
                ) {
                    val sourceStart = EditAttendanceHelper.getCiCo(attendanceEntries[index], true)
                    val sourceEnd = EditAttendanceHelper.getCiCo(attendanceEntries[index], false)
                    val candidateStart = EditAttendanceHelper.getCiCo(attendanceEntries[i], true)
                    val candidateEnd = EditAttendanceHelper.getCiCo(attendanceEntries[i], false)

                    if (sourceStart <= candidateEnd && candidateStart <= sourceEnd) {
                        attendanceEntries[i]["overLap"] = "true"
                        // found keeps the first candidate index met, not the source index.
                        if (found == -1) found = i
                    }
                }
            }
        }
        return found
    }

    // Marks every entry overlapping the given range and returns the first, or -1
    private fun findOverlapIndex(targetStart: Long, targetEnd: Long): Int {
        // Ranges overlap when each starts no later than the other ends, endpoints included. Every
        // match is marked; the index of the first is returned.
        var found = -1
        // Entries without both a ci and a co key are skipped, as in findConflictingEntry.
        attendanceEntries?.forEachIndexed { index, entry ->
            if (attendanceEntries[index].containsKey("ci") && attendanceEntries[index].containsKey(
                    "co"
                )
            ) {
                val entryStart = EditAttendanceHelper.getCiCo(attendanceEntries[index], true)
                val entryEnd = EditAttendanceHelper.getCiCo(attendanceEntries[index], false)
                if (entryStart <= targetEnd && targetStart <= entryEnd) {
                    attendanceEntries[index]["overLap"] = "true"
                    if (found == -1) found = index
                }
            }
        }
        return found
    }

}
