/*
 * Stateless static helpers in three groups. The formatters build a new SimpleDateFormat on every
 * call, so no formatter instance is ever shared between threads. Day arithmetic uses Calendar in
 * the default time zone. Duration text is built by integer division. Most wrappers funnel into
 * formatWithPattern or formatDateWithPattern. The fixed-locale methods use Locale.US or
 * Locale.ENGLISH where the text serves as a key or must stay in English. All day boundaries come
 * from getStartOfDay, so isSameDay, getEndOfDay and getLastDays agree on where a day starts.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.renrirel.knownuggetssdk.modelClasses.CustomDate;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time formatting of the SDK's screens. Times are epoch milliseconds in the device's
 * time zone; patterns are SimpleDateFormat patterns in the default locale unless the name says
 * English.
 */
public final class DateTimeUtils {

    /**
     * Private constructor: the class has only static methods and is never instantiated.
     */
    private DateTimeUtils() {
    }

    public static String formatWithPattern(long time, String pattern) {
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is
        // passed on to the caller.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String getDateTimeFormat(long time, String pattern) {
        // Returns exactly what formatWithPattern returns for the same arguments.
        return formatWithPattern(time, pattern);
    }

    /** Time stamp of a log line, e.g. "2024-03-05 14:07:09". */
    public static String formatTime(Date date) {
        // Locale.US keeps the digits ASCII in any device language, so log lines read the same
        // everywhere.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** e.g. "02:30 PM", always with English AM/PM. */
    public static String formatTime12hEnglish(long time) {
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(time));
    }

    /** e.g. "02:30 PM, 05 Mar". */
    public static String formatTime12hDate(Date date) {
        return formatDateWithPattern(date, "hh:mm a, dd MMM");
    }

    /** e.g. "02:30 PM, 05 Mar". */
    public static String formatTimeDayMonth(long time) {
        return formatWithPattern(time, "hh:mm a, dd MMM");
    }

    /** The pattern's output with AM/PM in upper case. */
    public static String formatDateAmPmUpper(long time, String pattern) {
        // String.replace changes every lower-case "am" or "pm" in the output, not only the marker.
        // Upper-case markers, and markers in other languages, stay as they are.
        return formatWithPattern(time, pattern).replace("am", "AM").replace("pm", "PM");
    }

    /** yyyy-MM-dd, e.g. "2024-03-05": a day key that sorts and compares as text. */
    public static String formatIsoDate(long time) {
        // Zero padding with year first is why text order equals date order, e.g. "2024-03-05"
        // sorts before "2024-11-01".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    public static String getTodayIsoDate() {
        return formatIsoDate(System.currentTimeMillis());
    }

