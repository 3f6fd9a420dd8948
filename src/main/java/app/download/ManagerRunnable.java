package app.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Shrinker-made Runnable group. Kind 0 (DownloadManager2.clearOnLogout, on the main thread): asks
 * the manager's safe DownloadRefreshListeners to reload their download lists.
 */
public final class ManagerRunnable implements Runnable {
    public final DownloadManager2 manager;
    public final int kind;

    public ManagerRunnable(DownloadManager2 manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0) {
            return;
        }
        List<DownloadManager2.DownloadListener> listeners;
        synchronized (manager.listeners) {
            listeners = new ArrayList<>(manager.listeners);
        }
        for (DownloadManager2.DownloadListener listener : listeners) {
            if (listener instanceof DownloadManager2.DownloadRefreshListener && listener.isSafe()) {
                ((DownloadManager2.DownloadRefreshListener) listener).refreshDownloads();
            }
        }
    }
}
