/*
 * Supplies the download service's foreground notification and relays notification-update requests
 * back to this same receiver class. sendNotificationUpdate wraps an incoming intent as an extra
 * inside an explicit broadcast addressed to this class. getForegroundNotification creates the
 * notification channel once on Android O and later, builds a notification through
 * NotificationHelper, and keeps a single cached instance. The channel and the cached notification
 * are static, so every instance in the process shares them.
 */
package com.alroto.android.starzcommon.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

import shared.media.app.base.NotificationActivityProvider;
import shared.media.app.base.StringResources;
import shared.media.app.base.notifications.NotificationHelper;

public class StarzVirtuosoServiceStarter extends VirtuosoServiceStarter {

    public static void sendNotificationUpdate(Context context, Intent i)
    {
        Intent notificationChangeIntent = new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
        ComponentName cn = new ComponentName(context, StarzVirtuosoServiceStarter.class);
        // Setting the component makes the broadcast explicit, so it reaches only this class's
        // receiver.
        notificationChangeIntent.setComponent(cn);
        // The received intent travels whole as a parcelable extra under the reason key.
        notificationChangeIntent.putExtra("com.briridor.virtuoso.ForegroundNotificationReason", i);
        context.sendBroadcast(notificationChangeIntent);
    }

    @Override
    public Notification getForegroundNotification(Context c, Intent i) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The static field guards creation, so the channel is registered once per process.
            if(notificationChannel == null) {
                // create android channel
                NotificationChannel mChannel = new NotificationChannel("STARZ_DOWNLOAD_CHANNEL_ID",
                        "Example Background Activity", NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                mChannel.setDescription("Indicates activity this application will perform when the application is not open");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                NotificationManager mNotificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationChannel = mChannel;

                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The application context must implement NotificationActivityProvider, or this cast throws
        // ClassCastException.
        Intent notificationIntent = new Intent(c, ((NotificationActivityProvider)c.getApplicationContext()).getNotificationActivity());
        notificationIntent.setAction(notificationAction);  // A string containing the action name
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A non-null intent from the caller is used; otherwise the default one opens the
        // notification activity in a fresh task.
        notification = NotificationHelper.buildNotification(c, i != null ? i : notificationIntent, "STARZ_DOWNLOAD_CHANNEL_ID", c.getString(StringResources.app_name));

        // Keep a single notification instance; later builds only refresh its content view.
        if(cachedNotification != null && notification != null) {
            // Only the content view is copied, so the returned object stays the same one across
            // calls.
            cachedNotification.contentView = notification.contentView;
        } else if(notification != null) {
            cachedNotification = notification;
        }

        // Returns null if no build has yet produced a notification.
        return cachedNotification;
    }

    public static final String notificationAction = "foregroundservice.action.ForegroundServiceNotificationAction";
    public static NotificationChannel notificationChannel = null;
    public static Notification cachedNotification = null;
}
