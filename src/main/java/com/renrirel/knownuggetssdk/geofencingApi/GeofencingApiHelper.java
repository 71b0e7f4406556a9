/*
 * Registers Google Play services geofences around the coordinates of the user's projects, and
 * checks the user out when a project is taken away. The all-projects path looks up assigned
 * projects and keeps the non-null geofenced ones. It then checks prerequisites, resets the clients
 * and the shared geofenceList, and builds one enter/exit fence per coordinate; the list is
 * registered only in the callback of one location result, which first removes every fence
 * registered through the shared pending intent. The single-project path removes that project's
 * fences by ID and registers them directly. The single static instance holds all state, and
 * initClients must run before any fence is built because it creates or clears the list.
 */
package com.renrirel.knownuggetssdk.geofencingApi;

import bolts.Continuation;

import background.BackgroundTask;

import geocoding.AddressFetchListener;

import locationcheck.LocationChecker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import attendance.AttendanceRepository;
import app.attendance.AutoAttendance;
import location.LocationHelper;
import project.ProjectRepository;
import receiver.GeofenceReceiver;
import tracking.TrackingService;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.R;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofenceCoordinates;
import com.renrirel.knownuggetssdk.modelClasses.geofence.GeofencedProject;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.utils.AppUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Sets up geofences for the user's projects and handles the results of the geofencing api calls
 */
@Instrumented

public class GeofencingApiHelper implements OnCompleteListener<Void> {


    /**
     * Used both for the debug log and for the lines written to the geofence log file.
     */
    private static final String TAG = LogHelper.buildTag(GeofencingApiHelper.class.getSimpleName());
    /**
     * Created eagerly when the class loads, so every caller shares the clients, the list, the
     * pending intent and the stored project id below.
     */
    private static final GeofencingApiHelper instance = new GeofencingApiHelper();
    /**
     * Raw list of Geofence objects filled by addGeofence and passed whole to the geofencing
     * request; it stays null until initClients runs, which also empties it at the start of every
     * add or remove flow.
     */
    private List geofenceList;
    /**
     * Created once and then reused, so fences added and removed with it refer to the same
     * broadcast.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Replaced on every requestLocationUpdates call; the callback unregisters itself after its
     * first result.
     */
    private LocationCallback locationCallback;
    /**
     * Created lazily by initClients and kept for the life of the singleton.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Created lazily by initClients; the removal paths null-check it, so removals asked for before
     * any flow has run do nothing.
     */
    private GeofencingClient geofencingClient;
    /**
     * Optional listener told which prerequisite failed; while it is null the notification and log
     * still happen.
     */
    private GeofencingHelperCallbacks callbacks;
    /**
     * Holds only the most recent reverse-geocoding task; each checkout replaces it.
     */
    private BackgroundTask addressFetcher;
    /**
     * Stored by removeGeofenceProject and later passed as the sign-out key when
     * checkOutIfCheckedIn checks the user out; starts as an empty string.
     */
    private String projectId = "";

