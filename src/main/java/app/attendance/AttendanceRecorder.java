/*
 * Builds attendance events (check-in, check-out, shift clock-in and shift clock-out) as maps and
 * writes each one to a new pushed node under the user's attendanceEvents path in the Realtime
 * Database. Each call returns a Bolts task that resolves with the event key when the write is
 * confirmed. A five-second Handler timer races each write through a shared one-element flag, and
 * whichever finishes first settles the task: an offline timeout keeps the event with device time,
 * while an online timeout deletes it. Plain check-ins leave a summary under attendanceCacheData
 * keyed by the event key, and a later check-out removes it by its clock-in reference key. Shift
 * variants pass through the static clockInAllowed gate and hand their prepared map to listener
 * classes that write the event, update the shift node and keep the cache in step.
 */
package app.attendance;

import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renrirel.knownuggetssdk.Helper;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.ResourceIds3;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.Nugget;
import com.renrirel.knownuggetssdk.modelClasses.Project;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.modelClasses.shiftSchedule.ShiftListItem;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.FileUploader;
import com.renrirel.knownuggetssdk.utils.GamificationNotifier;
import com.renrirel.knownuggetssdk.utils.NetworkUtils;
import com.renrirel.knownuggetssdk.views.attendance.view.AttendanceView;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.KBeacon;
import com.renrirel.knownuggetssdk.views.shiftSchedule.shiftlist.ShiftListHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import config.UploadConfig;

public abstract class AttendanceRecorder {

    /**
     * Static receiver that the shift listener classes notify, and only when the call was made with
     * clockInFlow true and this field is non-null. It is a single slot, so assigning it replaces
     * any earlier receiver.
     */
    public static ShiftClockInCallback shiftClockInListener;
    // Only one shift clock-in or clock-out is processed at a time
    private static boolean clockInAllowed = true;
    /**
     * Holds the latest direct-storage upload started by uploadFacialImage so that
     * cancelPendingUpload can cancel it; each new upload replaces the reference.
     */
    private static UploadTask pendingUpload;

    /**
     * Package-private so the listener classes can reopen the gate once a shift write is confirmed,
     * times out, is refused or fails. In the shown code only recordShiftClockIn and
     * recordShiftClockOut close it.
     */
    static void setClockInAllowed(boolean allowed) {
        clockInAllowed = allowed;
    }

