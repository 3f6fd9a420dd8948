/*
 * Leanplum calls one of the two customize methods, with either the compat or the platform builder,
 * as it builds a push notification. Both methods set the same small icon and the channel id read
 * from string resources through the held context.
 */
package app.login;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumPushNotificationCustomizer;
import com.lionsgate.norvefen.R;

/**
 * Gives Leanplum push notifications the app's small icon and its push channel.
 */
public class PushCustomizer implements LeanplumPushNotificationCustomizer {
    public final Context context;

    public PushCustomizer(Context context) {
        this.context = context;
    }

    @Override
    public void customize(NotificationCompat.Builder builder, Bundle notificationPayload) {
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setChannelId(context.getString(R.string.leanplum_channel_id));
    }

    @Override
    public void customize(Notification.Builder builder, Bundle notificationPayload, Notification.Style notificationStyle) {
        builder.setSmallIcon(R.drawable.ic_notification_small);
        // The platform builder has setChannelId only from Android O (API 26), so older releases
        // get the icon alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.leanplum_channel_id));
        }
    }
}
