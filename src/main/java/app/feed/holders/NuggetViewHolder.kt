/*
 * Binds a feed item's nugget onto a list row: after the base bind, it fills a deadline label, a
 * progress label and an external-id label, then calls bindBubble. Each helper reads only
 * feed?.nugget, so a null feed or nugget falls back to neutral defaults instead of failing. The
 * deadline label's colours depend on whether the deadline is today, on an earlier day or on a
 * later day, and on whether progress is "completed". bindDate is overridden to do nothing, so the
 * row shows the deadline in place of a date.
 */
package app.feed.holders

import android.graphics.Color
import android.view.View
import android.widget.TextView
import adapters2.FeedAdapter
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.StringIds
import com.renrirel.knownuggetssdk.modelClasses.feed.Feed
import com.renrirel.knownuggetssdk.utils.DateTimeUtils
import java.util.Calendar
import java.util.Date

class NuggetViewHolder(itemView: View, listener: FeedAdapter.FeedItemListener?) :
    IncidentFeedViewHolder(itemView, false, listener) {

    /**
     * The three labels are looked up once per holder and reused when the row is recycled, so each
     * bind helper sets every property it touches on every path to avoid leftovers from a previous
     * item.
     */
    private val deadlineView = itemView.findViewById<TextView>(ResourceIds.deadline)
    private val progressView = itemView.findViewById<TextView>(ResourceIds.progress)
    private val extIdView = itemView.findViewById<TextView>(ResourceIds.extId)

    /**
     * Clears the deadline text and uses neutral colours when there is no deadline (0 or no nugget).
     */
    private fun bindDeadline(feed: Feed?) {
        val nuggetDue = feed?.nugget?.deadline
        if (nuggetDue != null && nuggetDue > 0) {
            // Both calendars use the device's default time zone, so "today" is the local day, and
            // a match needs the same YEAR and DAY_OF_YEAR.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = nuggetDue
            val todayCal = Calendar.getInstance()
            // Deadline falls on the current day
            if (todayCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                // A completed nugget due today gets the neutral black-on-grey look instead of an
                // alert colour.
                if (feed?.nugget?.progress.equals("completed", true)) {
                    deadlineView.setTextColor(Color.parseColor("#000000"))
                    deadlineView.setBackgroundColor(Color.parseColor("#EFEFEF"))
                } else {
                    deadlineView.setTextColor(Color.parseColor("#FFFFFF"))
                    // Compares against the current instant, not midnight: for a deadline at 17:00
                    // today, a bind at 10:00 gives orange and one at 18:00 gives red.
                    if (nuggetDue > todayCal.timeInMillis) {
                        deadlineView.setBackgroundColor(Color.parseColor("#FF861F"))      // Light orange for "due today"
                    } else {
                        deadlineView.setBackgroundColor(Color.parseColor("#EF5350"))      // Red for "overdue"
                    }
                }
                // Same-day deadlines show a 12-hour time with date; other days use the
                // weekday-and-date pattern below.
                deadlineView.text = feed?.nugget?.let {
                    DateTimeUtils.formatTime12hDate(
                        Date(it.deadline)
                    ).toString()
                }
            } else {
                // Earlier days are overdue and shown in red unless completed.
                if (nuggetDue < todayCal.timeInMillis) {
                    if (feed?.nugget?.progress.equals("completed", true)) {
                        deadlineView.setTextColor(Color.parseColor("#000000"))
                        deadlineView.setBackgroundColor(Color.parseColor("#EFEFEF"))
                    } else {
                        deadlineView.setTextColor(Color.parseColor("#FFFFFF"))
                        deadlineView.setBackgroundColor(Color.parseColor("#EF5350"))
                    }
                    deadlineView.text = feed?.nugget?.let {
                        DateTimeUtils.formatDateWithPattern(
                            Date(it.deadline),
                            "EEE, dd-MMM-yyyy"
                        ).toString()
                    }
                } else {
                    // Deadlines on a later day stay neutral whatever the progress.
                    deadlineView.setBackgroundColor(Color.parseColor("#EFEFEF"))
                    deadlineView.setTextColor(Color.parseColor("#000000"))
                    deadlineView.text = feed?.nugget?.let {
                        DateTimeUtils.formatDateWithPattern(
                            Date(it.deadline),
                            "EEE, dd-MMM-yyyy"
                        ).toString()
                    }
                }
            }
        } else {
            deadlineView.setTextColor(Color.parseColor("#000000"))
            deadlineView.setBackgroundColor(Color.parseColor("#EFEFEF"))
            deadlineView.text = null
        }
    }

    /**
     * Matches progress case-insensitively: known values get fixed colours and localized labels,
     * any other value is shown verbatim in the default colour, and null or empty reads as not
     * started.
     */
    private fun bindProgress(feed: Feed?) {
        val progress = feed?.nugget?.progress
        if (!progress.isNullOrEmpty()) {
            if (progress.equals("completed", true)) {
                progressView.setTextColor(Color.parseColor("#0ebf75"))
                // Shows the progress string as received, so its casing, such as "COMPLETED",
                // reaches the screen unchanged.
                progressView.text = progress.toString()
            } else if (progress.equals("inprogress", true)) {
                progressView.setTextColor(Color.parseColor("#0263bd"))
                progressView.text = context.getString(StringIds.inProgress)
            } else if (progress.equals("notstarted", true)) {
                progressView.setTextColor(Color.parseColor("#222c2a"))
                progressView.text = context.getString(StringIds.notStarted)
            } else {
                progressView.setTextColor(context.resources.getColor(ColorIds.defaultProgress))
                progressView.text = progress
            }
        } else {
            progressView.setTextColor(context.resources.getColor(ColorIds.defaultProgress))
            progressView.text = context.getString(StringIds.notStarted)
        }
    }

    private fun bindExtId(feed: Feed?) {
        val extId = feed?.nugget?.extId
        // A null or empty extId hides the view.
        if (extId != null) {
            if (feed?.nugget?.extId != "") {
                extIdView.visibility = View.VISIBLE
                extIdView.text = feed?.nugget?.extId
            } else {
                extIdView.visibility = View.GONE
            }
        } else {
            extIdView.visibility = View.GONE
        }
    }

    /**
     * super.bind runs first, so the nugget-specific views below are set after the base binding.
     */
    override fun bind(feed: Feed?) {
        super.bind(feed)
        bindDeadline(feed)
        bindProgress(feed)
        bindExtId(feed)
        bindBubble(feed)
    }

    override fun bindDate(feed: Feed?) {
        // Intentionally empty: the deadline is shown instead of the date
    }
}
