/*
 * Started service that runs one timed scan per start command: stop, start, then a delayed stop and
 * stopSelf posted on the main thread. The durations come from the intent's extras, in seconds.
 */
package beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renrirel.knownuggetssdk.views.beaconUserList.model.BeaconApiHelper;

/**
 * One live-tracking beacon scan window, started by BeaconJobService: any scan still running is
 * stopped, a live-tracking scan starts (its beacons time out after scanningTimeOutInSec), and after
 * scanningTimeInSec the scan is stopped and the service ends. The scan results go out through
 * BeaconApiHelper's own receiver.
 */
public class BeaconScanService extends Service {

    /**
     * Created on the thread that builds the service, the main thread, so the delayed stop runs
     * there.
     */
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long scanningTimeInSec = 10;
        long scanningTimeOutInSec = 10;
        // A null intent keeps both 10-second defaults, as do missing extras.
        if (intent != null) {
            scanningTimeInSec = intent.getLongExtra("scanningTimeInSec", 10);
            scanningTimeOutInSec = intent.getLongExtra("scanningTimeOutInSec", 10);
        }
        BeaconApiHelper.Companion.getInstance().stopBeaconScanningWithoutDetach(this);
        BeaconApiHelper.Companion.getInstance().startBeaconStacScanning(this, false, scanningTimeOutInSec, true);
        // Seconds become milliseconds for the delay; e.g. 10 gives 10,000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BeaconApiHelper.Companion.getInstance().stopBeaconScanningWithoutDetach(BeaconScanService.this);
                stopSelf();
            }
        }, scanningTimeInSec * 1000);
        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
