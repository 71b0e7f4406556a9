/*
 * It overrides only onBind and returns null there, so it cannot be bound and runs only as a
 * started service.
 */
package tracking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the single-project geofence setup starts when it is not running yet. Nothing in the
 * project says what it tracks, so it only runs.
 */
public class TrackingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
