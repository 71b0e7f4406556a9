/*
 * Custom layout that shows the time of the latest check-in, a running elapsed-time timer and a
 * clock-out button. On construction it inflates the layout, binds the views and registers with
 * HomeTimeHelper. Each cache update either hides the check-in container or, for a checkin event,
 * fills in the time and restarts the timer. The timer is a Runnable on a main-thread Handler that
 * reposts itself; attaching the view restarts it and detaching stops it. A clock-out click logs
 * analytics and posts SuperHomeCheckOutClickEvent on EventBus.
 */
package com.renrirel.knownuggetssdk.views.attendance.homeAttendance

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.renrirel.knownuggetssdk.AnalyticsHelper
import com.renrirel.knownuggetssdk.Helper
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ResourceIds2
import com.renrirel.knownuggetssdk.bus.events.SuperHomeCheckOutClickEvent
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.PrefsStore
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

class HomeTimeView : RelativeLayout, View.OnClickListener {
    private var clockOutLayout: LinearLayout? = null
    private var checkInContainer: LinearLayout? = null
    private var checkInTimeText: TextView? = null
    internal var timerText: TextView? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var timerRunnable: Runnable? = null

    constructor(context: Context?) : super(context) {
        initView(context, null)
    }

    /**
     * attrs only goes to the superclass; initView receives null from every constructor.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, null)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, null)
    }

    private fun observeAttendanceCache() {

        // The listener is tied to this view and fires for every cache change until the next
        // HomeTimeView replaces it with its own.
        HomeTimeHelper.setAttendanceCacheEventListener(context, object : HomeTimeView.HomeTimeDataListener {
            override fun onTimeCacheDataSuccess(attendanceEvent: AttendanceEvent?) {

                // A null event hides the whole check-in container; a non-null one shows it before
                // filling it in.
                attendanceEvent?.let {

                    checkInContainer?.visibility = View.VISIBLE
                    setCheckInData(it)
                } ?: kotlin.run {
                    checkInContainer?.visibility = View.GONE
                }

            }
        })

    }

    private fun runTimer(checkInTime: Long) {

        // Removing the old runnable first means only one timer loop runs after a new check-in
        // arrives.
        handler?.let {
            timerRunnable?.let {
                handler.removeCallbacks(timerRunnable!!)
            }
        }

        timerRunnable = object : Runnable {
            private val elapsedMillis: Long
                get() {
                    // A check-in time in the future is clamped to now, so the elapsed time is
                    // never negative. For example, a check-in at 10:00:00 seen at 10:01:30 gives
                    // 90000 ms.
                    val clampedPunch = if (System.currentTimeMillis() < checkInTime) System.currentTimeMillis() else checkInTime
                    return System.currentTimeMillis() - clampedPunch
                }

            override fun run() {
                timerText?.text = Helper.formatMillis(elapsedMillis)
                // A zero delay reposts at once, so the text refreshes on every pass of the main
                // loop until the callbacks are removed.
                handler.postDelayed(this, 0)
            }

        }
        handler?.post(timerRunnable as Runnable)

    }

    private fun initView(context: Context?, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        val v = inflater?.inflate(ResourceIds2.view_home_time, this, true)
        bindViews(v)
        observeAttendanceCache()


    }

    private fun bindViews(v: View?) {
        clockOutLayout = v?.findViewById(ResourceIds.clock_out_layout)
        checkInTimeText = v?.findViewById(ResourceIds.check_in_time_text)
        timerText = v?.findViewById(ResourceIds.timer_text)
        checkInContainer=v?.findViewById(ResourceIds.check_in_container)

        clockOutLayout?.setOnClickListener(this)

    }

    private fun clockOut() {
        PrefsStore.getBooleanPref(context, "Knownuggets", "kn_is_kiosk", false)

            val content_params = Bundle()
            content_params.putString("category", "v2_sh_clock_out")
            AnalyticsHelper.logSelectContent(context, content_params)
            EventBus.getDefault()
                .post(SuperHomeCheckOutClickEvent(true))

    }

    private fun setCheckInData(attendanceEvent: AttendanceEvent?) {
        // Only events whose event field equals "checkin", ignoring case, update the view; a null
        // event field counts as no match.
        if(attendanceEvent?.event.equals("checkin", ignoreCase = true)){
            // A createdAt of 0 leaves the text and the timer unchanged.
            if(attendanceEvent!=null&&attendanceEvent.createdAt==0L)
                return
            val now = Calendar.getInstance()
            now.timeInMillis = attendanceEvent!!.createdAt
            // This shows a time such as "Mon, Jan 05, 09:30 AM".
            val timeStamp = DateTimeUtils.formatWithPattern(attendanceEvent.createdAt, "EEE, MMM dd, hh:mm a")
            checkInTimeText?.setText(timeStamp)
            runTimer(attendanceEvent.createdAt)
        }
    }


    override fun onClick(v: View?) {
        val id = v?.id
        if (id == ResourceIds.clock_out_layout) {
            clockOut()
        }
    }

    /**
     * Restarts a timer that detaching removed; removing it first keeps it from being posted twice.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        timerRunnable?.let {
            handler.removeCallbacks(it)
            handler.post(it)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the self-reposting loop so it doesn't keep updating a detached view.
        timerRunnable?.let { handler.removeCallbacks(it) }
        super.onDetachedFromWindow()
    }

    /**
     * Called with the latest attendance event, or with null when there is none or it couldn't be
     * read.
     */
    interface HomeTimeDataListener {
        fun onTimeCacheDataSuccess(attendanceEvent: AttendanceEvent?)
    }
}
