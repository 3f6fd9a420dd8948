package sdk.engine.core.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Shared state of the storage the engine writes media to: the default external storage, or a
 * custom root path set from the settings.
 */
public final class MediaStorageState {
    private static final MediaStorageState instance = new MediaStorageState();

    public String rootPath = null;
    public boolean useDefaultRoot = true;
    private String state = Environment.MEDIA_UNMOUNTED;

    public static MediaStorageState getInstance() {
        return instance;
    }

    /**
     * Reads the current state of the storage in use.
     */
    public synchronized void refresh() {
        if (useDefaultRoot || rootPath == null) {
            state = Environment.getExternalStorageState();
        } else {
            File root = new File(rootPath);
            state = (root.exists() || root.mkdirs()) ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED;
        }
    }

    public synchronized boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public synchronized boolean isWritable(Context context) {
        if (!isMounted()) return false;
        File root = (useDefaultRoot || rootPath == null) ? context.getExternalFilesDir(null) : new File(rootPath);
        return root != null && (root.exists() || root.mkdirs()) && root.canWrite();
    }

    private MediaStorageState() {
    }
}
