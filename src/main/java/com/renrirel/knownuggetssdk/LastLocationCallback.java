package com.renrirel.knownuggetssdk;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import attendance.AttendanceHelper;
import locationfetch.LocationFetcher;

/**
 * Receives the last known location for an attendance event, saving it with a reverse-geocoded
 * address when a location exists, or without location and address otherwise.
 */
class LastLocationCallback implements LocationFetcher.LastLocationListener {
    final KnowNuggetsSDK sdk;
    final Context context;
    final String projectId;
    final String event;

    LastLocationCallback(KnowNuggetsSDK knowNuggetsSDK, Context context2, String str, String str2) {
        this.sdk = knowNuggetsSDK;
        this.context = context2;
        this.projectId = str;
        this.event = str2;
    }

    @Override
    public void onLastLocation(Location location, boolean z) {
        try {
            if (location != null) {
                // The task is stored on the SDK before it runs, keyed by the SDK's sign-out key.
                KnowNuggetsSDK.setAsyncTask(this.sdk, new background.BackgroundTask(new AddressCallback(this, location), location.getLatitude(), location.getLongitude(), KnowNuggetsSDK.getSignOutKey(this.sdk)));
                AsyncTask asyncTask = KnowNuggetsSDK.getAsyncTask(this.sdk);
                Void[] objArr = new Void[0];
                if (asyncTask == null) {
                    asyncTask.execute(objArr);
                } else {
                    AsyncTaskInstrumentation.execute(asyncTask, objArr);
                }
            } else {
                // With no location, the event is still saved, with null location and address.
                AttendanceHelper.saveAttendanceEvent(this.context, this.projectId, null, null, this.event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
