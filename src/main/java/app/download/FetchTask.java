package app.download;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.List;
import java.util.Objects;

import app.account.DownloadItem;

public final class FetchTask implements Runnable {

    public final BaseDownloadManager manager;
    public final long timestamp;

    public FetchTask(BaseDownloadManager manager, long timestamp) {
        this.manager = manager;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        BaseDownloadManager subscriber = manager;
        long notificationTimeMillis = timestamp;
        Objects.requireNonNull(subscriber);
        // The expiring downloads are read under BaseDownloadManager.LOCK. Listeners are then notified
        // later on the main thread with the same timestamp.
        synchronized (BaseDownloadManager.LOCK) {
            List<DownloadItem> items = subscriber.getExpiringDownloads(notificationTimeMillis);
            AppUtils.runOnMainThread(new NotifyListeners(subscriber, items, notificationTimeMillis));
        }
    }
}
