/*
 * Queued by FetchTask through AppUtils.runOnMainThread. Hands the expiring items list and its
 * timestamp to each listener that reports isSafe and implements ExpiringDownloadsListener.
 */
package app.download;

import java.util.List;

public final class NotifyListeners implements Runnable {

    public final BaseDownloadManager manager;
    public final List items;
    public final long time;

    public NotifyListeners(BaseDownloadManager manager, List items, long time) {
        this.manager = manager;
        this.items = items;
        this.time = time;
    }

    @Override
    public final void run() {
        BaseDownloadManager subscriber = manager;
        List items = this.items;
        long notificationTimeMillis = time;
        // Synchronizes on the listeners list like Dispatcher and NotifyUpdate, so these
        // notification loops on one manager never run at once; unsafe listeners are skipped.
        synchronized (subscriber.listeners) {
            for (BaseDownloadManager.DownloadListener listener : subscriber.listeners) {
                if (listener.isSafe()) {
                    if (listener instanceof BaseDownloadManager.ExpiringDownloadsListener) {
                        ((BaseDownloadManager.ExpiringDownloadsListener) listener).onExpiringDownloads(items, notificationTimeMillis);
                    }
                }
            }
        }
    }
}
