/*
 * Posts local notifications on one shared channel, using the SDK's icon and channel name
 * resources. showNotification builds a back stack that opens the SDK's launcher activity when
 * tapped, and it gives each notification an id derived from the clock. showSimpleNotification has
 * no tap action and reuses one fixed id, so each new simple notification replaces the previous
 * one. Both methods are reached through a lazily created singleton.
 */
package com.renrirel.knownuggetssdk.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.renrirel.knownuggetssdk.DrawableIds;
import com.renrirel.knownuggetssdk.KnowNuggetsSDK;
import com.renrirel.knownuggetssdk.StringIds;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Date;

public class NotificationHelper {
    private static NotificationHelper instance;

    private NotificationHelper() {
    }

    /**
     * The helper has no fields, so the instance serves only as a shared access point.
     */
    public static NotificationHelper getInstance() {

        if (instance == null) {
            instance = new NotificationHelper();
        }

        return instance;
    }


    public void showNotification(Context context, Class cls, String title, String description) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "channel_01";
        String channelName = context.getString(StringIds.notificationChannelName);
        // The platform accepts creating a channel again with an existing id and keeps the user's
        // settings for it, so this step runs on every call.
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Intent notificationIntent = new Intent(context, KnowNuggetsSDK.getInstance().getLauncherClass());

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // When a class is given, its declared parent activities are placed beneath the launcher
        // intent, so Back from the opened screen walks up that hierarchy.
        if (cls != null) {
            taskStackBuilder.addParentStack(cls);
        }
        taskStackBuilder.addNextIntent(notificationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse the same PendingIntent
        // and overwrite it rather than creating a new one.
        PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(DrawableIds.notificationIcon)
                        .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(),
                                DrawableIds.notificationIcon))
                        .setContentTitle(title)
                        .setContentIntent(contentIntent);
        if (description != null) {
            mBuilder.setContentText(description);
        }


        mBuilder.setChannelId(channelId);
        // Removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        // seconds since epoch, used as a per-notification id
        long timeNow = new Date().getTime() / 1000 % Integer.MAX_VALUE;

        if (mNotificationManager != null) {
            // Example: a clock reading of 5,000,999 ms gives id 5000. The modulo keeps the id
            // within int range, and two calls within the same second share an id, so the later
            // notification replaces the earlier one.
            mNotificationManager.notify((int) timeNow, mBuilder.build());
        }
    }

    public void showSimpleNotification(Context context,String title, String description) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "channel_01";
        String channelName = context.getString(StringIds.notificationChannelName);
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(DrawableIds.notificationIcon)
                        .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(),
                                DrawableIds.notificationIcon))
                        .setContentTitle(title);
        if (description != null) {
            mBuilder.setContentText(description);
        }


        mBuilder.setChannelId(channelId);
        mBuilder.setAutoCancel(true);

        // Posting again with this id replaces the notification already shown instead of adding
        // another.
        int notificationId = 12345;

        if (mNotificationManager != null) {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }


}
