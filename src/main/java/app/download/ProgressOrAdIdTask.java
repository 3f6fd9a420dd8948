package app.download;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

import app.account.DownloadItem;

/**
 * Runnable group of two unrelated deferred calls; kind chooses the call.
 * Kind 1 (BaseDownloadManager.notifyDownloadChanged, on the main thread): tells the manager's live
 * ProgressListeners that one download item changed.
 * Kind 2 (BaseEventStream, on the background executor): reads the device's advertising id and
 * its limit-ad-tracking flag, then hands both to the callback; when they can't be read, both
 * are null.
 */
public final class ProgressOrAdIdTask implements Runnable {

    public interface AdIdCallback {
        void onAdId(String adId, Boolean isLimitedAdTracking);
    }

    private final Context context;
    private final AdIdCallback callback;
    private final Object target;
    private final Object arg;
    private final int kind;

    public ProgressOrAdIdTask(Context context, AdIdCallback callback, int kind) {
        this.context = context;
        this.callback = callback;
        this.target = null;
        this.arg = null;
        this.kind = kind;
    }

    public ProgressOrAdIdTask(Object target, Object arg, int kind) {
        this.context = null;
        this.callback = null;
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            BaseDownloadManager manager = (BaseDownloadManager) target;
            List<BaseDownloadManager.DownloadListener> listeners;
            synchronized (manager.listeners) {
                listeners = new ArrayList<>(manager.listeners);
            }
            for (BaseDownloadManager.DownloadListener listener : listeners) {
                if (listener instanceof BaseDownloadManager.ProgressListener && listener.isSafe()) {
                    ((BaseDownloadManager.ProgressListener) listener).onDownloadProgress((DownloadItem) arg);
                }
            }
            return;
        }
        if (kind != 2) {
            return;
        }
        String adId = null;
        Boolean limited = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = info.getId();
            limited = info.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            e.getMessage();
        }
        callback.onAdId(adId, limited);
    }
}
