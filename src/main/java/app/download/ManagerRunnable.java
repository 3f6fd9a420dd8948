/*
 * Runs deferred work for a BaseDownloadManager, with kind choosing the job; only kind 0 does
 * anything, and any other kind returns at once.
 */
package app.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Shrinker-made Runnable group. Kind 0 (BaseDownloadManager.clearOnLogout, on the main thread): asks
 * the manager's safe DownloadRefreshListeners to reload their download lists.
 */
public final class ManagerRunnable implements Runnable {
    public final BaseDownloadManager manager;
    public final int kind;

    public ManagerRunnable(BaseDownloadManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        List<BaseDownloadManager.DownloadListener> listeners;
        // The listener list is copied under its lock and the copy is iterated, so each
        // refreshDownloads call runs without holding that lock; a listener reporting isSafe()
        // false is skipped but stays registered.
        synchronized (manager.listeners) {
            listeners = new ArrayList<>(manager.listeners);
        }
        for (BaseDownloadManager.DownloadListener listener : listeners) {
            if (listener instanceof BaseDownloadManager.DownloadRefreshListener && listener.isSafe()) {
                ((BaseDownloadManager.DownloadRefreshListener) listener).refreshDownloads();
            }
        }
    }
}
