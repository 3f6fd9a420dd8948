package app.download;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.List;
import java.util.Objects;

import app.account.DownloadItem;

public final class FetchTask implements Runnable {

    public final DownloadManager2 manager;
    public final long timestamp;

    public FetchTask(DownloadManager2 manager, long timestamp) {
        this.manager = manager;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        DownloadManager2 subscriber = manager;
        long notificationTimeMillis = timestamp;
        Objects.requireNonNull(subscriber);
        // The expiring downloads are read under DownloadManager2.LOCK. Listeners are then notified
        // later on the main thread with the same timestamp.
        synchronized (DownloadManager2.LOCK) {
            List<DownloadItem> items = subscriber.getExpiringDownloads(notificationTimeMillis);
            AppUtils.runOnMainThread(new NotifyListeners(subscriber, items, notificationTimeMillis));
        }
    }
}
