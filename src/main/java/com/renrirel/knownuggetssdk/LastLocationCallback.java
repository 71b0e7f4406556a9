/*
 * Handles the last known device location while recording an attendance event. With a location, it
 * stores a new background task on the sdk that looks up the address for the coordinates and
 * reports to an AddressCallback, then runs that task. Without a location, the event is saved at
 * once with no location or address. Any exception is printed and swallowed, so the caller gets no
 * failure signal.
 */
package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import attendance.AttendanceHelper;
import locationfetch.LocationFetcher;

class LastLocationCallback implements LocationFetcher.LastLocationListener {
    final KnowNuggetsSDK sdk;
    final Context context;
    final String projectId;
    final String event;

    LastLocationCallback(KnowNuggetsSDK sdk, Context context, String projectId, String event) {
        this.sdk = sdk;
        this.context = context;
        this.projectId = projectId;
        this.event = event;
    }

    @Override
    public void onLastLocation(Location location, boolean isFresh) {
        try {
            if (location != null) {
                // The sdk's sign-out key is passed to the task along with the latitude and
                // longitude.
                KnowNuggetsSDK.setAsyncTask(this.sdk, new background.BackgroundTask(new AddressCallback(this, location), location.getLatitude(), location.getLongitude(), KnowNuggetsSDK.getSignOutKey(this.sdk)));
                // The task is read back from the sdk rather than taken from the line above, so
                // whatever the sdk holds after the store is what runs.
                AsyncTask asyncTask = KnowNuggetsSDK.getAsyncTask(this.sdk);
                Void[] noParams = new Void[0];
                if (asyncTask == null) {
                    asyncTask.execute(noParams);
                } else {
                    AsyncTaskInstrumentation.execute(asyncTask, noParams);
                }
            } else {
                AttendanceHelper.saveAttendanceEvent(this.context, this.projectId, null, null, this.event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
