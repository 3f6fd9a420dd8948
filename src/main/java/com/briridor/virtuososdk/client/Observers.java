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

    private Observers() {
    }
}
