/*
 * Foreground service whose job is to keep the app running while the activity is in the background,
 * shown with a notification. The static helpers start it through startForegroundService and stop
 * it. Each start command re-creates the notification channel, builds the notification and calls
 * startForeground, which Android requires soon after startForegroundService. START_STICKY asks the
 * system to recreate the service if its process is killed, and binding is not offered.
 */
package com.soldatix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SoldatixService extends Service {

    public static void startBackgroundService(Context context) {
        SoldatixNatives.logDebug("Android-Service: Starting service");
        Intent startIntent = new Intent(context, SoldatixService.class);
        // startForegroundService requires the service to call startForeground promptly, which
        // onStartCommand does on every start.
        context.startForegroundService(startIntent);
    }

    public static void stopBackgroundService(Context context) {
        SoldatixNatives.logDebug("Android-Service: Suspending service");
        Intent stopIntent = new Intent(context, SoldatixService.class);
        // Stopping a service that is not running has no effect, so repeated calls from the
        // activity are harmless.
        context.stopService(stopIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SoldatixNatives.logDebug("Android-Service: Service starting");

        // Create notification
        SoldatixNatives.logDebug("Android-Service: Creating notification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Creating a channel that already exists is allowed and does not reset it.
            // IMPORTANCE_LOW shows the notification without sound.
            notificationManager.createNotificationChannel(new NotificationChannel("com.soldatix.android_service_channel",
                    "Android Background Channel", NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id must match the one created above, or the notification has no channel on
        // Android 8 and later.
        Notification.Builder notificationBuilder = new Notification.Builder(this, "com.soldatix.android_service_channel");

        // Notification action intent
        SoldatixNatives.logDebug("Android-Service: Showing notification");
        Intent activityIntent = new Intent(this, SoldatixActivity.class);
        // NEW_TASK with CLEAR_TASK means tapping the notification clears the app's task and starts
        // a fresh SoldatixActivity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android 12 and later require every PendingIntent to declare mutability; FLAG_IMMUTABLE
        // stops the receiver from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = notificationBuilder
                .setContentTitle("The application will accept connections when the screen is off.")
                .setContentText("Disable screen wake parameter to remove this notification.")
                .setSmallIcon(R.drawable.service_icon)
                .setContentIntent(pendingIntent).build();

        // Start notification as foreground service
        SoldatixNatives.logDebug("Android-Service: Starting foreground");
        // The fixed id 1 means repeated start commands update the same notification instead of
        // adding new ones.
        startForeground(NOTIFICATION_SERVICE_ACTIVE, notification);

        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system restart the service after its process is killed, possibly
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SoldatixNatives.logDebug("Android-Service: Service destroyed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is controlled only by start and
        // stop.
        return null;
    }

    private static final int NOTIFICATION_SERVICE_ACTIVE = 1;
}
