package sdk.engine.core.util;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * Free space of the storage the engine downloads to.
 */
public class DataStore {
    private final Context context;
    private long available = -1;

    public DataStore(Context context) {
        this.context = context;
    }

    /**
     * Reads the free space again.
     */
    public void refresh() {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        try {
            available = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            available = dir.getUsableSpace();
        }
    }

    /**
     * @return the free bytes found by the last refresh, or -1 before one
     */
    public long getAvailableSpace() {
        return available;
    }
}
