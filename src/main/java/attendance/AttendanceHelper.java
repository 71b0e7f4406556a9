/*
 * Reads and writes one list of check-in/out events per user in the Firebase Realtime Database,
 * under the organization's node. The read returns a bolts Task completed from a single-value
 * listener; the write pushes a new child and does not wait for it to finish. Both paths take the
 * organization from the stored user and the uid from Helper.
 */
package attendance;

import android.content.Context;
import android.location.Location;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * The signed-in user's attendance events under the organization's attendanceEvents/<uid>: the
 * latest one, and saving a new one with the place it was made at.
 */
public class AttendanceHelper {

    /**
     * Completes with the user's latest attendance event (by createdAt, with its key), or null when
     * there is none. Read where the attendance screens and the automatic check-in/out write them:
     * the organization's attendanceEvents/<uid>.
     */
    public static Task<AttendanceEvent> getLatestAttendanceEvent(Context context) {
        TaskCompletionSource<AttendanceEvent> source = new TaskCompletionSource<>();
        // Ordering by createdAt and keeping the last entry asks the database for at most one
        // child, the newest.
        Helper.clientOrgRef(context).child(DataUtils.getUser(context).getOrganization()).child("attendanceEvents")
                .child(Helper.getUserUid(context)).orderByChild("createdAt").limitToLast(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        AttendanceEvent latest = null;
                        // The loop sees at most one child; latest ends as its value, or null when
                        // the list is empty or the value is null.
                        for (DataSnapshot child : snapshot.getChildren()) {
                            latest = child.getValue(AttendanceEvent.class);
                            if (latest != null) {
                                latest.setKey(child.getKey());
                            }
                        }
                        source.trySetResult(latest);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // A cancelled read also completes with null, so callers cannot tell it
                        // apart from an empty list.
                        source.trySetResult(null);
                    }
                });
        return source.getTask();
    }

    /**
     * Pushes an event ("checkIn" / "checkOut") for the project; the location and address are left
     * out when they are null.
     */
    public static void saveAttendanceEvent(Context context, String projectId, Location location, String address, String event) {
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", event);
        eventMap.put("project", projectId);
        // A server placeholder: the database writes its own time, not the device clock.
        eventMap.put("createdAt", ServerValue.TIMESTAMP);
        // Without a location the address is dropped too; e.g. 12.5, 77.25 with no address stores
        // only latitude and longitude.
        if (location != null) {
            HashMap<String, Object> locationMap = new HashMap<>();
            locationMap.put("latitude", location.getLatitude());
            locationMap.put("longitude", location.getLongitude());
            if (address != null) {
                locationMap.put("address", address);
            }
            eventMap.put("location", locationMap);
        }
        // push() makes a new time-ordered key, so events never overwrite each other.
        Helper.clientOrgRef(context).child(DataUtils.getUser(context).getOrganization())
                .child("attendanceEvents").child(Helper.getUserUid(context)).push().setValue(eventMap);
    }
}
