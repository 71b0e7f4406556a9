/*
 * Top-level functions with no state. Most delegate to DateTimeUtils, so the row text uses the same
 * patterns and time zone as the SDK's other screens.
 */
package com.renrirel.knownuggetssdk.utils

import android.content.Context
import android.text.format.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * Date helpers of the day planner rows (views/dayview/DayViewViewHolder), read as extensions on
 * epoch milliseconds; they format through DateTimeUtils in the device's time zone.
 */

/** e.g. "PM", always English. */
fun Long.formatAmPm(): String = SimpleDateFormat("a", Locale.ENGLISH).format(Date(this))

/** The hour, with the minutes only when they are not zero: "2" or "2:30". */
fun Long.formatHourOptionalMinutes(): String =
    DateTimeUtils.formatWithPattern(this, if (DateTimeUtils.formatWithPattern(this, "mm") == "00") "h" else "h:mm")

/** The day of the month, e.g. "05". */
fun Long.formatDayNumber(): String = DateTimeUtils.formatWithPattern(this, "dd")

/** The short month name, e.g. "Mar". */
fun Long.formatMonthShort(): String = DateTimeUtils.formatWithPattern(this, "MMM")

/** e.g. "02:30 PM". */
fun Long.formatTime12h(): String = DateTimeUtils.formatWithPattern(this, "hh:mm a")

/** e.g. "05 Mar", month names in English. */
fun Long.formatDayMonthEnglish(): String = DateTimeUtils.formatDayMonthEnglish(this)

/**
 * True when the time falls on the device's current local day.
 */
fun Long.isToday(): Boolean = DateUtils.isToday(this)

/**
 * Compares local midnights, so 00:01 and 23:59 of the same date count as one day.
 */
fun Long.isSameYearDay(other: Long): Boolean = DateTimeUtils.isSameYearDay(this, other)

/**
 * Gives the device's word for today when the time is today; otherwise it returns dayName
 * unchanged.
 */
fun getTodayOrDate(context: Context, time: Long, dayName: String): String =
    DateTimeUtils.getTodayOrDate(context, time, dayName)
