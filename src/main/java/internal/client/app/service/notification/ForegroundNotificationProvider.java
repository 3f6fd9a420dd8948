/*
 * Keeps two pieces of state for the download engine's foreground notification: the service given
 * to attach and the notification given to setDefaultNotification. shouldUpdateForIntent asks for
 * an update only after attach has supplied a service and only when an intent is given.
 * createNotification ignores its asset and intent and returns the stored notification, so attach
 * and setDefaultNotification must run first.
 */
package internal.client.app.service.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;

/**
 * The engine's own foreground notification provider: it shows the default notification the app's
 * starter built, for every engine event.
 */
public class ForegroundNotificationProvider implements IForegroundNotificationProvider {
    private Service service;
    private Notification defaultNotification;

    public ForegroundNotificationProvider() {
    }

    @Override
    public void attach(Service service) {
        this.service = service;
    }

    @Override
    public void setDefaultNotification(Notification notification) {
        defaultNotification = notification;
    }

    @Override
    public boolean shouldUpdateForIntent(Context context, Intent intent) {
        return service != null && intent != null;
    }

    @Override
    public Notification createNotification(Context context, IAsset asset, Intent intent) {
        // Returns null if setDefaultNotification has not been called yet.
        return defaultNotification;
    }
}
