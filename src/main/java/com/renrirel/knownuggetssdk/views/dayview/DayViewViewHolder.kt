/*
 * Renders one RecyclerView row for a DayViewFeed entry in one of four time-dependent states:
 * responded, expired, reminded or due. bind fills the fixed texts. showState then resets every
 * view a previous binding may have changed and picks one state renderer by comparing respId, expAt
 * and remAt with the clock. The due and reminded renderers can start a countdown in tvTimeBalance
 * that reposts itself on the main looper every second or minute. Before each tick, isStillCurrent
 * checks whether the stored entry has crossed remAt or expAt; if it has, the row is rebound
 * instead. destroyHandler cancels the pending refresh.
 */
package com.renrirel.knownuggetssdk.views.dayview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrirel.knownuggetssdk.ColorIds
import com.renrirel.knownuggetssdk.DrawableIds
import com.renrirel.knownuggetssdk.ResourceIds
import com.renrirel.knownuggetssdk.ViewIds
import com.renrirel.knownuggetssdk.utils.formatAmPm
import com.renrirel.knownuggetssdk.utils.formatDayMonthEnglish
import com.renrirel.knownuggetssdk.utils.formatDayNumber
import com.renrirel.knownuggetssdk.utils.formatHourOptionalMinutes
import com.renrirel.knownuggetssdk.utils.formatMonthShort
import com.renrirel.knownuggetssdk.utils.formatTime12h
import com.renrirel.knownuggetssdk.utils.getTodayOrDate
import com.renrirel.knownuggetssdk.utils.isSameYearDay
import com.renrirel.knownuggetssdk.utils.isToday
import app.databinding.DetailLayoutBinding
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.TimeUnit

/**
 * Holds one binding and the listener passed in; when the listener is null, row clicks in the
 * responded and reminded states do nothing.
 */
