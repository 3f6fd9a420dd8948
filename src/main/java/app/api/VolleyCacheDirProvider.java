/*
 * Supplies DiskBasedCache with a "volley" folder under the app's cache directory; the File object
 * is created on the first get and reused afterwards.
 */
package app.api;

import android.content.Context;

import java.io.File;

public class VolleyCacheDirProvider implements com.android.volley.toolbox.DiskBasedCache.FileSupplier {
    public final Context context;
    public File cacheDir;

    public VolleyCacheDirProvider(Context context) {
        this.context = context;
        this.cacheDir = null;
    }

    @Override
    public File get() {
        if (cacheDir == null)
            cacheDir = new File(context.getCacheDir(), "volley");
        return cacheDir;
    }
}
