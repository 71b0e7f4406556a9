/*
 * A single Robolectric test signs a user into an organization, seeds users' first names and
 * attendance events, and builds an AttendanceReportView. It then checks the RPC request the view
 * wrote and the rows it rendered. One event lies two days earlier and must not appear, so only the
 * current day's two events are listed.
 */
package com.renrirel.knownuggetssdk.views.attendancereport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The attendance report asks for the day's events and lists what the server stand-in answers:
 * the organization's events of that day, with their users' names.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReportViewTest {

    @Test
    public void listsTheDaysEventsOfTheOrganization() {
        // The feed test's Host activity only serves as a container and context for the view.
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI3-report", "emp-i3");
        // Anchoring the events at noon keeps both the noon check-in and the check-out an hour
        // later (3600000 ms) inside today's date whenever the test runs; e0 lies 2 × 86400000 ms
        // earlier, on another day.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        DatabaseReference org = SignedIn.root(host).child("clientOrganizations/orgI3-report");
        org.child("users/worker-asha/firstName").setValue("Asha");
        org.child("users/worker-ravi/firstName").setValue("Ravi");
        org.child("attendanceEvents/worker-ravi/e2").setValue(event("checkOut", noon.getTimeInMillis() + 3600000L, 0.0, 0.0));
        org.child("attendanceEvents/worker-asha/e1").setValue(event("checkIn", noon.getTimeInMillis(), 12.9, 77.6));
        org.child("attendanceEvents/worker-asha/e0").setValue(event("checkIn", noon.getTimeInMillis() - 2 * 86400000L, 12.9, 77.6));

        AttendanceReportView view = new AttendanceReportView(host, Robolectric.buildAttributeSet().build());
        view.setOrientation(LinearLayout.VERTICAL); // as its host layout places it
        host.setContentView(view);
        // Idling lets the view write its request and receive the answer, so the list is filled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The test cannot know the request's key, so it matches requests on their organization
        // field; if several match, the last one wins.
        DataSnapshot requests = SignedIn.root(host).child("RPC/GetAdminAttendanceRequest/request").get().getResult();
        DataSnapshot request = null;
        for (DataSnapshot r : requests.getChildren()) {
            if ("orgI3-report".equals(r.child("organization").getValue())) request = r;
        }
        // The request must carry the uid that SignedIn.user returned for the signed-in employee.
        assertEquals(uid, request.child("userId").getValue());

        ListView list = view.findViewById(R.id.list);
        // An adapter count of 2 shows that e0 was left out, and a child count of 2 shows that both
        // rows were laid out. The first row belongs to the user who checked in at noon, and the
        // second to the user who checked out an hour later.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, list.getChildCount());
        assertEquals("Asha", ((TextView) list.getChildAt(0).findViewById(R.id.attendanceNameText)).getText().toString());
        assertEquals("Ravi", ((TextView) list.getChildAt(1).findViewById(R.id.attendanceNameText)).getText().toString());
    }

    /**
     * Besides kind and time, each event carries a nested location map with latitude and longitude.
     */
    private static Map<String, Object> event(String kind, long time, double lat, double lng) {
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", lat);
        location.put("longitude", lng);
        Map<String, Object> event = new HashMap<>();
        event.put("event", kind);
        event.put("createdAt", time);
        event.put("location", location);
        return event;
    }
}