    /**
     * Builds a check-in map and writes it to a new pushed node. The task resolves with the node
     * key once the write is confirmed. If five seconds pass first, it resolves with the key when
     * isOffline is true, or with an empty string otherwise. beaconList and type must be non-null,
     * because size() and equalsIgnoreCase are called on them. A user must be resolvable from the
     * current user, shared preferences or the kiosk extras, since getOrganization is called on it
     * at once.
     */
    public static Task recordCheckIn(final Context context, final double latitude, final double longitude, final String address, final byte[] image, final String project, final ArrayList beaconList, final KBeacon beaconNearMe, final boolean isInaccurate, final String type, final Boolean isOffline, final String notes, final String organization, final String qrId, final String placeName, final Object qrObj, boolean overRide, Project pjtCoordinates, HashMap extras) {
        // Created on the calling thread's Looper, so this method must run on a thread that has
        // one; the timeout callback runs on that same thread.
        final Handler handler = new Handler();
        // A one-element array lets the anonymous timer and the write listener share a mutable
        // flag. The timer sets it, after which the listener does nothing.
        final boolean[] handledFromTimeOut = {false};
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // The in-memory current user comes first; shared preferences are the fallback when it is
        // null.
        User resolvedUser = Helper.currentUser;
        if (resolvedUser == null)
            resolvedUser = Helper.getUserFromSharedPrefs(context);

        // Kiosk mode records the event for the kiosk user
        if (extras != null && extras.containsKey("isKiosk") && extras.containsKey("kioskUser")) {
            // Only the presence of the isKiosk key is tested, not its value, so any value there
            // switches the event to kioskUser.
            resolvedUser = (User) extras.get("kioskUser");
        }

        // Copied to a final local so the anonymous timer and write listener can capture it.
        final User user = resolvedUser;

        // Read here only for the storage bucket name recorded with the image entry.
        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        // push() creates a unique, time-ordered child key on the device without a round trip.
        // eventKey is therefore known before anything is written and can be returned by the
        // timeout even when offline.
        final DatabaseReference ref = Helper.clientOrgRef(context)
                .child(user.getOrganization())
                .child("attendanceEvents")
                .child(user.getKey())
                .push();

        final String eventKey = ref.getKey();

        final HashMap attendanceData = new HashMap();
        HashMap locationData = new HashMap();
        HashMap imageData = new HashMap();
        HashMap beaconData = new HashMap();

        // A zero latitude is taken to mean no location; longitude is not checked.
        if (latitude != 0.0) {
            locationData.put("latitude", latitude);
            locationData.put("longitude", longitude);
            locationData.put("address", address);
        }

        // The flag goes into the location map, which is attached only for a non-zero latitude, so
        // with latitude 0.0 it is dropped as well.
        if (isInaccurate)
            locationData.put("inaccurate", true);

        // Check-ins attach the photo for type both or default, while check-outs attach it only for
        // both. The url is the data URI or fallback URL from buildImageUrl; nothing is uploaded
        // here.
        if (type.equalsIgnoreCase("both") || type.equalsIgnoreCase("default")) {
            // Concatenating a byte[] logs the array's identity, not its bytes.
            LogInstrumentation.d("ShiftAttendanceImage", "In image" + image);
            imageData.put("url", buildImageUrl(image));
            imageData.put("bucket", firebaseOptions.getStorageBucket());
            imageData.put("contentType", "image/jpeg");
            attendanceData.put("image", imageData);
        }

        // The kiosk extra is stored whole under kioskDetails. A department is lifted to the top
        // level only when that extra is a HashMap with a non-null department.
        if (extras != null && extras.containsKey("kiosk")) {
            attendanceData.put("kiosk", true);
            attendanceData.put("kioskDetails", extras.get("kiosk"));
            if (extras.get("kiosk") instanceof HashMap) {
                HashMap ks = (HashMap) extras.get("kiosk");

                if (ks.get("department") != null) {
                    attendanceData.put("department", ks.get("department"));
                }
            }
        }

        // There are three cases. With beacons and a nearest one, both fields are filled. With
        // beacons but no nearest one, beaconNearMe holds the string None. With no beacons,
        // beaconsRanging holds None and beaconNearMe is left out.
        if (beaconList.size() > 0) {
            if (beaconNearMe != null) {

                beaconData.put("beaconName", beaconNearMe.getName());
                beaconData.put("beaconPlace", beaconNearMe.getPlaceName());
                beaconData.put("beaconID", beaconNearMe.getSerialNumber());
                beaconData.put("beaconBattery", beaconNearMe.getBattery());
                beaconData.put("beaconRSSI", beaconNearMe.getRSSI());

                attendanceData.put("beaconNearMe", beaconData);

                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));

            } else {
                attendanceData.put("beaconNearMe", "None");
                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));
            }
        } else {
            attendanceData.put("beaconsRanging", "None");
        }

        // For mlOverride and facialOverride only the presence of the key counts; each is stored as
        // true, whatever value the extras hold.
        if (extras != null) {

            if (extras.containsKey("mlDetails")) {
                attendanceData.put("mlDetails", extras.get("mlDetails"));
            }

            if (extras.containsKey("mlOverride")) {
                attendanceData.put("mlOverride", true);
            }

            if (extras.containsKey("facialOverride")) {
                attendanceData.put("facialOverride", true);
            }

            if (extras.containsKey("qrAttendanceObj")) {
                attendanceData.put("qrAttendanceObj", extras.get("qrAttendanceObj"));
            }
        }

        // The project stored here is replaced by the project coordinates' name further down
        // whenever those coordinates are present.
        attendanceData.put("event", "checkIn");
        attendanceData.put("project", project);

        if (latitude != 0.0) {
            attendanceData.put("location", locationData);
        }


        // Setting device timestamp
        attendanceData.put("deviceTime", new Date().getTime());
        // st holds the server-value placeholder, which the database replaces with its own epoch
        // milliseconds, so the record carries both device and server time.
        attendanceData.put("st", com.google.firebase.database.ServerValue.TIMESTAMP);


        // Only the first coordinate entry is kept. Distance example: 123.456 becomes
        // Math.round(12345.6) = 12346, which divided by 100.0 gives 123.46 and is stored as the
        // string "123.46".
        if (pjtCoordinates != null && pjtCoordinates.getCoordinates() != null) {
            if (pjtCoordinates.getCoordinates().size() > 0) {
                // An exception from the Project getters is printed and pjtCoordinates is left out,
                // but the rest of the map and the write go ahead.
                try {
                    HashMap pC = new HashMap();
                    pC.put("coordinates", pjtCoordinates.getCoordinates().get(0));
                    pC.put("name", pjtCoordinates.getName());
                    pC.put("distance", "" + Math.round(pjtCoordinates.getDistanceBtwCurrentAndGeoLoc() * 100.0) / 100.0);
                    pC.put("distanceInMeters", pjtCoordinates.getDistanceInMeters());

                    attendanceData.put("pjtCoordinates", pC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This is outside the size check, so it runs even for an empty coordinate list and
            // overrides the project argument with the project's name.
            attendanceData.put("project", pjtCoordinates.getName());
        }

        if (overRide)
            attendanceData.put("locationOverride", true);


        if (placeName != null && !placeName.isEmpty()) {
            attendanceData.put("placeName", placeName);
        }

        // qrObj is stored unless its toString() is empty.
        if (qrObj != null && !qrObj.toString().isEmpty()) {
            attendanceData.put("qrDetailObj", qrObj);
        }

        if (notes != null && !notes.isEmpty())
            attendanceData.put("notes", notes);

        // The casing of organization depends on qrId. With a QR id it is stored as given; without
        // one it is upper-cased. Example: project P1 and organization abc with no qrId give
        // specialField ABC and queryEvent P1ABC, while with a qrId they give abc and P1abc.
        if (organization != null && !organization.isEmpty()) {

            if (qrId != null && !qrId.isEmpty()) {
                attendanceData.put("specialField", organization);

                if (project != null && !project.isEmpty()) {
                    attendanceData.put("queryEvent", project + organization);
                }

            } else {
                attendanceData.put("specialField", organization.toUpperCase());

                if (project != null && !project.isEmpty()) {
                    attendanceData.put("queryEvent", project + organization.toUpperCase());
                }
            }
        }

        if (qrId != null && !qrId.isEmpty()) {
            attendanceData.put("turboCharger", qrId);
        }

        // A connected device, or isOffline false, gets the server timestamp. Only a disconnected
        // device with isOffline true stores device milliseconds and the isOffline flag.
        if (NetworkUtils.isNetworkConnected(context)) {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        } else if (isOffline) {
            attendanceData.put("createdAt", new Date().getTime());
            attendanceData.put("isOffline", true);
        } else {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        }

        // Stop waiting for the write after five seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Set first, so a write confirmation that arrives later skips its result and cache
                // steps.
                handledFromTimeOut[0] = true;

                // Offline timeout: the queued write is kept, its times are overwritten with the
                // current device time, the check-in cache entry is written and the task resolves
                // with the key.
                if (isOffline) {
                    HashMap cachedData = new HashMap();
                    Long createdAt = new Date().getTime();
                    cachedData.put("createdAt", createdAt);
                    cachedData.put("deviceTime", createdAt);
                    cachedData.put("isOffline", true);

                    // updateChildren merges these three fields into the event instead of replacing
                    // it.
                    ref.updateChildren(cachedData);
                    saveCachedCheckIn(eventKey, context, latitude, longitude, address, project, beaconList, beaconNearMe, isInaccurate, isOffline, notes, organization, qrId, user.getKey(), placeName, qrObj, pjtCoordinates, extras);
                    taskCompletionSource.setResult(eventKey);
                } else {
                    // Online timeout: the event node is deleted and the task resolves with an
                    // empty string instead of a key.
                    ref.removeValue();
                    taskCompletionSource.setResult("");
                }
            }
        }, 5000);

        // The success listener fires only once the server confirms the write, so while offline the
        // five-second timer settles the task first unless confirmation arrives within that time.
        ref.setValue(attendanceData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (!handledFromTimeOut[0]) {
                    // Bolts refuses to set a result on a completed task, so the result is set only
                    // when the task is still open.
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setResult(eventKey);
                    }

                    // This handler was made for this call alone, so clearing all of its callbacks
                    // cancels only this call's timeout.
                    handler.removeCallbacksAndMessages(null);

                    // The cache entry is keyed by eventKey; a later recordCheckOut that receives
                    // this key as clockInRefKey removes it.
                    saveCachedCheckIn(eventKey, context, latitude, longitude, address, project, beaconList, beaconNearMe, isInaccurate, isOffline, notes, organization, qrId, user.getKey(), placeName, qrObj, pjtCoordinates, extras);
                }
            }
        });
        // Returned before either path finishes; callers continue from the task to get the key.
        return taskCompletionSource.getTask();
    }

    //helpers shift clockin and clockout recorder

    public static Task recordShiftClockIn(final Context context, final double latitude, final double longitude, final String address, final byte[] image, final String project, final ArrayList beaconList, final KBeacon beaconNearMe, final boolean isInaccurate, final String type, final Boolean isOffline, final String notes, final String organization, final String qrId, boolean overRide, ShiftListItem shiftMadeUpon, AttendanceEvent cachedEvent, Project pjtCoordinates, final boolean clockInFlow, HashMap extras) {
        // Shift clock-in. The task resolves at once with null when the gate is closed or
        // shiftMadeUpon is null. Otherwise the event map is built here and the write is deferred
        // to ShiftRefListener, which waits for the shift node before the cache lookup and write.
        // The task later resolves with the key, or with null after an online timeout.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();

        // The gate is shared with recordShiftClockOut and stays closed until a listener class
        // reopens it, so a second call in the meantime gets null.
        if (clockInAllowed) {
            // Closed before the null-shift check; a null shift reopens the gate before returning.
            clockInAllowed = false;

            if (shiftMadeUpon == null) {
                clockInAllowed = true;
                taskCompletionSource.setResult(null);
                return taskCompletionSource.getTask();
            }
            // Hosts ShiftCacheListener's five-second timeout, and ClockInWriteListener clears it
            // when the write is confirmed; it must be created on a thread with a Looper.
            final Handler handler = new Handler();
            final boolean[] handledFromTimeOut = {false};
            User user = Helper.currentUser;

            if (user == null)
                user = Helper.getUserFromSharedPrefs(context);

            // Kiosk mode records the event for the kiosk user
            if (extras != null && extras.containsKey("isKiosk") && extras.containsKey("kioskUser")) {
                // As in recordCheckIn, the presence of isKiosk and kioskUser switches the event to
                // the kiosk user.
                user = (User) extras.get("kioskUser");
            }

            FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

            // The event key exists before the shift node is read, so every later step refers to
            // the same node.
            final DatabaseReference ref = Helper.clientOrgRef(context)
                    .child(user.getOrganization())
                    .child("attendanceEvents")
                    .child(user.getKey())
                    .push();
            final String eventKey = ref.getKey();

            // The copy fixes the beacon list as it was at the call, before the entries are built
            // from it.
            final ArrayList beacons = new ArrayList(beaconList);
            final HashMap attendanceData = new HashMap();
            HashMap locationData = new HashMap();
            HashMap imageData = new HashMap();
            HashMap beaconData = new HashMap();

            if (latitude != 0.0) {
                locationData.put("latitude", latitude);
                locationData.put("longitude", longitude);
                locationData.put("address", address);
            }

            if (isInaccurate)
                locationData.put("inaccurate", true);

            // Same image rule as recordCheckIn: attached for type both or default.
            if (type.equalsIgnoreCase("both") || type.equalsIgnoreCase("default")) {
                LogInstrumentation.d("ShiftAttendanceImage", "In image" + image);
                imageData.put("url", buildImageUrl(image));
                imageData.put("bucket", firebaseOptions.getStorageBucket());
                imageData.put("contentType", "image/jpeg");
                attendanceData.put("image", imageData);
            }



            if (beacons.size() > 0) {

                if (beaconNearMe != null) {
                    beaconData.put("beaconName", beaconNearMe.getName());
                    beaconData.put("beaconPlace", beaconNearMe.getPlaceName());
                    beaconData.put("beaconID", beaconNearMe.getSerialNumber());
                    beaconData.put("beaconBattery", beaconNearMe.getBattery());
                    beaconData.put("beaconRSSI", beaconNearMe.getRSSI());

                    attendanceData.put("beaconNearMe", beaconData);
                    attendanceData.put("beaconsRanging", buildBeaconList(beacons));

                } else {
                    attendanceData.put("beaconNearMe", "None");
                    attendanceData.put("beaconsRanging", buildBeaconList(beacons));
                }
            } else {
                attendanceData.put("beaconsRanging", "None");
            }


            attendanceData.put("event", "checkIn");
            if (latitude != 0.0) {
                attendanceData.put("location", locationData);
            }

            // The same device time is logged and stored, which makes the log line match the
            // record.
            long curTime = new Date().getTime();
            LogInstrumentation.d("timeStampCheck", "deviceTime" + curTime);
            attendanceData.put("deviceTime", curTime);
            attendanceData.put("st", com.google.firebase.database.ServerValue.TIMESTAMP);
            // shiftId and shiftDay tie the event to the shift node that is updated after the
            // write.
            attendanceData.put("shiftId", shiftMadeUpon.getKey());
            attendanceData.put("shiftDay", shiftMadeUpon.getShiftDay());

            if (extras != null) {

                if (extras.containsKey("mlDetails")) {
                    attendanceData.put("mlDetails", extras.get("mlDetails"));
                }

                if (extras.containsKey("mlOverride")) {
                    attendanceData.put("mlOverride", true);
                }

                if (extras.containsKey("facialOverride")) {
                    attendanceData.put("facialOverride", true);
                }

                if (extras.containsKey("qrAttendanceObj")) {
                    attendanceData.put("qrAttendanceObj", extras.get("qrAttendanceObj"));
                }
            }

            if (extras != null && extras.containsKey("kiosk")) {
                attendanceData.put("kiosk", true);
                attendanceData.put("kioskDetails", extras.get("kiosk"));
                if (extras.get("kiosk") instanceof HashMap) {
                    HashMap ks = (HashMap) extras.get("kiosk");

                    if (ks.get("department") != null) {
                        attendanceData.put("department", ks.get("department"));
                    }
                }
            }

            if (overRide)
                attendanceData.put("locationOverride", true);


            // Shift location from the extras needs both an id and a name. The project coordinates
            // below overwrite both keys when they are present.
            if (extras != null && extras.get("shiftLocationId") != null && extras.get("shiftLocationName") != null) {
                attendanceData.put("locationId", extras.get("shiftLocationId"));
                attendanceData.put("locationName", extras.get("shiftLocationName"));
            }

            // Entered when either coordinates or gps is present. Coordinates may be absent, so the
            // first entry is taken only from a non-empty list, and the distances come from the gps
            // map instead of the Project getters.
            if (pjtCoordinates != null && (pjtCoordinates.getCoordinates() != null || pjtCoordinates.getGps() != null)) {
                try {
                    HashMap pC = new HashMap();
                    pC.put("locId", pjtCoordinates.getLocId());
                    attendanceData.put("locationId", pjtCoordinates.getLocationId());
                    attendanceData.put("locationName", pjtCoordinates.getName());
                    pC.put("hasGeofence", pjtCoordinates.getHasGeoFence());
                    pC.put("isActive", pjtCoordinates.isActive());
                    if (pjtCoordinates.getCoordinates() != null && !pjtCoordinates.getCoordinates().isEmpty()) {
                        pC.put("coordinates", pjtCoordinates.getCoordinates().get(0));
                    }
                    pC.put("name", pjtCoordinates.getName());
                    if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceInMeters") != null) {
                        pC.put("distanceInMeters", pjtCoordinates.getGps().get("distanceInMeters"));
                    }
                    if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") instanceof Double) {
                        // Same two-decimal rounding. Example: 0.4567 becomes Math.round(45.67) =
                        // 46 and then 0.46, stored as "0.46". A value that is not a Double is
                        // skipped.
                        pC.put("distance", "" + Math.round((Double) pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") * 100.0) / 100.0);
                    }
                    pjtCoordinates.getGps().put("distance", null);
                    pjtCoordinates.getGps().put("distanceInMeters", null);
                    pjtCoordinates.getGps().put("distanceBtwCurrentAndGeoLoc", null);
                    // Distance values are cleared from the gps map before it is stored
                    pC.put("gps", pjtCoordinates.getGps());
                    attendanceData.put("pjtCoordinates", pC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is outside the try, so project and placeName take the project's name even
                // when building pC failed.
                attendanceData.put("project", pjtCoordinates.getName());
                attendanceData.put("placeName", pjtCoordinates.getName());
            }

            // Kept separately so the shift node's clockin stamp can match the event's createdAt:
            // the server placeholder, or device milliseconds when offline.
            final Object createdAtValue;
            if (NetworkUtils.isNetworkConnected(context)) {
                createdAtValue = com.google.firebase.database.ServerValue.TIMESTAMP;
                attendanceData.put("createdAt", createdAtValue);
            } else if (isOffline) {
                createdAtValue = new Date().getTime();
                attendanceData.put("createdAt", createdAtValue);
                attendanceData.put("isOffline", true);
            } else {
                createdAtValue = com.google.firebase.database.ServerValue.TIMESTAMP;
                attendanceData.put("createdAt", createdAtValue);
            }


            // actionDate comes from the device clock through DateTimeUtils.getStartOfDay,
            // independent of the server timestamp.
            attendanceData.put("actionDate", DateTimeUtils.getStartOfDay(Calendar.getInstance().getTimeInMillis()));

            // The shift node for this day and shift key is read first. Its snapshot becomes the
            // cache map in which updateShiftDetail looks for an existing attInRefKey.
            DatabaseReference shiftRef = Helper.clientOrgRef(context).child(user.getOrganization()).child("shifts").child("days").child(shiftMadeUpon.getShiftDay()).child(shiftMadeUpon.getKey());
            // addValueEventListener stays attached until ShiftRefListener removes itself on the
            // first snapshot that has a value. The event map is written only later, by
            // ShiftCacheListener.
            shiftRef.addValueEventListener(new ShiftRefListener(shiftRef, context, shiftMadeUpon, user, eventKey, ref, attendanceData, handledFromTimeOut, taskCompletionSource, clockInFlow, handler, createdAtValue, extras, isOffline));
            return taskCompletionSource.getTask();
        } else {
            // With the gate closed, another shift operation is in progress, so nothing is built
            // and the task resolves with null.
            taskCompletionSource.setResult(null);
            return taskCompletionSource.getTask();
        }
    }


    /**
     * Builds a check-out event like recordCheckIn and races the same five-second timer. A
     * non-empty clockInRefKey is stored on the event and names the attendanceCacheData entry that
     * is removed once the write is confirmed or an offline timeout resolves. Unlike check-in, no
     * cache entry is written for the check-out itself, and the image is attached only for type
     * both.
     */
    public static Task recordCheckOut(final Context context, final String clockInRefKey, final double latitude, final double longitude, final String address, final byte[] image, final String project, final ArrayList beaconList, final KBeacon beaconNearMe, final boolean isInaccurate, final String type, final Boolean isOffline, final String notes, final String organization, final String qrId, boolean overRide, Project pjtCoordinates, HashMap extras) {
        final Handler handler = new Handler();
        final boolean[] handledFromTimeOut = {false};
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        User resolvedUser = Helper.currentUser;
        if (resolvedUser == null)
            resolvedUser = Helper.getUserFromSharedPrefs(context);

        // Kiosk mode records the event for the kiosk user
        if (extras != null && extras.containsKey("isKiosk") && extras.containsKey("kioskUser")) {
            resolvedUser = (User) extras.get("kioskUser");
        }

        final User user = resolvedUser;

        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        // Same per-user attendanceEvents path as check-in, so check-in and check-out events share
        // one list.
        final DatabaseReference ref = Helper.clientOrgRef(context)
                .child(user.getOrganization())
                .child("attendanceEvents")
                .child(user.getKey())
                .push();

        final String eventKey = ref.getKey();
        HashMap attendanceData = new HashMap();
        HashMap locationData = new HashMap();
        HashMap beaconData = new HashMap();
        HashMap imageData = new HashMap();

        if (latitude != 0.0) {
            locationData.put("latitude", latitude);
            locationData.put("longitude", longitude);
            locationData.put("address", address);
        }

        if (isInaccurate) {
            locationData.put("inaccurate", true);
        }

        // Type default adds no image on check-out, unlike on check-in.
        if (type.equalsIgnoreCase("both")) {
            LogInstrumentation.d("ShiftAttendanceImage", "Out image" + image);
            imageData.put("url", buildImageUrl(image));
            imageData.put("bucket", firebaseOptions.getStorageBucket());
            imageData.put("contentType", "image/jpeg");
            attendanceData.put("image", imageData);
        }

        if (extras != null && extras.containsKey("kiosk")) {
            attendanceData.put("kiosk", true);
            attendanceData.put("kioskDetails", extras.get("kiosk"));
            if (extras.get("kiosk") instanceof HashMap) {
                HashMap ks = (HashMap) extras.get("kiosk");

                if (ks.get("department") != null) {
                    attendanceData.put("department", ks.get("department"));
                }
            }
        }

        if (beaconList.size() > 0) {

            if (beaconNearMe != null) {

                beaconData.put("beaconName", beaconNearMe.getName());
                beaconData.put("beaconPlace", beaconNearMe.getPlaceName());
                beaconData.put("beaconID", beaconNearMe.getSerialNumber());
                beaconData.put("beaconBattery", beaconNearMe.getBattery());
                beaconData.put("beaconRSSI", beaconNearMe.getRSSI());

                attendanceData.put("beaconNearMe", beaconData);
                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));


            } else {
                attendanceData.put("beaconNearMe", "None");
                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));
            }

        } else {
            attendanceData.put("beaconsRanging", "None");
        }

        attendanceData.put("event", "checkOut");
        attendanceData.put("project", project);

        if (latitude != 0.0) {
            attendanceData.put("location", locationData);
        }

        attendanceData.put("deviceTime", new Date().getTime());
        attendanceData.put("st", com.google.firebase.database.ServerValue.TIMESTAMP);

        //adding project coordinates
        if (pjtCoordinates != null && pjtCoordinates.getCoordinates() != null) {
            if (pjtCoordinates.getCoordinates().size() > 0) {
                try {
                    HashMap pC = new HashMap();
                    pC.put("coordinates", pjtCoordinates.getCoordinates().get(0));
                    pC.put("name", pjtCoordinates.getName());
                    pC.put("distance", "" + Math.round(pjtCoordinates.getDistanceBtwCurrentAndGeoLoc() * 100.0) / 100.0);
                    pC.put("distanceInMeters", pjtCoordinates.getDistanceInMeters());

                    attendanceData.put("pjtCoordinates", pC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            attendanceData.put("project", pjtCoordinates.getName());
        }

        if (overRide)
            attendanceData.put("locationOverride", true);

        if (notes != null && !notes.isEmpty())
            attendanceData.put("notes", notes);

        // qrId is tested first here, but the result matches recordCheckIn: turboCharger is set
        // with a QR id, and organization is stored as given with a QR id or upper-cased without
        // one.
        if (qrId != null && !qrId.isEmpty()) {
            attendanceData.put("turboCharger", qrId);

            if (organization != null && !organization.isEmpty()) {
                attendanceData.put("specialField", organization);

                if (project != null && !project.isEmpty()) {
                    attendanceData.put("queryEvent", project + organization);
                }
            }
        } else if (organization != null && !organization.isEmpty()) {
            attendanceData.put("specialField", organization.toUpperCase());

            if (project != null && !project.isEmpty()) {
                attendanceData.put("queryEvent", project + organization.toUpperCase());
            }
        }

        if (extras != null) {

            if (extras.containsKey("mlDetails")) {
                attendanceData.put("mlDetails", extras.get("mlDetails"));
            }

            if (extras.containsKey("mlOverride")) {
                attendanceData.put("mlOverride", true);
            }

            if (extras.containsKey("facialOverride")) {
                attendanceData.put("facialOverride", true);
            }

            if (extras.containsKey("qrAttendanceObj")) {
                attendanceData.put("qrAttendanceObj", extras.get("qrAttendanceObj"));
            }
        }

        // Stored only when non-empty; it links this check-out to the check-in event whose cache
        // entry it clears.
        if (clockInRefKey != null && !clockInRefKey.isEmpty()) {
            attendanceData.put("clockInReferenceKey", clockInRefKey);
        }

        if (NetworkUtils.isNetworkConnected(context)) {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        } else if (isOffline) {
            attendanceData.put("createdAt", new Date().getTime());
            attendanceData.put("isOffline", true);
        } else {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        }


        // Stop waiting for the write after five seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                handledFromTimeOut[0] = true;

                if (isOffline) {
                    HashMap cachedData = new HashMap();
                    Long createdAt = new Date().getTime();
                    cachedData.put("createdAt", createdAt);
                    cachedData.put("deviceTime", createdAt);
                    cachedData.put("isOffline", true);

                    ref.updateChildren(cachedData);

                    // The offline timeout removes the check-in cache entry even though the
                    // check-out has not reached the server yet.
                    removeCachedAttendance(clockInRefKey, context, user.getKey());

                    taskCompletionSource.setResult(eventKey);
                } else {
                    // The online timeout deletes only this check-out node; the check-in cache
                    // entry stays in place.
                    ref.removeValue();
                    taskCompletionSource.setResult("");
                }
            }
        }, 5000);

        ref.setValue(attendanceData).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (!handledFromTimeOut[0]) {
                    if (!taskCompletionSource.getTask().isCompleted()) {
                        taskCompletionSource.setResult(eventKey);
                    }

                    handler.removeCallbacksAndMessages(null);
                    // A null clockInRefKey makes removeCachedAttendance do nothing.
                    removeCachedAttendance(clockInRefKey, context, user.getKey());
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * Shift clock-out, with the same gate and null-shift handling as recordShiftClockIn. It builds
     * the check-out map and asks ShiftListHelper for the cached event of this shift and user.
     * ShiftEventCacheListener writes only when that event's shiftId matches the shiftId of the
     * cachedEvent argument. shiftListItem and image are passed on for the selfie request sent
     * after a confirmed or offline clock-out.
     */
    public static Task recordShiftClockOut(final Context context, final String clockInRefKey, final double latitude, final double longitude, final String address, final byte[] image, final String project, final ArrayList beaconList, final KBeacon beaconNearMe, final boolean isInaccurate, final String type, final Boolean isOffline, final String notes, final String departmentId, final String departmentName, boolean overRide, ShiftListItem shiftMadeUpon, AttendanceEvent cachedEvent, Project pjtCoordinates, HashMap extras, final boolean clockInFlow, ShiftListItem shiftListItem) {
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        if (clockInAllowed) {
            // Closed before the null-shift check, as in recordShiftClockIn, and reopened there
            // before returning.
            clockInAllowed = false;
            if (shiftMadeUpon == null) {
                clockInAllowed = true;
                taskCompletionSource.setResult(null);
                return taskCompletionSource.getTask();
            }

            final Handler handler = new Handler();
            final boolean[] handledFromTimeOut = {false};
            User user = Helper.currentUser;
            if (user == null)
                user = Helper.getUserFromSharedPrefs(context);

            if (extras != null && extras.containsKey("isKiosk") && extras.containsKey("kioskUser")) {
                user = (User) extras.get("kioskUser");
            }

            FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

            final DatabaseReference ref = Helper.clientOrgRef(context)
                    .child(user.getOrganization())
                    .child("attendanceEvents")
                    .child(user.getKey())
                    .push();

            final String eventKey = ref.getKey();
            HashMap attendanceData = new HashMap();
            HashMap locationData = new HashMap();
            HashMap beaconData = new HashMap();
            HashMap imageData = new HashMap();

            if (latitude != 0.0) {
                locationData.put("latitude", latitude);
                locationData.put("longitude", longitude);
                locationData.put("address", address);
            }

            if (isInaccurate) {
                locationData.put("inaccurate", true);
            }

            // Image only for type both, as in recordCheckOut.
            if (type.equalsIgnoreCase("both")) {
                LogInstrumentation.d("ShiftAttendanceImage", "Out image" + image);
                imageData.put("url", buildImageUrl(image));
                imageData.put("bucket", firebaseOptions.getStorageBucket());
                imageData.put("contentType", "image/jpeg");
                attendanceData.put("image", imageData);
            }

            if (beaconList.size() > 0) {

                if (beaconNearMe != null) {

                    beaconData.put("beaconName", beaconNearMe.getName());
                    beaconData.put("beaconPlace", beaconNearMe.getPlaceName());
                    beaconData.put("beaconID", beaconNearMe.getSerialNumber());
                    beaconData.put("beaconBattery", beaconNearMe.getBattery());
                    beaconData.put("beaconRSSI", beaconNearMe.getRSSI());

                    attendanceData.put("beaconNearMe", beaconData);
                    attendanceData.put("beaconsRanging", buildBeaconList(beaconList));


                } else {
                    attendanceData.put("beaconNearMe", "None");
                    attendanceData.put("beaconsRanging", buildBeaconList(beaconList));
                }

            } else {
                attendanceData.put("beaconsRanging", "None");
            }

            attendanceData.put("event", "checkOut");

            if (latitude != 0.0) {
                attendanceData.put("location", locationData);
            }

            attendanceData.put("deviceTime", new Date().getTime());
            attendanceData.put("st", com.google.firebase.database.ServerValue.TIMESTAMP);

            // These two fields let the cache lookup and the shift-node update find the shift being
            // closed.
            attendanceData.put("shiftId", shiftMadeUpon.getKey());
            attendanceData.put("shiftDay", shiftMadeUpon.getShiftDay());

            if (extras != null) {

                if (extras.containsKey("mlDetails")) {
                    attendanceData.put("mlDetails", extras.get("mlDetails"));
                }

                if (extras.containsKey("mlOverride")) {
                    attendanceData.put("mlOverride", true);
                }

                if (extras.containsKey("facialOverride")) {
                    attendanceData.put("facialOverride", true);
                }

                if (extras.containsKey("qrAttendanceObj")) {
                    attendanceData.put("qrAttendanceObj", extras.get("qrAttendanceObj"));
                }
            }



            if (extras != null && extras.containsKey("kiosk")) {
                attendanceData.put("kiosk", true);
                attendanceData.put("kioskDetails", extras.get("kiosk"));
                if (extras.get("kiosk") instanceof HashMap) {
                    HashMap ks = (HashMap) extras.get("kiosk");

                    if (ks.get("department") != null) {
                        attendanceData.put("department", ks.get("department"));
                    }
                }
            }

            if (extras != null && extras.get("shiftLocationId") != null && extras.get("shiftLocationName") != null) {
                attendanceData.put("locationId", extras.get("shiftLocationId"));
                attendanceData.put("locationName", extras.get("shiftLocationName"));
            }

            if (pjtCoordinates != null && (pjtCoordinates.getCoordinates() != null || pjtCoordinates.getGps() != null)) {
                try {
                    HashMap pC = new HashMap();
                    pC.put("locId", pjtCoordinates.getLocId());
                    attendanceData.put("locationId", pjtCoordinates.getLocationId());
                    attendanceData.put("locationName", pjtCoordinates.getName());
                    pC.put("hasGeofence", pjtCoordinates.getHasGeoFence());
                    pC.put("isActive", pjtCoordinates.isActive());
                    if (pjtCoordinates.getCoordinates() != null && !pjtCoordinates.getCoordinates().isEmpty()) {
                        pC.put("coordinates", pjtCoordinates.getCoordinates().get(0));
                    }
                    pC.put("name", pjtCoordinates.getName());
                    if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceInMeters") != null) {
                        pC.put("distanceInMeters", pjtCoordinates.getGps().get("distanceInMeters"));
                    }
                    if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") instanceof Double) {
                        pC.put("distance", "" + Math.round((Double) pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") * 100.0) / 100.0);
                    }
                    pjtCoordinates.getGps().put("distance", null);
                    pjtCoordinates.getGps().put("distanceInMeters", null);
                    pjtCoordinates.getGps().put("distanceBtwCurrentAndGeoLoc", null);
                    // Distance values are cleared from the gps map before it is stored
                    pC.put("gps", pjtCoordinates.getGps());
                    attendanceData.put("pjtCoordinates", pC);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                attendanceData.put("project", pjtCoordinates.getName());
                attendanceData.put("placeName", pjtCoordinates.getName());
            }

            if (overRide)
                attendanceData.put("locationOverride", true);

            // Stored only when non-empty, as in recordCheckOut.
            if (clockInRefKey != null && !clockInRefKey.isEmpty()) {
                attendanceData.put("clockInReferenceKey", clockInRefKey);
            }

            // Used as the shift's clockout stamp when the write is confirmed; an offline timeout
            // uses a fresh device time instead.
            final Object createdAtValue;

            if (NetworkUtils.isNetworkConnected(context)) {
                createdAtValue = com.google.firebase.database.ServerValue.TIMESTAMP;
                attendanceData.put("createdAt", createdAtValue);
            } else if (isOffline) {
                createdAtValue = new Date().getTime();
                attendanceData.put("createdAt", new Date().getTime());
                attendanceData.put("isOffline", true);
            } else {
                createdAtValue = com.google.firebase.database.ServerValue.TIMESTAMP;
                attendanceData.put("createdAt", createdAtValue);
            }


            attendanceData.put("actionDate", DateTimeUtils.getStartOfDay(Calendar.getInstance().getTimeInMillis()));

            // Bundles every value the later steps need. The write listener and the timeout task
            // read them all through this object.
            ShiftEventCacheListener shiftEventCacheListener = new ShiftEventCacheListener(cachedEvent, shiftMadeUpon, context, eventKey, ref, attendanceData, handledFromTimeOut, handler, createdAtValue, extras, user, taskCompletionSource, clockInFlow, shiftListItem, image, isOffline);
            // The lookup is keyed by shift key and user key, and its response decides whether the
            // clock-out is written at all.
            ShiftListHelper.setListenerForCacheEvent(context, shiftMadeUpon.getKey(), user.getKey(), shiftEventCacheListener);

            return taskCompletionSource.getTask();
        } else {
            taskCompletionSource.setResult(null);
            return taskCompletionSource.getTask();
        }
    }

    /**
     * Returns a base64 JPEG data URI for the photo, or the fixed fallback URL when the image is
     * null, empty or too small. Example: the prefix has 23 characters and base64 gives 4
     * characters per 3 bytes. 750 bytes give 1000 + 23 = 1023, which is at most 1024, so the
     * result falls back; 751 bytes give 1004 + 23 = 1027 and return the data URI.
     */
    public static String buildImageUrl(byte[] image) {

        String ur;

        if (image != null && image.length != 0) {
            // NO_WRAP keeps the encoding on one line, with no line breaks inside the URI.
            String baseImage = "data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP);

            // The 1024-character threshold counts the prefix as well.
            if (baseImage.length() <= 1024) {
                ur = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/asset%2FPhotofailed.png?alt=media&token=DOWNLOAD_TOKEN";
            } else {
                ur = baseImage;
            }
        } else {
            ur = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/asset%2FPhotofailed.png?alt=media&token=DOWNLOAD_TOKEN";
        }
        return ur;
    }

    /**
     * Turns each KBeacon into a small map with short keys. The list must hold only KBeacon
     * objects, or the cast throws.
     */
    private static ArrayList buildBeaconList(ArrayList beaconList) {
        ArrayList beacons = new ArrayList();
        for (int i = 0; i < beaconList.size(); i++) {

            HashMap beaconDetails = new HashMap();

            beaconDetails.put("b", ((KBeacon)beaconList.get(i)).getBattery());
            beaconDetails.put("id", ((KBeacon)beaconList.get(i)).getSerialNumber());
            beaconDetails.put("n", ((KBeacon)beaconList.get(i)).getName());
            beaconDetails.put("p", ((KBeacon)beaconList.get(i)).getPlaceName());
            beaconDetails.put("r", ((KBeacon)beaconList.get(i)).getRSSI());
            // The time is read for each entry inside the loop, so entries of one list can carry
            // slightly different times.
            beaconDetails.put("t", new Date().getTime());

            beacons.add(beaconDetails);
        }
        return beacons;
    }

    /**
     * Cancels only the direct-storage upload that uploadFacialImage tracks; uploads through
     * FileUploader are not held here. Clearing the field makes a second call do nothing.
     */
    public static void cancelPendingUpload() {
        if (pendingUpload != null) {
            pendingUpload.cancel();
            pendingUpload = null;
        }
    }

    /**
     * The file name joins organization, user uid, imageType, imageCount and the time in
     * milliseconds without separators between the last two, e.g. count 0 at 1700 gives
     * "…_image_01700.jpg". bucketName is not passed to the uploader. uploadSuccessListener gets the
     * download url under "url", or data without a url when the upload fails.
     */
    public static void uploadImage(Context context, int imageCount, byte[] imageData, String bucketName, FileUploader.UploadSuccessListener uploadSuccessListener, String imageExtention, String imageType, String imageContent) {

        String userUid = Helper.getUserUid(context);
        // DataUtils.getUser must return a user here, since getOrganization is called on it
        // directly.
        new FileUploader().startUpload(context, DataUtils.getUser(context).getOrganization() + userUid + "_" + imageType + "_" + imageCount + (new Date().getTime()) + imageExtention, null, imageData, imageContent, new FileUploader.FileUploadListener() {
            @Override
            public void onFileUploadSuccess(String downloadUrl) {
                HashMap data = new HashMap();
                data.put("url", downloadUrl);
                uploadSuccessListener.onDataSuccess(data);
            }

            @Override
            public void onFileUploadFailed() {
                // Failure uses the same onDataSuccess callback with an empty map, so callers test
                // for the url key, as uploadFacialImage does.
                uploadSuccessListener.onDataSuccess(new HashMap());
            }
        });
    }

    /**
     * Shows a time-type reward toast for the given nugget id; a null or empty id shows nothing.
     * toastText is a string resource id resolved through the context.
     */
    public static void showNuggetToast(Context context, String nuggetID, int toastText, String action) {
        if (nuggetID != null && !nuggetID.isEmpty()) {
            final Nugget nugget = new Nugget();
            nugget.setKey(nuggetID);
            nugget.setClassificationType("time");
            nugget.setType("time");
            // The ok callback does nothing.
            GamificationNotifier.showGamificationReward(context, nugget, "toast", context.getString(toastText), action, new GamificationNotifier.OkCallback() {
                @Override
                public void onOkClicked() {

                }
            });
        }
    }

    /**
     * Chooses the nugget type, with on-time taking precedence over late and plain time when
     * neither holds. Example: isCheckIn true, isOnTime false and isLate true give type latetime
     * with the clock-in text and action checkIn. The Boolean arguments are unboxed, so none may be
     * null.
     */
    public static void showClockInToast(Context context, Boolean isCheckIn, Boolean isOnTime, Boolean isLate, String AttendanceKey) {

        String action;
        String text;
        Nugget nugget = new Nugget();
        nugget.setClassificationType("time");
        nugget.setKey(AttendanceKey);

        if (isOnTime) {
            nugget.setType("ontime");
        } else if (isLate) {
            nugget.setType("latetime");
        } else {
            nugget.setType("time");
        }

        if (isCheckIn) {
            text = context.getString(ResourceIds3.clock_in_toast);
            action = "checkIn";
        } else {
            text = context.getString(ResourceIds3.clock_out_toast);
            action = "checkOut";
        }

        GamificationNotifier.showGamificationReward(context, nugget, "toast", text, action, null);
    }

    /**
     * Merges the safe-entry JSON string into an existing event. Nothing is written when the
     * context, key or string is missing or empty, or when no user can be found.
     */
    public static void saveSafeEntry(Context context, final String eventKey, final String safeEntJson) {
        User user = Helper.currentUser;

        if (context != null && eventKey != null && !eventKey.isEmpty() && safeEntJson != null && !safeEntJson.isEmpty()) {
            if (user == null)
                user = Helper.getUserFromSharedPrefs(context);

            if (user != null) {
                HashMap eventInfo = new HashMap();
                eventInfo.put("safeEntryStr", safeEntJson);
                DatabaseReference ref = Helper.clientOrgRef(context).child(user.getOrganization())
                        .child("attendanceEvents")
                        .child(Helper.getUserUid(context))
                        .child(eventKey);
                // updateChildren merges, so the event's other fields stay as they are.
                ref.updateChildren(eventInfo);
            }
        }
    }

    /**
     * Records a clock-in or clock-out on the node at shifts/days/<shiftDay>/<shiftId> and keeps
     * the attendance cache in step. A clock-in saves attendanceData under the event key, and a
     * clock-out removes the entry named by cacheKey. Nothing happens without a context, a shift
     * day and a shift id. The organization comes from DataUtils, not from the user.
     */
    public static void updateShiftDetail(Context context, String shiftDay, String shiftId, Object clockInEventStamp, String clockInEventKey, boolean isClockIn, DatabaseReference resourceEvent, HashMap attendanceData, HashMap intrasactionOjrEXtras, String userId, HashMap eventCacheData, String cacheKey) {
        LogInstrumentation.d("shiftcachecheck", "updateShiftDetail Called " + clockInEventKey);

        if (context != null && shiftDay != null && !shiftDay.isEmpty() && shiftId != null && !shiftId.isEmpty()) {
            String org = DataUtils.getOrganization(context);
            DatabaseReference shiftRef = Helper.clientOrgRef(context).child(org).child("shifts").child("days").child(shiftDay).child(shiftId);

            if (isClockIn) {

                // A clock-in needs the shift snapshot. With null cache data, as
                // updateShiftDetailSimple passes, the clock-in branch writes nothing.
                if (eventCacheData != null) {

                    String existingRefKey = "";
                    // An absent attInRefKey reads as "". The first clock-in on a shift therefore
                    // sets attInRefKey and clockin, while later clock-ins keep the first reference
                    // and stamp but still set isCheckedIn.
                    if (eventCacheData.get("attInRefKey") != null) {
                        existingRefKey = (String) eventCacheData.get("attInRefKey");
                    }

                    if (existingRefKey != null) {
                        HashMap data = new HashMap();
                        if (existingRefKey.equals("")) {
                            data.put("attInRefKey", clockInEventKey);
                            data.put("clockin", clockInEventStamp);
                        }

                        if (intrasactionOjrEXtras != null) {
                            // mlDetails wins over mlOverride, so at most one of the two reaches
                            // the shift node.
                            if (intrasactionOjrEXtras.containsKey("mlDetails")) {
                                data.put("mlDetails", intrasactionOjrEXtras.get("mlDetails"));
                            } else if (intrasactionOjrEXtras.containsKey("mlOverride")) {
                                data.put("mlOverride", true);
                            }

                            // This flag goes into attendanceData, so it reaches the attendance
                            // cache instead of the shift node.
                            if (intrasactionOjrEXtras.containsKey("facialOverride")) {
                                attendanceData.put("facialOverride", true);
                            }
                        }

                        data.put("isCheckedIn", true);

                        // Merged, so the shift's other fields are kept.
                        shiftRef.updateChildren(data);

                        if (attendanceData != null) {

                            // Cached under the clock-in event key, replacing any earlier entry
                            // there.
                            saveAttendanceCache(context, attendanceData, clockInEventKey, userId);
                        }
                    }
                }
            } else {

                HashMap data = new HashMap();

                // Clock-out reuses the stamp and key arguments: clockInEventStamp becomes clockout
                // and clockInEventKey becomes attOutRefKey.
                data.put("isCheckedIn", false);
                data.put("clockout", clockInEventStamp);
                data.put("attOutRefKey", clockInEventKey);

                shiftRef.updateChildren(data);
                // A null cacheKey makes this removal do nothing.
                removeCachedAttendance(cacheKey, context, userId);
            }
        }
    }

    /**
     * Replaces whatever is cached under this event key with the full attendance map.
     */
    private static void saveAttendanceCache(Context context, HashMap attendanceData, String clockInRef, String userId) {
        String org = DataUtils.getOrganization(context);
        Helper.clientOrgRef(context).child(org).child("attendanceCacheData").child(userId).child(clockInRef).setValue(attendanceData);
    }

    /**
     * Passes null for the event ref, the attendance data and the shift snapshot, so with isClockIn
     * true updateShiftDetail writes nothing; only the clock-out branch has an effect.
     */
    public static void updateShiftDetailSimple(Context context, String shiftDay, String shiftId, Object clockInEventStamp, String clockInEventKey, boolean isClockIn, HashMap intrasactionOjrEXtras, String userId, String cacheKey) {
        LogInstrumentation.d("shiftcachecheck", "1390");
        updateShiftDetail(context, shiftDay, shiftId, clockInEventStamp, clockInEventKey, isClockIn, null, null, intrasactionOjrEXtras, userId, null, cacheKey);
    }

    public static void uploadFacialImage(final Context context, byte[] imageData, User user, final AttendanceView.FacialRecognitionImageUploadCallback callback) {

        FirebaseOptions firebaseOptions = KnowNuggetsSDK.getInstance().getAppInstance(context).getOptions();

        if (imageData != null && imageData.length > 0) {
            if (imageData != null && imageData.length > 0) {

                if (UploadConfig.INSTANCE.useFileUploader()) {

                    uploadImage(context, 0, imageData, firebaseOptions.getStorageBucket(), new FileUploader.UploadSuccessListener() {
                        @Override
                        public void onDataSuccess(HashMap data) {
                            String url = "";

                            // A missing or non-string url, including the empty map sent on
                            // failure, ends in onImageUploadFailed.
                            if (data.containsKey("url") && data.get("url") instanceof String) {
                                url = (String) data.get("url");
                            }

                            if (url != null && !url.isEmpty() && callback != null) {
                                callback.onImageUploaded(url);
                            } else {
                                if (callback != null) {
                                    callback.onImageUploadFailed();
                                }
                            }
                        }
                    }, ".jpg", "image", "image/jpeg");
                } else {
                    // The file name is the current epoch milliseconds, so two uploads in the same
                    // millisecond by one user share a path.
                    StorageReference storageRef = FirebaseStorage.getInstance(KnowNuggetsSDK.getInstance().getAppInstance(context)).getReferenceFromUrl("gs://" + firebaseOptions.getStorageBucket()).child(user.getOrganization()).child(Helper.getUserUid(context)).child(new Date().getTime() + ".jpg");
                    // The task is stored in the static field before its listeners are attached,
                    // and a later call overwrites it.
                    pendingUpload = storageRef.putBytes(imageData);

                    pendingUpload.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The download URL needs a second request after the bytes are stored.
                            storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    String url = uri.toString();
                                    if (url != null && !url.isEmpty() && callback != null) {
                                        callback.onImageUploaded(url);
                                    } else {
                                        if (callback != null) {
                                            callback.onImageUploadFailed();
                                        }
                                    }
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            if (callback != null) {
                                callback.onImageUploadFailed();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes a check-in summary to attendanceCacheData/<user>/<clockInKey>, overwriting any
     * earlier entry there. It carries location, beacons, place, QR, notes and project data, but no
     * image or deviceTime. A null userId falls back to the current uid, and the kiosk user
     * overrides both.
     */
    public static void saveCachedCheckIn(String clockInKey, Context context, double latitude, double longitude, String address, String project, ArrayList beaconList, KBeacon beaconNearMe, boolean isInaccurate, Boolean isOffline, String notes, String organization, String qrId, String userId, String placeName, Object qrObj, Project pjtCoordinates, HashMap extras) {

        String userIdStr;
        if (userId == null)
            userIdStr = Helper.getUserUid(context);
        else
            userIdStr = userId;

        // Kiosk mode stores the cache under the kiosk user
        if (extras != null && extras.containsKey("isKiosk") && extras.containsKey("kioskUser")) {
            userIdStr = ((User) extras.get("kioskUser")).getKey();
        }

        String currentOrganization = DataUtils.getOrganization(context);

        DatabaseReference ref = Helper.clientOrgRef(context).child(currentOrganization).child("attendanceCacheData").child(userIdStr).child(clockInKey);

        HashMap attendanceData = new HashMap();
        HashMap locationData = new HashMap();
        HashMap beaconData = new HashMap();

        if (latitude != 0.0) {
            locationData.put("latitude", latitude);
            locationData.put("longitude", longitude);
            locationData.put("address", address);
        }

        if (isInaccurate)
            locationData.put("inaccurate", true);

        if (extras != null) {
            if (extras.containsKey("facialOverride")) {
                attendanceData.put("facialOverride", true);
            }
        }


        // Unlike the record methods, a null beaconList is accepted here and stored as None.
        if (beaconList != null && beaconList.size() > 0) {

            if (beaconNearMe != null) {

                beaconData.put("beaconName", beaconNearMe.getName());
                beaconData.put("beaconPlace", beaconNearMe.getPlaceName());
                beaconData.put("beaconID", beaconNearMe.getSerialNumber());
                beaconData.put("beaconBattery", beaconNearMe.getBattery());
                beaconData.put("beaconRSSI", beaconNearMe.getRSSI());

                attendanceData.put("beaconNearMe", beaconData);
                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));


            } else {
                attendanceData.put("beaconNearMe", "None");
                attendanceData.put("beaconsRanging", buildBeaconList(beaconList));
            }
        } else {
            attendanceData.put("beaconsRanging", "None");
        }

        if (placeName != null && !placeName.isEmpty()) {
            attendanceData.put("placeName", placeName);
        }

        if (qrObj != null && !qrObj.toString().isEmpty()) {
            attendanceData.put("qrDetailObj", qrObj);
        }

        attendanceData.put("event", "checkIn");
        attendanceData.put("project", project);

        if (latitude != 0.0) {
            attendanceData.put("location", locationData);
        }

        attendanceData.put("st", com.google.firebase.database.ServerValue.TIMESTAMP);

        if (extras != null && extras.get("shiftLocationId") != null && extras.get("shiftLocationName") != null) {
            attendanceData.put("locationId", extras.get("shiftLocationId"));
            attendanceData.put("locationName", extras.get("shiftLocationName"));
        }


        if (pjtCoordinates != null && (pjtCoordinates.getCoordinates() != null || pjtCoordinates.getGps() != null)) {
            try {
                HashMap pC = new HashMap();
                pC.put("locId", pjtCoordinates.getLocId());
                pC.put("hasGeofence", pjtCoordinates.getHasGeoFence());
                pC.put("isActive", pjtCoordinates.isActive());
                attendanceData.put("locationId", pjtCoordinates.getLocationId());
                attendanceData.put("locationName", pjtCoordinates.getName());
                if (pjtCoordinates.getCoordinates() != null && !pjtCoordinates.getCoordinates().isEmpty()) {
                    pC.put("coordinates", pjtCoordinates.getCoordinates().get(0));
                }
                pC.put("name", pjtCoordinates.getName());

                if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceInMeters") != null) {
                    pC.put("distanceInMeters", pjtCoordinates.getGps().get("distanceInMeters"));
                }
                if (pjtCoordinates.getGps() != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") != null && pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") instanceof Double) {
                    pC.put("distance", "" + Math.round((Double) pjtCoordinates.getGps().get("distanceBtwCurrentAndGeoLoc") * 100.0) / 100.0);
                }
                pjtCoordinates.getGps().put("distance", null);
                pjtCoordinates.getGps().put("distanceInMeters", null);
                pjtCoordinates.getGps().put("distanceBtwCurrentAndGeoLoc", null);
                // Distance values are cleared from the gps map before it is stored
                pC.put("gps", pjtCoordinates.getGps());
                attendanceData.put("pjtCoordinates", pC);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (notes != null && !notes.isEmpty())
            attendanceData.put("notes", notes);


        // Same casing rule as the record methods, plus a final branch that keys queryEvent by
        // project alone. Example: project P1 with no organization gives queryEvent P1.
        if (qrId != null && !qrId.isEmpty()) {
            attendanceData.put("turboCharger", qrId);

            if (organization != null && !organization.isEmpty()) {
                attendanceData.put("specialField", organization);

                if (project != null && !project.isEmpty()) {
                    attendanceData.put("queryEvent", project + organization);
                }
            }
        } else if (organization != null && !organization.isEmpty()) {
            attendanceData.put("specialField", organization.toUpperCase());

            if (project != null && !project.isEmpty()) {
                attendanceData.put("queryEvent", project + organization.toUpperCase());
            }
        } else {

            if (project != null && !project.isEmpty()) {
                attendanceData.put("queryEvent", project);
            }
        }

        if (NetworkUtils.isNetworkConnected(context)) {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        } else if (isOffline) {
            attendanceData.put("createdAt", new Date().getTime());
            attendanceData.put("isOffline", true);
        } else {
            attendanceData.put("createdAt", com.google.firebase.database.ServerValue.TIMESTAMP);
        }

        // setValue replaces the whole entry, so repeated saves for one key keep only the last
        // summary.
        ref.setValue(attendanceData);
    }

    /**
     * Deletes the cache entry for one check-in key. A null key or context does nothing, and a null
     * userId falls back to the current uid.
     */
    public static void removeCachedAttendance(String clockInRefKey, Context context, String userId) {
        if (clockInRefKey != null && context != null) {

            String organization = DataUtils.getOrganization(context);

            String userIdStr;
            if (userId == null)
                userIdStr = Helper.getUserUid(context);
            else
                userIdStr = userId;

            Helper.clientOrgRef(context).child(organization).child("attendanceCacheData").child(userIdStr).child(clockInRefKey).removeValue();
        }
    }

    /**
     * Receiver for shift outcomes, set through shiftClockInListener. It is told of a clock-in
     * after a confirmed or offline clock-in, of failure after an online clock-in timeout, and
     * receives a selfie request after a clock-out, carrying the original image, or null when
     * facialOverride is true.
     */
    public interface ShiftClockInCallback {
        void onShiftClockedIn(ShiftListItem shiftListItem);

        void onShiftClockedInFailed();

        void onShiftClockInSelfieRequest(ShiftListItem shiftListItem, byte[] originalImage);
    }
}
