/*
 * Opens a named asset through the owner's Android context and passes the stream's contents, read
 * by AssetReader.readStream, to the callback's onSuccess. A null path, an IOException on open or a
 * null stream all end in callback.onFailure(0, 2). The owner's contextProvider must hold an
 * Android Context, because the value is cast before use.
 */
package app.tagmanager;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetLoaderTask implements Runnable {
    public final String assetPath;
    public final ResultCallback callback;
    public final AssetReader owner;
    public final String resourceKey;

    public AssetLoaderTask(final AssetReader owner, final String resourceKey, final String assetPath, final ResultCallback callback) {
        this.owner = owner;
        this.resourceKey = resourceKey;
        this.assetPath = assetPath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final AssetReader owner = this.owner;
        final String resourceKey = this.resourceKey;
        final String assetPath = this.assetPath;
        final ResultCallback callback = this.callback;
        // A null path fails at once, before the asset manager is touched.
        if (assetPath == null) {
            callback.onFailure(0, 2);
            return;
        }
        try {
            // An IOException thrown here is caught below and falls through to the same failure
            // report as a null stream.
            final InputStream stream = ((Context) owner.contextProvider.context).getAssets().open(assetPath);
            if (stream != null) {
                callback.onSuccess(AssetReader.readStream(stream));
                return;
            }
        }
        catch (IOException ex) {
            final String keyString = String.valueOf(resourceKey);
            final String pathString = String.valueOf(assetPath);
            new StringBuilder(keyString.length() + 42 + pathString.length());
        }
        callback.onFailure(0, 2);
    }
}
