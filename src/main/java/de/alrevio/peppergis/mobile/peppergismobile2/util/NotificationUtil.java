/*
 * Posts the app's notifications on one channel, which is registered before every post on Android 8
 * and later. Tapping a notification opens a given activity. The public showNotification overloads
 * build a content PendingIntent keyed by the notification id and post under that id, so they
 * replace any earlier notification with the same id. showNavigationNotification adds previous and
 * next buttons that reopen a navigation activity at the neighbouring position of a target list. It
 * leaves out a button at either end of the list and reposts under its own fixed id.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.alrevio.peppergis.mobile.peppergismobile2.R;
import de.alrevio.peppergis.mobile.peppergismobile2.activity.stop.GoogleMapsNavigationHandler;

import java.io.Serializable;
import java.util.List;

public class NotificationUtil {

    private static final String CHANNEL_ID = "PeppergisMobile2ClientChannel";

    /**
     * Notification ids: a post with an id already on screen replaces that notification instead of
     * adding a second one.
     */
    public static final int ERROR_ID = 0;
    private static final int NAVIGATION_ID = 1;
    public static final int VERSION_ID = 2;
    public static final int JOB_ID = 3;
    public static final int GEO_TRACKING_ID = 4;

    /**
     * Action and extra keys written into the intents behind the previous and next buttons; the two
     * request codes keep those two PendingIntents apart, so creating one never overwrites the
     * other.
     */
    public static final String NAVIGATION_ACTION = "NAVIGATE";
    public static final String NAVIGATION_EXTRA_POSITIONS = "positions";
    public static final String NAVIGATION_EXTRA_POS = "pos";
    public static final int NAVIGATION_REQUEST_CODE_PREVIOUS = 0;
    public static final int NAVIGATION_REQUEST_CODE_NEXT = 1;

    private static void createNotificationChannel(Context context) {
        // NotificationChannel exists only from API 26. On older versions NotificationCompat
        // ignores the channel id, and creating a channel again with an existing id does not reset
        // the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "PeppergisMobile2ClientChannel",
                    "PeppergisMobile2ClientChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("PeppergisMobile2ClientChannel");
            NotificationManager notificationManager = context
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(Context context, Class<?> aClass, int id,
                                        String title, String text) {
        // Same as the overload below, with no action buttons.
        showNotification(context, aClass, id, title, text, new NotificationCompat.Action[0]);
    }

    public static void showNotification(Context context, Class<?> aClass, int id,
                                        String title, String text, NotificationCompat.Action[] actions) {
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so a tap carries the
        // extras of the latest post. FLAG_IMMUTABLE stops the app that sends it from filling in
        // the intent.
        showNotification(context, aClass, id, title, text, actions,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void showNotification(Context context, Class<?> aClass, int id,
                                         String title, String text,
                                         NotificationCompat.Action[] actions,
                                         int flags) {
        createNotificationChannel(context);

        Intent intent = new Intent(context, aClass);
        if (context instanceof Activity) {
            // The screen that posts comes back with the data it showed.
            intent.putExtras(((Activity) context).getIntent());
        }
        // With CLEAR_TOP plus SINGLE_TOP, an instance of aClass already in the task is brought
        // forward with the activities above it closed, and it receives this intent instead of a
        // second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each content intent uses the notification id as request code, so notifications for the
        // same aClass share a PendingIntent slot only when they share an id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        // setAutoCancel removes the notification once it is tapped, and BigTextStyle lets long
        // text expand past a single line.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "PeppergisMobile2ClientChannel")
                        .setSmallIcon(R.drawable.pepper_small)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        for (NotificationCompat.Action action : actions) {
            builder.addAction(action);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }

    public static void showNavigationNotification(Context context, Class<?> aClass,
                                                  Class<?> navigationActivity,
                                                  List<GoogleMapsNavigationHandler.Target> positions, int pos,
                                                  RegistrationType registrationType) {
        createNotificationChannel(context);

        // Offsets -1 and +1 pick the neighbouring targets. createNavigationIntent returns null
        // past either end, so with three targets and pos 0 only the next button is built.
        PendingIntent previous = createNavigationIntent(context, positions, pos, -1,
                NAVIGATION_REQUEST_CODE_PREVIOUS, navigationActivity, registrationType);
        PendingIntent next = createNavigationIntent(context, positions, pos, 1,
                NAVIGATION_REQUEST_CODE_NEXT, navigationActivity, registrationType);
        int i = 0;
        // The array is sized by the non-null intents only, and i makes the next button take index
        // 0 when there is no previous one.
        NotificationCompat.Action[] actions =
                new NotificationCompat.Action[(previous == null ? 0 : 1) + (next == null ? 0 : 1)];
        if (previous != null) {
            actions[i] = new NotificationCompat.Action.Builder(R.drawable.left_navigation_arrow,
                    context.getResources().getString(R.string.navigationPrevious), previous).build();
            i++;
        }
        if (next != null) {
            actions[i] = new NotificationCompat.Action.Builder(R.drawable.right_navigation_arrow,
                    context.getResources().getString(R.string.navigationNext), next).build();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The old navigation notification is removed first, so the new one is posted afresh rather
        // than updated in place.
        notificationManager.cancel(NAVIGATION_ID);

        // The text is the name of the target at pos, so pos must be a valid index into positions,
        // or get throws.
        showNotification(context, aClass, NAVIGATION_ID,
                context.getResources().getString(R.string.navigation),
                positions.get(pos).getName(), actions,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent createNavigationIntent(Context context,
                                                        List<GoogleMapsNavigationHandler.Target> positions, int pos, int i,
                                                        int requestCode, Class<?> navigationActivity,
                                                        RegistrationType registrationType) {
        Intent navigationIntent;
        int newPos = pos + i;
        // An index outside the list produces no intent at all, which is how the button at each end
        // is left out.
        if (newPos >= 0 && newPos < positions.size()) {
            navigationIntent = new Intent(context, navigationActivity);
            navigationIntent.setAction(NAVIGATION_ACTION);
            // The list travels whole as a Serializable extra, so positions must really implement
            // Serializable, or this cast throws ClassCastException.
            navigationIntent.putExtra(NAVIGATION_EXTRA_POSITIONS, (Serializable) positions);
            navigationIntent.putExtra(NAVIGATION_EXTRA_POS, newPos);
            navigationIntent.putExtra("registration_id",
                    positions.get(newPos).getId());
            navigationIntent.putExtra("registration_type", registrationType);
            // CLEAR_TASK together with NEW_TASK clears any existing task of the navigation
            // activity before the activity starts, so each button starts it fresh.
            navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            navigationIntent = null;
        }
        PendingIntent navigationPendingIntent;
        if (navigationIntent != null) {
            // FLAG_UPDATE_CURRENT keeps the PendingIntent for each request code but replaces its
            // extras, so after every repost the buttons point at the new neighbouring positions.
            navigationPendingIntent = PendingIntent
                    .getActivity(context, requestCode, navigationIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            navigationPendingIntent = null;
        }
        return navigationPendingIntent;
    }
}