class DayViewViewHolder(
    private val itemDayViewBinding: DetailLayoutBinding,
    val context: Context,
    val itemClickedListener: DayViewAdapter.ItemClickedListener?
) : RecyclerView.ViewHolder(itemDayViewBinding.root) {

    /**
     * Last entry passed to bind; isStillCurrent reads it to re-render the row once a deadline
     * passes, and while it is null every tick counts as current.
     */
    var dayViewData: DayViewFeed? = null
    /**
     * Handler and runnable of the most recently scheduled countdown refresh; each scheduleRefresh
     * call replaces both, and destroyHandler uses them to cancel the pending post.
     */
    var handler: Handler? = null
    var runnable: Runnable? = null

    /**
     * Stores the entry first so a later countdown tick can rebind it, then sets the name and the
     * remAt hour and am/pm texts before the state, role badge and location.
     */
    fun bind(dayViewFeed: DayViewFeed) {
        this.dayViewData = dayViewFeed
        itemDayViewBinding.dateText.text = dayViewFeed.name
        itemDayViewBinding.tvStartTime.text = dayViewFeed.remAt.formatHourOptionalMinutes()
        itemDayViewBinding.tvEndTime.text = dayViewFeed.remAt.formatAmPm()
        showState(dayViewFeed)
        showRole(dayViewFeed.role)
        showLocation(dayViewFeed)
    }

    private fun showLocation(dayViewData: DayViewFeed) {
        // A null or empty loc hides the whole middle layout rather than showing an empty label.
        if (dayViewData.loc.isNullOrEmpty()) {
            itemDayViewBinding.middleLayout.visibility = View.GONE
        } else {
            itemDayViewBinding.middleLayout.visibility = View.VISIBLE
            itemDayViewBinding.statusText.text = dayViewData.loc
        }
    }

    private fun showRole(role: String) {
        // Because the binding is reused across entries, the else branch is needed to hide a badge
        // left visible by an earlier entry with a role.
        if (role.isNotEmpty()) {
            itemDayViewBinding.badgeText.text = role
            itemDayViewBinding.badgeText.visibility = View.VISIBLE
        } else {
            itemDayViewBinding.badgeText.visibility = View.GONE
        }
    }

    private fun showState(dayViewData: DayViewFeed) {
        // Runs before every state so a recycled row does not keep the countdown, avatar, dimming,
        // fonts or click handling of the entry it showed before.
        resetViews()
        // A non-empty respId takes priority over all time checks, so a responded entry stays
        // responded even after expAt. Otherwise expiry is checked before remAt: with now = 100,
        // remAt = 50 and expAt = 80 the row shows expired; with expAt = 120 it shows reminded;
        // with remAt = 150 it shows due.
        if (!dayViewData.respId.isNullOrEmpty()) {
            showRespondedState(dayViewData)
        } else {
            if (System.currentTimeMillis() > dayViewData.expAt) {
                showExpiredState(dayViewData)
            } else if (System.currentTimeMillis() > dayViewData.remAt) {
                showRemindedState(dayViewData)
            } else {
                showDueState(dayViewData, false)
            }
        }
    }

    private fun showRespondedState(dayViewData: DayViewFeed) {
        // Any exception thrown by the steps below is caught and ignored, so the views set before
        // the failing step keep their values.
        try {
            itemDayViewBinding.rightIcon.setBackgroundResource(DrawableIds.respondedIconBackground)
            itemDayViewBinding.avatarImage.visibility = View.VISIBLE
            itemDayViewBinding.avatarImage.setImageResource(DrawableIds.respondedIcon)
            itemDayViewBinding.subtitleText.setText(ResourceIds.respondedStatus)
            itemDayViewBinding.subtitleText.setTextColor(ContextCompat.getColor(context, ColorIds.respondedText))
            // In right-to-left layouts only the responder's name is shown, without the English
            // "by" prefix.
            if (isRtl()) {
                itemDayViewBinding.titleText.text = dayViewData.respUsr
            } else {
                itemDayViewBinding.titleText.text = "by ${dayViewData.respUsr}"
            }
            // Only this state and the reminded state set a click listener; resetViews clears it
            // for the others.
            itemDayViewBinding.topLayout.setOnClickListener { view ->
                itemClickedListener?.onItemClicked(
                    dayViewData
                )
            }
            // The reminder and expiry date columns appear when either remAt or expAt falls on a
            // different day from currentDay; when both fall on currentDay the footer stays visible
            // instead.
            if (!dayViewData.currentDay.isSameYearDay(dayViewData.expAt) || !dayViewData.currentDay.isSameYearDay(
                    dayViewData.remAt
                )
            ) {
                itemDayViewBinding.bottomLayout.visibility = View.VISIBLE
                itemDayViewBinding.footerLayout.visibility = View.GONE
                itemDayViewBinding.tvRemTime.text = dayViewData.remAt.formatDayNumber()
                setFont(itemDayViewBinding.tvRemTime, ViewIds.primaryFont)
                itemDayViewBinding.tagText.text = dayViewData.remAt.formatMonthShort()
                itemDayViewBinding.tvExpTime.text = dayViewData.expAt.formatDayNumber()
                setFont(itemDayViewBinding.tvExpTime, ViewIds.primaryFont)
                itemDayViewBinding.priceText.text = dayViewData.expAt.formatMonthShort()
            }
        } catch (e: Exception) {

        }
    }

    private fun isRtl(): Boolean {
        val configuration = context.resources.configuration
        return configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Renders an entry whose remAt is still ahead. isFromRemindedState is true when
     * showRemindedState delegates here, and it forces the date columns on.
     */
    private fun showDueState(dayViewData: DayViewFeed, isFromRemindedState: Boolean) {
        itemDayViewBinding.rightIcon.setBackgroundResource(DrawableIds.dueIconBackground)
        itemDayViewBinding.tvTimeBalance.visibility = View.VISIBLE
        itemDayViewBinding.tvTimeBalance.setBackgroundResource(DrawableIds.dueTimeBalanceBackground)
        itemDayViewBinding.subtitleText.visibility = View.GONE
        // This title is set only when remAt is today; the branches below may overwrite it.
        if (dayViewData.remAt.isToday()) {
            itemDayViewBinding.titleText.text =
                context.getString(ResourceIds.remindLabel) + " in"
        }
        // The countdown to remAt starts only when getTodayOrDate returns exactly the todayLabel
        // string; any other result dims the icon and shows the expiry time or date instead.
        if (getTodayOrDate(context, dayViewData.currentDay, dayViewData.remAt.formatDayMonthEnglish()) == context
                .getString(ResourceIds.todayLabel)
        ) {
            // Passing true makes updateCountdown write its text into tvTimeBalance.
            updateCountdown(dayViewData.remAt, true)
        } else {
            itemDayViewBinding.rightIcon.apply {
                alpha = 0.3f
            }
            itemDayViewBinding.tvTimeBalance.apply {
                alpha = 0.9f
            }
            itemDayViewBinding.titleText.text = context.getString(ResourceIds.expiryLabel) + " by"
            // An expiry on the same day as currentDay shows a 12-hour time; any other day shows
            // day and month.
            if (dayViewData.currentDay.isSameYearDay(dayViewData.expAt)) {
                itemDayViewBinding.tvTimeBalance.text = dayViewData.expAt.formatTime12h()
            } else {
                itemDayViewBinding.tvTimeBalance.text = dayViewData.expAt.formatDayMonthEnglish()
            }
        }

        // A due entry whose remAt is on currentDay needs no date columns, so it keeps the title
        // and countdown set above.
        if (!isFromRemindedState && dayViewData.currentDay.isSameYearDay(dayViewData.remAt)) {
            return
        }

        // From here the date columns replace the footer, and the title and tvTimeBalance are set
        // again to the expiry text, replacing any text written above.
        itemDayViewBinding.bottomLayout.visibility = View.VISIBLE
        itemDayViewBinding.footerLayout.visibility = View.GONE
        itemDayViewBinding.tvRemTime.text = dayViewData.remAt.formatDayNumber()
        setFont(itemDayViewBinding.tvRemTime, ViewIds.primaryFont)
        itemDayViewBinding.tagText.text = dayViewData.remAt.formatMonthShort()
        itemDayViewBinding.tvExpTime.text = dayViewData.expAt.formatDayNumber()
        setFont(itemDayViewBinding.tvExpTime, ViewIds.primaryFont)
        itemDayViewBinding.priceText.text = dayViewData.expAt.formatMonthShort()
        itemDayViewBinding.titleText.text = context.getString(ResourceIds.expiryLabel) + " by"

        if (dayViewData.currentDay.isSameYearDay(dayViewData.expAt)) {
            itemDayViewBinding.tvTimeBalance.text = dayViewData.expAt.formatTime12h()

        } else {
            // Here the expiry date is built from the day number and short month joined by a space,
            // rather than from formatDayMonthEnglish.
            itemDayViewBinding.tvTimeBalance.text =
                dayViewData.expAt.formatDayNumber() + " " + dayViewData.expAt.formatMonthShort()
        }
    }

    /**
     * Renders an entry whose remAt has passed but whose expAt has not. When currentDay is not
     * today, it falls back to the due layout with the date columns forced on.
     */
    private fun showRemindedState(dayViewData: DayViewFeed) {
        if (!dayViewData.currentDay.isToday()) {
            showDueState(dayViewData, true)
            return
        }
        itemDayViewBinding.rightIcon.setBackgroundResource(ColorIds.statusBackground)
        itemDayViewBinding.leftIcon.visibility = View.VISIBLE
        itemDayViewBinding.tvTimeBalance.visibility = View.VISIBLE
        itemDayViewBinding.subtitleText.visibility = View.GONE
        itemDayViewBinding.tvTimeBalance.setBackgroundResource(DrawableIds.remindedTimeBalanceBackground)
        itemDayViewBinding.titleText.text =
            context.getString(ResourceIds.remindedLabel) + " in"
        try {
            // These switch to secondaryFont; resetViews restores primaryFont and balanceFont on
            // the next bind.
            setFont(itemDayViewBinding.tvTimeBalance, ViewIds.secondaryFont)
            setFont(itemDayViewBinding.tvStartTime, ViewIds.secondaryFont)
            setFont(itemDayViewBinding.tvEndTime, ViewIds.secondaryFont)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        itemDayViewBinding.subtitleText.setTextColor(ContextCompat.getColor(context, ColorIds.remindedText))
        itemDayViewBinding.topLayout.setOnClickListener { view ->
            itemClickedListener?.onItemClicked(
                dayViewData
            )
        }
        // Unlike the other states, this branch sets no fonts, so the date columns keep the
        // secondaryFont applied by resetViews.
        if (!dayViewData.remAt.isToday()) {
            itemDayViewBinding.bottomLayout.visibility = View.VISIBLE
            itemDayViewBinding.footerLayout.visibility = View.GONE
            itemDayViewBinding.tvRemTime.text = dayViewData.remAt.formatDayNumber()
            itemDayViewBinding.tagText.text = dayViewData.remAt.formatMonthShort()
            itemDayViewBinding.tvExpTime.text = dayViewData.expAt.formatDayNumber()
            itemDayViewBinding.priceText.text = dayViewData.expAt.formatMonthShort()
        }
        // An expiry today gets a live countdown to expAt; an expiry on a later day shows the
        // expiry date instead.
        if (dayViewData.expAt.isToday()) {
            updateCountdown(dayViewData.expAt, true)
        } else {
            itemDayViewBinding.titleText.text =
                context.getString(ResourceIds.expiryLabel) + " by"
            itemDayViewBinding.tvTimeBalance.text =
                dayViewData.expAt.formatDayNumber() + " " + dayViewData.expAt.formatMonthShort()
        }
    }

    /**
     * Renders an entry whose expAt has passed without a response; the title carries the expiry
     * time, with the "at" prefix dropped in right-to-left layouts.
     */
    private fun showExpiredState(dayViewData: DayViewFeed) {
        itemDayViewBinding.rightIcon.setBackgroundResource(DrawableIds.expiredIconBackground)
        itemDayViewBinding.avatarImage.visibility = View.VISIBLE
        itemDayViewBinding.avatarImage.setImageResource(DrawableIds.expiredIcon)
        itemDayViewBinding.subtitleText.setText(ResourceIds.expiredStatus)
        itemDayViewBinding.subtitleText.setTextColor(ContextCompat.getColor(context, ColorIds.expiredText))
        if (isRtl()) {
            itemDayViewBinding.titleText.text = dayViewData.expAt.formatTime12h()

        } else {
            itemDayViewBinding.titleText.text = "at ${dayViewData.expAt.formatTime12h()}"

        }
        // The date columns are skipped only when both remAt and expAt fall on currentDay; if
        // either differs, they replace the footer.
        if (dayViewData.currentDay.isSameYearDay(dayViewData.expAt) && dayViewData.currentDay.isSameYearDay(
                dayViewData.remAt
            )
        ) {
            return
        }
        itemDayViewBinding.bottomLayout.visibility = View.VISIBLE
        itemDayViewBinding.footerLayout.visibility = View.GONE
        itemDayViewBinding.tvRemTime.text = dayViewData.remAt.formatDayNumber()
        setFont(itemDayViewBinding.tvRemTime, ViewIds.primaryFont)
        itemDayViewBinding.tagText.text = dayViewData.remAt.formatMonthShort()
        itemDayViewBinding.tvExpTime.text = dayViewData.expAt.formatDayNumber()
        setFont(itemDayViewBinding.tvExpTime, ViewIds.primaryFont)
        itemDayViewBinding.priceText.text = dayViewData.expAt.formatMonthShort()
    }

    /**
     * Posts one refresh on a new main-looper Handler after timeToScheduleInMillis and records it
     * in handler and runnable. The runnable either rebinds the row through isStillCurrent and
     * stops, or calls updateCountdown, which schedules the next refresh, so each tick leaves
     * exactly one follow-up pending in its chain.
     */
    private fun scheduleRefresh(
        timeToScheduleInMillis: Long,
        scheduledTimeInMillis: Long,
        shouldScheduleForRemindAt: Boolean
    ) {
        handler = Handler(Looper.getMainLooper())
        val refreshRunnable = Runnable {
            if (!isStillCurrent(shouldScheduleForRemindAt)) return@Runnable

            updateCountdown(scheduledTimeInMillis, shouldScheduleForRemindAt)
        }
        runnable = refreshRunnable
        handler?.postDelayed(refreshRunnable, timeToScheduleInMillis)
    }

    /**
     * Splits the time left until scheduledTimeInMillis into whole hours, minutes and seconds, with
     * each unit subtracting the larger units already counted. For 3,725,000 ms: hours = 1, minutes
     * = 62 - 60 = 2, seconds = 3725 - 3600 - 120 = 5, giving "1 hr, 2 min" and a refresh in one
     * minute.
     */
    private fun updateCountdown(scheduledTimeInMillis: Long, shouldScheduleForRemindAt: Boolean) {
        val timeToNowInMillis = scheduledTimeInMillis - System.currentTimeMillis()
        val textStringBuilder = StringBuilder()
        val hoursRemaining = TimeUnit.MILLISECONDS.toHours(timeToNowInMillis)
        val minutesRemaining = TimeUnit.MILLISECONDS.toMinutes(timeToNowInMillis) -
            TimeUnit.HOURS.toMinutes(hoursRemaining)
        val secondsRemaining = TimeUnit.MILLISECONDS.toSeconds(timeToNowInMillis) -
            TimeUnit.HOURS.toSeconds(hoursRemaining) - TimeUnit.MINUTES.toSeconds(minutesRemaining)
        // Gives "hrs" above one hour, "hr" for exactly one and nothing for zero, each followed by
        // a comma and space so the minutes can be appended.
        fun getHoursString(hours: Long): String {
            return if (hours > 1) {
                "$hours" + " hrs" + ", "
            } else if (hours > 0) {
                "$hours" + " hr" + ", "
            } else {
                ""
            }
        }
        val hoursString = getHoursString(hoursRemaining)
        // Within the last two minutes the countdown refreshes every second
        val stillBelowOneMinute = minutesRemaining <= 2 && hoursRemaining == 0L
        // The condition holds when hours are 0 and minutes are 0, 1 or 2. So 150,000 ms (2 min 30
        // s) shows "2 min" and 95,000 ms shows "1 min 35 sec", both refreshing each second, and
        // 40,000 ms shows "40 sec".
        if (stillBelowOneMinute) {
            if (minutesRemaining != 0L) {
                if (minutesRemaining <= 1) {
                    textStringBuilder.append("$minutesRemaining" + " min")
                    textStringBuilder.append(" $secondsRemaining" + " sec")
                } else {
                    textStringBuilder.append("$minutesRemaining" + " min")
                }
                scheduleRefresh(
                    TimeUnit.SECONDS.toMillis(1),
                    scheduledTimeInMillis,
                    shouldScheduleForRemindAt
                )
            } else {
                textStringBuilder.append("$secondsRemaining" + " sec")
                scheduleRefresh(
                    TimeUnit.SECONDS.toMillis(1),
                    scheduledTimeInMillis,
                    shouldScheduleForRemindAt
                )
            }
        } else {
            // Above that range the hours prefix is joined to the minutes and seconds are dropped,
            // so the text only needs to change once a minute.
            textStringBuilder.append("$hoursString$minutesRemaining" + " min")
            scheduleRefresh(
                TimeUnit.MINUTES.toMillis(1),
                scheduledTimeInMillis,
                shouldScheduleForRemindAt
            )
        }

        val string = textStringBuilder.toString()
        // The text is applied only when the flag is true, but the refresh above is scheduled
        // either way.
        if (shouldScheduleForRemindAt) {
            itemDayViewBinding.tvTimeBalance.text = string
        }
    }

    /**
     * Any failure to load the font, such as a missing resource, is printed, and the view keeps its
     * current typeface.
     */
    private fun setFont(textView: TextView, font: Int) {
        try {
            textView.setTypeface(ResourcesCompat.getFont(context, font))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when there is no stored entry or none of the checked deadlines has passed. A
     * passed expAt always counts, while a passed remAt counts only when isForRemindAt is true. For
     * an outdated entry it calls bind, which picks the state anew and may start a new countdown,
     * and returns false so the old chain stops.
     */
    private fun isStillCurrent(isForRemindAt: Boolean): Boolean {
        val data = dayViewData ?: return true
        val now = System.currentTimeMillis()
        val isOutdated = now > data.expAt || (isForRemindAt && now > data.remAt)

        if (isOutdated) {
            bind(data)
            return false
        }
        return true
    }

    /**
     * Restores the defaults each state builds on: countdown, avatar and left icon hidden; subtitle
     * shown on statusBackground; empty title; full alpha; default fonts; footer shown instead of
     * the date columns; and no click listener. A state that needs other values sets them after
     * this call.
     */
    private fun resetViews() {
        itemDayViewBinding.tvTimeBalance.visibility = View.GONE
        itemDayViewBinding.avatarImage.visibility = View.GONE
        itemDayViewBinding.leftIcon.visibility = View.GONE
        itemDayViewBinding.subtitleText.visibility = View.VISIBLE
        itemDayViewBinding.subtitleText.setBackgroundColor(
            ContextCompat.getColor(
                context,
                ColorIds.statusBackground
            )
        )
        itemDayViewBinding.titleText.text = ""
        itemDayViewBinding.rightIcon.apply {
            alpha = 1f
        }
        itemDayViewBinding.tvTimeBalance.apply {
            alpha = 1f
        }
        try {
            setFont(itemDayViewBinding.tvTimeBalance, ViewIds.balanceFont)
            setFont(itemDayViewBinding.tvStartTime, ViewIds.primaryFont)
            setFont(itemDayViewBinding.tvEndTime, ViewIds.primaryFont)
            setFont(itemDayViewBinding.tvRemTime, ViewIds.secondaryFont)
            setFont(itemDayViewBinding.tvExpTime, ViewIds.secondaryFont)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        itemDayViewBinding.bottomLayout.visibility = View.GONE
        itemDayViewBinding.footerLayout.visibility = View.VISIBLE
        itemDayViewBinding.topLayout.setOnClickListener(null)
    }

    /**
     * Removes only the refresh stored last; since each tick reposts itself, removing it stops that
     * countdown chain. If the chain has already stopped or never started, there is nothing pending
     * to remove.
     */
    fun destroyHandler() {
        runnable?.let { handler?.removeCallbacks(it) }
    }
}
