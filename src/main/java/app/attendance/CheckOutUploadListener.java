/*
 * Finishes a photo check-out once the upload succeeds. It cancels the timeout, builds the
 * check-out record from the values captured at construction, sets it on the reserved event node,
 * then requests the download URL and hands it to ImageUrlListener. All of its state sits in final
 * fields copied from checkOutOptionalPhoto, and it shares the completion source with that method's
 * timeout and failure listener.
 */
package app.attendance;

import bolts.TaskCompletionSource;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CheckOutUploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {

    final Handler handler;
    final ArrayList<KBeacon> beacons;
    final KBeacon beaconNearMe;
    final String project;
    final String department;
    final String notes;
    final String specialField;
    final String clockInReferenceKey;
    final HashMap kioskDetails;
    /**
     * Already points at the pushed event key, so setValue writes the event whose key also names
     * the image file.
     */
    final DatabaseReference attendanceChild;
    final StorageReference imageStorageReference;
    final FirebaseOptions options;
    final byte[] photo;
    final Context context;
    /**
     * Holds the user from DataUtils.getUser, not the caller's abstractUser; ImageUrlListener reads
     * its organization for the image path.
     */
    final User abstractUser;
    final String userUid;
    final String attendanceId;
    /**
     * Shared with the timeout and the upload failure listener; whichever completes it first fixes
     * the task's outcome.
     */
    final TaskCompletionSource completion;

    CheckOutUploadListener(Handler handler, ArrayList<KBeacon> beacons, KBeacon beaconNearMe, String project, String department, String notes, String specialField, String clockInReferenceKey, HashMap kioskDetails, DatabaseReference attendanceChild, StorageReference imageStorageReference, FirebaseOptions options, byte[] photo, Context context, User abstractUser, String userUid, String attendanceId, TaskCompletionSource completion) {
        this.handler = handler;
        this.beacons = beacons;
        this.beaconNearMe = beaconNearMe;
        this.project = project;
        this.department = department;
        this.notes = notes;
        this.specialField = specialField;
        this.clockInReferenceKey = clockInReferenceKey;
        this.kioskDetails = kioskDetails;
        this.attendanceChild = attendanceChild;
        this.imageStorageReference = imageStorageReference;
        this.options = options;
        this.photo = photo;
        this.context = context;
        this.abstractUser = abstractUser;
        this.userUid = userUid;
        this.attendanceId = attendanceId;
        this.completion = completion;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

        // Cancels the ten-second timeout before anything else, so it cannot fail a check-out that
        // is now being written.
        handler.removeCallbacksAndMessages(null);

        // Returns without writing when the timeout has already failed the task, so a late upload
        // leaves only the stored file.
        if (completion.getTask().isCompleted()) {
            return;
        }

        Map<String, Object> eventValueUpdates = new HashMap<>();

        Map<String, Object> beaconNearMe$ = new HashMap<>();

        // Uses the same three beacon shapes as the other check-out paths: a near-beacon map, the
        // string None for beaconNearMe, or beaconsRanging set to None when nothing was ranged.
        if (beacons.size() > 0) {

            if (beaconNearMe != null) {

                beaconNearMe$.put("beaconName", beaconNearMe.getName());
                beaconNearMe$.put("beaconPlace", beaconNearMe.getPlaceName());
                beaconNearMe$.put("beaconID", beaconNearMe.getId());

                eventValueUpdates.put("beaconNearMe", beaconNearMe$);
                eventValueUpdates.put("beaconsRanging", AttendanceWriter.getRangingList(beacons));
                eventValueUpdates.put("event", "checkOut");
                eventValueUpdates.put("project", project);
                eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                eventValueUpdates.put("department", department);

            } else {

                eventValueUpdates.put("beaconNearMe", "None");
                eventValueUpdates.put("beaconsRanging", AttendanceWriter.getRangingList(beacons));
                eventValueUpdates.put("event", "checkOut");
                eventValueUpdates.put("project", project);
                eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                eventValueUpdates.put("department", department);

            }

        } else {

            eventValueUpdates.put("beaconsRanging", "None");
            eventValueUpdates.put("event", "checkOut");
            eventValueUpdates.put("project", project);
            eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
            eventValueUpdates.put("department", department);

        }


        // notes and specialField must be non-null strings; empty ones add nothing to the record.
        if (!notes.isEmpty()) {

            eventValueUpdates.put("notes", notes);

        }

        if (!specialField.isEmpty()) {

            eventValueUpdates.put("specialField", specialField.toUpperCase());

            if (!project.isEmpty()) {

                // For example, project P1 with special field ab stores specialField AB and
                // queryEvent P1AB.
                eventValueUpdates.put("queryEvent", project + specialField.toUpperCase());
            }

        }

        if (clockInReferenceKey != null && !clockInReferenceKey.isEmpty()) {
            eventValueUpdates.put("clockInReferenceKey", clockInReferenceKey);
        }

        eventValueUpdates.put("kiosk", true);

        if (department != null && !department.isEmpty()) {
            eventValueUpdates.put("kioskDetails", kioskDetails);
        }

        // The event node is set before the image child is written, so this whole-node set does not
        // replace the later image write.
        attendanceChild.setValue(eventValueUpdates);

        // ImageUrlListener completes the task on success. A URL failure fails it with code 752
        // even though the event is already stored.
        imageStorageReference.getDownloadUrl().addOnSuccessListener(new ImageUrlListener(this)).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                completion.setError(new KNSDKException(e.getMessage(), 752));
            }
        });
    }
}
