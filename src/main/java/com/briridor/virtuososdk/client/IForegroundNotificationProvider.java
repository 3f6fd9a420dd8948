package com.briridor.virtuososdk.client;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Supplies the notification the download service shows while it runs in the foreground. The
 * service creates it from the class name its starter passes, attaches itself, and hands it the
 * starter's notification as the default.
 */
public interface IForegroundNotificationProvider {

    void attach(Service service);

    void setDefaultNotification(Notification notification);

    /**
     * @return whether the notification should be rebuilt for this engine event
     */
    boolean shouldUpdateForIntent(Context context, Intent intent);

    /**
     * @return the notification to show for this event on the asset, or null to keep the current one
     */
    Notification createNotification(Context context, IAsset asset, Intent intent);
}
