/*
 * A task for ContentState that holds a load result and, when run, flushes and reloads that
 * result's loader. It then enqueues a playback request for each download item whose refresh is due
 * under BaseDownloadManager.
 */
package app.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import app.account.DownloadItem;
import app.api.PlaybackRequest;
import app.api.RequestManager;
import app.download.BaseDownloadManager;
import com.alroto.android.starzcommon.util.AppUtils;

public class PlaybackSaveTask extends ContentState.Task {
    public final ContentState.Result loadResult;

    public PlaybackSaveTask(Object user_id, String idx, ContentState.Result loadResult) {
        super(idx);
        this.loadResult = loadResult;
    }

    @Override
    public ContentState.Result getResult() {
        return loadResult;
    }

    @Override
    public void execute(ContentState.Result result) {
        // flush runs before getData, so getData rebuilds the loader's data after the flush.
        result.loader.flush();
        result.loader.getData();
        final BaseDownloadManager mgr = BaseDownloadManager.instance;
        // If no download manager exists, this throws NullPointerException outside the try block,
        // so the error reaches the caller instead of being caught below.
        Objects.requireNonNull(mgr);
        try {
            // An exception from the cast, the listing or any enqueue ends the loop for the
            // remaining items and is caught below without being rethrown.
            final ArrayList<DownloadItem> lst = (ArrayList<DownloadItem>) BaseDownloadManager.instance.getAllDownloadItems();
            for (DownloadItem item  : lst) {
                Date now = new Date();
                long interval = item.refreshInterval;
                // due once two thirds of the interval (seconds) have passed since the last refresh
                if (interval > 0L && interval * 0.6666667F * 1000.0F + item.lastRefreshTime < now.getTime()) {
                    // In debug builds a LoggingCallback bound to the manager receives the
                    // response, and otherwise no callback is passed.
                    final PlaybackRequest request = new PlaybackRequest(
                            AppUtils.appContext,
                            AppUtils.isDebug ? new app.download.LoggingCallback(mgr) : null,
                            PlaybackRequest.PlaybackParams.forDownload(item.getContentMetadata(), item.pin, 3));
                    RequestManager.instance.enqueue(null, request);
                }
            }
        } catch (Exception e) {
            // ignored
        }

    }

}
