/*
 * Builds one notification in the constructor and keeps it for getNotification, so whoever posts it
 * picks the id and the moment. The notification shows the app name and has four buttons, in the
 * order added. Each button is a PendingIntent that sends a broadcast with its own action string
 * and no extras.
 */
package io.jf.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The notification that PlayService puts in the foreground. Its four buttons send the broadcasts
 * that PlayService registers for.
 */
public class AliPlayerNotification {
    private static final String CHANNEL_ID = "AliPlayerNotification";
    private final Notification notification;

    public AliPlayerNotification(Context context) {
        // Channels exist only from API 26, where a notification posted to a missing channel is not
        // shown. Creating a channel whose id already exists leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.player_logo)
                .addAction(action(context, R.drawable.pre, "pre", "Broadcast_AliPlayerNotification_Pre"))
                .addAction(action(context, R.drawable.start, "play", "Broadcast_AliPlayerNotification_Play"))
                .addAction(action(context, R.drawable.next, "next", "Broadcast_AliPlayerNotification_Nex"))
                .addAction(action(context, R.drawable.collect1, "collect", "Broadcast_AliPlayerNotification_Collect"))
                .build();
    }

    private static NotificationCompat.Action action(Context context, int icon, String title, String broadcast) {
        // All four buttons share request code 0 yet stay distinct PendingIntents, because their
        // intents differ in action. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return new NotificationCompat.Action(icon, title, PendingIntent.getBroadcast(context, 0, new Intent(broadcast), PendingIntent.FLAG_IMMUTABLE));
    }

    public Notification getNotification() {
        return notification;
    }
}
