package shared.media.app.base.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lionsgate.norvefen.R;

/**
 * Builds the app's ongoing notifications (the download service's foreground notification).
 */
public final class NotificationHelper {

    /** An ongoing, silent notification titled title, whose tap starts the given activity intent. */
    public static Notification buildNotification(Context context, Intent intent, String channelId, String title) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private NotificationHelper() {
    }
}
