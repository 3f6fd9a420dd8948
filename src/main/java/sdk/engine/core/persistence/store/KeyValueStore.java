package sdk.engine.core.persistence.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's persistent string settings (cell quota used, keystore path, ids), kept in the app's
 * private preferences.
 */
public class KeyValueStore {
    private final SharedPreferences prefs;

    public KeyValueStore(Context context) {
        prefs = context.getSharedPreferences("virtuoso_key_values", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
