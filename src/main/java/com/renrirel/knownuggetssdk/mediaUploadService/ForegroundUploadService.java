/*
 * Shows upload notifications on one low-importance channel and posts each one through
 * startForeground, so the service stays in the foreground while they are shown. Callers pass the
 * same id for every notification of one upload, so a progress or result notification replaces the
 * earlier one instead of adding another. Every posting method first makes sure the channel exists,
 * because each builder names the channel id "media_upload".
 */
package com.renrirel.knownuggetssdk.mediaUploadService;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.ResourceIds3;

public abstract class ForegroundUploadService extends Service {

    /**
     * Running this before every post adds no second channel, since creating a channel with an id
     * that already exists does not duplicate it. This id must match the one given to each
     * NotificationCompat.Builder below.
     */
    private void ensureNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(
                "media_upload", "MEDIA UPLOAD", NotificationManager.IMPORTANCE_LOW
        );
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    protected void startForegroundWithText(int id, String text) {

        ensureNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media_upload")
                .setSmallIcon(DrawableIds.uploadIcon)
                .setContentTitle(getString(ResourceIds3.appName))
                .setContentText(text);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // Math.abs makes a negative hash-based id positive. An exception from startForeground
            // is printed and swallowed, so the caller carries on even if the notification was not
            // posted.
            startForeground(Math.abs(id), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateProgressNotification(int id, String text, long progressValue, long totalProgress) {

        // Multiplying before dividing, in long arithmetic, keeps small ratios from truncating to
        // 0: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. A total of 0 or
        // less yields 0 instead of a division by zero.
        int progress = (totalProgress > 0) ? (int) ((progressValue * 100) / totalProgress) : 0;
        ensureNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media_upload")
                .setSmallIcon(DrawableIds.uploadIcon)
                .setContentTitle(getString(ResourceIds3.appName))
                .setContentText(text)
                .setProgress(100, progress, false);

        try {
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            startForeground(Math.abs(id), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showResultNotification(int id, String text, boolean isSuccess) {

        int icon = isSuccess ? DrawableIds.successIcon : DrawableIds.failureIcon;
        ensureNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media_upload")
                .setSmallIcon(icon)
                .setContentTitle(getString(ResourceIds3.appName))
                .setContentText(text);

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            startForeground(Math.abs(id), builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void cancelNotification() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }
}
