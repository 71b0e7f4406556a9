/*
 * Records kiosk check-in and check-out events under the organization's attendanceEvents node in
 * the realtime database, optionally with a JPEG kept in Firebase Storage. The photo paths reserve
 * an event key with push() and upload the bytes to a file named after that key. They then arm a
 * ten-second Handler timeout, and on upload success they write the event map followed by an image
 * child holding the download URL and size. Each public method returns a bolts Task driven by a
 * TaskCompletionSource, so the Firebase callbacks and the timeout race to complete it.
 */
package app.attendance;

import bolts.Continuation;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.KNSDKException;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AttendanceWriter {

    /**
     * Uploads the photo first and writes the check-in record only after the upload succeeds, so a
     * failed or timed-out upload leaves no event behind. The returned bolts.Task gets the image download
     * URL, or a KNSDKException with code 750 on timeout or 752 on upload failure.
     */
    public static bolts.Task checkInOptionalPhoto(final Context context, final double latitude, final double longitude, final String address,
                                            final byte[] photo, final String project, final ArrayList<KBeacon> beacons, final KBeacon beaconNearMe,
                                            final boolean inaccurate, final User abstractUser, final String department, final HashMap kioskDetails) {

        // Loads the cached user when none is in memory, because both the event path and the image
        // path below read the organization from Helper.currentUser.
        if (Helper.currentUser == null) {
            Helper.currentUser = Helper.getUserFromSharedPrefs(context);
        }

        final User user;

        // A passed-in user decides whose node the event goes under; without one, the device user's
        // uid from Helper.getUserUid is used.
        if (abstractUser == null) {
            user = null;
        } else {
            user = abstractUser;
        }

        String userUid;

        if (user != null) {
            userUid = user.getKey();
        } else {
            userUid = Helper.getUserUid(context);
        }

        // The timeout, the upload listeners and the URL listeners all share this completion
        // source, and whichever completes it first fixes the result.
        final TaskCompletionSource completion = new TaskCompletionSource();

        FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        // push() creates the event key on the device without writing anything, so the key can name
        // the image file before any upload starts.
        final DatabaseReference attendanceChild = Helper.clientOrgRef(context).child(Helper.currentUser.getOrganization())
                .child("attendanceEvents").child(userUid).push();
        String attendanceId = attendanceChild.getKey();
        // The image path uses the organization and Helper.getUserUid rather than the user chosen
        // above. For a passed-in user the file therefore sits under the device user's folder, but
        // it is still named after the event key, as in <org>/<uid>/<key>.jpg.
        final StorageReference imageStorageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(Helper.currentUser.getOrganization()).child(Helper.getUserUid(context)).child(attendanceId + ".jpg");
        final String userKey = userUid;
        final String eventKey = attendanceId;
        final FirebaseOptions appOptions = options;

        // putBytes starts the upload at once, and the listeners are attached only after the
        // timeout is armed; a Firebase Task still calls listeners that are added after it
        // finishes.
        final UploadTask uploadTask = imageStorageReference.putBytes(photo);

        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread. The timeout runnable then runs on that
        // thread.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadTask.cancel();

                completion.setError(new KNSDKException("Timed out", 750));

                handler.removeCallbacksAndMessages(null);
            }
        };

        // Give up on the upload after ten seconds
        handler.postDelayed(runnable, 10000);

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // Clearing the pending runnable keeps the timeout from failing a task that is
                // about to succeed.
                handler.removeCallbacksAndMessages(null);

                // If the timeout has already completed the task, nothing is written, so a late
                // upload leaves only the stored file.
                if (completion.getTask().isCompleted()) {
                    return;
                }

                Map<String, Object> eventValueUpdates = new HashMap<>();

                HashMap<String, Object> location = new HashMap<>();
                HashMap<String, Object> beaconNearMe$ = new HashMap<>();

                location.put("latitude", latitude);
                location.put("longitude", longitude);
                location.put("address", address);

                if (inaccurate) {
                    location.put("inaccurate", true);
                }

                // Three record shapes follow. Ranged beacons with one near give a beaconNearMe
                // map, ranged beacons with none near give the string None, and an empty beacon
                // list omits beaconNearMe and sets beaconsRanging to None.
                if (beacons.size() > 0) {

                    if (beaconNearMe != null) {

                        beaconNearMe$.put("beaconName", beaconNearMe.getName());
                        beaconNearMe$.put("beaconPlace", beaconNearMe.getPlaceName());
                        beaconNearMe$.put("beaconID", beaconNearMe.getId());

                        eventValueUpdates.put("beaconNearMe", beaconNearMe$);
                        eventValueUpdates.put("beaconsRanging", getRangingList(beacons));
                        eventValueUpdates.put("event", "checkIn");
                        eventValueUpdates.put("project", project);
                        eventValueUpdates.put("location", location);
                        // com.google.firebase.database.ServerValue.TIMESTAMP is the createdAt value used by every SDK write. The
                        // auto-attendance paths use the device clock instead.
                        eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                        eventValueUpdates.put("department", department);

                    } else {

                        // Readers of beaconNearMe must accept either a map or the string None.
                        eventValueUpdates.put("beaconNearMe", "None");
                        eventValueUpdates.put("beaconsRanging", getRangingList(beacons));
                        eventValueUpdates.put("event", "checkIn");
                        eventValueUpdates.put("project", project);
                        eventValueUpdates.put("location", location);
                        eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                        eventValueUpdates.put("department", department);
                    }

                } else {

                    eventValueUpdates.put("beaconsRanging", "None");
                    eventValueUpdates.put("event", "checkIn");
                    eventValueUpdates.put("project", project);
                    eventValueUpdates.put("location", location);
                    eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                    eventValueUpdates.put("department", department);
                }

                // Each event written by this method is flagged as a kiosk event.
                eventValueUpdates.put("kiosk", true);

                // kioskDetails is stored only when a department is given; a null or empty
                // department drops it even if details were passed.
                if (department != null && !department.isEmpty()) {
                    eventValueUpdates.put("kioskDetails", kioskDetails);
                }

                // The whole event node is set before the image child is written. Because setValue
                // replaces the node, the reverse order would wipe out the image attributes.
                attendanceChild.setValue(eventValueUpdates);

                imageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        final String downloadUrl = uri.toString();

                        Map<String, Object> imageAttributes = new HashMap<>();
                        imageAttributes.put("bucket", appOptions.getStorageBucket());
                        imageAttributes.put("contentType", "image/jpeg");
                        // size is the byte count of the uploaded array, so a 48,000-byte photo
                        // stores 48000.
                        imageAttributes.put("size", photo.length);
                        imageAttributes.put("url", downloadUrl);
                        // The image metadata goes to an image child under the same event key, so
                        // the event and its photo are read from one node.
                        FirebaseDatabase.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReference()
                                .child("clientOrganizations")
                                .child(Helper.currentUser.getOrganization())
                                .child("attendanceEvents")
                                .child(userKey)
                                .child(eventKey)
                                .child("image")
                                .setValue(imageAttributes);

                        // The result completes only after the URL is fetched. If fetching the URL
                        // fails, the result fails with code 752.
                        completion.setResult(downloadUrl);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Code 752 is used here as well, but by this point the event record has
                        // already been set.
                        completion.setError(new KNSDKException(e.getMessage(), 752));
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // An upload failure cancels the timeout and fails the task with code 752, unless
                // the timeout got there first.
                handler.removeCallbacksAndMessages(null);

                if (!completion.getTask().isCompleted()) {
                    completion.setError(new KNSDKException(e.getMessage(), 752));
                }
            }
        });

        return completion.getTask();
    }

    /**
     * Writes a check-out event with no photo and no location under a fresh push key, and completes
     * with the fixed string OnComplete.
     */
    public static bolts.Task checkOut(final Context context, final String clockInReferenceKey, final String project,
                                final ArrayList<KBeacon> beacons, final KBeacon beaconNearMe, final User abstractUser,
                                final String department, String notes, String specialField, final HashMap kioskDetails) {

        // The organization comes from DataUtils.getUser, while the user node comes from
        // abstractUser or Helper.getUserUid.
        User user = DataUtils.getUser(context);

        final User mUser;

        if (abstractUser == null) {
            mUser = null;
        } else {
            mUser = abstractUser;
        }
        final String mKey;

        if (mUser == null) {
            mKey = Helper.getUserUid(context);
        } else {

            mKey = mUser.getKey();
        }

        final TaskCompletionSource completion = new TaskCompletionSource();

        KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        // Unlike the photo paths, push() is only called at write time below, so no key is reserved
        // in advance and the method does not return it.
        final DatabaseReference attendanceChild = Helper.clientOrgRef(context).child(user.getOrganization())
                .child("attendanceEvents").child(mKey);

        Map<String, Object> eventValues = new HashMap<>();

        Map<String, Object> beaconNearMe$ = new HashMap<>();

        // Beacon fields take the same three shapes as the check-in record, without the location.
        if (beacons.size() > 0) {

            if (beaconNearMe != null) {

                beaconNearMe$.put("beaconName", beaconNearMe.getName());
                beaconNearMe$.put("beaconPlace", beaconNearMe.getPlaceName());
                beaconNearMe$.put("beaconID", beaconNearMe.getId());

                eventValues.put("beaconNearMe", beaconNearMe$);
                eventValues.put("beaconsRanging", buildRangingList(beacons));
                eventValues.put("event", "checkOut");
                eventValues.put("project", project);
                eventValues.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                eventValues.put("department", department);

            } else {

                eventValues.put("beaconNearMe", "None");
                eventValues.put("beaconsRanging", buildRangingList(beacons));
                eventValues.put("event", "checkOut");
                eventValues.put("project", project);
                eventValues.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                eventValues.put("department", department);
            }

        } else {

            eventValues.put("beaconsRanging", "None");
            eventValues.put("event", "checkOut");
            eventValues.put("project", project);
            eventValues.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
            eventValues.put("department", department);
        }


        // notes and specialField are checked with isEmpty, so callers must pass empty strings, not
        // null, when they have nothing to add.
        if (!notes.isEmpty()) {

            eventValues.put("notes", notes);

        }

        if (!specialField.isEmpty()) {

            eventValues.put("specialField", specialField.toUpperCase());

            if (!project.isEmpty()) {

                // queryEvent joins the project with the upper-cased special field: project P1 and
                // field ab give P1AB. It is skipped when the project is empty.
                eventValues.put("queryEvent", project + specialField.toUpperCase());
            }

        }

        // The clock-in key is stored only when it is non-null and non-empty.
        if (clockInReferenceKey != null && !clockInReferenceKey.isEmpty()) {
            eventValues.put("clockInReferenceKey", clockInReferenceKey);
        }

        eventValues.put("kiosk", true);

        if (department != null && !department.isEmpty()) {
            eventValues.put("kioskDetails", kioskDetails);
        }

        // The completion listener fires on success and on failure alike, so the returned task
        // completes with OnComplete either way and never carries an error.
        attendanceChild.push().setValue(eventValues).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {

                completion.setResult("OnComplete");

            }
        });

        return completion.getTask();
    }

    /**
     * With an empty photo this delegates to checkOut. Otherwise it uploads the photo, arms the
     * timeout and hands the event write to CheckOutUploadListener, whose result is the event key
     * rather than a URL.
     */
    public static bolts.Task checkOutOptionalPhoto(final Context context, final String clockInReferenceKey, final byte[] photo,
                                             final String project, final ArrayList<KBeacon> beacons, final KBeacon beaconNearMe,
                                             final User abstractUser, final String department, final String notes,
                                             final String specialField, final HashMap kioskDetails) {

        final TaskCompletionSource completion = new TaskCompletionSource();

        // An empty byte array means there is no photo; the array itself must not be null, because
        // its length is read directly.
        if (photo.length == 0) {

            checkOut(context, clockInReferenceKey, project, beacons, beaconNearMe, abstractUser, department, notes, specialField, kioskDetails).continueWith(new Continuation() {
                @Override
                public Object then(bolts.Task task) {

                    // Forwards checkOut's OnComplete string through this method's own completion
                    // source, so both branches return a task built the same way.
                    completion.setResult((String) task.getResult());

                    return null;
                }
            });

            return completion.getTask();

        } else {

            // Uses the same cached-user fallback as check-in, since the image path reads the
            // organization from Helper.currentUser.
            if (Helper.currentUser == null) {
                Helper.currentUser = Helper.getUserFromSharedPrefs(context);
            }

            // user supplies the organization for the event path and is passed to the listener,
            // which also uses it for the image metadata path.
            User user = DataUtils.getUser(context);

            final User mUser;

            if (abstractUser == null) {
                mUser = null;
            } else {
                mUser = abstractUser;
            }
            final String userUid;

            if (mUser == null) {
                userUid = Helper.getUserUid(context);
            } else {

                userUid = mUser.getKey();
            }

            FirebaseOptions options = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
            // The event path here takes its organization from DataUtils.getUser, while the image
            // path below uses Helper.currentUser.
            final DatabaseReference attendanceChild = Helper.clientOrgRef(context).child(user.getOrganization())
                    .child("attendanceEvents").child(userUid).push();
            String attendanceId = attendanceChild.getKey();
            final StorageReference imageStorageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                    .getReferenceFromUrl("gs://" + options.getStorageBucket()).child(Helper.currentUser.getOrganization()).child(Helper.getUserUid(context)).child(attendanceId + ".jpg");

            final UploadTask uploadTask = imageStorageReference.putBytes(photo);

            final Handler handler = new Handler();

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    uploadTask.cancel();

                    // This timeout checks isCompleted, so it leaves a task that is already
                    // finished untouched.
                    if (!completion.getTask().isCompleted()) {
                        completion.setError(new KNSDKException("Timed out", 750));
                    }

                    handler.removeCallbacksAndMessages(null);
                }
            };

            handler.postDelayed(runnable, 10000);

            // The listener receives every value it needs to build the record, plus the handler and
            // the completion source, so it can cancel the timeout and finish the task.
            uploadTask.addOnSuccessListener(new CheckOutUploadListener(handler, beacons, beaconNearMe, project, department, notes, specialField, clockInReferenceKey, kioskDetails, attendanceChild, imageStorageReference, options, photo, context, user, userUid, attendanceId, completion)).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    handler.removeCallbacksAndMessages(null);

                    if (!completion.getTask().isCompleted()) {
                        completion.setError(new KNSDKException(e.getMessage(), 752));
                    }
                }
            });

            return completion.getTask();
        }
    }

    /**
     * Package-private entry point, so CheckOutUploadListener in the same package can build ranging
     * lists.
     */
    static ArrayList<HashMap<String, Object>> getRangingList(ArrayList<KBeacon> beacons)
    {
        return buildRangingList(beacons);
    }

    /**
     * Turns each ranged beacon, in list order, into a map of battery, serial number, name, place,
     * RSSI and the current device time in milliseconds. An empty list gives an empty list.
     */
    private static ArrayList<HashMap<String, Object>> buildRangingList(ArrayList<KBeacon> beacons) {

        ArrayList<HashMap<String, Object>> beaconRangeList = new ArrayList<>();

        for (int i = 0; i < beacons.size(); i++) {

            HashMap<String, Object> beaconRange = new HashMap<>();

            beaconRange.put("b", beacons.get(i).getBattery());
            beaconRange.put("id", beacons.get(i).getSerialNumber());
            beaconRange.put("n", beacons.get(i).getName());
            beaconRange.put("p", beacons.get(i).getPlaceName());
            beaconRange.put("r", beacons.get(i).getRSSI());
            // Each entry takes its own device timestamp, so entries written for one event can
            // differ slightly.
            beaconRange.put("t", new Date().getTime());

            beaconRangeList.add(beaconRange);
        }

        return beaconRangeList;
    }

    /**
     * Works like checkInOptionalPhoto but writes a checkOut event, and only after the download URL
     * has been fetched. The ten-second timeout therefore covers both the upload and the URL fetch.
     */
    public static bolts.Task checkOutWithLocation(final Context context, final double latitude, final double longitude, final String address,
                                            final byte[] photo, final String project, final ArrayList<KBeacon> beacons, final KBeacon beaconNearMe,
                                            final boolean inaccurate, final User abstractUser, final String department, final HashMap kioskDetails) {

        if (Helper.currentUser == null) {
            Helper.currentUser = Helper.getUserFromSharedPrefs(context);
        }

        final String userKey;

        if (abstractUser == null) {
            userKey = Helper.getUserUid(context);
        } else {
            userKey = abstractUser.getKey();
        }

        final TaskCompletionSource completion = new TaskCompletionSource();

        final FirebaseOptions appOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();
        final DatabaseReference attendanceChild = Helper.clientOrgRef(context).child(Helper.currentUser.getOrganization())
                .child("attendanceEvents").child(userKey).push();
        final String eventKey = attendanceChild.getKey();
        // The image file is named <key>.jpg using the event's key, and sits under the organization
        // and the Helper.getUserUid folder.
        final StorageReference imageStorageReference = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context))
                .getReferenceFromUrl("gs://" + appOptions.getStorageBucket()).child(Helper.currentUser.getOrganization()).child(Helper.getUserUid(context)).child(eventKey + ".jpg");

        final UploadTask uploadTask = imageStorageReference.putBytes(photo);

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadTask.cancel();

                completion.setError(new KNSDKException("Timed out", 750));

                handler.removeCallbacksAndMessages(null);
            }
        };

        handler.postDelayed(runnable, 10000);

        // On upload success the timeout is left running while the download URL is requested.
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                // A failed URL fetch has no listener of its own here, so the still-armed timeout
                // then fails the task with code 750.
                imageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {

                        // The timeout is cleared only once the URL is in hand, so a slow URL fetch
                        // can still time the call out with code 750.
                        handler.removeCallbacksAndMessages(null);

                        Map<String, Object> eventValueUpdates = new HashMap<>();

                        HashMap<String, Object> location = new HashMap<>();
                        HashMap<String, Object> beaconNearMe$ = new HashMap<>();

                        location.put("latitude", latitude);
                        location.put("longitude", longitude);
                        location.put("address", address);

                        if (inaccurate) {
                            location.put("inaccurate", true);
                        }

                        if (beacons.size() > 0) {

                            if (beaconNearMe != null) {

                                beaconNearMe$.put("beaconName", beaconNearMe.getName());
                                beaconNearMe$.put("beaconPlace", beaconNearMe.getPlaceName());
                                beaconNearMe$.put("beaconID", beaconNearMe.getId());

                                eventValueUpdates.put("beaconNearMe", beaconNearMe$);
                                eventValueUpdates.put("beaconsRanging", getRangingList(beacons));
                                eventValueUpdates.put("event", "checkOut");
                                eventValueUpdates.put("project", project);
                                eventValueUpdates.put("location", location);
                                eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                                eventValueUpdates.put("department", department);

                            } else {

                                eventValueUpdates.put("beaconNearMe", "None");
                                eventValueUpdates.put("beaconsRanging", getRangingList(beacons));
                                eventValueUpdates.put("event", "checkOut");
                                eventValueUpdates.put("project", project);
                                eventValueUpdates.put("location", location);
                                eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                                eventValueUpdates.put("department", department);
                            }

                        } else {

                            eventValueUpdates.put("beaconsRanging", "None");
                            eventValueUpdates.put("event", "checkOut");
                            eventValueUpdates.put("project", project);
                            eventValueUpdates.put("location", location);
                            eventValueUpdates.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
                            eventValueUpdates.put("department", department);
                        }

                        eventValueUpdates.put("kiosk", true);

                        if (department != null && !department.isEmpty()) {
                            eventValueUpdates.put("kioskDetails", kioskDetails);
                        }

                        // The event node is written first and the image child second, because
                        // setValue replaces the whole node.
                        attendanceChild.setValue(eventValueUpdates);

                        final String downloadUrl = uri.toString();

                        Map<String, Object> imageAttributes = new HashMap<>();
                        imageAttributes.put("bucket", appOptions.getStorageBucket());
                        imageAttributes.put("contentType", "image/jpeg");
                        imageAttributes.put("size", photo.length);
                        imageAttributes.put("url", downloadUrl);
                        Helper.clientOrgRef(context)
                                .child(Helper.currentUser.getOrganization())
                                .child("attendanceEvents")
                                .child(userKey)
                                .child(eventKey)
                                .child("image")
                                .setValue(imageAttributes);

                        // The guard keeps a URL that arrives after the timeout from completing the
                        // task a second time.
                        if (!completion.getTask().isCompleted()) {
                            completion.setResult(downloadUrl);
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                handler.removeCallbacksAndMessages(null);

                if (!completion.getTask().isCompleted()) {
                    completion.setError(new KNSDKException(e.getMessage(), 752));
                }
            }
        });

        return completion.getTask();
    }

}
