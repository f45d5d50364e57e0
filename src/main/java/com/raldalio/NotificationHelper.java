package com.raldalio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.ResultReceiver;

/**
 * Posts a notification whose tap opens PermissionActivity carrying the permissions, request code
 * and result receiver, so a permission request can start from outside an Activity.
 */
class NotificationHelper {
    public static final int REQUEST_CODE_PUSH = 77;

    public static void sendNotification(
            Context context,
            String[] permissionsArray,
            int requestCode,
            String title,
            String message,
            int icon,
            ResultReceiver receiver) {

        // タップされた時の処理
        Intent intent = new Intent(context, PermissionActivity.class);
        // PermissionActivity reads these three extras back by these exact keys; renaming one here
        // breaks the hand-off.
        intent.putExtra("request_code", requestCode);
        intent.putExtra("permissions_array", permissionsArray);
        intent.putExtra("result_receiver", receiver);
        // The activity is started from a notification, not from an existing task, so it needs its
        // own document/task entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // The PendingIntent request code is requestCode, the notification's id, so each pending
        // notification keeps its own extras, and a request with the same code replaces them along
        // with the notification; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, // Context
                requestCode, // PENDING_INTENT_REQUEST_CODE
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This channel id must match the one created below, otherwise on Android O and later the
        // notification is not shown.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel_id_permission")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[0])
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; recreating an existing channel on each call does not
        // change settings the user has already adjusted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "My Notifications";
            // The user-visible description of the channel.
            String description = "Request Permissions";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("my_channel_id_permission", name, importance);
            // Configure the notification channel.
            channel.setDescription(description);
            channel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            channel.setLightColor(Color.RED);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Using requestCode as the notification id means a second request with the same code
        // replaces the first notification.
        notificationManager.notify(requestCode, notificationBuilder.build());
    }
}
