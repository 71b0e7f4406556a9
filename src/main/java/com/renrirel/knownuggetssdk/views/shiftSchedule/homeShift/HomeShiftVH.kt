/*
 * Binds one shift, held as a loosely typed map, to a card in a list: it formats the date and time
 * range, shows the slot name and location, and decides whether a start or end shift action
 * appears. setItem must run before any tap, since it installs both click listeners. The action
 * label chosen in updateActionButton is read back from actionText by doOnShiftItemClicked to pick
 * the analytics category, so the two methods share state through that view. Tapping the action
 * copies the map into a ShiftListItem and opens ShiftDetailActivity for a result.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.activities.shiftDetail.ShiftDetailActivity
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftDetail.ShiftDetailHelper
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.util.Calendar
import java.util.HashMap

class HomeShiftVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Request code passed to startActivityForResult so the hosting activity can match the result
     * coming back from the shift detail screen.
     */
    private val requestCode: Int = 202
    private val timeRangeView: TextView = itemView.findViewById(ResourceIds.shiftTime)
    private val dateView: TextView = itemView.findViewById(ResourceIds.shiftDate)
    private val slotNameView: TextView = itemView.findViewById(ResourceIds.shiftSlotName)
    private val locationView: TextView = itemView.findViewById(ResourceIds.shiftLocation)
    private val cardView: CardView = itemView.findViewById(ResourceIds.shiftCard)
    private val actionText: TextView = itemView.findViewById(ResourceIds.shiftActionText)
    private val actionLayout: LinearLayout = itemView.findViewById(ResourceIds.shiftActionLayout)

    /**
     * Walks shiftMap to "shiftSlot", then "slot", then "name", checking each level's type; a null
     * map, a missing key or a wrong type at any level gives an empty string instead of an
     * exception.
     */
    private fun getSlotName(shiftMap: HashMap<String, Any>?): String {
        shiftMap?.let {
            if (shiftMap.containsKey("shiftSlot") && shiftMap.containsKey("shiftSlot") && shiftMap.get("shiftSlot") is HashMap<*, *>) {
                val slot = shiftMap.get("shiftSlot") as HashMap<*, *>
                if (slot.containsKey("slot") && slot.get("slot") is HashMap<*, *>) {
                    val slotMap = slot.get("slot") as HashMap<*, *>
                    if (slotMap.containsKey("name") && slotMap.get("name") is String) {
                        return slotMap.get("name") as String
                    }
                }
            }
        }
        return ""
    }

    /**
     * Chooses the category by comparing the visible button label with the localized start and end
     * strings; any other label logs the event with only the id and no category.
     */
    private fun logShiftAction(context: Context, shiftId: String, buttonName: String) {
        val eventLog = Bundle()
        eventLog.putString("id", shiftId)
        if (buttonName == context.resources.getString(StringIds.startShift)) {
            eventLog.putString("category", "v2_sh_shift_start")
        } else if (buttonName == context.resources.getString(StringIds.endShift)) {
            eventLog.putString("category", "v2_sh_shift_end")
        }
        AnalyticsHelper.logSelectContent(context, eventLog)
    }

    /**
     * An attendance event only counts when the map also has a String "key". A check-in whose
     * shiftId matches that key, ignoring case, shows End Shift; otherwise a shift running today
     * shows Start Shift. Without such an event, every shift for which isShiftToday is true shows
     * Start Shift, whether or not the user and leave-type conditions hold.
     */
    private fun updateActionButton(event: AttendanceEvent?, shiftMap: HashMap<String, Any>?) {
        // Stays empty unless the map holds a String "userId", so the comparison with the logged-in
        // id then fails.
        var shiftUserId = ""
        if (shiftMap != null && shiftMap.containsKey("userId") && shiftMap["userId"] is String) {
            shiftUserId = shiftMap["userId"] as String
        }
        val loggedInUserId = Helper.getUserUid(itemView.context)
        when {
            event != null && shiftMap != null && shiftMap.containsKey("key") && shiftMap["key"] is String -> {
                if (event.event.equals("checkIn", ignoreCase = true) && event.shiftId.equals(
                        shiftMap["key"] as String,
                        ignoreCase = true
                    )
                ) {
                    actionLayout.visibility = View.VISIBLE
                    actionText.text = itemView.context.getString(StringIds.endShift)
                    actionLayout.background =
                        itemView.context.resources.getDrawable(DrawableIds.endShiftBackground)
                } else if (isShiftToday(shiftMap)) {
                    actionLayout.visibility = View.VISIBLE
                    actionText.text = itemView.context.getString(StringIds.startShift)
                    actionLayout.background =
                        itemView.context.resources.getDrawable(DrawableIds.startShiftBackground)
                } else {
                    // INVISIBLE rather than GONE, so the card keeps the button's space and its
                    // layout does not shift between rows.
                    actionLayout.visibility = View.INVISIBLE
                }
            }

            isShiftToday(shiftMap) && shiftUserId.equals(
                loggedInUserId,
                ignoreCase = true
            ) && getLeaveType(shiftMap).isEmpty() -> {
                actionLayout.visibility = View.VISIBLE
                actionText.text = itemView.context.getString(StringIds.startShift)
                actionLayout.background = itemView.context.resources.getDrawable(DrawableIds.startShiftBackground)
            }
            isShiftToday(shiftMap) -> {
                actionLayout.visibility = View.VISIBLE
                actionText.text = itemView.context.getString(StringIds.startShift)
                actionLayout.background = itemView.context.resources.getDrawable(DrawableIds.startShiftBackground)
            }
            else -> {
                actionLayout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Runs on every reuse of this holder; the click listeners are replaced each time, so they
     * capture the current shiftMap and kiosk flag.
     */
    fun setItem(
        shiftMap: HashMap<String, Any>?,
        attendanceEvent: AttendanceEvent?,
        mHideShiftAttendanceView: Boolean,
        mIsKiosk: Boolean,
        homeShiftClickListener: HomeShiftAdapter.HomeShiftClickListener?
    ) {
        // These nullable casts give null for a missing key but throw if the value has another
        // type, such as an Int.
        val startTime = shiftMap?.get("startTime") as Long?
        val endTime = shiftMap?.get("endTime") as Long?
        val slotName = getSlotName(shiftMap)
        val location = shiftMap?.get("location") as String?
        if (startTime != null) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = startTime
            // The pattern yields text such as "Mon, Mar 03".
            dateView.text = DateTimeUtils.formatWithPattern(startTime, "EEE, MMM dd")
        }

        // Example: 9:00 to 17:30 with role "Cashier" shows "9:00 AM - 5:30 PM (Cashier)"; a null
        // or empty role adds nothing after the times.
        if (startTime != null && endTime != null) {
            val role = ShiftDetailHelper.getShiftRoleName(shiftMap)
            val roleText =
                if (role != null) {
                    if (role.isNotEmpty()) " (" + role + ")" else ""
                } else ""
            timeRangeView.text =
                DateTimeUtils.formatWithPattern(startTime, "h:mm a") + " - " + DateTimeUtils.formatWithPattern(
                    endTime,
                    "h:mm a"
                ) + roleText
        }
        slotNameView.text = slotName
        locationView.text = location
        cardView.setOnClickListener { v ->
            homeShiftClickListener?.onShiftCardClicked()
            val eventLog = Bundle()
            eventLog.putString("category", "v2_sh_shift_tapped")
            AnalyticsHelper.logSelectContent(itemView.context, eventLog)
        }
        LogInstrumentation.d("attendanceId", attendanceEvent?.event + attendanceEvent?.key)

        // Hiding the view takes precedence over all attendance logic; the listener set below is
        // still attached, but an invisible view receives no taps.
        if (mHideShiftAttendanceView) {
            actionLayout.visibility = View.INVISIBLE
        } else {
            updateActionButton(attendanceEvent, shiftMap)
        }

        actionLayout.setOnClickListener { doOnShiftItemClicked(shiftMap, mIsKiosk) }
    }

    /**
     * gets triggered when we click on a shift item
     */
    fun doOnShiftItemClicked(shiftMap: HashMap<String, Any>?, isKiosk: Boolean) {
        // Any missing field or wrong type throws inside this block, and the tap then only prints a
        // stack trace, so the detail screen opens only when every required field casts.
        try {
            // Throws for a null map, which lands in the outer catch.
            shiftMap!!
            // logging user_id and shift_day data
            LogInstrumentation.d(
                "shiftDayData",
                (shiftMap["userId"] as String?) + " Date" + shiftMap["shiftDay"]
            )

            val shiftListItem = ShiftListItem()

            // createdAt and date use non-null Long casts, so a missing or non-Long value stops the
            // navigation.
            shiftListItem.key = shiftMap["key"] as String?
            shiftListItem.authorId = shiftMap["authorId"] as String?
            shiftListItem.authorName = shiftMap["authorName"] as String?
            shiftListItem.createdAt = shiftMap["createdAt"] as Long
            shiftListItem.date = shiftMap["date"] as Long

            // These fields each have their own try, so a bad value leaves that field at its
            // default and the copy carries on.
            try {
                shiftListItem.events = shiftMap["events"] as HashMap<String, Any>?
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                shiftListItem.durationMin = shiftMap["durationMin"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                shiftListItem.availableSlots = shiftMap["availableSlots"] as Long
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                shiftListItem.shiftMap = shiftMap
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // endTime and startTime are required in the same way as createdAt.
            shiftListItem.locationId = shiftMap["locationId"] as String?
            shiftListItem.endTime = shiftMap["endTime"] as Long
            shiftListItem.location = shiftMap["location"] as String?
            shiftListItem.notes = shiftMap["notes"] as String?
            shiftListItem.role = shiftMap["role"] as String?
            shiftListItem.startTime = shiftMap["startTime"] as Long
            shiftListItem.userId = shiftMap["userId"] as String?
            if (shiftMap["shiftDay"] is String) shiftListItem.shiftDay = shiftMap["shiftDay"] as String
            if (shiftMap["shiftDay"] is Long) shiftListItem.shiftDayLong = shiftMap["shiftDay"] as Long
            // A missing or non-Boolean isCheckedIn marks the item as a first clock-in instead of
            // leaving both flags at their defaults.
            if (shiftMap["isCheckedIn"] is Boolean) shiftListItem.isCheckedIn =
                shiftMap["isCheckedIn"] as Boolean
            else shiftListItem.isFirstClockin = true

            val bundle = Bundle()
            bundle.putSerializable("shiftListItem", shiftListItem)
            // Passes the logged-in user, not the shift's own userId, to the detail screen.
            bundle.putString("userId", Helper.getUserUid(itemView.context))
            bundle.putBoolean("isFromSuperHome", true)
            bundle.putBoolean("isKiosk", isKiosk)
            val intent = Intent(itemView.context, ShiftDetailActivity::class.java)
            intent.putExtras(bundle)
            // Logs before launching, using the label updateActionButton last set. "key" is cast as
            // non-null, so a missing key skips both the log and the launch. The view's context
            // must be an Activity, otherwise the cast fails and the catch swallows the error.
            logShiftAction(
                itemView.context,
                shiftMap["key"] as String,
                actionText.text.toString()
            )
            (itemView.context as Activity).startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the current time is not yet past the shift end and today is either the
     * start day or the end day, with the year compared only against the start.
     */
    private fun isShiftToday(shiftMap: HashMap<String, Any>?): Boolean {
        val currentCal = Calendar.getInstance()
        val startCal = Calendar.getInstance()
        val endCal = Calendar.getInstance()
        if (shiftMap != null && shiftMap.containsKey("startTime") && shiftMap.containsKey("endTime") && shiftMap.containsKey(
                "endTime"
            ) && shiftMap["startTime"] is Long && shiftMap["endTime"] is Long
        ) {
            val startTime = shiftMap["startTime"] as Long
            val endTime = shiftMap["endTime"] as Long
            startCal.timeInMillis = startTime
            endCal.timeInMillis = endTime

            // Example: for a shift from 22:00 Monday to 06:00 Tuesday, 23:00 Monday matches the
            // start day and 03:00 Tuesday matches the end day, so both give true; 07:00 Tuesday is
            // past the end and gives false.
            if (currentCal.get(Calendar.YEAR) == startCal.get(Calendar.YEAR)) {
                if (currentCal.get(Calendar.DAY_OF_YEAR) == startCal.get(Calendar.DAY_OF_YEAR)) {
                    if (currentCal.timeInMillis <= endTime) {
                        return true
                    }
                } else if (currentCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)) {
                    if (currentCal.timeInMillis <= endTime) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * An absent or non-String "leaveType" counts as no leave and comes back as an empty string.
     */
    private fun getLeaveType(shiftMap: HashMap<String, Any>?): String {
        if (shiftMap != null && shiftMap["leaveType"] != null && shiftMap["leaveType"] is String) {
            return shiftMap["leaveType"] as String
        }
        return ""
    }
}
