// Stand-in for the Firebase Remote Config client (firebase-config, not served), under the name the app uses.
package remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the in-app defaults. No remote values can be fetched here: a fetch reports failure to the
 * owner (on the main thread), and every getter answers from the defaults.
 */
public class RemoteConfig {

    /** The owner of the config: told when a fetch ends. */
    public interface Taggable {
        Map<String, String> getConcerns();

        void onFirebaseRemoteConfig(boolean failed, RemoteConfig config, Exception exception);
    }

    public Taggable owner;

    /** The installation token a fetch is authorised with. */
    public String token;

    private final Map<String, Object> defaults;

    public RemoteConfig(Map<String, Object> defaults) {
        this.defaults = new HashMap<>(defaults);
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        Object value = defaults.get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public void fetch(Long cacheExpirationSeconds) {
        final Taggable listener = owner;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onFirebaseRemoteConfig(true, this, new IllegalStateException("remote config is not available")));
    }

    /** Takes the installation token (when one came) and then fetches. */
    public static class ConfigListener implements OnCompleteListener<InstallationTokenResult> {
        private final RemoteConfig config;

        public ConfigListener(RemoteConfig config) {
            this.config = config;
        }

        @Override
        public void onComplete(Task<InstallationTokenResult> task) {
            if (task.isSuccessful() && task.getResult() != null) {
                config.token = task.getResult().getToken();
            }
            config.fetch(null);
        }
    }
}
