/*
 * Posts a notification that opens a given activity when tapped. The method wraps an intent for
 * that activity in an immutable pending intent. On API 26 and later it also creates a
 * low-importance channel with id "default". It then builds the notification on that channel and
 * posts it under the caller's id.
 */
package com.elremex.android.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 *  This class contains notification functions.
 *
 */
public class Notifications {
    /**
     *  Show a notification that opens the given activity when tapped.
     *
     * @param title  the title of the notification to show
     * @param text  the text to show in the notification
     */
    public static void showNotification(final String title,
        final String text,
        final int notificationId,
        final int iconId,
        final Class targetActionActivity,
        final Context context,
        final String logTag)
        {
        // targetActionActivity is the activity opened on tap.
        Log.info(logTag, "showNotification");

        Intent notificationIntent = new Intent(context, targetActionActivity);
        // With request code 0 and the same target, repeat calls get back the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
            notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            String NOTIFICATION_CHANNEL_ID = "default";
            String NOTIFICATION_CHANNEL_NAME = "default";

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(channel);
        }

        // The channel id must match the one created above. Ongoing keeps the user from swiping the
        // notification away, and auto cancel removes it when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(iconId)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setAutoCancel(true);

        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same notificationId replaces the notification already shown
        // instead of adding another.
        mNotificationManager.notify(notificationId, notificationBuilder.build());
    }

}
