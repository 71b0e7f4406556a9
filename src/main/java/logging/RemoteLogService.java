/*
 * Each start hands its extras to a new background thread, while a null intent stops the service at
 * once.
 */
package logging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renrirel.knownuggetssdk.utils.RemoteLogger;

/**
 * Sends one log line (extras "tag", "message", "identifier") through RemoteLogger off the main
 * thread, then stops.
 */
public class RemoteLogService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String tag = intent.getStringExtra("tag");
        final String message = intent.getStringExtra("message");
        final String identifier = intent.getStringExtra("identifier");
        // The thread stops the service with its own startId, which stops it only if no later start
        // has arrived, so overlapping logs can finish.
        new Thread(() -> {
            RemoteLogger.sendLog(getApplicationContext(), tag, message, identifier);
            stopSelf(startId);
        }).start();
        // START_NOT_STICKY: if the process is killed, the service is not restarted for this log.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
