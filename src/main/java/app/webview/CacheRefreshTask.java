/*
 * Runs as a timer task that checks whether the cached web content has changed on the server. Each
 * run logs a debug message. It skips the check when the owner is paused and offline, or when
 * connectivity does not allow a refresh. Otherwise it claims the shared refreshing flag and queues
 * a HEAD request carrying the last known modification time, whose answer goes to a
 * CacheCheckCallback.
 */
package app.webview;

import com.lionsgate.norvefen.R;

import ae.HttpCall;
import ae.HttpRequest;

import he.RequestQueue;

import java.util.Date;
import java.util.TimerTask;

public class CacheRefreshTask extends TimerTask {
    public CacheRefreshTask(WebCacheHolder webCacheHolder) {
        this.owner = webCacheHolder;
    }

    @Override
    public void run() {
        this.owner.errorReporter.reportDebug(R.string.webview_dispatcher_debug_mps_update);
        WebCacheHolder webCacheHolder = this.owner;
        if (!((webCacheHolder.paused && !webCacheHolder.connectivity.isOnline()) || !this.owner.connectivity.canRefresh())) {
            WebCacheHolder webCacheHolder2 = this.owner;
            // Only one refresh request may be in flight at a time
            int previousState = webCacheHolder2.refreshing.getAndSet(1);
            if (1 != previousState) {
                WebCacheHolder webCacheHolder3 = this.owner;
                String format = webCacheHolder3.dateFormat.format(new Date(webCacheHolder3.lastModified));
                HttpRequest httpRequest = new HttpRequest(this.owner.url, "HEAD");
                httpRequest.addHeader("Accept-Encoding", "*");
                // A HEAD request with If-Modified-Since asks only whether the resource changed
                // after lastModified, without downloading the body.
                httpRequest.addHeader("If-Modified-Since", format);
                httpRequest.listener = new CacheCheckCallback(webCacheHolder2, previousState);
                ((RequestQueue) this.owner.dispatcher).enqueueCall(new HttpCall(httpRequest));
            }
        }
    }

    public final WebCacheHolder owner;
}
