/*
 * Turns geofence transitions delivered by Google Play services into automatic attendance check-ins
 * and check-outs. onHandleWork drops error events, logging three known error codes to
 * GeofenceLogs.txt, and passes valid ones to handleGeofenceTransition. That method
 * reverse-geocodes the triggering location and fetches the latest attendance event asynchronously.
 * With no event or a last check-out, entering a fence checks in; with a last check-in, exiting the
 * fence of that same project checks out. Each action is logged to CheckInCheckOutLogs.txt and
 * announced through a notification.
 */
package com.renrirel.knownuggetssdk.jobIntentServices;

import bolts.Continuation;

import bolts.Task;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.core.app.JobIntentService;

import attendance.AttendanceHelper;
import app.attendance.AutoAttendance;
import geofence.GeofenceErrorMessages;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.AttendanceEvent;
import com.renrirel.knownuggetssdk.utils.DateTimeUtils;
import com.renrirel.knownuggetssdk.utils.NamedFileLogger;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Instrumented
public class GeofenceTransitionsIntentService extends JobIntentService {

    private static final String logTag = LogHelper.buildTag("GeofenceTransitionService");
    /**
     * Cleared after the first auto check-in and never set back in this class, so one service
     * instance performs at most one check-in, even across several triggering fences or later work
     * items.
     */
    private boolean autoCheckInEnabled = true;

