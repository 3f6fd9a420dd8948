/*
 * Wraps a VirtuosoContentBox built from the application context and drives its startup and
 * observer registration. The constructor creates the box, and every other method works through it.
 * start() attaches the startup callback, starts the queue watcher, binds the service, and
 * registers the broadcast actions plus the message and event receivers. It then marks the box
 * started and sends a backplane sync request. addObserver and removeObserver sort one observer
 * into the box's per-type lists, each guarded by its own lock, so an object implementing several
 * observer interfaces is handled in each matching list.
 */
package com.briridor.virtuososdk.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;

import internal.base.text.util.TextBuilder;

/**
 * Client to the Virtuoso Platform. Provides methods to start the SDK and to add and remove observers.
 */
public class Virtuoso {

    /**
     * Set by the constructor. start, addObserver and removeObserver each read it into a local box,
     * so they depend on construction having succeeded.
     */
    public VirtuosoContentBox contentBox = null;

    /**
     * Initialize the SDK.
     *
     * @param context Android application context. This must not be null.
     * @throws IllegalArgumentException on initialization without a context
     */
    public Virtuoso(Context context) {
        // A null context is rejected before any SDK state is touched, so no release version is
        // recorded and no box is created.
        if (context == null)
            throw new IllegalArgumentException("Context is invalid");
        // Both calls receive the application context rather than the one passed in, so the box
        // never holds the caller's context. The release version is set up before the box is
        // constructed.
        CommonUtil.initReleaseVersion(context.getApplicationContext());
        contentBox = new VirtuosoContentBox(context.getApplicationContext());
    }
    
