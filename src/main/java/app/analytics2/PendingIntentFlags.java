/*
 * Computes one flag value once at class load from Build.VERSION.SDK_INT. Below API 23 it is 0, so
 * OR-ing it into other flags changes nothing there.
 */
package app.analytics2;

import android.os.Build;

public final class PendingIntentFlags {
    // Equals PendingIntent.FLAG_IMMUTABLE on API 23 and above
    public static final int FLAG_MUTABLE_COMPAT;

    static {
        int SDK = Build.VERSION.SDK_INT;
        FLAG_MUTABLE_COMPAT = SDK >= 23 ? 67108864 : 0;
        if (SDK < 31 && SDK >= 30) {
            String CODENAME = Build.VERSION.CODENAME;
            if (CODENAME.length() == 1 && CODENAME.charAt(0) >= 'S') {
                CODENAME.charAt(0);
            }
        }
    }
}