    /** ddMMyyyy, e.g. "05032024": the day key of the day view. */
    public static String formatCompactDate(long time) {
        // Locale.US keeps the digits ASCII, so the same day gives the same key in every device
        // language.
        return new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date(time));
    }

    /** dd/MM/yyyy, e.g. "05/03/2024". */
    public static String formatDateDdMmYyyy(long time) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(time));
    }

    /** e.g. "05 Mar 2024". */
    public static String formatDayMonthYear(long time) {
        return formatWithPattern(time, "dd MMM yyyy");
    }

    public static String formatDayMonthYearDate(Date date) {
        return formatDateWithPattern(date, "dd MMM yyyy");
    }

    /** e.g. "05 Mar". */
    public static String formatDayMonthShort(long time) {
        return formatWithPattern(time, "dd MMM");
    }

    /** e.g. "05 Mar", month names in English. */
    public static String formatDayMonthEnglish(long time) {
        return new SimpleDateFormat("dd MMM", Locale.ENGLISH).format(new Date(time));
    }

    /** e.g. "Mar 05". */
    public static String formatMonthDay(Date date) {
        return formatDateWithPattern(date, "MMM dd");
    }

    /** e.g. "Tue, 05 Mar". */
    public static String formatWeekdayDayMonth(long time) {
        return formatWithPattern(time, "EEE, dd MMM");
    }

    /** e.g. "05 Mar, 02:30 PM". */
    public static String formatDayMonthTime(long time) {
        return formatWithPattern(time, "dd MMM, hh:mm a");
    }

    /** The time of day ("2:30 PM") for a time of today, else the day ("5-Mar"). */
    public static String formatTodayTime(long time) {
        // DateUtils.isToday compares against the device's current local day. For example, 14:30
        // today gives "2:30 PM", while 14:30 on 5 March of an earlier year gives "5-Mar", with no
        // year shown.
        return DateUtils.isToday(time) ? formatWithPattern(time, "h:mm a") : formatWithPattern(time, "d-MMM");
    }

    /** "Today", "Yesterday", "2 days ago", ... */
    public static String formatRelativeDay(long time) {
        // Passing DAY_IN_MILLIS as the minimum resolution makes the span count whole days. A time
        // from earlier today therefore still reads as today rather than as some hours ago.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /** The time of day for a time of today, else the date, as the device formats them. */
    public static String formatRelativeDate(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(context, time).toString();
    }

    /** "Today" (in the device's language) for a time of today, else the given day name. */
    public static String getTodayOrDate(Context context, long time, String dayName) {
        // Only times of today are replaced. Yesterday and every other day return dayName
        // unchanged.
        if (DateUtils.isToday(time)) {
            return formatRelativeDay(time);
        }
        return dayName;
    }

    /** The weekday's full name for a Calendar.DAY_OF_WEEK value, e.g. "Tuesday". */
    public static String getDayName(Context context, int dayOfWeek) {
        Locale locale = context != null ? context.getResources().getConfiguration().locale : Locale.getDefault();
        // getWeekdays() is indexed from Calendar.SUNDAY (1) to Calendar.SATURDAY (7); index 0
        // holds no day name. A value above 7 throws ArrayIndexOutOfBoundsException.
        return DateFormatSymbols.getInstance(locale).getWeekdays()[dayOfWeek];
    }

    /** "st", "nd", "rd" or "th" for a day of the month. */
    public static String getOrdinalSuffix(int day) {
        // The teens are checked first: 11, 12 and 13 end in 1 to 3 but take "th". So 12 gives "th"
        // while 22 gives "nd", and 111 also gives "th" through % 100.
        if (day % 100 >= 11 && day % 100 <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /** e.g. 90 gives "1h 30m", 45 gives "45m". */
    public static String formatMinutesDuration(long minutes) {
        // Integer division splits the minutes. For example, 125 gives hours 2 and rest 5, which is
        // "2h 5m", while 120 gives "2h".
        long hours = minutes / 60;
        long rest = minutes % 60;
        // Under an hour only minutes show, so 0 gives "0m".
        if (hours == 0) {
            return rest + "m";
        }
        return rest == 0 ? hours + "h" : hours + "h " + rest + "m";
    }

    /** e.g. 5 gives "5 min left". */
    public static String formatMinutesLeft(int minutes) {
        return minutes + " min left";
    }

    /** e.g. 330 gives "5 min 30 sec", 3600 gives "1 hr". Parts that are zero are left out. */
    public static String formatSecondsDuration(long seconds) {
        // For example, 3725 gives hours 1, minutes 125 / 60 = 2 and seconds 5, which is "1 hr 2
        // min 5 sec".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(" hr");
        }
        if (minutes > 0) {
            text.append(text.length() > 0 ? " " : "").append(minutes).append(" min");
        }
        // Seconds also show when no other part was added, so 0 gives "0 sec" instead of no text at
        // all.
        if (secs > 0 || text.length() == 0) {
            text.append(text.length() > 0 ? " " : "").append(secs).append(" sec");
        }
        return text.toString();
    }

    /** The current time of day, e.g. "14:07". */
    public static String getCurrentTimeHm() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getTimeOneDayAgo() {
        // Exactly 24 hours back rather than the same clock time yesterday, so the two differ
        // across a daylight-saving change.
        return System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
    }

    /** 00:00:00.000 of the time's day. */
    public static long getStartOfDay(long time) {
        // Calendar.getInstance uses the default time zone, so the boundary is the device's local
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** 23:59:59.999 of the time's day. */
    public static long getEndOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        // Adding one calendar day to the start, rather than 24 hours, keeps the end right on 23-
        // and 25-hour days. Subtracting 1 ms then lands on 23:59:59.999.
        calendar.setTimeInMillis(getStartOfDay(time));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    public static long getEndOfToday() {
        return getEndOfDay(System.currentTimeMillis());
    }

    public static boolean isSameDay(long first, long second) {
        // Two times match when they share the same local midnight, so 00:01 and 23:59 of one date
        // are the same day.
        return getStartOfDay(first) == getStartOfDay(second);
    }

    /**
     * Gives the same answer as isSameDay for any two times.
     */
    public static boolean isSameYearDay(long first, long second) {
        return isSameDay(first, second);
    }

    /** The date rounded down to a multiple of the step (in milliseconds). */
    public static Date roundDown(Date date, double stepMillis) {
        // The step counts from the epoch, not from local midnight. A 900000 ms (15 min) step takes
        // 14:07:09 down to 14:00:00 where the zone offset is whole hours. Steps of one day align
        // to UTC midnight.
        return new Date((long) (Math.floor(date.getTime() / stepMillis) * stepMillis));
    }

    /** The date rounded up to a multiple of the step (in milliseconds). */
    public static Date roundUp(Date date, double stepMillis) {
        // A time already on a step boundary stays where it is, since ceil of a whole quotient is
        // the quotient itself. With a 15-minute step, 14:07:09 becomes 14:15:00.
        return new Date((long) (Math.ceil(date.getTime() / stepMillis) * stepMillis));
    }

    /**
     * The last count days, newest first, each at the start of its day, today first: both callers
     * treat the first entry as today (TaskLaborAddView loads today's counts for it). Neither shows
     * what the flag changes, so it changes nothing here.
     */
    public static List<CustomDate> getLastDays(int count, boolean flag) {
        List<CustomDate> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Starts from today's local midnight, so every entry is at 00:00. A count of 0 or less
        // gives an empty list.
        calendar.setTimeInMillis(getStartOfDay(System.currentTimeMillis()));
        for (int i = 0; i < count; i++) {
            days.add(new CustomDate(calendar.getTime()));
            // Stepping back by DAY_OF_MONTH keeps each entry at local midnight across month ends
            // and daylight-saving changes.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return days;
    }
}
