/*
 * Binds to the tag manager service class inside the app's own package, turns the returned binder
 * into a TagManagerService and forwards hits to it. ensureConnected binds on demand and blocks
 * until onServiceConnected notifies it. Both connection callbacks update connected, connecting and
 * tagManagerService while holding this object's lock. sendHit connects first, reads the service
 * reference under the lock, then calls it outside the lock.
 */
package app.tagmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import connection.ServiceConnector;

public final class TagManagerServiceConnection implements ServiceConnection {
    /**
     * Read without the lock on the fast path of ensureConnected, so it is volatile.
     */
    public volatile boolean connected;
    public volatile boolean connecting;
    public final Context context;
    public TagManagerService tagManagerService;
    public final ServiceConnector serviceConnector;

    public TagManagerServiceConnection(final Context context, final ServiceConnector serviceConnector) {
        this.connected = false;
        this.connecting = false;
        this.context = context;
        this.serviceConnector = serviceConnector;
    }

    // Binds to the service if needed and waits once for onServiceConnected.
    public final boolean ensureConnected() {
        if (this.connected) {
            return true;
        }
        synchronized (this) {
            if (this.connected) {
                return true;
            }
            // Only the first caller binds; later callers arriving while a bind is pending just
            // wait for it.
            if (!this.connecting) {
                final Intent intent = new Intent("ignored").setAction(null).setClassName(this.context.getPackageName(), "com.google.android.gms.tagmanager.TagManagerService");
                if (!this.serviceConnector.bindService(this.context, intent, this, 1)) {
                    return false;
                }
                this.connecting = true;
            }
            // wait releases the lock so onServiceConnected can run; any wakeup or interrupt clears
            // connecting, so each waiter waits once and the interrupt status is not restored.
            while (this.connecting) {
                try {
                    this.wait();
                    this.connecting = false;
                } catch (InterruptedException ex) {
                    this.connecting = false;
                }
            }
            // False if the wait ended without a connection, and the next call will try to bind
            // again.
            return this.connected;
        }
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        synchronized (this) {
            TagManagerService service;
            if (binder == null) {
                service = null;
            } else {
                // In the same process the service's own object is returned; otherwise a proxy
                // wraps the binder for cross-process calls.
                final IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.tagmanager.internal.ITagManagerService");
                service = localInterface instanceof TagManagerService ? (TagManagerService) localInterface : new TagManagerServiceProxy(binder);
            }
            this.tagManagerService = service;
            this.connected = true;
            this.connecting = false;
            // Wakes every thread blocked in ensureConnected, not just one.
            this.notifyAll();
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        synchronized (this) {
            // With both flags cleared, the next sendHit binds again.
            this.tagManagerService = null;
            this.connected = false;
            this.connecting = false;
        }
    }

    public final void sendHit(final String s, final Bundle bundle, final String s2, final long n, final boolean b) {
        if (!this.ensureConnected()) {
            return;
        }
        final TagManagerService service;
        synchronized (this) {
            // The reference is copied under the lock so the remote call below does not hold the
            // lock.
            service = this.tagManagerService;
        }
        // Null if the binder was null or the service disconnected after ensureConnected returned.
        if (service == null) {
            return;
        }
        try {
            // A RemoteException is discarded, so a failed hit is dropped without any report.
            service.sendHit(s, bundle, s2, n, b);
        } catch (RemoteException ex) {}
    }
}
