/*
 * Sends a broadcast with the given action to this app's own package at a wall-clock time through
 * AlarmManager, waking the device if it sleeps.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Sets a one-shot alarm that, at the given time, sends a broadcast with the given action to this
 * app (the attendance screen re-checks the location provider this way).
 */
public final class AlarmScheduler {

    private AlarmScheduler() {
    }

    public static void schedule(Context context, int requestCode, Date time, String action, int flags) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // A matching requestCode and action yield the same PendingIntent, so scheduling again
        // replaces the earlier alarm; FLAG_IMMUTABLE is ORed into the caller's flags.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                flags | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP takes epoch milliseconds; set() is not exact on newer Android versions, so
        // delivery may come late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
    }
}
