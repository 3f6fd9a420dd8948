package androidx.lifecycle;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Shrinker-made outline helpers that the app's code calls through this name (not a lifecycle API):
 * a request code for a numbered request, string concatenation, and a boolean preference write.
 */
public final class a0 {

    private a0() {
    }

    /**
     * The request code of request number n (1..17 in the callers). Each number gives its own
     * code, so a result is matched only by the request that started it; the codes fit the 16 bits
     * that FragmentActivity allows.
     */
    public static int a(int n) {
        return n;
    }

    /** first followed by second, as String concatenation writes it ("null" for a null part). */
    public static String h(String first, String second) {
        return first + second;
    }

    /** Stores value under key in the default shared preferences. */
    public static void k(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
