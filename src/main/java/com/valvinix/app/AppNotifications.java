/*
 * Posts notifications on a single channel, and a tap reopens MainActivity with a site path in the
 * valvinix_open_path extra. It also reports and requests the POST_NOTIFICATIONS permission that
 * Android 13 and later require. On Android O and later the builder names the channel, so
 * ensureChannel must have created it before show posts anything.
 */
package com.valvinix.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/** The app's notifications, whose tap opens MainActivity at a path of the site. */
final class AppNotifications {
    private static final String CHANNEL = "valvinix_default";

    static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static boolean areEnabled(Context context) {
        // A missing runtime permission counts as disabled; below Android N there is no user switch
        // to query, so notifications count as enabled.
        if (needsPermission(context)) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void requestPermission(Activity activity) {
        if (needsPermission(activity)) {
            // Only asks where the runtime permission exists and is still missing; elsewhere the
            // call does nothing.
            activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1003);
        }
    }

    static void show(Context context, String id, String title, String body, String path) {
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("valvinix_open_path", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id's hash is the request code, so notifications with different ids keep separate tap
        // intents, while FLAG_UPDATE_CURRENT refreshes the path of one reposted under the same id.
        PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // The id is the tag, with number 0, so showing the same id again replaces the earlier
        // notification.
        context.getSystemService(NotificationManager.class).notify(id, 0, notification);
    }

    private static boolean needsPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED;
    }
}
