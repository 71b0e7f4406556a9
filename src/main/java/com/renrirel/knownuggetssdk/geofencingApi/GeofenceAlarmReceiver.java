/*
 * Starts GeofenceForegroundService whenever the alarm set by GeofenceForegroundService.startAlarm
 * fires, closing the loop in which that service schedules the next alarm and then stops itself.
 */
package com.renrirel.knownuggetssdk.geofencingApi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class GeofenceAlarmReceiver extends BroadcastReceiver {
    public GeofenceAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, GeofenceForegroundService.class);
        serviceIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        ContextCompat.startForegroundService(context, serviceIntent);


    }
}
