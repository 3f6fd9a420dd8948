/*
 * Bundles several unrelated callbacks behind one class, with the kind field choosing the
 * behaviour. They are a store query listing transport contexts that have events, a web-share image
 * serializer, feature-flag listeners that switch on crash shielding, session tracking or crash
 * handling, extractor factories, an ID3 frame predicate and bundle restorers. Shared instances
 * exist for kinds 0 to 3 and 5 to 11, with none for kind 4. Methods that do not switch on kind
 * behave the same for every instance, so any instance can serve as the query, image serializer or
 * predicate.
 */
package app.functions;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ThumbRating;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import crash.CrashHandler;
import crashreport.CrashReporter;
import instrument.CrashLog;
import app.telemetry.FileNameFilter;
import app.telemetry.InstrumentUploadCallback;
import app.config2.Listeners;
import internal.SettingsUtils;
import registry.Registry;
import runtime.Intrinsics;
import session.SessionTracker;
import sharemodel.ShareImage;
import sharing.ResultHandler;
import shield.CrashShieldState;
import store.EventStore;
import app.callbacks.MultiTypeFactory;
import upload.Uploader;

public final class DispatchFunction implements Listeners.Listener, ResultHandler.Callback,
EventStore.Query, Bundleable.Creator, ExtractorsFactory, Id3Decoder.FramePredicate {
    // Selects which of the implemented behaviours this instance performs.
    public final int kind;
    public static final DispatchFunction CRASH_SHIELD_CALLBACK;
    public static final DispatchFunction SESSION_TRACKER_CALLBACK;
    public static final DispatchFunction KIND_2;
    public static final DispatchFunction KIND_3;
    public static final DispatchFunction LIVE_CONFIGURATION_CREATOR;
    public static final DispatchFunction THUMB_RATING_CREATOR;
    public static final DispatchFunction AUDIO_ATTRIBUTES_CREATOR;
    public static final DispatchFunction MATROSKA_EXTRACTORS_FACTORY;
    public static final DispatchFunction KIND_9;
    public static final DispatchFunction KIND_10;
    public static final DispatchFunction KIND_11;
    static {
        CRASH_SHIELD_CALLBACK = new DispatchFunction(0);
        SESSION_TRACKER_CALLBACK = new DispatchFunction(1);
        KIND_2 = new DispatchFunction(2);
        KIND_3 = new DispatchFunction(3);
        LIVE_CONFIGURATION_CREATOR = new DispatchFunction(5);
        THUMB_RATING_CREATOR = new DispatchFunction(6);
        AUDIO_ATTRIBUTES_CREATOR = new DispatchFunction(7);
        MATROSKA_EXTRACTORS_FACTORY = new DispatchFunction(8);
        KIND_9 = new DispatchFunction(9);
        KIND_10 = new DispatchFunction(10);
        KIND_11 = new DispatchFunction(11);
    }
    public DispatchFunction(int k) {
        this.kind = k;
    }

    @Override
    public Object apply(Object input) {
        // The input must be an open SQLiteDatabase. The inner join keeps only contexts referenced
        // by at least one event row, and distinct drops the repeats that several events for one
        // context would produce. Row decoding is left to EventStore.readCursor with a shared
        // adapter.
        SQLiteDatabase db = (SQLiteDatabase) input;
        Registry registry = EventStore.registry;
        return (List)EventStore.readCursor(db.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", new String[0]), MultiTypeFactory.ADAPTER_CURSOR_LIST);
    }

    @Override
    public JSONObject buildImageJson(ShareImage image) {
        Uri uri = image.uri;
        // Non-web URIs are rejected with FacebookException before any JSON is built.
        if(!SettingsUtils.isWebUri(uri)) {
            throw new FacebookException("Only web images may be used in OG objects shared via the web dialog");
        }
        JSONObject imageObj = new JSONObject();
        try {
            // The result holds the single key url. A JSONException from put is rethrown wrapped in
            // FacebookException.
            imageObj.put("url", String.valueOf(uri));
            return imageObj;
        } catch (JSONException e) {
            throw new FacebookException("Unable to attach images", e);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        switch (this.kind) {
            // Kind 0 only ever sets the crash shield flag to true. A call with false leaves an
            // earlier true in place.
            case 0:
                Config config = Config.instance;
                if(enabled) {
                    Config.crashShieldEnabled = true;
                }
                break;
            case 1:
                if(!enabled) {
                    break;
                }
                SessionTracker tracker = SessionTracker.instance;
                // Startup is skipped while CrashReporter reports SessionTracker disabled. Any
                // throwable from it, including one thrown after started is already set, is
                // reported instead of reaching the caller.
                if(!CrashReporter.isDisabled(SessionTracker.class)) {
                    try {
                        SessionTracker.started = true;
                        tracker.startMetroid();
                    } catch (Throwable crash) {
                        CrashReporter.report(crash, SessionTracker.class);
                    }
                }
                break;
            // Every kind other than 0 and 1 lands here, including the shared instances for kinds
            // 2, 3 and 5 to 11.
            default:
                if(!enabled) {
                    break;
                }
                CrashHandler.Handler handler = CrashHandler.handler;
                // Locking on the shared handler stops two callers of this method from both
                // installing a handler. crashHandler is assigned inside the lock, so a later
                // caller sees it non-null and leaves the default handler alone.
                synchronized(handler) {
                    Config config2 = Config.instance;
                    if(Config.isEnabled()) {
                        handler.enable();
                    }
                    if(CrashHandler.crashHandler != null) {
                        CrashHandler.Handler handler2 = CrashHandler.handler;
                        String str = CrashHandler.name;
                    } else {
                        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                        // The previous default handler is captured and passed to the new
                        // CrashHandler's constructor before the new one is installed.
                        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.crashHandler = new CrashHandler(uncaughtExceptionHandler, null));
                    }
                }
                Listeners listeners = Listeners.instance;
                // The report upload and CrashReporter initialization run only when the CrashShield
                // feature is enabled. The handler above is installed either way.
                if (Listeners.isEnabled(Listeners.Feature.CrashShield)) {
                    CrashShieldState.enabled = true;
                    // Uploads stored crash shield reports outside debug builds.
                    if (Config.isEnabled() && !SettingsUtils.isDebugBuild()) {
                        File[] logFiles;
                        File defaultCrashDirectory = Uploader.getCrashDirectory();
                        if(defaultCrashDirectory == null) {
                            // A missing crash directory and a failed listing (listFiles returns
                            // null on an I/O error) both fall back to an empty array, so the loop
                            // then does nothing.
                            logFiles = new File[0];
                        } else {
                            logFiles = defaultCrashDirectory.listFiles(FileNameFilter.analysisLogFilter);
                            if(logFiles == null) {
                                logFiles = new File[0];
                            }
                        }
                        ArrayList<Requests> requests = new ArrayList<>();
                        int i = 0;
                        int length = logFiles.length;
                        while(i < length) {
                            CrashLog analysisLog = CrashLog.Parser.parse(logFiles[i]);
                            // The index is advanced before the validity check, so continue cannot
                            // loop forever on an invalid log.
                            ++i;
                            if (!analysisLog.isValid()) {
                                continue;
                            }
                            JSONObject metadata = new JSONObject();
                            // A JSONException while building one log's metadata drops only that
                            // log; the remaining logs are still queued.
                            try {
                                metadata.put("crash_shield", analysisLog.toString());
                                Requests.Factory factory = Requests.factory;
                                Object[] args = new Object[1];
                                Config config3 = Config.instance;
                                String appId = Config.getApplicationId();
                                args[0] = appId;
                                // The graph path is the application id followed by /instruments.
                                // For an id of 123 it becomes 123/instruments.
                                String format = String.format("%s/instruments", Arrays.copyOf(args, 1));
                                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                                Requests request = factory.newRequest(null, format, metadata, new InstrumentUploadCallback(analysisLog));
                                requests.add(request);
                            } catch (JSONException error) {
                            }
                        }
                        // All requests go out as one batch. Nothing is sent when no files were
                        // found or every log was invalid.
                        if(!requests.isEmpty()) {
                            NetworkModule batch = new NetworkModule(requests);
                            Requests.factory.executeBatch(batch);
                        }
                    }
                    CrashReporter crashReporter = CrashReporter.instance;
                    // CrashReporter is marked initialized after the upload step, whether or not
                    // anything was sent.
                    CrashReporter.initialized = true;
                }
                Listeners listeners2 = Listeners.instance;
                Listeners.isEnabled(Listeners.Feature.ThreadCheck);
                break;
        }
    }

    @Override
    public Extractor[] createExtractors() {
        switch (kind) {
            case 8:
                // Kind 8 gives Matroska extractors and every other kind gives MPEG-TS ones. Both
                // branches of the Uri overload are identical and pass this instance to the library
                // helper.
                return MatroskaExtractor.a();
            default:
                return TsExtractor.a();
        }
    }
    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        switch(kind) {
            case 8:
                return com.google.android.exoplayer2.extractor.b_2.a(this, uri, map);
            default:
                return com.google.android.exoplayer2.extractor.b_2.a(this, uri, map);
        }
    }

    @Override
    public boolean evaluate(int flags, int limit, int len, int marker, int endLocation) {
        // Passes the five ID3 frame arguments unchanged to the library's static check, whatever
        // the kind.
        return Id3Decoder.a(flags, limit, len, marker, endLocation);
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        // Kinds 5, 6 and 7 restore a live configuration, a thumb rating and audio attributes.
        // Every other kind, including 0 to 3 and 8 to 11, restores an ad group.
        switch(kind) {
            case 5:
                return MediaItem.LiveConfiguration.a(bundle);
            case 6:
                return ThumbRating.b(bundle);
            case 7:
                return AudioAttributes.a(bundle);
            default:
                return AdPlaybackState.AdGroup.a(bundle);
        }
    }
}
