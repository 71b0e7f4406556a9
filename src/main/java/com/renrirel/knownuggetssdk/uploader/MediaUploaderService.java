package com.renrirel.knownuggetssdk.uploader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;

public class MediaUploaderService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null Intent, in which case
        // there is no extra to read.
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        createNotificationChannel();
        Class<?> launcherClass = KnowNuggetsSDK.getInstance().getLauncherClass();
        Intent notificationIntent = launcherClass != null ? new Intent(this, launcherClass) : new Intent();
        // Newer Android versions require an explicit mutability flag, so the PendingIntent is
        // created immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // The channel id must match the one created in createNotificationChannel, or the
        // notification has no channel on Android 8 and later.
        Notification notification = new NotificationCompat.Builder(this, "KnowForegroundServiceChannel").setContentTitle("Uploading image").setContentText(input).setSmallIcon(DrawableIds.notificationIcon).setContentIntent(pendingIntent).build();
        try {
            // Failures here are only printed, so the service keeps running without foreground
            // status.
            startForeground(1, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26. Creating a channel with an existing id does
        // not duplicate it, so calling this on every start is harmless.
        NotificationChannel serviceChannel = new NotificationChannel("KnowForegroundServiceChannel", "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);

        NotificationManager manager = getSystemService(NotificationManager.class);

        manager.createNotificationChannel(serviceChannel);
    }
}
