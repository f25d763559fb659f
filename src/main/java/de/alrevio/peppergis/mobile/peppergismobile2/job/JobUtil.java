/*
 * Sets up the notification channel and builds the notification a foreground service shows. On
 * Android 8 and later the channel must exist before the notification is posted, so
 * createNotificationChannel is called first. The notification opens DashBoardActivity when tapped
 * and offers one action that opens this app's page in the system settings.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.job;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.DashBoardActivity;

public final class JobUtil {

    private JobUtil() { }

    /**
     * Used both as the channel id and as its visible name.
     */
    public static final String CHANNEL_ID = "PepperGisForegroundServiceChannel";

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions nothing is created and the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription("Peppergis-Services");
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    public static Notification createForeGroundServiceNotification(
            Context context,
            String title,
            String text) {
        Intent notificationIntent = new Intent(context, DashBoardActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is needed to start an activity from a non-activity context such as a service;
        // CLEAR_TASK clears any existing task for it first.
        appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent appSettingsIntentPending = PendingIntent.getActivity(context, 2, appSettingsIntent, PendingIntent.FLAG_IMMUTABLE);

        // BigTextStyle lets long text expand instead of being cut to one line, and auto cancel
        // dismisses the notification once it is tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.pepper_small)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .addAction(new NotificationCompat.Action(R.drawable.pepper_small, context.getResources().getString(R.string.appSettings), appSettingsIntentPending))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
    }
}
