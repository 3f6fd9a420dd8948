/*
 * Groups library callbacks and app hooks behind one class, with the kind field picking the branch.
 * They are a store query that joins blob rows, an installer lookup, a cache-key builder,
 * feature-flag listeners for logging and SDK start tracking, a JSON parser, extractor factories,
 * bundle restorers and an analytics listener relay. Shared instances exist for kinds 0, 1 and 3 to
 * 13, with none for kind 2. Methods without a switch, or whose switch has only a default, act the
 * same for every kind.
 */
package app.functions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;
import com.google.android.exoplayer2.extractor.ts.PsExtractor;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.firebase.FirebaseCommonRegistrar;

import java.util.ArrayList;
import java.util.Map;

import analytics.AnalyticsEvent;
import analytics.AnalyticsHub;
import constants.Constants;
import crashreport.CrashReporter;
import events.EventType;
import app.config2.Listeners;
import internal.SettingsUtils;
import json.JsonCodecs;
import app.libversion.LibraryVersionComponents;
import registry.Registry;
import store.EventStore;
import tracking.EventTracker;

public final class MultiFunction implements Listeners.Listener, EventStore.Query,
        Bundleable.Creator, ListenerSet.IterationFinishedEvent, ExtractorsFactory,
        CacheKeyFactory, LibraryVersionComponents.VersionResolver, AnalyticsHub.Sink,
        JsonCodecs.JsonSource {
    // Selects which of the implemented behaviours this instance performs.
    public final int kind;
    public static final MultiFunction LOGGING_CALLBACK;
    public static final MultiFunction KIND_1;
    public static final MultiFunction KIND_3;
    public static final MultiFunction CLIPPING_CONFIGURATION_CREATOR;
    public static final MultiFunction KIND_5;
    public static final MultiFunction FLV_EXTRACTORS_FACTORY;
    public static final MultiFunction KIND_7;
    public static final MultiFunction AD_PLAYBACK_STATE_CREATOR;
    public static final MultiFunction KIND_9;
    public static final MultiFunction KIND_10;
    public static final MultiFunction KIND_11;
    public static final MultiFunction KIND_12;
    public static final MultiFunction KIND_13;
    static {
        LOGGING_CALLBACK = new MultiFunction(0);
        KIND_1 = new MultiFunction(1);
        KIND_3 = new MultiFunction(3);
        CLIPPING_CONFIGURATION_CREATOR = new MultiFunction(4);
        KIND_5 = new MultiFunction(5);
        FLV_EXTRACTORS_FACTORY = new MultiFunction(6);
        KIND_7 = new MultiFunction(7);
        AD_PLAYBACK_STATE_CREATOR = new MultiFunction(8);
        KIND_9 = new MultiFunction(9);
        KIND_10 = new MultiFunction(10);
        KIND_11 = new MultiFunction(11);
        KIND_12 = new MultiFunction(12);
        KIND_13 = new MultiFunction(13);
    }
    public MultiFunction(int k) {
        this.kind = k;
    }

    // Concatenates the blobs of all remaining rows into one array.
    @Override
    public Object apply(Object input) {
        // The input must be a Cursor whose column 0 holds blobs. It is read from its current
        // position to the end.
        Cursor cursor = (Cursor) input;
        Registry registry = EventStore.registry;
        ArrayList<byte[]> rows = new ArrayList<>();
        int total = 0;
        // A first pass collects the blobs and sums their lengths, so the result can be allocated
        // once at its exact size.
        while(cursor.moveToNext()) {
            byte[] blob = cursor.getBlob(0);
            rows.add(blob);
            total += blob.length;
        }
        byte[] result = new byte[total];
        int off = 0;
        // The second pass copies each blob at the running offset, keeping row order. For example,
        // blobs of 3 and 2 bytes give a 5-byte array, with the second blob starting at index 3.
        // With no rows the result is an empty array, not null.
        for(int i = 0; i < rows.size(); i=i+1) {
            byte[] chunk = (byte[])rows.get(i);
            System.arraycopy(chunk, 0, result, off, chunk.length);
            off += chunk.length;
        }
        return result;
    }

    @Override
    public String resolve(Object input) {
        Context context = (Context) input;
        PackageManager pm = context.getPackageManager();
        String installerPackage = pm.getInstallerPackageName(context.getPackageName());
        // getInstallerPackageName gives null when no installer is recorded for this app's package.
        // That case returns an empty string instead of passing the name on.
        return installerPackage != null ? FirebaseCommonRegistrar.a(installerPackage) : "";
    }

    @Override
    public String buildCacheKey(DataSpec dataSpec) {
        return com.google.android.exoplayer2.upstream.cache.a_2.a(dataSpec);
    }

    @Override
    public void setEnabled(boolean enabled) {
        switch(this.kind) {
            // Kind 0 only ever turns logging on. A false argument never clears it.
            case 0:
                Config config = Config.instance;
                if (enabled) {
                    Config.loggingEnabled = true;
                }
                break;
            default:
                // Every kind other than 0 takes this branch, so all shared instances except the
                // logging one record the SDK start event when enabled.
                if (enabled) {
                    EventTracker tracker = EventTracker.instance;
                    // Skipped while CrashReporter reports EventTracker disabled. A throwable from
                    // recording is reported and not rethrown.
                    if(!CrashReporter.isDisabled(EventTracker.class)) {
                        try {
                            SettingsUtils.start(EventType.SDK_START);
                        } catch (Throwable crash) {
                            CrashReporter.report(crash, EventTracker.class);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Object parse(JsonReader reader) {
        return JsonCodecs.parse(reader);
    }

    @Override
    public Extractor[] createExtractors() {
        switch (kind) {
            case 6:
                // Kind 6 gives FLV extractors and every other kind gives MPEG-PS ones. The Uri
                // overload below is identical in both branches and passes this instance to the
                // library helper.
                return FlvExtractor.a();
            default:
                return PsExtractor.a();
        }
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        switch (kind) {
            case 6:
                return com.google.android.exoplayer2.extractor.b_2.a(this, uri, map);
            default:
                return com.google.android.exoplayer2.extractor.b_2.a(this, uri, map);
        }
    }

    @Override
    public void onEventChanged(AnalyticsEvent event) {
        int value = Constants.VALUE;
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        switch (this.kind) {
            case 4:
                // Kinds 4 and 8 restore a clipping configuration and an ad playback state. Any
                // other kind restores a track selection override.
                return MediaItem.ClippingConfiguration.a(bundle);
            case 8:
                return AdPlaybackState.a(bundle);
            default:
                return DefaultTrackSelector.SelectionOverride.a(bundle);
        }
    }

    @Override
    public void invoke(Object listener, FlagSet flags) {
        switch(kind) {
            default:
                // The switch has only a default, so every kind casts the listener and relays the
                // flags. The listener must therefore be an AnalyticsListener for the cast to
                // succeed.
                AnalyticsCollector.R((AnalyticsListener)listener, flags);
                break;
        }
    }
}
