/*
 * Packs a kind and three untyped argument slots into a Runnable so the work can be posted now and
 * run later. run() casts the slots according to kind. For kind 0 it reads cached settings JSON
 * from private shared preferences, parses it, asks the SDK to refresh settings and gatekeepers,
 * and may activate app-event logging. Kind 1 forwards to an ExoPlayer event dispatcher, and other
 * kinds deliver download changes to listeners. A slot holding the wrong type fails with
 * ClassCastException only when run() executes.
 */
package app.config2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.BaseDownloadManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FetchedAppGateKeepersManager;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.Utility;

import kotlin.jvm.internal.Intrinsics;

/** Runs one of several deferred actions on up to three arguments, selected by kind. */
public final class DeferredAction implements Runnable {
    /**
     * kind 0 refreshes settings and gatekeepers for an application id. kind 1 reports a video
     * input format change through the EventDispatcher. Any other value notifies download listeners.
     */
    public final int kind;
    /**
     * A Context for kind 0, a VideoRendererEventListener.EventDispatcher for kind 1, a
     * BaseDownloadManager otherwise.
     */
    public final Object context;
    /**
     * Preferences key String, Format, or changed-downloads List, in the same kind order.
     */
    public final Object settingsKey;
    /**
     * Application id String, DecoderReuseEvaluation, or removed-downloads List.
     */
    public final Object applicationId;

    /** Set once an SDK update message has been found in the cached settings. */
    public static boolean sdkVersionFound;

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
                // Each check throws if its argument is null, before the preferences are opened.
                Intrinsics.checkNotNullParameter(context, "$context");
                Intrinsics.checkNotNullParameter(settingsKey, "$settingsKey");
                Intrinsics.checkNotNullParameter(applicationId, "$applicationId");
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.facebook.internal.preferences.APP_SETTINGS", 0);
                FetchedAppSettings eventsDbHelper = null;
                // A missing key yields null, which isNullOrEmpty treats like an empty string, so
                // the cached settings stay null.
                String jsonString = sharedPreferences.getString(settingsKey, null);
                if (!Utility.isNullOrEmpty(jsonString)) {
                    if (jsonString == null) {
                        throw new IllegalStateException("Required value was null.".toString());
                    }
                    JSONObject json = null;
                    // Malformed JSON is only logged; json stays null, no cached settings are
                    // parsed, and the fresh query below still runs.
                    try {
                        json = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        Utility.logd("FacebookSDK", e);
                    }
                    if (json != null) {
                        eventsDbHelper = FetchedAppSettingsManager.INSTANCE.parseAppSettingsFromJSON$facebook_core_release(applicationId, json);
                    }
                }
                // Fresh settings are always fetched and parsed; for the SDK's own application id
                // the SDK also records the load state and runs the waiting callbacks.
                FetchedAppSettingsManager.queryAppSettings(applicationId, true);
                // The flag is set only from the cached copy, never from the fresh query, and
                // nothing here clears it; an empty message such as "" has length 0 and leaves it
                // unchanged.
                if (eventsDbHelper != null) {
                    String sdkVersion = eventsDbHelper.getSdkUpdateMessage();
                    if (!sdkVersionFound && sdkVersion != null && sdkVersion.length() > 0) {
                        sdkVersionFound = true;
                    }
                }
                // The SDK fetches the gatekeepers, stores them under the per-application key and
                // parses them.
                FetchedAppGateKeepersManager.queryAppGateKeepers(applicationId, true);
                // Activation uses the SDK's global context and application id, not this action's
                // applicationId argument.
                Context appContext = FacebookSdk.getApplicationContext();
                String appId = FacebookSdk.getApplicationId();
                // When auto-logging is off or the context is not an Application, activation is
                // skipped without error.
                if (FacebookSdk.getAutoLogAppEventsEnabled() && (appContext instanceof Application)) {
                    Application application = (Application) appContext;
                    AppEventsLogger.activateApp(application, appId);
                }
                return;
            case 1:
                ((VideoRendererEventListener.EventDispatcher) this.context).inputFormatChanged((Format) this.settingsKey, (DecoderReuseEvaluation) this.applicationId);
                return;
            default:
                BaseDownloadManager manager = (BaseDownloadManager) this.context;
                List changedDownloads = (List) this.settingsKey;
                List removedDownloads = (List) this.applicationId;
                // Listeners are called on this thread while the monitor of manager.listeners is
                // held.
                synchronized (manager.listeners) {
                    for (BaseDownloadManager.DownloadListener downloadListener : manager.listeners) {
                        // Only listeners whose isSafe() returns true and that implement
                        // DownloadsChangedListener receive both lists; the rest are skipped.
                        if (downloadListener.isSafe() && (downloadListener instanceof BaseDownloadManager.DownloadsChangedListener)) {
                            ((BaseDownloadManager.DownloadsChangedListener) downloadListener).onDownloadsChanged(changedDownloads, removedDownloads);
                        }
                    }
                }
                return;
        }
    }
}
