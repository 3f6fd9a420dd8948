package app.download;

import java.util.List;

public final class NotifyListeners implements Runnable {

    public final DownloadManager2 manager;
    public final List items;
    public final long time;

    public NotifyListeners(DownloadManager2 manager, List items, long time) {
        this.manager = manager;
        this.items = items;
        this.time = time;
    }

    @Override
    public final void run() {
        DownloadManager2 subscriber = manager;
        List items = this.items;
        long notificationTimeMillis = time;
        // Holds the listeners lock so the list cannot change during iteration. Only safe listeners
        // that implement ExpiringDownloadsListener receive the items and time.
        synchronized (subscriber.listeners) {
            for (DownloadManager2.DownloadListener listener : subscriber.listeners) {
                if (listener.isSafe()) {
                    if (listener instanceof DownloadManager2.ExpiringDownloadsListener) {
                        ((DownloadManager2.ExpiringDownloadsListener) listener).onExpiringDownloads(items, notificationTimeMillis);
                    }
                }
            }
        }
    }
}
