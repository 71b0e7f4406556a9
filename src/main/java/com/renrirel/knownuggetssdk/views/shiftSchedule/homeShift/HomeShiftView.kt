/*
 * Shows upcoming shifts as a horizontal carousel that snaps one card at a time, with an empty
 * state shown when there are none. Construction inflates and binds the layout and sets up the
 * list, and it asynchronously reads preferences before calling loadShifts. loadShifts registers
 * two helper callbacks, one for the cached attendance feed and one for a fetch over five day keys,
 * and both merge into or prune shiftList through addShifts and removeShift. Each change ends in
 * refreshViews, which sorts the list and pushes it to the adapter. The remove listeners that the
 * helper stores in shiftRemoveListeners follow the view's window attachment.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift

import bolts.Task
import org.greenrobot.eventbus.EventBus
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.Query
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.bus.events.HomeShiftClickEvent
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.modelClasses.Preferences
import com.renrirel.knownuggetssdk.utils.PreferencesMirror
import com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift.model.HomeShiftViewHelper
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import decoration.IndicatorDecoration

@Instrumented
class HomeShiftView : RelativeLayout {
    private var recyclerView: RecyclerView? = null
    private var emptyLayout: LinearLayout? = null
    private var adapter: HomeShiftAdapter? = null
    /**
     * Holds the latest event from the cache callback and is handed to the adapter again on every
     * refresh.
     */
    private var attendanceEvent: AttendanceEvent? = null
    /**
     * This and isKiosk stay false until preferences load, and refreshViews passes their current
     * values to the adapter.
     */
    private var hideShiftAttendance: Boolean = false
    private var attendanceView: TextView? = null
    private var viewAllView: TextView? = null
    private var isKiosk: Boolean = false

    /**
     * The adapter is given this same list, and every entry stores its own shift key under "key" so
     * that entries can be matched.
     */
    private var shiftList: ArrayList<HashMap<String, Any>> = ArrayList()
    /**
     * Filled by HomeShiftViewHelper, to which loadShifts hands this list; this view only detaches
     * and reattaches the pairs.
     */
    private val shiftRemoveListeners = ArrayList<Pair<Query, ChildEventListener>>()

    /**
     * The success map links each shift key to that shift's own data map, and addShifts walks it in
     * that shape.
     */
    interface HomeShiftListener {
        fun onShiftDaySuccess(shiftDayMap: HashMap<String, Any>?, attendanceEvent: AttendanceEvent? = null)
        fun onShiftDayFailed()
        fun onShiftRemoved(shiftDayMap: HashMap<String, Any>?)
    }

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context, attrs)
    }

    private fun initView(context: Context?, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(ResourceIds2.homeShiftLayout, this, true)
        bindViews(view)
        PreferencesMirror.getPreferences(this.context).continueWith { task: Task<Any>? ->
            // PreferencesMirror reports a failed or empty lookup as a null result.
            val preferences = task?.getResult() as? Preferences
            // Preference values are applied only when the task completed normally with a
            // Preferences result; loadShifts runs in every case.
            if (task != null && !task.isFaulted() && !task.isCancelled() && preferences != null) {
                hideShiftAttendance = preferences.hideShiftAttendance
                isKiosk = preferences.isKiosk
            }
            loadShifts()
        }
        setupRecyclerView()
    }

    /**
     * Builds a compact yyyyMMdd key; a nonzero ts replaces whatever day the flags chose, so
     * callers pass either flags or a timestamp.
     */
    private fun getDayKey(
        isPreviousDay: Boolean = false,
        isNextDay: Boolean = false,
        nextDayOf: Int = 0,
        ts: Long = 0L
    ): String {
        val cal = Calendar.getInstance()
        if (isPreviousDay) {
            // This steps back a fixed 24 hours in milliseconds rather than one calendar day.
            cal.timeInMillis = cal.timeInMillis - (3600 * 24 * 1000)
        } else if (isNextDay) {
            cal.timeInMillis = cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, nextDayOf)
        }
        if (ts != 0L) {
            cal.timeInMillis = ts
        }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // Splitting on hyphens and joining the three parts removes the separators from the
        // formatted date.
        val reportDate = dateFormat.format(cal.timeInMillis).split("-").toTypedArray()
        LogInstrumentation.d("d", reportDate[0] + reportDate[1] + reportDate[2])
        return reportDate[0] + reportDate[1] + reportDate[2]
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(ResourceIds.homeShiftRecyclerView)
        emptyLayout = view.findViewById(ResourceIds.homeShiftEmptyLayout)
        attendanceView = view.findViewById(ResourceIds.homeShiftAttendanceText)
        viewAllView = view.findViewById(ResourceIds.homeShiftViewAllText)
    }

    /**
     * The horizontal layout manager and PagerSnapHelper together make each swipe settle on a
     * single shift card, and the decoration draws the page indicator.
     */
    private fun setupRecyclerView() {
        adapter = HomeShiftAdapter()
        adapter?.setHomeShiftList(shiftList)
        adapter?.setShiftRecyclerView(recyclerView)
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(
            IndicatorDecoration(
                5,
                7,
                10,
                Color.parseColor("#c4c4c4"),
                Color.parseColor("#51525a")
            )
        )
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        recyclerView?.adapter = adapter
    }

    /**
     * The cache callback sets the attendance state and inserts its shifts with isFromCache true,
     * while the fetch callback merges its shifts with isFromCache false; both route removals to
     * removeShift.
     */
    private fun loadShifts() {
        val dayKeys = getDayKeys()
        HomeShiftViewHelper.setAttendanceCacheEventListener(
            context,
            object : HomeShiftListener {
                override fun onShiftDaySuccess(
                    shiftDayMap: HashMap<String, Any>?,
                    attendanceEvent: AttendanceEvent?
                ) {
                    this@HomeShiftView.attendanceEvent = attendanceEvent
                    // The attendance text is shown only while an attendance event exists.
                    if (this@HomeShiftView.attendanceEvent == null) {
                        attendanceView?.setVisibility(GONE)
                    } else {
                        attendanceView?.setVisibility(VISIBLE)
                    }
                    adapter?.setAttendanceEvent(this@HomeShiftView.attendanceEvent)
                    adapter?.notifyDataSetChanged()
                    LogInstrumentation.d(
                        "attendanceId",
                        attendanceEvent?.key + " " + attendanceEvent?.getEvent()
                    )
                    addShifts(shiftDayMap, true)
                }

                // A failed cache read leaves the current list and views as they are.
                override fun onShiftDayFailed() {}
                override fun onShiftRemoved(shiftDayMap: HashMap<String, Any>?) {
                    removeShift(shiftDayMap)
                }
            }, shiftRemoveListeners)

        HomeShiftViewHelper.getShiftsForHomeView(context, dayKeys, object : HomeShiftListener {
            override fun onShiftDaySuccess(
                shiftDayMap: HashMap<String, Any>?,
                attendanceEvent: AttendanceEvent?
            ) {
               addShifts(shiftDayMap, false)
            }

            override fun onShiftRemoved(shiftDayMap: HashMap<String, Any>?) {
                removeShift(shiftDayMap)
            }

            // A failed fetch is ignored in the same way, so whatever is already shown stays.
            override fun onShiftDayFailed() {
            }
        }, shiftRemoveListeners)
    }

    /**
     * Removing before adding keeps a listener from being registered twice when it is already
     * attached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The shift remove listeners are released while detached and listen again once attached.
        shiftRemoveListeners.forEach { (query, listener) ->
            query.removeEventListener(listener)
            query.addChildEventListener(listener)
        }
    }

    /**
     * Releases every stored listener so that removals stop reaching this view while it is off
     * screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        shiftRemoveListeners.forEach { (query, listener) -> query.removeEventListener(listener) }
    }

    /**
     * Drops every entry whose string "key" equals the target's; a null target or an empty list
     * leaves everything unchanged, and an empty list also skips the refresh.
     */
    private fun removeShift(shiftDayMap: HashMap<String, Any>?) {
        if (shiftList.size > 0) {
            val it = shiftList.iterator()
            while (it.hasNext()) {
                val shiftDay: HashMap<String, Any> = it.next()
                if (shiftDayMap != null && shiftDay.containsKey("key") && shiftDayMap.containsKey("key")) {
                    val shiftKey = shiftDay["key"]
                    val targetKey = shiftDayMap["key"]
                    if (shiftKey is String && targetKey is String) {
                        if (shiftKey == targetKey) {
                            it.remove()
                        }
                    }
                }
            }
            refreshViews()
        }
    }

    /**
     * For each shift key in the map, the key is written into that shift's map before it is matched
     * against existing entries by indexOfShift.
     */
    private fun addShifts(shiftDayMap: HashMap<String, Any>?, isFromCache: Boolean) {
        if (shiftDayMap != null && shiftDayMap.keys.size > 0) {
            val keyIterator = shiftDayMap.keys.iterator()

            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                // The cast is unchecked, so a value that is not a map throws ClassCastException.
                val homeShiftDay = shiftDayMap[key] as HashMap<String, Any>
                homeShiftDay["key"] = key
                val existingIndex = indexOfShift(homeShiftDay)

                // Active shifts from the cache replace any copy and go to the front, while active
                // fetched shifts are updated in place or appended.
                if (isShiftActive(homeShiftDay)) {
                    if (isFromCache) {
                        if (existingIndex != -1) {
                            shiftList.removeAt(existingIndex)
                        }
                        shiftList.add(0, homeShiftDay)
                    } else {
                        if (existingIndex != -1) {
                            shiftList[existingIndex] = homeShiftDay
                        }else{
                            shiftList.add(homeShiftDay)
                        }
                    }
                } else {
                    // Inactive shifts are kept only when they come from the cache; a fetched
                    // inactive shift is neither added nor removed.
                    if (isFromCache) {
                        if (existingIndex != -1) {
                            shiftList.removeAt(existingIndex)
                        }
                        shiftList.add(0, homeShiftDay)
                    }
                }
                // The refresh runs once per key rather than once per map, and its sort replaces
                // the front-insert order from the cache path.
                refreshViews()
            }

        }
    }

    /**
     * Returns the index of the first entry whose string key equals the given map's, or -1 when
     * there is none or either key is missing.
     */
    private fun indexOfShift(shiftDayMap: HashMap<String, Any>): Int {
        for (i in shiftList.indices) {
            val day = shiftList[i]
            if (shiftDayMap.containsKey("key") && shiftDayMap["key"] is String && day.containsKey("key") && day["key"] is String) {
                val shiftKey = day["key"] as String
                val targetKey = shiftDayMap["key"] as String
                if (shiftKey == targetKey) {
                    return i
                }
            }
        }
        return -1
    }
    /**
     * Toggles between the empty layout and the view-all link and re-sorts the list. It then
     * reapplies the adapter state and click handlers on every call.
     */
    private fun refreshViews() {
        if (shiftList.size > 0) {
            emptyLayout?.setVisibility(GONE)
            viewAllView?.setVisibility(VISIBLE)
        } else {
            emptyLayout?.setVisibility(VISIBLE)
            viewAllView?.setVisibility(GONE)
        }

        // An entry without a Long startTime sorts as 0 and so comes first; sortBy is stable, so
        // ties keep their current order.
        shiftList.sortBy { shiftDayMap -> shiftDayMap["startTime"] as? Long ?: 0L }

        adapter?.setHomeShiftList(shiftList)
        adapter?.setAttendanceEvent(attendanceEvent)

        adapter?.setHideShiftAttendanceView(hideShiftAttendance)
        adapter?.setIsKiosk(isKiosk)

        adapter?.setOnHomeClickListener(object : HomeShiftAdapter.HomeShiftClickListener {
            override fun onShiftCardClicked() {
                // Tapping a card and tapping view-all both post the same bus event, but only
                // view-all logs analytics first.
                EventBus.getDefault().post(HomeShiftClickEvent())
            }
        })
        viewAllView?.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("category", "v2_sh_shift_view_all")
            AnalyticsHelper.logSelectContent(context, bundle)
            EventBus.getDefault().post(HomeShiftClickEvent())
        }

        LogInstrumentation.d("shiftDayHomeSize", "" + shiftList.size)
        adapter?.notifyDataSetChanged()
    }

    /**
     * A shift counts as active only when both times are Longs, its end has not passed, and its end
     * falls on today, tomorrow or the day after.
     */
    private fun isShiftActive(shiftDayMap: HashMap<String, Any>): Boolean {
        val startTime = shiftDayMap["startTime"]
        if (startTime !is Long) { // if startTime is not there, discard
            return false
        }
        val endTime = shiftDayMap["endTime"]
        if (endTime !is Long) { // if endTime is not there, discard
            return false
        }

        val currentTime = Date().time
        if (currentTime > endTime) {
            return false
        }

        val dayKeys = ArrayList<String>(3)
        for (i in 0..2) {
            // For i of 0 no offset is applied, so the loop yields today, today plus 1 and today
            // plus 2; a shift ending three days ahead fails even though getDayKeys fetches that
            // day.
            dayKeys.add(getDayKey(false, i > 0, i, 0))
        }
        return dayKeys.contains(getDayKey(false, false, 0, endTime))
    }

    /**
     * Returns five keys in the order today, yesterday, then one, two and three days ahead.
     */
    private fun getDayKeys(): ArrayList<String> {
        val dayKeys = ArrayList<String>()
        val currentKey = getDayKey()
        val previousKey = getDayKey(isPreviousDay = true)
        dayKeys.add(currentKey)
        dayKeys.add(previousKey)
        dayKeys.add(getDayKey(isNextDay = true, nextDayOf = 1))
        dayKeys.add(getDayKey(isNextDay = true, nextDayOf = 2))
        dayKeys.add(getDayKey(isNextDay = true, nextDayOf = 3))
        return dayKeys
    }

}
