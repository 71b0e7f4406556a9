/*
 * Checks TimeAgo.getTimeAgo against times set relative to the current clock, given in milliseconds
 * or in seconds, and checks that a future time returns null.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The "time ago" texts of comments and feed rows (TimeAgo.getTimeAgo). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the manifest's MainApplication waits for the SDK core
public class TimeAgoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countsMinutesAndHoursFromMillisOrSeconds() {
        long now = System.currentTimeMillis();
        // Ten seconds back is under a minute, which is expected to read as just now.
        assertEquals("just now", TimeAgo.getTimeAgo(context, now - 10_000));
        // The extra second puts the gap past the five-minute mark rather than exactly on it.
        assertEquals("5 minutes ago", TimeAgo.getTimeAgo(context, now - 5 * TimeAgo.MINUTE_MILLIS - 1000));
        // a time given in seconds is read as seconds
        assertEquals("3 hours ago", TimeAgo.getTimeAgo(context, (now - 3 * TimeAgo.HOUR_MILLIS - 60_000) / 1000));
        // Exactly sixty minutes is expected to read as an hour ago, not as 60 minutes.
        assertEquals("an hour ago", TimeAgo.getTimeAgo(context, now - 60 * TimeAgo.MINUTE_MILLIS));
    }

    @Test
    public void futureTimeGivesNothing() {
        assertNull(TimeAgo.getTimeAgo(context, System.currentTimeMillis() + TimeAgo.HOUR_MILLIS));
    }
}
