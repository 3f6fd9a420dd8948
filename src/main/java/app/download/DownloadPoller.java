/*
 * Timer task that, while the manager is started, passes each current ExoPlayer download to
 * handleDownloadState tagged "TimerUpdate".
 */
package app.download;

import com.google.android.exoplayer2.offline.Download;

import java.util.List;
import java.util.TimerTask;

public class DownloadPoller extends TimerTask {

    public final ExoDownloadManager manager;

    public DownloadPoller(ExoDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // A timer that fires before the manager has started does nothing.
        if (!manager.started) {
            return;
        }
        List<com.google.android.exoplayer2.offline.Download> keys =
                manager.downloadManager.getCurrentDownloads();
        keys.size();
        for (Download exoPlayerDownload : keys) {
            ExoDownloadManager.handleDownloadState(manager, exoPlayerDownload, "TimerUpdate");
        }
    }
}
