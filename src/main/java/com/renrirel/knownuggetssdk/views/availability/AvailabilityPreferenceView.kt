/*
 * Shows one availability entry taken from the hosting Activity's intent extras and lets the user
 * delete it. On construction it inflates its layout, looks up the child views, reads the
 * "availabilityItem" map, fills in the date, time, status, notes and repeat rows, and then wires
 * the delete and back icons. The delete dialog and its request callbacks use eventId,
 * startTimeMillis and isRepeating, which only bindAvailability sets, so binding runs before the
 * listeners are attached. The Context must be an Activity, because both reading the extras and
 * closing the screen go through the activity getter.
 */
package com.renrirel.knownuggetssdk.views.availability

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.renrirel.knownuggetssdk.R
import com.renrirel.knownuggetssdk.utils.AlertDialogHelper
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import com.renrirel.knownuggetssdk.utils.NetworkUtils
import java.util.Date
import java.util.Locale

/**
 * Each of the three constructors forwards to initView, so the view binds the same way whether it
 * is created in code or inflated from XML, with or without a style attribute.
 */
class AvailabilityPreferenceView : RelativeLayout {

    private lateinit var tvDate: TextView
    private lateinit var tvAvailabilityStatus: TextView
    private lateinit var tvUnAvailabilityStatus: TextView

    private lateinit var tvTime: TextView
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var tvRepeatStatus: TextView
    private lateinit var tvStartOn: TextView
    private lateinit var tvRepeatDayStartsOn: TextView
    private lateinit var tvEndOn: TextView
    private lateinit var tvRepeatEndTime: TextView
    private lateinit var rlNotes: RelativeLayout
    private lateinit var tvNotes: TextView
    private lateinit var ivDelete: ImageView
    /**
     * Unlike the other views this one is nullable and is only touched through a safe call, so a
     * layout without this id simply leaves the back icon unbound.
     */
    private var ivBack: ImageView? = null

    /**
     * Set to true only when the map holds a String "repeatType". It picks the dialog's message and
     * third label, and decides whether the second button sends the occurrence start time.
     */
    private var isRepeating: Boolean = false

    /**
     * initView replaces this with the intent extra. It becomes null when the extra is missing or
     * is not a HashMap, and then bindAvailability does nothing and every row keeps its layout
     * default.
     */
    private var availabilityItem: HashMap<String, Any>? = HashMap()
    /**
     * Stays empty when the map has no String "eventId", and the delete requests are sent with
     * whatever value it holds.
     */
    private var eventId: String = ""
    /**
     * Holds 0L until a Long "startTime" is read, so a repeating entry without one sends 0L, the
     * same value non-repeating entries send.
     */
    private var startTimeMillis: Long = 0L

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private fun initView(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.ka_sdk_view_preference_availability, this, true)
        bindViews(view)

