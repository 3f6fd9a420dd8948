/*
 * Delivers a download-state update to the manager's listeners. With totalProgress set, each
 * DownloadStateListener gets onDownloadsChanged with the list; with refresh set, each
 * DownloadRefreshListener gets refreshDownloads. A listener implementing both receives the change
 * first.
 */
package app.download;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.List;

import app.update.AppPrefs;

public final class NotifyUpdate implements Runnable {

    public final BaseDownloadManager manager;
    public final boolean totalProgress;
    public final List items;
    public final boolean refresh;

    public NotifyUpdate(BaseDownloadManager manager, boolean totalProgress,
                         List itemsToRemove, boolean refreshUi) {
        this.manager = manager;
        this.totalProgress = totalProgress;
        items = itemsToRemove;
        refresh = refreshUi;
    }

    @Override
    public final void run() {
        BaseDownloadManager subscriber = manager;
        boolean refreshProgress = totalProgress;
        List itemsToRemove = items;
        boolean refreshUi = refresh;
        synchronized (subscriber.listeners) {
            for (BaseDownloadManager.DownloadListener listener : subscriber.listeners) {
                if (listener.isSafe()) {
                    // The display-complete preference is set once per safe listener, so it is
                    // never written when no listener is safe.
                    AppPrefs.setDisplayComplete(AppUtils.appContext, true);
                    if (refreshProgress && (listener instanceof BaseDownloadManager.DownloadStateListener)) {
                        // A null or empty list skips onDownloadsChanged even when totalProgress is
                        // true.
                        if (itemsToRemove != null) {
                            if (!itemsToRemove.isEmpty()) {
                                ((BaseDownloadManager.DownloadStateListener) listener).onDownloadsChanged(itemsToRemove);
                            }
                        }
                    }
                    // refresh is independent of totalProgress, so refreshDownloads can run without
                    // any onDownloadsChanged call.
                    if (refreshUi && (listener instanceof BaseDownloadManager.DownloadRefreshListener)) {
                        ((BaseDownloadManager.DownloadRefreshListener) listener).refreshDownloads();
                    }
                }
            }
        }
    }
}
