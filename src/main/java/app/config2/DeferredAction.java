package app.config2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.DownloadManager2;
import app.events.EventLogger;
import com.facebook.FacebookSdk;
import app.tracking.TrackingManager;

/** Runs one of several deferred actions on up to three arguments, selected by kind. */
public final class DeferredAction implements Runnable {
    /**
     * kind 0 refreshes settings and gatekeepers for an application id. kind 1 passes the three
     * arguments to EventDispatcher.i. Any other value notifies download listeners.
     */
    public final int kind;
    public final Object context;
    public final Object settingsKey;
    public final Object applicationId;

    public DeferredAction(Object context, Object settingsKey, Object applicationId, int kind) {
        this.kind = kind;
        this.context = context;
        this.settingsKey = settingsKey;
        this.applicationId = applicationId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.context;
                String settingsKey = (String) this.settingsKey;
                String applicationId = (String) this.applicationId;
                r1.a_2.e(context, "$context");
                r1.a_2.e(settingsKey, "$settingsKey");
                r1.a_2.e(applicationId, "$applicationId");
                // The cached settings are parsed first, so sdkVersion below comes from the cache,
                // not from the fresh fetch.
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.facebook.internal.preferences.APP_SETTINGS", 0);
                AppSettings eventsDbHelper = null;
                String jsonString = sharedPreferences.getString(settingsKey, null);
                if (!CommonUtils.isNullOrEmpty(jsonString)) {
                    if (jsonString == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                    JSONObject json = null;
                    // Malformed cached JSON is logged and ignored, leaving eventsDbHelper null.
                    try {
                        json = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        CommonUtils.logException("FacebookSDK", e);
                    }
                    if (json != null) {
                        eventsDbHelper = HistoryItem.INSTANCE.parseSettings(applicationId, json);
                    }
                }
                HistoryItem historyItem = HistoryItem.INSTANCE;
                // Fresh settings are always fetched and parsed, and they replace the cached
                // string. apply() writes asynchronously.
                JSONObject settingsJson = historyItem.fetchSettings();
                historyItem.parseSettings(applicationId, settingsJson);
                sharedPreferences.edit().putString(settingsKey, settingsJson.toString()).apply();
                if (eventsDbHelper != null) {
                    String sdkVersion = eventsDbHelper.sdkVersion;
                    // sdkVersionFound is only ever set to true here, never cleared.
                    if (!HistoryItem.sdkVersionFound && sdkVersion != null && sdkVersion.length() > 0) {
                        HistoryItem.sdkVersionFound = true;
                    }
                }
                JSONObject gatekeepers = CacheItem.INSTANCE.fetchGatekeepers();
                FacebookSdk config = FacebookSdk.INSTANCE;
                Context configContext = FacebookSdk.getApplicationContext();
                // Gatekeepers are stored under a per-application key: the prefix plus the
                // application id.
                String format = String.format("com.facebook.internal.APP_GATEKEEPERS.%s", Arrays.copyOf(new Object[]{applicationId}, 1));
                r1.a_2.d(format, "java.lang.String.format(format, *args)");
                configContext.getSharedPreferences("com.facebook.internal.preferences.APP_GATEKEEPERS", 0).edit().putString(format, gatekeepers.toString()).apply();
                CacheItem.parseGatekeepers(applicationId, gatekeepers);
                TrackingManager trackingManager = TrackingManager.INSTANCE;
                Context appContext = FacebookSdk.getApplicationContext();
                String appId = FacebookSdk.getApplicationId();
                // Event logging is activated only when it is enabled and the context is an
                // Application.
                if (FacebookSdk.getAutoLogAppEventsEnabled() && (appContext instanceof Application)) {
                    Application application = (Application) appContext;
                    EventLogger.Companion.activate(application, appId);
                }
                // SUCCESS only if parsing registered this application id. The state is set before
                // handleCallbacks() runs, so callbacks see the final result.
                HistoryItem.state.set(((ConcurrentHashMap) HistoryItem.loadedSettings).containsKey(applicationId) ? HistoryItem.LoadState.SUCCESS : HistoryItem.LoadState.ERROR);
                historyItem.handleCallbacks();
                return;
            case 1:
                VideoRendererEventListener.EventDispatcher.i((VideoRendererEventListener.EventDispatcher) this.context, (Format) this.settingsKey, (DecoderReuseEvaluation) this.applicationId);
                return;
            default:
                DownloadManager2 downloadManager2 = (DownloadManager2) this.context;
                List changedDownloads = (List) this.settingsKey;
                List removedDownloads = (List) this.applicationId;
                // Holding the listeners lock during iteration keeps concurrent changes from
                // breaking the loop. Callbacks therefore run under that lock.
                synchronized (downloadManager2.listeners) {
                    for (DownloadManager2.DownloadListener downloadListener : downloadManager2.listeners) {
                        // Only listeners that report isSafe() and implement
                        // DownloadsChangedListener are notified.
                        if (downloadListener.isSafe() && (downloadListener instanceof DownloadManager2.DownloadsChangedListener)) {
                            ((DownloadManager2.DownloadsChangedListener) downloadListener).onDownloadsChanged(changedDownloads, removedDownloads);
                        }
                    }
                }
                return;
        }
    }
}
