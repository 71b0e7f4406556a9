/*
 * Runs one beacon scanning cycle per alarm broadcast. Each receipt passes both timers back to
 * BeaconUserListView.startAlarm, stops any scan still running and starts a fresh one. It then
 * posts a stop after scanningTimer milliseconds and holds a partial wake lock for the same span.
 * With the defaults, scanning and the wake lock last 55000 ms, and 60000 ms is passed on as the
 * alarm time.
 */
package com.renrirel.knownuggetssdk.views.beaconUserList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;
import com.renrirel.knownuggetssdk.views.beaconUserList.view.BeaconUserListView;

public class BeaconAlarmReceiver extends BroadcastReceiver {

    /**
     * Built with the no-argument Handler constructor, so the delayed stop runs on the looper of
     * the thread that created the receiver.
     */
    private Handler handler;

    public BeaconAlarmReceiver() {
        this.handler = new Handler();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Missing extras fall back to these defaults, in milliseconds as postDelayed and acquire
        // read them below.
        long alarmTime = intent.getLongExtra("alarmTimer", 60000);
        long scanningTimer = intent.getLongExtra("scanningTimer", 55000);
        BeaconUserListView.startAlarm(context, alarmTime, scanningTimer);

        //Stop any scanning that is still running
        BeaconApiHelper.Companion.getInstance().stopBeaconScanningWithoutDetach(context);

        //Start scanning for new
        BeaconApiHelper.Companion.getInstance().startBeaconStacScanning(context, true, 10, false);

        //Stop scanning once the scanning timer has elapsed
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BeaconApiHelper.Companion.getInstance().stopBeaconScanningWithoutDetach(context);
            }
        }, scanningTimer);

        //Start a wake lock for the amount of time that scanning will occur
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            final PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "know:wakelock");
            if (wl != null) {
                // The timeout form releases the lock by itself after scanningTimer ms, matching
                // the delayed stop; no explicit release is made.
                wl.acquire(scanningTimer);
            } else {
                NotificationHelper.getInstance().showSimpleNotification(context, "Know", "Wakelock service not available");

            }
        } else {
            NotificationHelper.getInstance().showSimpleNotification(context, "Know", "Power manager service not available");

        }
    }


}
