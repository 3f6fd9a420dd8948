package com.briridor.virtuososdk.client;

/**
 * Observer interfaces a client registers through Virtuoso.addObserver.
 */
public final class Observers {

    /** Base of every observer type. */
    public interface IObserver {
    }

    /** Engine events: asset changes, progress, deletion, engine status and errors. */
    public interface IEngineObserver extends IObserver {
        void onAssetChanged(IIdentifier asset, boolean finished);

        void onDownloadProgress(int value);

        void onAssetDeleted(IIdentifier asset);

        void onEngineStatusUpdate(int status);

        void onSettingsError(String error);

        void onManifestParseFailed(String url, String error);

        void onEngineStarted();

        void onProxyPortUpdate(int port);
    }

    /** Download queue events: queue content changes and each asset's download start, progress, stop and completion. */
    public interface IQueueObserver extends IObserver {
        void onQueueContentChanged();

        void onDownloadStart(IAsset asset);

        void onDownloadUpdate(IAsset asset);

        void onDownloadStopped(IAsset asset);

        void onDownloadComplete(IAsset asset);

        void onManifestParseFailed(String url);
    }

    /** Results of backplane requests (device registration, validation, sync...). */
    public interface IBackplaneObserver extends IObserver {
        void onBackplaneCallback(int callbackType, int result, String message);
    }

    /** Results of subscription requests. */
    public interface ISubscriptionObserver extends IObserver {
        void onSubscribed(int result, String uuid);

        void onUnsubscribed(int result, String uuid);

        void onSubscriptionsListed(int result, String[] uuids);
    }

    /** Network connectivity changes. */
    public interface IConnectivityObserver extends IObserver {
        void onConnected(virtuoso.internal.core.engine.client.ConnectivityInfo info);

        void onDisconnected(virtuoso.internal.core.engine.client.ConnectivityInfo info);

        void onConnectivityUnchanged(virtuoso.internal.core.engine.client.ConnectivityInfo info);
    }

    private Observers() {
    }
}
