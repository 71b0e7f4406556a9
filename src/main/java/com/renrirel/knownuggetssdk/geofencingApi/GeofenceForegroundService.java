/*
 * Runs a short-lived foreground service that keeps geofencing going through a repeating alarm
 * cycle. Each start posts the required ongoing notification and schedules an exact alarm two
 * minutes ahead, whose broadcast reaches GeofenceAlarmReceiver. It then re-registers geofences for
 * non-kiosk users and stops itself after 61 seconds. The receiver starts the service again, so
 * alarm, receiver and service form a loop without the service staying up between alarms.
 */
package com.renrirel.knownuggetssdk.geofencingApi;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;
import com.renrirel.knownuggetssdk.utils.NotificationHelper;

public class GeofenceForegroundService extends Service {
    public boolean isAlarmScheduled;

    public GeofenceForegroundService() {
        isAlarmScheduled = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android 8 and above the channel must exist before a notification is posted on it;
        // creating a channel again with the same id does not duplicate it.
        createServiceNotificationChannel();

        Class<?> launcherClass = KnowNuggetsSDK.getInstance().getLauncherClass();
        // With no launcher class set, an empty intent still lets a PendingIntent be built, so the
        // notification is posted either way.
        Intent notificationIntent = launcherClass != null ? new Intent(this, launcherClass) : new Intent();

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 100,
                        notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notification =
                new NotificationCompat.Builder(this, "KnowForegroundServiceChannel")
                        .setContentTitle("Know")
                        .setContentText("Service is running")
                        .setSmallIcon(DrawableIds.notificationIcon)
                        .setPriority(3)
                        .setContentIntent(pendingIntent);

        // A service started through startForegroundService must call startForeground within a few
        // seconds or the system stops the app, so this comes before the remaining work.
        startForeground(1,notification.build());

        if(!isAlarmScheduled) {
            // The alarm fires (60*1000)*2 = 120000 ms from now; the second value, 60000 - 1000 =
            // 59000 ms, travels as an intent extra.
            startAlarm(getApplicationContext(), (60*1000) * 2,    (60*1000 - 1000));
            User user = DataUtils.getUser(getApplicationContext());
            if(user!=null && !user.isIsKiosk()){
                GeofencingApiHelper.getInstance().setGeofencing(getApplicationContext());
            }
            isAlarmScheduled = false;
            // The service ends 61000 ms from now, well before the 120000 ms alarm starts it again.
            stopServiceDelayed(61000);
        }

        return START_STICKY;
    }

    private void createServiceNotificationChannel(){
        NotificationChannel serviceChannel = new NotificationChannel(
                "KnowForegroundServiceChannel",
                "Geofence Service",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        // A null sound keeps this channel's notifications silent.
        serviceChannel.setSound(null,null);
        manager.createNotificationChannel(serviceChannel);
    }

    private void stopServiceDelayed(int delayMillis){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, delayMillis);
    }

    public static void startAlarm(Context context, long alarmTimer, long scanningTimer) {
        AlarmManager am;
        PendingIntent pendingIntent;

        Intent alarmIntent = new Intent(context, GeofenceAlarmReceiver.class);
        alarmIntent.putExtra("alarmTimer", alarmTimer);
        alarmIntent.putExtra("scanningTimer", scanningTimer);

        // PendingIntent matching ignores extras, so every call with request code 12345 returns the
        // same PendingIntent, and the new alarm replaces any earlier one.
        pendingIntent = PendingIntent.getBroadcast(context, 12345, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; the while-idle variant lets
            // the alarm fire during Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTimer, pendingIntent);
        }else {
            NotificationHelper.getInstance().showSimpleNotification(context, "Know", "Alarm service not available");
        }
    }

}
