/*
 * Holds one set of application settings as public final fields filled once by the constructor,
 * plus a nested DialogConfig value type for named dialog entries. The constructor assigns each
 * stored argument directly, so the features set, the dialog map, the JSON array and the options
 * object are the caller's own instances, and later changes to them show through.
 */
package app.config2;

import android.net.Uri;

import java.util.EnumSet;
import java.util.Map;

import org.json.JSONArray;

public final class AppSettings {
    public final boolean autoLogEnabled;
    public final boolean debugMode;
    public final Map<String, Map<String, DialogConfig>> dialogConfigs;
    public final boolean enabled;
    public final EnumSet<ProtoFieldType> features;
    public final String message;
    public final AccountWithSubscription options;
    public final boolean sendAnalytics;
    public final String sdkVersion;
    public final JSONArray rawJson;
    public final String serverUrl;
    public final String title;
    public final int version;

    public AppSettings(boolean enabled, String unusedText, boolean unusedFlag, int version, EnumSet<ProtoFieldType> features, Map<String, ? extends Map<String, DialogConfig>> dialogConfigs, boolean autoLogEnabled, AccountWithSubscription eventsDbHelper, String unusedPrimaryText, String unusedSecondaryText, boolean sendAnalytics, boolean debugMode, JSONArray rawJson, String sdkVersion, boolean unusedFirstOption, boolean unusedSecondOption, String serverUrl, String title, String message) {
        this.enabled = enabled;
        this.version = version;
        this.features = features;
        // The wildcard map is cast through the raw Map type to the exact field type; this cast is
        // unchecked and keeps the same map instance.
        this.dialogConfigs = (Map<String, Map<String, DialogConfig>>) (Map) dialogConfigs;
        this.autoLogEnabled = autoLogEnabled;
        this.options = eventsDbHelper;
        this.sendAnalytics = sendAnalytics;
        this.debugMode = debugMode;
        this.rawJson = rawJson;
        this.sdkVersion = sdkVersion;
        this.serverUrl = serverUrl;
        this.title = title;
        this.message = message;
    }

    public static final class DialogConfig {
        public final String name;
        /**
         * Stored as given, so the caller and this object share one array.
         */
        public final int[] sizes;
        public final String url;

        public DialogConfig(String name, String url, Uri uri, int[] sizes, w8.s0_2 marker) {
            this.name = name;
            this.url = url;
            this.sizes = sizes;
        }
    }
}
