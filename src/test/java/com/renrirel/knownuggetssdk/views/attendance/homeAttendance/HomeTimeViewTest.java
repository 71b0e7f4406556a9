/*
 * Signs a user in through SignedIn, writes an open checkIn event into the attendance cache under
 * that user's id, and builds HomeTimeView on a host activity from the feed tests. The first test
 * runs main-looper tasks one at a time until the check-in time and timer texts are filled in. The
 * second puts the view on screen, swaps it out, and expects the looper to go idle, meaning the
 * timer stopped posting itself.
 */
package com.renrirel.knownuggetssdk.views.attendance.homeAttendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The home time widget shows the signed-in user's open check-in from the attendance cache and runs its timer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTimeViewTest {

    @Test
    public void showsTheOpenCheckInAndItsTimer() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI5t", "emp-i5t");
        // One hour back, so the elapsed timer is expected to begin with 1:00: whatever the seconds
        // read when it renders.
        long checkedIn = System.currentTimeMillis() - 3_600_000L;
        Map<String, Object> event = new HashMap<>();
        event.put("event", "checkIn");
        event.put("createdAt", checkedIn);
        // The event sits under the org and uid that SignedIn.user set up, the place the widget is
        // expected to read the open check-in from.
        SignedIn.root(host).child("clientOrganizations/orgI5t/attendanceCacheData/" + uid + "/ev1").setValue(event);

        HomeTimeView view = new HomeTimeView(host);
        TextView time = view.findViewById(ResourceIds.check_in_time_text);
        TextView timer = view.findViewById(ResourceIds.timer_text);
        // task by task, not idle(): the timer re-posts itself at once for as long as the view lives
        for (int i = 0; i < 50 && (time.length() == 0 || timer.length() == 0); i++) {
            // The cap of 50 tasks makes a missing event fail the assertions instead of looping
            // forever.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(View.VISIBLE, view.findViewById(ResourceIds.check_in_container).getVisibility());
        // The expected text uses the same DateTimeUtils pattern, so the comparison does not depend
        // on the zone or locale.
        assertEquals(DateTimeUtils.formatWithPattern(checkedIn, "EEE, MMM dd, hh:mm a"), String.valueOf(time.getText()));
        assertTrue(String.valueOf(timer.getText()).startsWith("1:00:"));
    }

    @Test
    public void timerStopsOnceTheWidgetLeavesTheScreen() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI5s", "emp-i5s");
        Map<String, Object> event = new HashMap<>();
        event.put("event", "checkIn");
        event.put("createdAt", System.currentTimeMillis() - 60_000L);
        SignedIn.root(host).child("clientOrganizations/orgI5s/attendanceCacheData/" + uid + "/ev1").setValue(event);
        HomeTimeView view = new HomeTimeView(host);
        // Unlike the first test, the view is attached to the window here, so replacing the content
        // later detaches it.
        host.setContentView(view);
        TextView timer = view.findViewById(ResourceIds.timer_text);
        for (int i = 0; i < 50 && timer.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // Replacing the content view detaches the widget. The loop then runs whatever is already
        // queued, and an idle looper within 50 tasks shows the timer did not post itself again.
        host.setContentView(new View(host));
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The timer showed text before it was removed, so the idle looper comes from the timer
        // stopping, not from it never starting.
        assertTrue(timer.length() > 0);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
