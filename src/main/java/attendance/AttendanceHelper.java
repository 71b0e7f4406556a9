package attendance;

import android.content.Context;
import android.location.Location;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;

import java.util.HashMap;
import java.util.List;

import bolts.Task;

/**
 * The signed-in user's attendance events under attendanceEvents/<uid>: the latest one, and saving
 * a new one with the place it was made at.
 */
public class AttendanceHelper {

    /**
     * Completes with the user's latest attendance event, or null when there is none.
     */
    public static Task<AttendanceEvent> getLatestAttendanceEvent(Context context) {
        return Helper.getLastAttendanceEvent(context, null).continueWith(task -> {
            List events = (List) task.getResult();
            if (task.isFaulted() || events == null || events.isEmpty()) {
                return null;
            }
            return (AttendanceEvent) events.get(events.size() - 1);
        });
    }

    /**
     * Pushes an event ("checkIn" / "checkOut") for the project; the location and address are left
     * out when they are null.
     */
    public static void saveAttendanceEvent(Context context, String projectId, Location location, String address, String event) {
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("event", event);
        eventMap.put("project", projectId);
        eventMap.put("createdAt", ServerValue.TIMESTAMP);
        if (location != null) {
            HashMap<String, Object> locationMap = new HashMap<>();
            locationMap.put("latitude", location.getLatitude());
            locationMap.put("longitude", location.getLongitude());
            if (address != null) {
                locationMap.put("address", address);
            }
            eventMap.put("location", locationMap);
        }
        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                .child("attendanceEvents").child(Helper.getUserUid(context)).push().setValue(eventMap);
    }
}
