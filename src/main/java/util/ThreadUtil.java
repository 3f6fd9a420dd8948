package util;

import android.os.Looper;

/**
 * Shrinker helper: whether the caller runs on the main thread.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
