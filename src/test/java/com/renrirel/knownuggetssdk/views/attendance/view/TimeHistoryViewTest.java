/*
 * Robolectric tests that seed a user's attendance events in the database, open a host activity
 * carrying that user in its intent, and check the TimeHistoryView's list and status widgets. The
 * helper event builds the raw map stored for each event, and open builds the activity and drains
 * the main looper so the view's database read has been delivered before any assertion runs.
 */
package com.renrirel.knownuggetssdk.views.attendance.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** The attendance history shows the user's stored events newest first, dropping incomplete ones. */
@RunWith(RobolectricTestRunner.class)
public class TimeHistoryViewTest {

    /**
     * A bare AppCompat activity that implements the listener with empty callbacks, so the view can
     * be built with the activity as its context; the view field lets tests reach the view's
     * children.
     */
    public static class Host extends AppCompatActivity implements TimeHistoryView.TimeHistoryViewListener {
        TimeHistoryView view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme in place before super.onCreate inflates
            // its decor, or it throws.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            view = new TimeHistoryView(this);
            setContentView(view);
        }

        @Override
        public void onItemClicked(AttendanceEvent event, boolean hideAttendanceAddress, String specialField) {
        }

        @Override
        public void onCheckOutClicked(AttendanceEvent event) {
        }
    }

    /**
     * Only the kind and the createdAt millis are stored; there is no location.
     */
    private static HashMap<String, Object> event(String kind, long createdAt) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("event", kind);
        map.put("createdAt", createdAt);
        return map;
    }

    /**
     * The user travels in the "user" extra with organization org1, the same organization the first
     * test seeds; setup() runs create, start and resume, and idling then delivers the pending
     * database reads.
     */
    private static Host open(String userKey) {
        User user = new User();
        user.setKey(userKey);
        user.setOrganization("org1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Host.class).putExtra("user", user);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void historyListsStoredEventsNewestFirst() {
        // e2 (2000) is newest and e1 (1000) comes next, so newest first gives e2 then e1; e3 has
        // createdAt 0 and is expected to be dropped.
        HashMap<String, Object> events = new HashMap<>();
        events.put("e1", event("checkIn", 1000L));
        events.put("e2", event("checkOut", 2000L));
        events.put("e3", event("checkIn", 0L));
        Helper.clientOrgRef(RuntimeEnvironment.getApplication()).child("org1").child("attendanceEvents")
                .child("u1").setValue(events);

        Host host = open("u1");

        ListView list = host.view.findViewById(R.id.list_view);
        assertNotNull(list.getAdapter());
        AttendanceEvent first = (AttendanceEvent) list.getAdapter().getItem(0);
        AttendanceEvent second = (AttendanceEvent) list.getAdapter().getItem(1);
        assertEquals("e2", first.getKey());
        assertEquals("checkOut", first.getEvent());
        assertEquals("e1", second.getKey());
        // The adapter count includes the ListView's footer views, so they are subtracted; a
        // remainder of 2 means e3 was left out.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void emptyHistoryShowsStatusText() {
        // No events are stored under this key, so loading ends empty: the status text shows the
        // no-history string and the progress bar is gone.
        Host host = open("nobody");

        assertEquals(View.VISIBLE, host.view.findViewById(R.id.status_text).getVisibility());
        assertEquals(host.getString(R.string.no_attendance_history),
                ((android.widget.TextView) host.view.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.GONE, host.view.findViewById(R.id.progress_bar).getVisibility());
    }
}
