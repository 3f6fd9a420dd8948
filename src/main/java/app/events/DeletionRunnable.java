package app.events;

import java.util.ArrayList;
import java.util.List;

import app.account.DownloadItem;
import app.download.DownloadManager2;

/**
 * Shrinker-made Runnable group. Kind 6 (DownloadManager2.removeFromPending, on the main thread):
 * tells the manager's safe DownloadDeletedListeners which downloads were removed.
 */
public final class DeletionRunnable implements Runnable {
    public final Object primary;
    public final Object secondary;
    public final int kind;

    public DeletionRunnable(Object primary, Object secondary, int kind) {
        this.primary = primary;
        this.secondary = secondary;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 6) {
            return;
        }
        DownloadManager2 manager = (DownloadManager2) primary;
        List<DownloadItem> removed = (List<DownloadItem>) secondary;
        List<DownloadManager2.DownloadListener> listeners;
        synchronized (manager.listeners) {
            listeners = new ArrayList<>(manager.listeners);
        }
        for (DownloadManager2.DownloadListener listener : listeners) {
            if (listener instanceof DownloadManager2.DownloadDeletedListener && listener.isSafe()) {
                ((DownloadManager2.DownloadDeletedListener) listener).onDownloadDeleted(removed);
            }
        }
    }
}
