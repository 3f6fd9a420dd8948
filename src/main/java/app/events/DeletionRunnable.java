/*
 * Tells a BaseDownloadManager's listeners that some downloads were deleted. For kind 6, primary
 * must be the manager and secondary the List of removed DownloadItems; both are cast without
 * checks. Any other kind returns at once.
 */
package app.events;

import java.util.ArrayList;
import java.util.List;

import app.account.DownloadItem;
import app.download.BaseDownloadManager;

/**
 * Shrinker-made Runnable group. Kind 6 (BaseDownloadManager.removeFromPending, on the main thread):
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
        BaseDownloadManager manager = (BaseDownloadManager) primary;
        // The cast is unchecked: a non-List throws ClassCastException here, but a List of other
        // elements only fails later, inside a listener.
        List<DownloadItem> removed = (List<DownloadItem>) secondary;
        List<BaseDownloadManager.DownloadListener> listeners;
        // The copy lets each onDownloadDeleted run without the lock held, and lets it change the
        // listener list.
        synchronized (manager.listeners) {
            listeners = new ArrayList<>(manager.listeners);
        }
        for (BaseDownloadManager.DownloadListener listener : listeners) {
            // Every matching listener gets the same list instance.
            if (listener instanceof BaseDownloadManager.DownloadDeletedListener && listener.isSafe()) {
                ((BaseDownloadManager.DownloadDeletedListener) listener).onDownloadDeleted(removed);
            }
        }
    }
}
