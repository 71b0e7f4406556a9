/*
 * Pins the default time zone and locale for each test, builds local instants with Calendar, and
 * checks DateTimeUtils' day bounds, date and time formats, duration strings, ordinal suffixes and
 * rounding to a step. Every expected value is built under the same pinned zone, so the assertions
 * hold wherever the tests run.
 */
package com.renrirel.knownuggetssdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class DateTimeUtilsTest {

    private TimeZone zone;
    private Locale locale;

    @Before
    public void fixZone() {
        // The previous defaults are saved for restoreZone; the TimeZone and Locale defaults are
        // JVM-wide and would otherwise leak into later tests.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // A fixed non-UTC zone makes local day bounds differ from UTC ones, so a method working in
        // UTC days would fail here.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() drops the seconds and milliseconds that getInstance takes from the current time,
        // so the result lies exactly on the minute.
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void dayBoundsAreTheLocalDay() {
        // Half past midnight sits next to the day start, where mixing zones would move the time
        // onto the previous day.
        long t = at(2024, Calendar.MARCH, 5, 0, 30);
        assertEquals(at(2024, Calendar.MARCH, 5, 0, 0), DateTimeUtils.getStartOfDay(t));
        // The end of the day is the last millisecond before the next midnight, not that midnight
        // itself.
        assertEquals(at(2024, Calendar.MARCH, 6, 0, 0) - 1, DateTimeUtils.getEndOfDay(t));
        assertTrue(DateTimeUtils.isSameDay(t, at(2024, Calendar.MARCH, 5, 23, 59)));
        assertFalse(DateTimeUtils.isSameDay(t, at(2024, Calendar.MARCH, 4, 23, 59)));
    }

    @Test
    public void dayKeysAndPatterns() {
        long t = at(2024, Calendar.MARCH, 5, 14, 7);
        assertEquals("2024-03-05", DateTimeUtils.formatIsoDate(t));
        assertEquals("05032024", DateTimeUtils.formatCompactDate(t));
        assertEquals("05/03/2024", DateTimeUtils.formatDateDdMmYyyy(t));
        assertEquals("02:07 PM", DateTimeUtils.formatTime12hEnglish(t));
        // The pattern's aa marker is expected to come out as upper-case PM.
        assertEquals("05 Mar, 02:07 PM", DateTimeUtils.formatDateAmPmUpper(t, "dd MMM, hh:mm aa"));
    }

    @Test
    public void durations() {
        // 90 minutes splits into 1 hour and 30 minutes; 120 drops the zero minute part, and 45 has
        // no hour part.
        assertEquals("1h 30m", DateTimeUtils.formatMinutesDuration(90));
        assertEquals("2h", DateTimeUtils.formatMinutesDuration(120));
        assertEquals("45m", DateTimeUtils.formatMinutesDuration(45));
        // 330 seconds is 5 minutes and 30 seconds, 3600 drops its zero parts, and 0 still gives 0
        // sec rather than an empty string.
        assertEquals("5 min 30 sec", DateTimeUtils.formatSecondsDuration(330));
        assertEquals("1 hr", DateTimeUtils.formatSecondsDuration(3600));
        assertEquals("0 sec", DateTimeUtils.formatSecondsDuration(0));
    }

    @Test
    public void ordinalSuffixKeepsTheTeens() {
        assertEquals("st", DateTimeUtils.getOrdinalSuffix(1));
        assertEquals("nd", DateTimeUtils.getOrdinalSuffix(22));
        assertEquals("rd", DateTimeUtils.getOrdinalSuffix(23));
        // 11 and 13 take th although they end in 1 and 3, while 22 and 23 follow their last digit.
        assertEquals("th", DateTimeUtils.getOrdinalSuffix(11));
        assertEquals("th", DateTimeUtils.getOrdinalSuffix(13));
    }

    @Test
    public void roundingToTheMinute() {
        // Twenty seconds past 14:07 with a 60000 ms step rounds down to 14:07 and up to 14:08.
        Date d = new Date(at(2024, Calendar.MARCH, 5, 14, 7) + 20_000);
        assertEquals(at(2024, Calendar.MARCH, 5, 14, 7), DateTimeUtils.roundDown(d, 60000.0).getTime());
        assertEquals(at(2024, Calendar.MARCH, 5, 14, 8), DateTimeUtils.roundUp(d, 60000.0).getTime());
    }
}
