/*
 * Robolectric tests for the home shift widget. Each test signs in a user with SignedIn.user and
 * writes shift records under clientOrganizations/<org>/shifts/days/<today as yyyyMMdd>. It then
 * attaches the view to the host activity and idles the main looper. The first test checks that
 * only the shift not yet ended is listed and which extras its start tap puts on the intent. The
 * second test detaches and reattaches the view around record removals, to show when the listener
 * is active.
 */
package com.renrirel.knownuggetssdk.views.shiftSchedule.homeShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.activities.shiftDetail.ShiftDetailActivity;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The home shift widget shows the user's shift of today that has not ended yet; its start-shift
 * tap opens ShiftDetailActivity with the shift, the signed-in user and the super-home flag.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeShiftViewTest {

    @Test
    public void showsTodaysOpenShift() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI5", "emp-i5");
        long now = System.currentTimeMillis();
        // The day key uses the yyyyMMdd pattern in the default time zone with an English locale,
        // so it must match the key the widget queries for today.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(now));
        DatabaseReference day = SignedIn.root(host).child("clientOrganizations/orgI5/shifts/days").child(today);
        // sh1 began an hour ago (3_600_000 ms) and ends in one minute (60_000 ms), so it is still
        // open.
        Map<String, Object> open = shift(uid, now - 3_600_000L, now + 60_000L);
        // Only sh1 gets shiftDay, so the shift handed to the detail screen can be checked to carry
        // today's key.
        open.put("shiftDay", today);
        day.child("sh1").setValue(open);
        // sh0 ran from two hours ago to one hour ago, and is expected to be left out of the list.
        day.child("sh0").setValue(shift(uid, now - 7_200_000L, now - 3_600_000L)); // already ended

        HomeShiftView view = new HomeShiftView(host);
        // Attaching the view through setContentView is what starts its loading.
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = view.findViewById(R.id.homeShiftRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(ResourceIds.shiftActionLayout).performClick();
        // getNextStartedActivityForResult finds the intent only if the tap launched the activity
        // with startActivityForResult.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(ShiftDetailActivity.class.getName(), started.getComponent().getClassName());
        ShiftListItem shift = (ShiftListItem) started.getSerializableExtra("shiftListItem");
        assertEquals("sh1", shift.getKey());
        assertEquals(today, shift.getShiftDay());
        assertEquals(uid, started.getStringExtra("userId"));
        assertTrue(started.getBooleanExtra("isFromSuperHome", false));
    }

    /** Detached, the widget stops listening for removed shifts; attached again, it listens again. */
    @Test
    public void listensForRemovedShiftsWhileAttached() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI5b", "emp-i5b");
        long now = System.currentTimeMillis();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date(now));
        DatabaseReference day = SignedIn.root(host).child("clientOrganizations/orgI5b/shifts/days").child(today);
        // Both shifts end an hour from now, so both are listed before the detach.
        day.child("sh1").setValue(shift(uid, now - 3_600_000L, now + 3_600_000L));
        day.child("sh2").setValue(shift(uid, now - 1_800_000L, now + 3_600_000L));

        HomeShiftView view = new HomeShiftView(host);
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.homeShiftRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());

        // Replacing the content view detaches the widget; the removal that follows must not reach
        // the list.
        host.setContentView(new android.view.View(host));
        day.child("sh1").removeValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // Reattaching resumes listening. Removing sh2 then takes the count from two to one, so
        // sh1's removal made while detached is not replayed.
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        day.child("sh2").removeValue();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * createdAt and date are both set to the start time.
     */
    private static Map<String, Object> shift(String uid, long start, long end) {
        Map<String, Object> shift = new HashMap<>();
        shift.put("userId", uid);
        shift.put("startTime", start);
        shift.put("endTime", end);
        shift.put("createdAt", start);
        shift.put("date", start);
        return shift;
    }
}
