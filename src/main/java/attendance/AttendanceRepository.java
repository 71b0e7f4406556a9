/*
 * Thin layer over AttendanceHelper and the automatic attendance code: reading delegates to
 * AttendanceHelper. Check-out goes through AutoAttendance when a location is known, or is pushed
 * directly as a location-free event, after which the cached check-in is dropped.
 */
package attendance;

import android.content.Context;
import android.location.Location;

import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

import app.attendance.AttendanceRecorder;
import app.attendance.AutoAttendance;
import bolts.Task;

/**
 * The signed-in user's attendance records: the latest event, and the automatic check-out written
 * when location goes off after an automatic check-in.
 */
public class AttendanceRepository {

    /** Completes with the user's latest attendance event, or null when there is none. */
    public static Task<AttendanceEvent> getLastAttendanceEvent(Context context) {
        return AttendanceHelper.getLatestAttendanceEvent(context);
    }

    /**
     * Pushes an automatic "checkOut" event for the project that closes the check-in stored under
     * clockInReferenceKey, then drops that check-in from the attendance cache. No location is
     * recorded: this runs when location is off.
     */
    public static void autoCheckOut(Context context, String clockInReferenceKey, String project) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("event", "checkOut");
        // Uses the device clock, unlike AttendanceHelper's server timestamp.
        event.put("createdAt", System.currentTimeMillis());
        event.put("autoAttendance", true);
        event.put("project", project);
        // A null or empty key is left out of the event rather than stored.
        if (clockInReferenceKey != null && !clockInReferenceKey.isEmpty()) {
            event.put("clockInReferenceKey", clockInReferenceKey);
        }
        User user = DataUtils.getUser(context);
        // push() gives a new child key; the write's completion is not awaited.
        Helper.clientOrgRef(context).child(user.getOrganization()).child("attendanceEvents")
                .child(Helper.getUserUid(context)).push().setValue(event);
        // Runs right after the write is issued, not after it succeeds.
        AttendanceRecorder.removeCachedAttendance(clockInReferenceKey, context, null);
    }

    /**
     * Checks out of the project, closing the check-in stored under attendanceKey: at the location
     * and address when there is a location, otherwise without one, as autoCheckOut does.
     */
    public static void checkOutAtLocation(Context context, String project, Location location, String address, String attendanceKey) {
        // With a location, the latitude, longitude, address, project and key go to
        // AutoAttendance.autoCheckOut; the address is passed even when it is null.
        if (location != null) {
            AutoAttendance.autoCheckOut(context, location.getLatitude(), location.getLongitude(), address, project, attendanceKey);
        } else {
            autoCheckOut(context, attendanceKey, project);
        }
    }
}