    private void logGeofenceNotAvailable() {
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + logTag + " : " + "GEOFENCE NOT AVAILABLE", "GeofenceLogs.txt");
    }

    private void handleGeofenceTransition(final Context context, final GeofencingEvent geofencingEvent) {
        LogInstrumentation.d("GeoTransitionService", "checkINCheckoutCalled");
        String address = null;
        // A geocoding failure only leaves the address null; the transition is still processed.
        try {
            double latitude = geofencingEvent.getTriggeringLocation().getLatitude();
            double longitude = geofencingEvent.getTriggeringLocation().getLongitude();
            address = getAddressFromLocation(latitude, longitude);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final int transition = geofencingEvent.getGeofenceTransition();
        final String finalAddress = address;
        final Location location = geofencingEvent.getTriggeringLocation();
        final double lat = location.getLatitude();
        final double lng = location.getLongitude();
        LogInstrumentation.d("GeoTransitionService", transition + " " + lat + " " + lng);
        // The task result is the latest AttendanceEvent, or null when there is none; the three
        // branches below choose the action from it.
        AttendanceHelper.getLatestAttendanceEvent(context).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // With no earlier event the user is treated as checked out.
                if (task.getResult() == null) {
                    for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
                        // The project id is the part of the request id before "#@#"
                        String fenceFullId = fence.getRequestId();
                        // For a request id such as P7#@#x the fence id is P7; an id without the
                        // separator is used whole.
                        String fenceId = fenceFullId.split("#@#")[0];
                        // Transition 1 is Geofence.GEOFENCE_TRANSITION_ENTER, so only entries
                        // check in here.
                        if (transition == 1) {
                            if (autoCheckInEnabled) {
                                AutoAttendance.autoCheckIn(context, lat, lng, finalAddress, fenceId);
                                autoCheckInEnabled = false;
                                LogHelper.logDebug(logTag, "Auto check in");
                                NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : Check In : " + fenceId, "CheckInCheckOutLogs.txt");
                                notifyUser("Auto check in", "Checked in to project - " + fenceId);
                            }
                        }
                    }
                } else if (((AttendanceEvent) task.getResult()).getEvent().equals("checkOut")) {
                    // After a check-out, an entry checks in exactly as when no event exists.
                    for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
                        String fenceFullId = fence.getRequestId();
                        String fenceId = fenceFullId.split("#@#")[0];
                        if (transition == 1) {
                            if (autoCheckInEnabled) {
                                AutoAttendance.autoCheckIn(context, lat, lng, finalAddress, fenceId);
                                autoCheckInEnabled = false;
                                LogHelper.logDebug(logTag, "Auto check in");
                                NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : Check In : " + fenceId, "CheckInCheckOutLogs.txt");
                                notifyUser("Auto check in", "Checked in to project - " + fenceId);
                            }
                        }
                    }
                } else if (((AttendanceEvent) task.getResult()).getEvent().equals("checkIn")) {
                    // Only an exit (transition 2, Geofence.GEOFENCE_TRANSITION_EXIT) from the
                    // fence of the checked-in project checks out, with the ids compared ignoring
                    // case; the event's key is passed along.
                    final String projectId = ((AttendanceEvent) task.getResult()).getProject();
                    for (Geofence fence : geofencingEvent.getTriggeringGeofences()) {
                        String fenceFullId = fence.getRequestId();
                        String fenceId = fenceFullId.split("#@#")[0];
                        if ((transition == 2) && (projectId.equalsIgnoreCase(fenceId))) {
                            AutoAttendance.autoCheckOut(context, lat, lng, finalAddress, fenceId, ((AttendanceEvent) task.getResult()).getKey());
                            LogHelper.logDebug(logTag, "Auto check out");
                            NamedFileLogger.writeLogFile(DateTimeUtils.formatTime(new Date()) + " : Check Out : " + fenceId, "CheckInCheckOutLogs.txt");
                            notifyUser("Auto check out", "Checked out from - " + fenceId);
                        } else {
                            // Entries, and exits from fences of other projects, are only logged
                            // together with the last event and the transition.
                            LogHelper.logDebug(logTag, "Ignored Event");
                            NamedFileLogger.writeLogFile("\nIgnored Event\n Last Event : " + ((AttendanceEvent) task.getResult()).getEvent() + "\n Last Event Project : " + ((AttendanceEvent) task.getResult()).getProject() + "\n Transition : " + transition + "\n Project : " + fenceId, "CheckInCheckOutLogs.txt");
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * With no launcher class the notification has nothing to open, so it is skipped and only
     * logged.
     */
    private void notifyUser(String title, String message) {
        if(KnowNuggetsSDK.getInstance().getLauncherClass() == null){
            LogHelper.logDebug(logTag, "No launcher activity class provided");
            return;
        }
        NotificationHelper.getInstance().showNotification(getApplicationContext(), KnowNuggetsSDK.getInstance().getLauncherClass(), title, message);
    }

    private void logTooManyGeofences() {
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + logTag + " : " + "YOUR APP HAS REGISTERED TOO MANY GEOFENCES", "GeofenceLogs.txt");
    }


    private void logTooManyPendingIntents() {
        NamedFileLogger.writeLogFile("\n" + DateTimeUtils.formatTime(new Date()) + " : " + logTag + " : " + "YOU HAVE PROVIDED TOO MANY PENDINGINTENTS TO THE addGeofences() CALL", "GeofenceLogs.txt");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        LogInstrumentation.d("GeoTransitionService", "onHandle Work called");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error is logged and processing stops here.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            LogHelper.logDebug(logTag, errorMessage);
            switch (geofencingEvent.getErrorCode()) {
                // 1000, 1001 and 1002 are the Play services geofence status codes for not
                // available, too many geofences and too many pending intents; other codes get only
                // the debug log.
                case 1000:
                    logGeofenceNotAvailable();
                    break;
                case 1001:
                    logTooManyGeofences();
                    break;
                case 1002:
                    logTooManyPendingIntents();
                    break;
            }
            return;
        }
        handleGeofenceTransition(getApplicationContext(), geofencingEvent);
    }

    /**
     * Joins up to three lines of the first geocoder result: one line gives address1, two give
     * address1, a space and address2, and three add a newline and address3.
     */
    public String getAddressFromLocation(Double latitude, Double longitude) throws IOException {

        // The Geocoder uses the device's default locale, so the text follows it; getFromLocation
        // may block on a network lookup.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        addresses = geocoder.getFromLocation(latitude, longitude, 1);

        String address1 = "";
        String address2 = "";
        String address3 = "";

        // getAddressLine returns null past the last line, which selects the branches below; when
        // no result comes back the three values stay empty strings, not null, and the last branch
        // yields a space followed by a newline.
        if (addresses != null && addresses.size() > 0) {
            address1 = addresses.get(0).getAddressLine(0);
            address2 = addresses.get(0).getAddressLine(1);
            address3 = addresses.get(0).getAddressLine(2);
        }

        String currentLocation = "";

        if (address2 == null && address3 == null) {
            currentLocation = address1;
        } else if (address3 == null) {
            currentLocation = address1 + " " + address2;
        } else {
            currentLocation = address1 + " " + address2 + "\n" + address3;
        }

        return currentLocation;
    }

}