    /**
     * Add geofences to user's assigned projects.
     *
     * @param context the context
     */
    public void setGeofencing(final Context context) {

        // Two chained steps: the first turns the assigned project id list into a lookup of
        // geofenced projects, the second filters and registers them. A faulted or cancelled first
        // lookup logs the error and returns null instead of a lookup task.
        ProjectRepository.getAssignedProjects(context)
                .continueWithTask(new Continuation<ArrayList, bolts.Task<List<GeofencedProject>>>() {
                    @Override
                    public bolts.Task<List<GeofencedProject>> then(@NonNull bolts.Task<ArrayList> task) throws Exception {
                        if (task.isFaulted() || task.isCancelled()) {
                            String errorMessage = "Error retrieving project id list";
                            LogHelper.logDebug(GeofencingApiHelper.TAG, errorMessage);
                            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + errorMessage, "GeofenceLogs.txt");
                            return null;
                        }
                        String successMessage = "Project id list retrieved";
                        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
                        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + successMessage, "GeofenceLogs.txt");
                        // The list of this lookup is what the next continuation reads through
                        // getResult.
                        return ProjectRepository.getGeofencedProjects(context, task.getResult());
                    }
                })
                .continueWith(new Continuation<List<GeofencedProject>, Object>() {
                    @Override
                    public Object then(@NonNull bolts.Task<List<GeofencedProject>> task) {

                        List<GeofencedProject> geofenceProjects;

                        if (task.getResult().isEmpty()) {
                            String errorMessage = "No geofence projects";
                            LogHelper.logDebug(GeofencingApiHelper.TAG, errorMessage);
                            NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + errorMessage, "GeofenceLogs.txt");
                            return null;
                        }

                        geofenceProjects = new ArrayList<>();

                        // Null entries are dropped, so the list below is empty only if every entry
                        // was null; for example [A, null, B] keeps [A, B].
                        for (int i = 0; i < task.getResult().size(); i++) {
                            if (task.getResult().get(i) != null)
                                geofenceProjects.add(task.getResult().get(i));
                        }
                        if (geofenceProjects.isEmpty()) {
                            String errorMessage = "No valid projects";
                            LogHelper.logDebug(GeofencingApiHelper.TAG, errorMessage);
                            NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + errorMessage, "GeofenceLogs.txt");
                            return null;
                        }

                        String successMessage = "Projects with coordinates retrieved";
                        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
                        // checkPrerequisites returns true when something is missing, so this exits
                        // before clients or the list are touched; the user has already been
                        // notified.
                        if (checkPrerequisites(context))
                            return null;

                        // Must come before addGeofenceList because it creates or clears
                        // geofenceList, so the list holds only the fences built in this run.
                        initClients(context);
                        addGeofenceList(context, geofenceProjects);
                        // The success line reaches the file only after the fences are built, so a
                        // prerequisite failure leaves only its own log line.
                        NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + successMessage, "GeofenceLogs.txt");

                        return null;

                    }
                });

    }

    /**
     * Registers the fences of one project. The project is looked up by id, prerequisites are
     * checked, and the tracking service is started if it is not running. The project's fences are
     * then replaced and registered at once, without waiting for a location result. A null lookup
     * result only logs and stops.
     */
    public void setGeofencing(final Context context, String projectId) {

        ProjectRepository.getGeofencedProject(context, projectId)
                .continueWith(new Continuation<GeofencedProject, Object>() {
                    @Override
                    public Object then(@NonNull bolts.Task<GeofencedProject> task) {

                        GeofencedProject geofencedProject;

                        if (task.getResult() == null) {
                            String errorMessage = "No geofence projects";
                            LogHelper.logDebug(GeofencingApiHelper.TAG, errorMessage);
                            NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + errorMessage, "GeofenceLogs.txt");
                            return null;
                        }

                        geofencedProject = task.getResult();

                        String successMessage = "Projects with coordinates retrieved";
                        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
                        if (checkPrerequisites(context))
                            return null;

                        // Only this single-project path starts the tracking service before
                        // registering.
                        startTrackingService(context);
                        initClients(context);
                        addProjectGeofence(context, geofencedProject);
                        NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + successMessage, "GeofenceLogs.txt");

                        return null;

                    }
                });

    }

    /**
     * Clients are created once and reused; the list is emptied on each call, so it holds only what
     * the current flow adds.
     */
    private void initClients(Context context) {

        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }

        if (geofenceList == null)
            geofenceList = new ArrayList<>();
        else
            geofenceList.clear();

    }

    /**
     * True only when the availability check returns 0; any other result code counts as
     * unavailable.
     */
    private boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Starts the service only when AppUtils reports it is not running, so repeated calls do not
     * start it again. startService can throw IllegalStateException, for example when the platform
     * does not allow a background service to start; the exception is printed and registration
     * continues.
     */
    private void startTrackingService(Context context) {

        try {
            Intent serviceIntent = new Intent(context, TrackingService.class);
            if (!AppUtils.isServiceRunning(context, TrackingService.class))
                context.startService(serviceIntent);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns true when a prerequisite is missing, checked in this order: Play services, fine
     * location permission, then the location setting. Only the first failure is reported, through
     * its callback method, a notification and a log line; for example, with permission denied and
     * location off, only the permission notification is shown.
     */
    private boolean checkPrerequisites(Context context) {

        if (!isPlayServicesAvailable(context)) {
            if (callbacks != null)
                callbacks.onPlayServicesError();
            NotificationHelper.getInstance().showNotification(context,
                    KnowNuggetsSDK.getInstance().getLauncherClass(),
                    context.getString(R.string.cv_common_error),
                    context.getString(R.string.cv_play_services_disabled));
            String debugMessage = "Google play services not available";
            LogHelper.logDebug(GeofencingApiHelper.TAG, debugMessage);
            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + debugMessage, "GeofenceLogs.txt");
            return true;
        }

        if (!hasLocationPermission(context)) {
            if (callbacks != null)
                callbacks.onLocationPermissionDisabled();
            NotificationHelper.getInstance().showNotification(context,
                    KnowNuggetsSDK.getInstance().getLauncherClass(),
                    context.getString(R.string.cv_permission_disabled),
                    context.getString(R.string.cv_check_settings_message));
            String debugMessage = "Location permission not available";
            LogHelper.logDebug(GeofencingApiHelper.TAG, debugMessage);
            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + debugMessage, "GeofenceLogs.txt");
            return true;
        }

        if (!LocationChecker.isLocationEnabled(context)) {
            if (callbacks != null)
                callbacks.onLocationDisabled();
            NotificationHelper.getInstance().showNotification(context,
                    KnowNuggetsSDK.getInstance().getLauncherClass(),
                    context.getString(R.string.cv_location_disabled),
                    context.getString(R.string.cv_check_settings_message));
            String debugMessage = "Location not enabled";
            LogHelper.logDebug(GeofencingApiHelper.TAG, debugMessage);
            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + debugMessage, "GeofenceLogs.txt");
            return true;
        }

        return false;

    }

    /**
     * Returns the singleton instance of GeofencingApiHelper
     */
    public static GeofencingApiHelper getInstance() {
        // Eager singleton, so this never returns null.
        return instance;
    }

    /**
     * Create the location request
     */
    private LocationRequest createLocationRequest() {

        // Asks for updates every 10000 ms with at most one every 5000 ms, at high accuracy. The
        // callback stops updates after its first result, so the interval only matters until one
        // arrives.
        LocationRequest mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return mLocationRequest;

    }

    /**
     * Adds the geofence list through the geofencing api together with the pending intent
     * that is sent to the broadcast receiver when a geofence transition is detected
     *
     * @param context the context used to create the pending intent
     */
    private void addGeofences(Context context) {

        // The initial triggers make Play services report enter or exit right after adding, for a
        // device already inside or outside a fence. Exceptions while building or adding are
        // printed and no completion listener is attached; an empty list, which the request builder
        // rejects, and a missing permission both end up there.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(geofenceList);
        LogInstrumentation.d("GeoTransitionService", "Add list" + geofenceList);
        try {
            // The helper itself is the listener, so onComplete logs the result of this add.
            geofencingClient.addGeofences(builder.build(), getGeofencePendingIntent(context))
                    .addOnCompleteListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the geofences of a single project: every existing geofence of the project
     * is removed and added to the geofence list again, then the list is added through the geofencing api
     *
     * @param context the context used to request location updates
     * @param project the project whose coordinates are geofenced
     */
    private void addProjectGeofence(Context context, GeofencedProject project) {

        // A null project skips the loop but still logs and calls addGeofences with whatever the
        // list holds.
        if (project != null) {
            // Null coordinates are skipped, so a project whose coordinates are all null still
            // reaches the add step.
            for (GeofenceCoordinates coordinates : project.getCoordinates()) {
                if (coordinates != null) {
                    // Same ID format as addGeofenceList and removeGeofence; for example, project
                    // "Site A" at 12.5, 77.25 gives "Site A#@#12.5#@#77.25".
                    String geofenceId =
                            project.getName() + "#@#" + coordinates.getLatitude() + "#@#" + coordinates.getLongitude();

                    List<String> geofenceToRemove = new ArrayList<>();
                    geofenceToRemove.add(geofenceId);

                    if (geofencingClient != null) {
                        LogInstrumentation.d("GeoTransitionService", "Remove list" + geofenceToRemove);
                        // Removal by request ID has no completion listener; the matching add is
                        // issued only after the loop.
                        geofencingClient.removeGeofences(geofenceToRemove);
                    }

                    addGeofence(geofenceId, coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getRadius());
                }
            }
        }
        String successMessage = "Projects added to geofence";
        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " +
                GeofencingApiHelper.TAG + " : " + geofenceList.size() + " " + successMessage, "GeofenceLogs.txt");
        // Registration happens here and adds only this project's fences, so fences of other
        // projects registered with the same pending intent are kept.
        addGeofences(context);

    }

    /**
     * Reads the last attendance event. Only when it is a "checkIn" whose project equals the given
     * project name does it check out without signing out, passing the stored projectId as the
     * sign-out key.
     */
    private void checkOutIfCheckedIn(Context context, String geofenceProject) {
        AttendanceRepository.getLastAttendanceEvent(context)
                .continueWith(new Continuation<AttendanceEvent, Object>() {
                    @Override
                    public Object then(@NonNull bolts.Task<AttendanceEvent> task) {
                        // equals is called on the event's values, so the event string must be
                        // exactly "checkIn" and the project must match the removed project's name.
                        if (task.getResult().getEvent().equals("checkIn") && task.getResult().getProject().equals(geofenceProject)) {
                            checkOutWithoutSignout(context, task.getResult().getProject(), task.getResult().getKey(), projectId);
                        }
                        return null;
                    }
                });
    }

    /**
     * Adds a geofence for every coordinate of the given projects and requests location updates
     */
    private void addGeofenceList(Context context, List<GeofencedProject> geofenceProjects) {

        // Null projects and null coordinates are skipped; a project with three coordinates adds
        // three fences, with IDs built as in addProjectGeofence.
        for (GeofencedProject project : geofenceProjects) {
            if (project != null) {
                for (GeofenceCoordinates coordinates : project.getCoordinates()) {
                    if (coordinates != null) {
                        String geofenceId =
                                project.getName() + "#@#" + coordinates.getLatitude() + "#@#" + coordinates.getLongitude();
                        // Only adds to geofenceList; nothing is registered until the location
                        // callback calls removeAllGeofences.
                        addGeofence(geofenceId, coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getRadius());
                    }
                }
            }
        }
        String successMessage = "Projects added to geofence";
        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " +
                GeofencingApiHelper.TAG + " : " + geofenceList.size() + " " + successMessage, "GeofenceLogs.txt");
        // Registration happens in the location callback, so the list reaches the geofencing
        // client only after the first location result.
        requestLocationUpdates(context);

    }

    /**
     * Builds a never expiring enter/exit geofence and adds it to the geofence list
     *
     * @param name   the request id of the geofence
     * @param lat    the latitude of the center of the geofence
     * @param lng    the longitude of the center of the geofence
     * @param radius the radius of the geofence
     */
    private void addGeofence(String name, double lat, double lng, int radius) {

        // The radius is passed unchanged as the circle's radius in metres, and 2000 ms is set as
        // the loitering delay alongside the enter and exit transitions.
        geofenceList.add(new Geofence.Builder()
                .setRequestId(name)
                .setCircularRegion(lat, lng, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(2000)
                .build());

    }

    /**
     * Removes the geofences registered with the pending intent and adds the geofence list again
     */
    private void removeAllGeofences(final Context context) {
        // Removes the fences of every project registered through the shared pending intent, not
        // only those in the current list. The add then runs whether the removal succeeded or
        // failed, and runs at once when no client exists.
        if (geofencingClient != null)
            geofencingClient.removeGeofences(getGeofencePendingIntent(context))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            if (task.isSuccessful())
                                addGeofences(context);
                            else
                                addGeofences(context);

                        }
                    });
        else
            addGeofences(context);

    }

    /**
     * Deletes one project's fences by their rebuilt IDs, then checks the user out of that project
     * if still checked in. Nothing is removed or checked out for a null project.
     */
    private void removeProjectGeofence(Context context, GeofencedProject remove) {

        if (remove != null) {
            for (GeofenceCoordinates coordinates : remove.getCoordinates()) {
                if (coordinates != null) {
                    String geofenceId = remove.getName() + "#@#" + coordinates.getLatitude() + "#@#" + coordinates.getLongitude();

                    List<String> geofenceToRemove = new ArrayList<>();
                    geofenceToRemove.add(geofenceId);
                    if (geofencingClient != null)
                        geofencingClient.removeGeofences(geofenceToRemove);
                }
            }
            // Runs once per removed project, whatever its number of coordinates.
            checkOutIfCheckedIn(context, remove.getName());
        }
    }

    /**
     * @param context the context used by the location callback to reset the geofences
     */
    private void requestLocationUpdates(Context context) {

        // The new callback is built first so the request below registers it; without a location
        // client nothing is requested and the list is never registered.
        createLocationCallback(context);

        if (locationClient != null) {
            // Results are delivered on the looper of the calling thread.
            locationClient.requestLocationUpdates(createLocationRequest(),
                    locationCallback, Looper.myLooper());
        }

    }

    /**
     * Only fine location is checked, so a grant of coarse location alone counts as missing.
     */
    private boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Creates location callback required by {@link FusedLocationProviderClient}
     * for location updates
     *
     * @param context
     */
    private void createLocationCallback(final Context context) {

        // The callback keeps the context of the flow that created it, and uses it to get the
        // pending intent when fences are re-added.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                //Reset all geofences and remove location updates
                removeAllGeofences(context);
                // Removing updates inside the callback ends the request after this result, so the
                // fences are reset once per requestLocationUpdates call.
                locationClient.removeLocationUpdates(this);

                // The location is only logged; it does not change which fences are registered.
                if (locationResult.getLastLocation() != null) {
                    String debugMessage = "LatLng : " + locationResult.getLastLocation().getLatitude() + ","
                            + locationResult.getLastLocation().getLongitude();
                    LogHelper.logDebug(GeofencingApiHelper.TAG, debugMessage);
                    NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + "Location update last location" +
                            "\nLatitude:" + locationResult.getLastLocation().getLatitude() +
                            "\nLongitude:" + locationResult.getLastLocation().getLongitude(), "GeofenceLogs.txt");
                }

            }
        };

    }

    /**
     * The same pending intent is used for adding and removing geofences
     *
     * @return PendingIntent that is sent to the geofence broadcast receiver
     * when a geofence transition occurs.
     */


    private PendingIntent getGeofencePendingIntent(Context context) {

        // The first context passed creates the intent; later calls return the cached one, whatever
        // context they pass.
        if (geofencePendingIntent != null)
            return geofencePendingIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT means that every call targets the same broadcast
        // to GeofenceReceiver. Mutable, so Play services can add the transition to it.
        geofencePendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, GeofenceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        return geofencePendingIntent;

    }

    /**
     * Checks the user out of the specified project using the last known location
     *
     * @param context       the context
     * @param project       the project for which the check out is being performed
     * @param attendanceKey the key of the check in event which needs to be checked out
     */
    public void checkOut(final Context context, final String project, final String attendanceKey) {

        // The listener is set before requestLocation so that the location obtained reaches this
        // checkout.
        LocationHelper.getInstance()
                .setLastLocationListener(new LocationHelper.LastLocationListener() {

                    @Override
                    public void onLastLocation(Location location, boolean isLocationOn) {
                        try {
                            if (location != null) {
                                // With a location, the address is fetched in the background. On
                                // failure, the error message is stored in place of the address, so
                                // the checkout happens either way.
                                addressFetcher = new BackgroundTask(new AddressFetchListener() {
                                    @Override
                                    public void onAddressFetched(String address) {
                                        AttendanceRepository.checkOutAtLocation(context, project, location, address, attendanceKey);
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        AttendanceRepository.checkOutAtLocation(context, project, location, errorMessage, attendanceKey);
                                    }
                                }, location.getLatitude(), location.getLongitude(), "");
                                AsyncTaskInstrumentation.execute(addressFetcher);
                            } else {
                                // Without a location the checkout still happens, with a null
                                // location and a null address.
                                AttendanceRepository.checkOutAtLocation(context, project, null, null, attendanceKey);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                });

        LocationHelper.getInstance().requestLocation(context);

    }

    /**
     * Checks out without signing out when the project is removed from the user
     */
    public void checkOutWithoutSignout(Context context, String project, String attendanceKey, String signOutKey) {
        // Same flow as checkOut, but with a location the checkout goes through AutoAttendance and
        // a removal notification follows, and signOutKey is passed to the address task. Without a
        // location it falls back to a plain checkout and shows no notification.
        LocationHelper.getInstance()
                .setLastLocationListener(new LocationHelper.LastLocationListener() {

                    @Override
                    public void onLastLocation(Location location, boolean isLocationOn) {
                        try {
                            if (location != null) {
                                addressFetcher = new BackgroundTask(new AddressFetchListener() {
                                    @Override
                                    public void onAddressFetched(String address) {
                                        // Reached from checkOutIfCheckedIn, where signOutKey is
                                        // the stored projectId.
                                        AutoAttendance.autoCheckOut(context, location.getLatitude(), location.getLongitude(), address, project, attendanceKey);
                                        GeofencingApiHelper geofencingApiHelper = getInstance();
                                        geofencingApiHelper.sendCheckoutNotificationWhenProjectRemoved(context, project);
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        AutoAttendance.autoCheckOut(context, location.getLatitude(), location.getLongitude(), errorMessage, project, attendanceKey);
                                        GeofencingApiHelper geofencingApiHelper = getInstance();
                                        geofencingApiHelper.sendCheckoutNotificationWhenProjectRemoved(context, project);
                                    }
                                }, location.getLatitude(), location.getLongitude(), signOutKey);
                                AsyncTaskInstrumentation.execute(addressFetcher);
                            } else {
                                AttendanceRepository.checkOutAtLocation(context, project, null, null, attendanceKey);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        LocationHelper.getInstance().requestLocation(context);

    }

    /**
     * Logs the result of adding or removing geofences
     *
     * @param task the result of the geofencing api call
     */
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // Completion handler for additions made in addGeofences. On failure the debug log gets the
        // exception message, or "---" when there is none; the file gets the message or nothing.
        if (task.isSuccessful()) {
            String debugMessage = "Geofence add/remove callback success";
            LogHelper.logDebug(GeofencingApiHelper.TAG, debugMessage);
            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " +
                    GeofencingApiHelper.TAG + " : " + debugMessage, "GeofenceLogs.txt");
        } else {
            String errorMessage = "Geofence add/remove callback failed";
            LogHelper.logDebug(GeofencingApiHelper.TAG,
                    task.getException() != null ? task.getException().getMessage() : "---");
            NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : "
                    + GeofencingApiHelper.TAG + " : " + errorMessage
                    + (task.getException() != null ? task.getException().getMessage() : ""), "GeofenceLogs.txt");
        }
    }

    /**
     * Rebuilds a fence ID from the event's project and the latitude and longitude in its location
     * map. For example, project "Site A" with 12.5 and 77.25 gives "Site A#@#12.5#@#77.25",
     * matching the ID built in addGeofenceList. The location must be a HashMap holding Doubles; a
     * cast failure is printed and nothing is removed.
     */
    public void removeGeofence(Context context, AttendanceEvent event) {
        if (event != null) {
            try {
                String project = event.getProject();
                Double lat = (Double) ((HashMap) event.getLocation()).get("latitude");
                Double lng = (Double) ((HashMap) event.getLocation()).get("longitude");
                // A boxed Double concatenates the same way as the double used when the fence was
                // built, so 12.5 gives "12.5" in both.
                String attendanceKey = project + "#@#" + lat + "#@#" + lng;
                List<String> geofenceToRemove = new ArrayList<>();
                geofenceToRemove.add(attendanceKey);
                if (geofencingClient != null)
                    geofencingClient.removeGeofences(geofenceToRemove);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * projectId selects the project to look up. geofenceProjectId is stored in the shared field
     * before the lookup starts and read later as the sign-out key, so the value used is whatever
     * the latest call stored.
     */
    public void removeGeofenceProject(final Context context, final String projectId, final String geofenceProjectId) {

        this.projectId = geofenceProjectId;
        ProjectRepository.getGeofencedProject(context, projectId)
                .continueWith(new Continuation<GeofencedProject, Object>() {
                    @Override
                    public Object then(@NonNull bolts.Task<GeofencedProject> task) {

                        GeofencedProject geofencedProject;

                        if (task.getResult() == null) {
                            String errorMessage = "No geofence projects";
                            LogHelper.logDebug(GeofencingApiHelper.TAG, errorMessage);
                            NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + errorMessage, "GeofenceLogs.txt");
                            return null;
                        }

                        geofencedProject = task.getResult();

                        String successMessage = "Projects with coordinates retrieved";
                        LogHelper.logDebug(GeofencingApiHelper.TAG, successMessage);
                        if (checkPrerequisites(context))
                            return null;

                        // Needed here for the clients; it also empties geofenceList, which this
                        // path does not refill.
                        initClients(context);
                        removeProjectGeofence(context, geofencedProject);
                        NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : " + GeofencingApiHelper.TAG + " : " + successMessage, "GeofenceLogs.txt");

                        return null;

                    }
                });
    }

    /**
     * Logs an error and returns when no launcher class is set. The second argument is shown after
     * the auto check-out text and a space; checkOutWithoutSignout passes the project here.
     */
    public void sendCheckoutNotificationWhenProjectRemoved(Context context, String projectId) {

        if (KnowNuggetsSDK.getInstance().getLauncherClass() == null) {
            LogHelper.logError(TAG, "No launcher activity class provided");
            return;
        }
        NotificationHelper.getInstance().showNotification(context,
                KnowNuggetsSDK.getInstance().getLauncherClass(),
                "You have been removed from project",
                String.format("%s %s", context.getString(R.string.cv_auto_check_out), projectId));

    }

    /**
     * Shows a notification for the given project
     *
     * @param name the project for which notification needs to be displayed
     */

    public void sendNotification(Context context, String name) {

        // Uses the same launcher check; the text is the auto check-out string followed by a space
        // and the given name.
        if (KnowNuggetsSDK.getInstance().getLauncherClass() == null) {
            LogHelper.logError(TAG, "No launcher activity class provided");
            return;
        }
        NotificationHelper.getInstance().showNotification(context,
                KnowNuggetsSDK.getInstance().getLauncherClass(),
                context.getString(R.string.cv_geofence_tansition_notification_content),
                String.format("%s %s", context.getString(R.string.cv_auto_check_out), name));

    }

    /**
     * Callbacks are read only by checkPrerequisites; passing null stops them being called.
     */
    public void setGeofencingHelperCallbacks(GeofencingHelperCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * startForegroundService expects the started service to call startForeground soon after it
     * starts on Android 8 and later; the extra carries a fixed string.
     */
    public void startService(Context context) {
        Intent serviceIntent = new Intent(context, GeofenceForegroundService.class);
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
        ContextCompat.startForegroundService(context, serviceIntent);
    }

}