    /**
     * Starts the SDK: registers the intents and receivers and requests a backplane sync.
     */
    public void start() {
        VirtuosoContentBox box = contentBox;
        // The startup callback is attached first, ahead of the queue watcher, the service bind and
        // every receiver registration that follows.
        box.startupHelper.attach(box.startupCallback);
        box.queueWatcher.start();
        box.serviceBinder.connection.bind();
        // All 28 actions go to a single registerIntent call. Each action string joins either the
        // receiver's mActionPrefix or its mAuthority with a fixed suffix; the NOTIFICATION_
        // actions use mAuthority and the rest use mActionPrefix.
        box.intentReceiver.registerIntent(new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.SETTING_CHANGED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.ASSET_EXPIRED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.ASSET_DELETED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.ENGINE_STATUS_UPDATE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.DESTINATION_PATH_CHANGED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.SETTINGS_ERROR")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.ASSET_LICENSE_UPDATE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.BACKPLANE_UPDATED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.REMOTE_KILL")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.DEVICE_UNREGISTRATION")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.DEVICE_REGISTRATION")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_DOWNLOAD_COMPLETE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_DOWNLOAD_START")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_DOWNLOAD_UPDATE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_DOWNLOAD_STOPPED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_DOWNLOADS_PAUSED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mAuthority, ".NOTIFICATION_MANIFEST_PARSE_FAILED")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, ".PROXY_PORT_UPDATE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix,
                "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action._SUBSCRIPTIONS")),
                new Intent(TextBuilder.concatTwo(new StringBuilder(), box.intentReceiver.mActionPrefix, "virtuoso.intent.action.SEVICE_STARTUP_FAILED")));
        // The same intentReceiver that owns the registered actions also becomes a handler on
        // messageDispatcher, which is static and therefore shared by every VirtuosoContentBox
        // instance.
        VirtuosoContentBox.messageDispatcher.registerMessageHandler(box.intentReceiver);
        box.eventReceiver.register();
        // onStarted is static, so it acts at class level rather than on this particular box.
        VirtuosoContentBox.onStarted();
        Bundle bundle = new Bundle();
        // The reminder_backplane_sync flag travels with the BACKPLANE_SYNC_DEVICE action. That
        // action's name is built from box.authority, a dot and the action text, and it is
        // addressed to VirtuosoService.ServiceMessageReceiver. The request is sent last, after all
        // receivers are registered.
        bundle.putBoolean("reminder_backplane_sync", true);
        CommonUtil.intentSender.send(TextBuilder.concatThree(new StringBuilder(), box.authority, ".", "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"), bundle,
                null, null, VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Adds the observer to the lists of every observer type it implements.
     */
    public void addObserver(Observers$IObserver observer) {
        VirtuosoContentBox box = contentBox;
        // A null observer fails every instanceof test and is ignored. Each check is independent,
        // so an observer implementing, say, both the queue and engine interfaces is added to both
        // lists.
        if (observer instanceof Observers$IQueueObserver) {
            Observers$IQueueObserver queueObserver = (Observers$IQueueObserver) observer;
            if (queueObserver != null) {
                // Checking and adding under the same lock keeps two threads adding the same
                // observer from both passing the contains test, so each list holds at most one
                // entry per equal observer.
                synchronized (box.queueObserverLock) {
                    if (!box.queueObservers.contains(queueObserver)) {
                        box.queueObservers.add(queueObserver);
                    }
                }
            }
        }
        if (observer instanceof Observers$IEngineObserver) {
            Observers$IEngineObserver engineObserver = (Observers$IEngineObserver) observer;
            if (engineObserver != null) {
                synchronized (box.engineObserverLock) {
                    if (!box.engineObservers.contains(engineObserver)) {
                        box.engineObservers.add(engineObserver);
                    }
                }
            }
        }
        if (observer instanceof Observers$IBackplaneObserver) {
            Observers$IBackplaneObserver backplaneObserver = (Observers$IBackplaneObserver) observer;
            if (backplaneObserver != null) {
                synchronized (box.backplaneObserverLock) {
                    if (!box.backplaneObservers.contains(backplaneObserver)) {
                        box.backplaneObservers.add(backplaneObserver);
                    }
                }
            }
        }
        if (observer instanceof Observers$ISubscriptionObserver) {
            Observers$ISubscriptionObserver subscriptionObserver = (Observers$ISubscriptionObserver) observer;
            if (subscriptionObserver != null) {
                synchronized (box.subscriptionObserverLock) {
                    if (!box.subscriptionObservers.contains(subscriptionObserver)) {
                        box.subscriptionObservers.add(subscriptionObserver);
                    }
                }
            }
        }
        // Connectivity observers are handed to the box's own method instead of being managed under
        // a lock here.
        if (observer instanceof Observers$IConnectivityObserver) {
            box.addConnectivityObserver((Observers$IConnectivityObserver) observer);
        }
    }

    /**
     * Removes the observer from the lists of every observer type it implements.
     */
    public void removeObserver(Observers$IObserver observer) {
        VirtuosoContentBox box = contentBox;
        // Each removal uses the same per-type lock as addObserver, so an add and a remove for one
        // observer type never interleave. A null observer matches nothing and is ignored.
        if (observer instanceof Observers$IQueueObserver) {
            Observers$IQueueObserver queueObserver = (Observers$IQueueObserver) observer;
            if (queueObserver != null) {
                synchronized (box.queueObserverLock) {
                    box.queueObservers.remove(queueObserver);
                }
            }
        }
        if (observer instanceof Observers$IEngineObserver) {
            Observers$IEngineObserver engineObserver = (Observers$IEngineObserver) observer;
            if (engineObserver != null) {
                synchronized (box.engineObserverLock) {
                    box.engineObservers.remove(engineObserver);
                }
            }
        }
        if (observer instanceof Observers$IBackplaneObserver) {
            Observers$IBackplaneObserver backplaneObserver = (Observers$IBackplaneObserver) observer;
            if (backplaneObserver != null) {
                synchronized (box.backplaneObserverLock) {
                    box.backplaneObservers.remove(backplaneObserver);
                }
            }
        }
        if (observer instanceof Observers$ISubscriptionObserver) {
            Observers$ISubscriptionObserver subscriptionObserver = (Observers$ISubscriptionObserver) observer;
            if (subscriptionObserver != null) {
                synchronized (box.subscriptionObserverLock) {
                    box.subscriptionObservers.remove(subscriptionObserver);
                }
            }
        }
        // Connectivity removal is delegated to the box, mirroring addObserver.
        if (observer instanceof Observers$IConnectivityObserver) {
            box.removeConnectivityObserver((Observers$IConnectivityObserver) observer);
        }
    }


}
