/*
 * Builds an AttendanceEvent with a location address and starts a plain activity whose intent holds
 * the event and the hideAttendanceAddress flag. It then constructs TimeHistoryDetailView on that
 * activity, so the view gets its data only through the activity. The test reads the view's text
 * fields and the address card's visibility.
 */
package com.renrirel.knownuggetssdk.views.attendance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The detail of a history entry, opened with the extras TimeHistoryView's item tap hands on
 * (event, hideAttendanceAddress, specialField), shows the event and hides the address when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeHistoryDetailViewTest {

    private static TimeHistoryDetailView open(boolean hideAddress) {
        AttendanceEvent event = new AttendanceEvent();
        event.setEvent("checkIn");
        event.setProject("SiteA");
        event.setCreatedAt(System.currentTimeMillis());
        HashMap<String, Object> location = new HashMap<>();
        location.put("address", "1 Main Street");
        event.setLocation(location);
        // The extras go on the activity's intent, not to the view, so the view has to reach them
        // through the activity it is built with.
        Intent intent = new Intent().putExtra("event", event).putExtra("hideAttendanceAddress", hideAddress);
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        // The theme is set before the view is built, since the view inflates its layout against
        // this activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return new TimeHistoryDetailView(activity);
    }

    @Test
    public void showsTheEventWithItsAddress() {
        TimeHistoryDetailView view = open(false);
        // The stored event name checkIn is expected on screen as CHECK IN, split into words and
        // upper-cased.
        assertEquals("CHECK IN", String.valueOf(((TextView) view.findViewById(R.id.time_history_item_event)).getText()));
        assertEquals("SiteA", String.valueOf(((TextView) view.findViewById(R.id.attendance_project)).getText()));
        assertEquals("1 Main Street", String.valueOf(((TextView) view.findViewById(R.id.attendance_detail_location)).getText()));
        // A second view with the hide flag set is built only to check the address card, which must
        // be GONE rather than merely invisible.
        assertEquals(View.GONE, open(true).findViewById(R.id.attendance_address_card).getVisibility());
    }
}