        // The safe cast only checks that the extra is a HashMap, not the types of its keys or
        // values. That is why bindAvailability tests each value with "is" before casting it.
        availabilityItem = activity.intent?.extras?.get("availabilityItem") as? HashMap<String, Any>
        bindAvailability()
        bindClickListeners()
    }

    private fun bindViews(view: View) {
        tvDate = view.findViewById(R.id.tv_date)
        tvAvailabilityStatus = view.findViewById(R.id.tv_availability_status)
        tvUnAvailabilityStatus = view.findViewById(R.id.tv_un_availability_status)
        tvTime = view.findViewById(R.id.tv_time)
        tvRepeatStatus = view.findViewById(R.id.tv_repeat_status)
        tvStartOn = view.findViewById(R.id.txt_starts_on)
        tvEndOn = view.findViewById(R.id.txt_ends_on)
        tvRepeatDayStartsOn = view.findViewById(R.id.tv_repeat_day_starts_on)
        tvRepeatEndTime = view.findViewById(R.id.tv_repeat_end_time)
        rlRepeat = view.findViewById(R.id.rl_repeat)
        tvNotes = view.findViewById(R.id.tv_notes)
        rlNotes = view.findViewById(R.id.rl_notes)
        ivDelete = view.findViewById(R.id.iv_delete)
        ivBack = view.findViewById(R.id.ka_sdk_iv_back)
    }

    internal fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * A plain cast, so touching this throws ClassCastException when the view's Context is not an
     * Activity, for example a wrapped context.
     */
    internal val activity: Activity
        get() = context as Activity

    // An entry counts as all day when it runs from 00:00 to 23:59.
    private fun isAllDay(startTime: Long, endTime: Long): Boolean {
        // Zero stands for a missing time, so an entry with either time absent is never all day.
        // For example, 09:00 to 23:59 returns false because only the end matches.
        if (startTime != 0L && endTime != 0L) {
            val startDate = DateTimeUtils.formatWithPattern(startTime, "HH:mm")
            val endDate = DateTimeUtils.formatWithPattern(endTime, "HH:mm")
            if (startDate == "00:00" && endDate == "23:59") {
                return true
            }
        }
        return false
    }

    /**
     * Companion functions have no outer this, so they receive the view as an explicit argument.
     * Because they are private to the class, bindClickListeners is their only caller.
     */
    companion object {
        private fun onDeleteIconClicked(view: AvailabilityPreferenceView, clickedView: View) {
            view.showDeleteDialog()
        }

        private fun onBackIconClicked(view: AvailabilityPreferenceView, clickedView: View) {
            view.activity.finish()
        }
    }

    /**
     * The message and third button label depend on isRepeating. The first button's handler is
     * empty, so choosing it sends no request.
     */
    private fun showDeleteDialog() {
        AlertDialogHelper.showTitleMessageDialog(
            context,
            R.string.delete_availability,
            false,
            if (isRepeating) R.string.delete_repeating_availability_message else R.string.delete_availability_message,
            false,
            R.string.delete_dialog_first_button,
            !isRepeating,
            R.string.delete_dialog_second_button,
            if (isRepeating) R.string.delete_dialog_third_button_repeating else R.string.delete_dialog_third_button,
            true,
            object : AlertDialogHelper.ThreeButtonListener {
                override fun onFirstBtnClicked() {

                }

                override fun onSecondBtnClicked() {
                    // Without a connection the callback shows a toast and returns before any
                    // request, so nothing is deleted.
                    if (!NetworkUtils.isOnWifiOrMobile(context)) {
                        Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
                        return
                    }
                    // This progress toast appears before the request. The result toast arrives
                    // later from the listener.
                    showToast(context.getString(R.string.deleting_availability))
                    // Repeating entries pass the start time of this occurrence, others pass 0.
                    AvailabilityHelper.requestDeleteAvailability(context, eventId, if (isRepeating) startTimeMillis else 0L, object: AvailabilityCreatePreferenceView.AvailabilityRPClistener{
                        override fun onRPCdbFail() {
                            showToast(context.getString(R.string.delete_availability_failed))
                        }

                        // When isSuccess is false nothing is shown, and the screen stays open. On
                        // success the toast is followed by onBackPressed, which leaves this
                        // screen.
                        override fun onRPCresponse(isSuccess: Boolean, responseMap: HashMap<String, Any>) {
                            if (isSuccess) {
                                showToast(context.getString(R.string.availability_deleted))
                                activity.onBackPressed()
                            }
                        }

                    })
                }

                // Always passes 0L, whatever isRepeating is, so unlike the second button it never
                // names a single occurrence. It also shows no progress toast.
                override fun onThirdBtnClicked() {
                    if (!NetworkUtils.isOnWifiOrMobile(context)) {
                        Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
                        return
                    }
                    AvailabilityHelper.requestDeleteAvailability(context, eventId, 0L, object: AvailabilityCreatePreferenceView.AvailabilityRPClistener{
                        override fun onRPCdbFail() {
                            showToast(context.getString(R.string.delete_availability_failed))
                        }

                        override fun onRPCresponse(isSuccess: Boolean, responseMap: HashMap<String, Any>) {
                            if (isSuccess) {
                                showToast(context.getString(R.string.availability_deleted))
                                activity.onBackPressed()
                            }
                        }

                    })
                }
            }
        )
    }

    private fun bindClickListeners() {
        ivDelete.setOnClickListener { view -> onDeleteIconClicked(this, view) }
        ivBack?.setOnClickListener { view -> onBackIconClicked(this, view) }
    }

    /**
     * Each key is used only when present and of the expected runtime type. A value stored as an
     * Int instead of a Long, for example, fails the "is Long" test and is skipped like a missing
     * key, leaving that row at its layout default.
     */
    private fun bindAvailability() {
        availabilityItem?.let { availabilityItem ->

            if (availabilityItem.containsKey("notes") && availabilityItem["notes"] is String) {
                val notes = availabilityItem["notes"] as String
                // An empty note hides the notes row exactly as a missing one does.
                if (notes.isNotEmpty()) {
                    tvNotes.text = notes
                } else {
                    rlNotes.visibility = View.GONE
                }
            } else {
                rlNotes.visibility = View.GONE
            }

            var startTime = 0L
            if (availabilityItem.containsKey("startTime") && availabilityItem["startTime"] is Long) {
                startTime = availabilityItem["startTime"] as Long
                val currentTime = Date().time
                // The icon is compared against DateTimeUtils.getStartOfDay(startTime). If that is
                // midnight of the entry's day, an entry today at 18:00 viewed at 09:00 hides the
                // icon, so only entries on later days can be deleted. Without a startTime the
                // icon's visibility is left as the layout sets it.
                if (currentTime >= DateTimeUtils.getStartOfDay(startTime)) {
                    ivDelete.visibility = View.GONE
                } else {
                    ivDelete.visibility = View.VISIBLE
                }
                startTimeMillis = startTime
                tvDate.text = DateTimeUtils.formatWithPattern(startTime, "EEEE, dd MMMM yyy")
            }
            var endTime = 0L
            if (availabilityItem.containsKey("endTime") && availabilityItem["endTime"] is Long) {
                endTime = availabilityItem["endTime"] as Long
            }
            // If either time is missing, the time row keeps its layout text.
            if (startTime != 0L && endTime != 0L) {
                if (isAllDay(startTime, endTime)) {
                    tvTime.text = context.getString(R.string.all_day)
                } else {
                    // Produces 12-hour times with an AM/PM marker, e.g. "09:00 AM - 05:30 PM".
                    val s = DateTimeUtils.formatWithPattern(startTime, "hh:mm a") + " - " + DateTimeUtils.formatWithPattern(endTime, "hh:mm a")
                    tvTime.text = s
                }
            }
            if (availabilityItem.containsKey("eventId") && availabilityItem["eventId"] is String) {
                eventId = availabilityItem["eventId"] as String
            }

            // When "isAvailable" is absent or not a Boolean, neither status label is touched.
            if (availabilityItem.containsKey("isAvailable") && availabilityItem["isAvailable"] is Boolean) {
                val isAvailable = availabilityItem["isAvailable"] as Boolean
                when {
                    isAvailable -> {
                        tvUnAvailabilityStatus.visibility = View.GONE
                        tvAvailabilityStatus.visibility = View.VISIBLE
                    }
                    else -> {
                        tvUnAvailabilityStatus.visibility = View.VISIBLE
                        tvAvailabilityStatus.visibility = View.GONE
                    }
                }
            }
            when {
                // The only test for a repeating entry is that "repeatType" is a String.
                // "repeatStart" and "repeatEnd" are each optional inside this branch.
                availabilityItem.containsKey("repeatType") && availabilityItem["repeatType"] is String -> {
                    if (availabilityItem.containsKey("repeatStart") && availabilityItem["repeatStart"] is Long) {
                        val repeatStart = availabilityItem["repeatStart"] as Long
                        if (rlRepeat.visibility == View.VISIBLE) {

                        }
                        // "EEEE" gives the full weekday name, such as "Monday", for the day the
                        // repetition starts.
                        val s = DateTimeUtils.formatWithPattern(repeatStart, "EEEE")
                        tvRepeatDayStartsOn.text = s

                    }
                    isRepeating = true
                    if (availabilityItem.containsKey("repeatType") &&
                            availabilityItem["repeatType"] is String) {
                        // Lowercasing with Locale.ENGLISH makes "WEEKLY" or "Weekly" match and
                        // avoids device-locale case rules. An unknown type such as "monthly"
                        // yields empty text while the row stays visible.
                        val repeatType = (availabilityItem["repeatType"] as String).lowercase(Locale.ENGLISH)
                        val repeatText = when (repeatType) {
                            "daily" -> context.getString(R.string.daily)
                            "weekly" -> context.getString(R.string.weekly)
                            "biweekly" -> context.getString(R.string.biweekly)
                            else -> ""
                        }
                        tvRepeatStatus.visibility = View.VISIBLE
                        tvRepeatStatus.text = repeatText
                    } else {
                        tvRepeatStatus.visibility = View.GONE
                    }
                    if (availabilityItem.containsKey("repeatEnd") && availabilityItem["repeatEnd"] is Long) {
                        val repeatEnd = availabilityItem["repeatEnd"] as Long
                        // Pattern gives weekday, day of month, month and year, as in "Friday, 31 October 2025".
                        val s = DateTimeUtils.formatWithPattern(repeatEnd, "EEEE, dd MMMM yyy")
                        tvRepeatEndTime.text = s
                    }
                }
                else -> {
                    // For a non-repeating entry, the start and end labels and their values are
                    // hidden, and the status row reads "does not repeat". isRepeating stays false,
                    // so the dialog uses the single-entry texts.
                    tvStartOn.visibility = View.GONE
                    tvEndOn.visibility = View.GONE
                    tvRepeatDayStartsOn.visibility = View.GONE
                    tvRepeatEndTime.visibility = View.GONE
                    tvRepeatStatus.visibility = View.VISIBLE
                    tvRepeatStatus.text = context.getString(R.string.does_not_repeat)
                }
            }
        }
    }
}
