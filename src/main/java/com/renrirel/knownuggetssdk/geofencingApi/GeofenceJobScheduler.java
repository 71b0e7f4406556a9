/*
 * Runs as a scheduled job whose work is to start GeofenceForegroundService, posting a notification
 * first when the SDK knows a launcher activity. Returning false from onStartJob marks the job
 * finished at once, and returning false from onStopJob asks for no reschedule, since the
 * foreground service carries on by itself.
 */
package com.renrirel.knownuggetssdk.geofencingApi;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

@Instrumented
public class GeofenceJobScheduler extends JobService {

    /**
     * Without a launcher class the notification would have nothing to open, so the message is only
     * logged.
     */
    private void logAndNotify(String title, String message) {
        if (KnowNuggetsSDK.getInstance().getLauncherClass() == null) {
            LogHelper.logDebug("JobSchedulerService", "No launcher activity class provided");
            return;
        }
        NotificationHelper.getInstance().showNotification(getApplicationContext(), KnowNuggetsSDK.getInstance().getLauncherClass(), title, message);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        logAndNotify("JobSchedulerService", "On Job started");
        LogInstrumentation.d("JobSchedulerService", "on Job started");

        Intent serviceIntent = new Intent(getApplicationContext(), GeofenceForegroundService.class);
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");

        ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);

        return false;

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogInstrumentation.d("JobSchedulerService", "on Job stopped");
        return false;
    }
}
