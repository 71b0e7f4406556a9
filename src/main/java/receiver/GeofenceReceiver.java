/*
 * Routes every broadcast into one of two JobIntentService queues. Intents with no action are
 * treated as geofence transitions, and any action at all goes to the persistent service.
 * enqueueWork keeps the work running after onReceive returns.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.renrirel.knownuggetssdk.jobIntentServices.GeofencePersistentIntentService;
import com.renrirel.knownuggetssdk.jobIntentServices.GeofenceTransitionsIntentService;

/**
 * Target of the geofence PendingIntent: hands each transition to GeofenceTransitionsIntentService.
 * The broadcasts after which geofences must be registered again (Play services data cleared, the
 * network-provider re-check alarm) go to GeofencePersistentIntentService.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * JobIntentService needs one stable job id per service class, so these two must stay distinct
     * and unchanged.
     */
    private static final int TRANSITIONS_JOB_ID = 573;
    private static final int PERSISTENT_JOB_ID = 574;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            JobIntentService.enqueueWork(context, GeofenceTransitionsIntentService.class, TRANSITIONS_JOB_ID, intent);
        } else {
            JobIntentService.enqueueWork(context, GeofencePersistentIntentService.class, PERSISTENT_JOB_ID, intent);
        }
    }
}
