/*
 * Writes automatic check-in and check-out events for the device user straight to the
 * organization's attendanceEvents node, without photos, beacons or kiosk fields. Both methods
 * stamp createdAt from the device clock and mark the event with autoAttendance, and neither waits
 * for nor reports the result of the write. A check-in hands its new key to
 * AttendanceRecorder.saveCachedCheckIn, and a check-out passes its clockInReferenceKey to
 * AttendanceRecorder.removeCachedAttendance.
 */
package app.attendance;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AutoAttendance {

    public static void autoCheckIn(Context context, double latitude, double longitude, String address, String project) {

        User abstractUser = DataUtils.getUser(context);

        DatabaseReference attendanceRef = Helper.clientOrgRef(context).child(abstractUser.getOrganization()).child("attendanceEvents").child(Helper.getUserUid(context));

        // The key is reserved first, so the same value is written to the database and passed to
        // saveCachedCheckIn.
        String key = attendanceRef.push().getKey();

        Date today = new Date();

        Map<String, Object> eventValueUpdates = new HashMap<>();

        HashMap<String, Object> location = new HashMap<>();

        location.put("latitude", latitude);
        location.put("longitude", longitude);
        location.put("address", address);

        eventValueUpdates.put("event", "checkIn");
        eventValueUpdates.put("location", location);
        // createdAt is the device time in milliseconds since the epoch, so it follows the phone's
        // clock rather than the server's.
        eventValueUpdates.put("createdAt", today.getTime());
        eventValueUpdates.put("autoAttendance", true);
        eventValueUpdates.put("project", project);

        attendanceRef.child(key).setValue(eventValueUpdates);

        AttendanceRecorder.saveCachedCheckIn(key,context,latitude, longitude, address, project, new ArrayList<KBeacon>(), null, false, false, "", "", "", null, null, null, null, null);

    }

    public static void autoCheckOut(Context context, double latitude, double longitude, String address, String project, String clockInReferenceKey) {

        Date today = new Date();

        Map<String, Object> eventValueUpdates = new HashMap<>();

        HashMap<String, Object> location = new HashMap<>();

        location.put("latitude", latitude);
        location.put("longitude", longitude);
        location.put("address", address);

        eventValueUpdates.put("event", "checkOut");
        eventValueUpdates.put("location", location);
        eventValueUpdates.put("createdAt", today.getTime());
        eventValueUpdates.put("autoAttendance", true);
        eventValueUpdates.put("project", project);

        // A null or empty clock-in key is left out of the record, but it is still passed to
        // removeCachedAttendance below.
        if (clockInReferenceKey != null && !clockInReferenceKey.isEmpty()) {
            eventValueUpdates.put("clockInReferenceKey", clockInReferenceKey);
        }

        User abstractUser = DataUtils.getUser(context);

        Helper.clientOrgRef(context).child(abstractUser.getOrganization()).child("attendanceEvents").child(Helper.getUserUid(context)).push().setValue(eventValueUpdates);

        AttendanceRecorder.removeCachedAttendance(clockInReferenceKey,context,null);

    }

}
