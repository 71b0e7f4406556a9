package com.renrirel.knownuggetssdk.views.attendancereport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.SignedIn;
import com.renrirel.knownuggetssdk.views.feed.RecyclerViewFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** I3: the attendance report asks for the day's events and lists the answer. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceReportViewTest {

    @Test
    public void listsTheAnsweredEventsOfTheDay() {
        RecyclerViewFeedTest.Host host = Robolectric.buildActivity(RecyclerViewFeedTest.Host.class).setup().get();
        String uid = SignedIn.user(host, "orgI3", "emp-i3");
        AttendanceReportView view = new AttendanceReportView(host, Robolectric.buildAttributeSet().build());
        view.setOrientation(LinearLayout.VERTICAL); // as its host layout places it
        host.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        DataSnapshot requests = SignedIn.root(host).child("RPC/GetAdminAttendanceRequest/request").get().getResult();
        assertEquals(1, requests.getChildrenCount());
        DataSnapshot request = requests.getChildren().iterator().next();
        assertEquals(uid, request.child("userId").getValue());
        assertEquals("orgI3", request.child("organization").getValue());

        List<Map<String, Object>> data = new ArrayList<>();
        data.add(event("checkIn", "Asha", 12.9, 77.6));
        data.add(event("checkOut", "Ravi", 0.0, 0.0));
        Map<String, Object> answer = new HashMap<>();
        answer.put("status", "success");
        answer.put("data", data);
        SignedIn.root(host).child("RPC/GetAdminAttendanceRequest/response").child(request.getKey()).setValue(answer);
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = view.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, list.getChildCount());
        assertEquals("Asha", ((TextView) list.getChildAt(0).findViewById(R.id.attendanceNameText)).getText().toString());
        assertEquals("Ravi", ((TextView) list.getChildAt(1).findViewById(R.id.attendanceNameText)).getText().toString());
    }

    private static Map<String, Object> event(String kind, String name, double lat, double lng) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", kind);
        event.put("name", name);
        event.put("time", 1700000000000L);
        event.put("lat", lat);
        event.put("long", lng);
        return event;
    }
}
