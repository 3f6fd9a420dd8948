package internal.sdk.engine.starter;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Receiver base of the app's download-service starter. A notification update (the app's
 * NotificationReceiver forwards it) rebuilds the foreground notification and hands it to the
 * running service; any other broadcast it receives (boot, the engine's start request) starts the
 * download service with that intent.
 */
public abstract class BaseServiceStarter extends BroadcastReceiver {
    public static Handler mainHandler = null;

    /**
     * @param intent the event the notification is for, or null for the default notification
     */
    public abstract Notification getForegroundNotification(Context context, Intent intent);

    public abstract void startServiceIntent(Context context, Intent serviceIntent, boolean force);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE".equals(action)) {
            Intent reason = intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason");
            Notification notice = getForegroundNotification(context, reason);
            Intent update = new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
            update.setPackage(context.getPackageName());
            update.putExtra("com.briridor.virtuoso.ForegroundNotice", notice);
            context.sendBroadcast(update);
            return;
        }
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(null);
        startServiceIntent(context, serviceIntent, false);
    }
}
