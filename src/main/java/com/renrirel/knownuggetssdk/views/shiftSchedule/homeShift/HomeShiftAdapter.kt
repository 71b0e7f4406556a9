/*
 * Shows a list of schedule entries, each a string-keyed map, as leave cards or shift cards,
 * picking the card by whether the map has a "leaveType" key. Callers fill the list and the shared
 * state (attendance event, hide flag, kiosk flag, click listener) through the setters. Every bind
 * passes that same state to the holder along with its map. Each card's width is the screen width
 * less 37 dp; the screen width is measured on the first holder creation and cached for all later
 * holders.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.utils.UIUtils
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.ArrayList
import java.util.HashMap

@Instrumented
class HomeShiftAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These view type codes come from getItemViewType and are tested in onCreateViewHolder, which
     * checks only TYPE_LEAVE, so any other value gets a shift card.
     */
    val TYPE_SHIFT = 0
    val TYPE_LEAVE = 1

    interface HomeShiftClickListener {
        fun onShiftCardClicked()
    }

    /**
     * Converts dp to pixels using the display density, e.g. 37 dp at density 3.0 gives 111 px.
     */
    private fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    var mHomeShiftClickListener: HomeShiftClickListener? = null
    var mHomeShiftList: ArrayList<HashMap<String, Any>> = ArrayList()
    var mAttendanceEvent: AttendanceEvent? = null
    var mHideShiftAttendanceView: Boolean = false
    /**
     * Zero means not yet measured, and the first onCreateViewHolder fills it in; it must not be
     * null, because the width calculation unwraps it with !!.
     */
    var mShiftRecyclerViewWidth: Int? = 0
    var mShiftRecyclerViewHeight: Int? = 0
    var mIsKiosk = false
    var mShiftRecyclerView: RecyclerView? = null
    override fun getItemCount(): Int {
        LogInstrumentation.d("homeShiftSize",""+mHomeShiftList.size)
        return mHomeShiftList.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = mHomeShiftList[position]
        // Only the key's presence counts: a map whose "leaveType" holds any type gets a leave
        // card, even if its label later comes out empty.
        return if (item != null && item.containsKey("leaveType"))
            TYPE_LEAVE
        else
            TYPE_SHIFT
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HomeShiftVH -> {
                holder.setItem(
                    mHomeShiftList[position],
                    mAttendanceEvent,
                    mHideShiftAttendanceView,
                    mIsKiosk,
                    mHomeShiftClickListener
                )
            }
            is HomeShiftLeaveVH -> {
                holder.setLeaveItem(
                    mHomeShiftList[position],
                    mAttendanceEvent,
                    mHideShiftAttendanceView,
                    mIsKiosk,
                    mHomeShiftClickListener
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_LEAVE) {
            val view =
                LayoutInflater.from(parent.context).inflate(ResourceIds2.homeShiftLeaveItem, parent, false)
            val params = view.layoutParams
            if (mShiftRecyclerViewWidth?.equals(0) == true) {
                // The inflating context must be an Activity, or this cast throws.
                mShiftRecyclerViewWidth = UIUtils.getScreenWidth(view.context as Activity)
                LogInstrumentation.d("shiftRvWidth",""+mShiftRecyclerViewWidth)
            }
            if (mShiftRecyclerViewHeight?.equals(0) == true) {
                mShiftRecyclerViewHeight = LogInstrumentation.d("shiftRvWidth",""+mShiftRecyclerViewWidth)
            }
            // For example, a 1080 px screen at density 2.0 gives 1080 - 74 = 1006 px per card.
            params.width = mShiftRecyclerViewWidth?.minus(
                dpToPx(view.context, 37f).toInt()
            )!!
            view.layoutParams = params
            HomeShiftLeaveVH(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(ResourceIds2.homeShiftItem, parent, false)
            val params = view.layoutParams
            if (mShiftRecyclerViewWidth?.equals(0) == true) {
                mShiftRecyclerViewWidth = UIUtils.getScreenWidth(view.context as Activity)
                LogInstrumentation.d("shiftRvWidth",""+mShiftRecyclerViewWidth)
            }
            // Takes the height from the inflated shift layout, replacing any value stored before.
            mShiftRecyclerViewHeight = params.height
            params.width = mShiftRecyclerViewWidth?.minus(
                dpToPx(view.context, 37f).toInt()
            )!!
            view.layoutParams = params
            HomeShiftVH(view)
        }
    }

    /**
     * These setters only store values and do not notify the RecyclerView, so a change reaches the
     * cards only after they are rebound.
     */
    fun setAttendanceEvent(attendanceEvent: AttendanceEvent?) {
        this.mAttendanceEvent = attendanceEvent
    }

    fun setHideShiftAttendanceView(hideShiftAttendanceView: Boolean) {
        this.mHideShiftAttendanceView = hideShiftAttendanceView
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show up in getItemCount
     * and binding.
     */
    fun setHomeShiftList(homeShiftList: ArrayList<HashMap<String, Any>>) {
        this.mHomeShiftList = homeShiftList
    }

    fun setIsKiosk(isKiosk: Boolean) {
        this.mIsKiosk = isKiosk
    }

    fun setOnHomeClickListener(homeShiftClickListener: HomeShiftClickListener) {
        this.mHomeShiftClickListener = homeShiftClickListener
    }

    fun setShiftRecyclerView(shiftRecyclerView: RecyclerView?) {
        this.mShiftRecyclerView = shiftRecyclerView
    }
}
