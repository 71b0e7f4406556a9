/*
 * Fills one leave card from a schedule map: the date comes from "startTime", the label from the
 * leave type plus an optional half-day part, and a click handler is attached. Clicking the card
 * calls the adapter's listener and then logs a select-content analytics event.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds3
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.utils.DateTimeUtils

import java.util.Calendar
import java.util.HashMap

class HomeShiftLeaveVH(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    private val dateText: TextView = itemView.findViewById(ResourceIds.leaveDateText)
    private val leaveTypeText: TextView = itemView.findViewById(ResourceIds.leaveTypeText)
    private val cardView: CardView = itemView.findViewById(ResourceIds.leaveCardView)

    /**
     * Only "am" and "pm" map to text; any other value gives an empty half-day part.
     */
    private fun getHalfDayLeaveText(halfDayLeaveType: String): String {
        return when (halfDayLeaveType) {
            "am" -> itemView.context.getString(ResourceIds3.halfDayAmLeave)
            "pm" -> itemView.context.getString(ResourceIds3.halfDayPmLeave)
            else -> ""
        }
    }

    private fun buildLeaveLabel(shiftMap: HashMap<String, Any>?): String {
        var leaveType = ""
        var halfDayLabel = ""
        if (shiftMap != null) {
            leaveType = if (shiftMap["leaveType"] != null && shiftMap["leaveType"] is String) {
                shiftMap["leaveType"] as String
            } else ""
            if (shiftMap["halfDayLeaveType"] != null && shiftMap["halfDayLeaveType"] is String) {
                halfDayLabel = getHalfDayLeaveText(shiftMap["halfDayLeaveType"] as String)
            }
        }
        // For example, "Sick" with "am" gives "Sick " followed by the am text, and with no
        // half-day key it gives "Sick " with a trailing space; a null map gives a single space.
        return "$leaveType $halfDayLabel"
    }

    private fun handleCardClick(
        listener: HomeShiftAdapter.HomeShiftClickListener?,
        vh: HomeShiftLeaveVH,
        view: View
    ) {
        // The listener runs before the analytics event, and a null listener still lets the event
        // be logged.
        listener?.onShiftCardClicked()
        val bundle = Bundle()
        bundle.putString("category", "SuperHomeShiftList")
        AnalyticsHelper.logSelectContent(vh.itemView?.context, bundle)
    }

    fun setLeaveItem(
        shiftMap: HashMap<String, Any>?,
        attendanceEvent: AttendanceEvent?,
        mHideShiftAttendanceView: Boolean,
        mIsKiosk: Boolean,
        homeShiftClickListener: HomeShiftAdapter.HomeShiftClickListener?
    ) {
        (shiftMap?.get("startTime") as Long?)?.let {
            val c = Calendar.getInstance()
            c.timeInMillis = it
            // If "startTime" is absent, the date text keeps its old value, so a recycled card can
            // show an earlier entry's date; a non-Long value makes the cast throw.
            dateText.text = DateTimeUtils.formatWithPattern(it, "EEE, MMM dd")
        }
        leaveTypeText.text = buildLeaveLabel(shiftMap)
        // The click handler is reset on every bind, so a recycled card uses the current listener.
        cardView.setOnClickListener { view ->
            handleCardClick(homeShiftClickListener, this, view)
        }
    }

    private val leaveCode = 202
}
