package com.alroto.android.starzcommon.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * The app's logger. Debug output is written only while debugEnabled is set (AppUtils sets it for
 * debug builds); errors are always written.
 */
public class L {

    public static final String TAG = "Starz";

    public static boolean debugEnabled;

    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static void d(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * Always logged, also in release builds.
     */
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * Logs the time passed since the previous mark (debug builds only).
     */
    public static class MarkerLog {
        private static long lastMark;

        public static void mark() {
            long now = SystemClock.elapsedRealtime();
            if (debugEnabled) {
                Log.d(TAG, "mark +" + (lastMark == 0 ? 0 : now - lastMark) + "ms");
            }
            lastMark = now;
        }
    }

    /**
     * A state the code did not expect. It is reported (ErrorReporter), not thrown.
     */
    public static class UnExpectedBehavior extends RuntimeException {
        public final String tag;

        public UnExpectedBehavior(String tag, String message) {
            super(tag + " : " + message);
            this.tag = tag;
        }

        public UnExpectedBehavior(String tag, String message, Throwable cause) {
            super(tag + " : " + message, cause);
            this.tag = tag;
        }
    }
}
