/*
 * Runs a scheduled job that starts BeaconScanService with three timing values in seconds, keeps
 * the CPU awake briefly, and asks to be rescheduled. The values come from the job's extras. Any
 * missing or non-positive value falls back to 10 for the scan timeout, 60 for the frequency and 10
 * for the scan time. Starting the service, taking the wake lock and calling jobFinished all happen
 * inside onStartJob.
 */
package com.renrirel.knownuggetssdk.beaconLiveTracking;

import beacon.BeaconScanService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.PowerManager;

import com.renrirel.knownuggetssdk.utils.NotificationHelper;

public class BeaconJobService extends JobService {

    private Handler handler = new Handler();
    private long scanningTimeInSec = 10;
    private long scanningFrequencyInSec = 60;// times in sec
    private long scanningTimeOutInSec = 10;


    @Override
    public boolean onStartJob(JobParameters params) {

        // fetch times from job config

        if (params.getExtras() != null) {
            // A missing key or a value that is not a long reads as 0, so the defaults below apply.
            scanningTimeOutInSec = ((BaseBundle) params.getExtras()).getLong("scanningTimeOutInSec", 0);
            scanningFrequencyInSec = ((BaseBundle) params.getExtras()).getLong("scanningFrequencyInSec", 0);
            scanningTimeInSec = ((BaseBundle) params.getExtras()).getLong("scanningTimeInSec", 0);

        }

        //get default values
        if (scanningTimeOutInSec <= 0) {
            scanningTimeOutInSec = 10;
        }

        if (scanningFrequencyInSec <= 0) {
            scanningFrequencyInSec = 60;
        }

        if (scanningTimeInSec <= 0) {
            scanningTimeInSec = 10;
        }

        Intent intent = new Intent(this, BeaconScanService.class);
        // create intent and put the times
        intent.putExtra("scanningTimeOutInSec", scanningTimeOutInSec);
        intent.putExtra("scanningFrequencyInSec", scanningFrequencyInSec);
        intent.putExtra("scanningTimeInSec", scanningTimeInSec);

        try {
            // startService can throw, for example IllegalStateException when background service
            // starts are not allowed. The error is only printed, so the wake lock and reschedule
            // still happen.
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }


        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        //noinspection ConstantConditions
        if (pm != null) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "know:wakelock");
            if (wl != null) {
                // The timed acquire releases itself after 1000*10 = 10,000 ms, so no release call
                // is needed.
                wl.acquire(1000*10);
            }else {
                NotificationHelper.getInstance().showSimpleNotification(this, "Know", "Wakelock service not available");
            }
        }else{
            NotificationHelper.getInstance().showSimpleNotification(this, "Know", "Power manager service not available");
        }


        // needsReschedule true asks JobScheduler to run the job again under its backoff policy.
        jobFinished(params, true);

        return true;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Reports the job finished and asks for a reschedule. Returning false means the stop
        // itself requests no retry.
        jobFinished(params, true);
        return false;
    }


}
