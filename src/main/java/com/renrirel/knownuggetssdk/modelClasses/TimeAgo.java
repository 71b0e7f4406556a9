/*
 * Turns timestamps into short display strings. The three relative methods share one pattern:
 * convert a seconds timestamp to milliseconds, return null for a future or non-positive time, then
 * pick a localized phrase from the context's string resources by age band, or fall back to a
 * DateTimeUtils date pattern for older times. The remaining methods format a date, a clock time or
 * a duration directly.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import android.content.Context;

import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeAgo {
    public static final int SECOND_MILLIS = 1000;
    public static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 86,400,000 ms fits in an int, but 365 times it would not, which is why the year bound below
     * is written as 365L * DAY_MILLIS.
     */
    public static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    public static String getTimeAgo(Context context, long time) {
        // Any value below 10^12 is treated as seconds; for example, 1,600,000,000 becomes
        // 1,600,000,000,000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        // A time ahead of the clock, or one not positive after conversion, yields null, so callers
        // must handle a null string.
        if (time > now || time <= 0) {
            return null;
        }
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(ResourceIds3.justNow);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getString(ResourceIds3.oneMinuteAgo);
        } else if (diff < 50 * MINUTE_MILLIS) {
            // Integer division truncates, so a gap of 49 minutes 59 seconds gives 49, and the
            // number is joined directly before the resource text.
            return diff / MINUTE_MILLIS + context.getString(ResourceIds3.minutesAgo);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return context.getString(ResourceIds3.anHourAgo);
        } else if (diff < 24 * HOUR_MILLIS) {
            // From 90 minutes on, whole hours are shown truncated, so a 125-minute gap gives 2.
            return diff / HOUR_MILLIS + context.getString(ResourceIds3.hoursAgo);
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getString(ResourceIds3.yesterday);
        } else if (diff < 365L * DAY_MILLIS) {
            return DateTimeUtils.formatWithPattern( time, "dd-MM-yyyy");
        } else {
            return DateTimeUtils.formatWithPattern( time, "dd-MM-yyyy");
        }
    }



    public static String getTimeAgoBites(Context context, long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }
        final long diff = now - time;

        if (diff < MINUTE_MILLIS) {
            return context.getString(ResourceIds3.justNow);
        } else if (diff < DAY_MILLIS) {
            // In this variant any gap from one minute up to a day shows the event's clock time,
            // such as 3:05 PM, instead of a minute or hour count.
            return DateTimeUtils.formatWithPattern( time, "h:mm a");
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getString(ResourceIds3.yesterday);
        } else if (diff < 365L * DAY_MILLIS) {
            return DateTimeUtils.formatWithPattern( time, "dd/MM/yy");
        } else {
            return DateTimeUtils.formatWithPattern( time, "dd/MM/yy");
        }
    }

    public static String getDateTime(long time) {
        // No zone is set, so the date uses the device's default time zone and locale.
        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return dateFormat.format(calendar.getTime());
    }


    public static String getTimeAgoMonth(Context context, long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return null;
        }
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return context.getString(ResourceIds3.justNow);
        } else if (diff < 2 * MINUTE_MILLIS) {
            return context.getString(ResourceIds3.oneMinuteAgo);
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + context.getString(ResourceIds3.minutesAgo);
        } else if (diff < 90 * MINUTE_MILLIS) {
            return context.getString(ResourceIds3.anHourAgo);
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + context.getString(ResourceIds3.hoursAgo);
        } else if (diff < 48 * HOUR_MILLIS) {
            return context.getString(ResourceIds3.yesterday);
        } else if (diff < 365L * DAY_MILLIS) {
            return DateTimeUtils.formatWithPattern( time, "d-MMM");
        } else {
            return DateTimeUtils.formatWithPattern( time, "d-MMM");
        }
    }


    public static String getExactTime(long mseconds) {
        TimeZone tz = TimeZone.getDefault();
        DateFormat df = new SimpleDateFormat("hh:mma");
        df.setTimeZone(tz);
        // The hh:mma pattern gives a 12-hour time such as 03:05PM, which is lowercased to 03:05pm.
        String time = df.format(new Date(mseconds)).toLowerCase();
        return time;
    }


    /**
     * The duration is read as milliseconds and rounded. Formatting in UTC keeps any zone offset
     * out, and because only minutes and seconds are printed, 3,725,000 ms (62 minutes 5 seconds)
     * shows as 02:05.
     */
    public static String getDuration(double duration) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(tz);
        String time = df.format(new Date(Math.round(duration)));
        return time;
    }
}
