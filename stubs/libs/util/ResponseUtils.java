// Stand-in for Play Billing 5.0's internal logging/bundle helper (zzb); the library internals are not served.
package util;

import android.os.Bundle;

public final class ResponseUtils {
    public static int logLevel = 4;

    private ResponseUtils() {
    }

    /** RESPONSE_CODE of a service answer: 6 (ERROR) without a bundle, 0 when the key is absent. */
    public static int getResponseCode(Bundle bundle, String tag) {
        if (bundle == null) {
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        return code instanceof Integer ? (Integer) code : 6;
    }

    public static String getDebugMessage(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        Object message = bundle.get("DEBUG_MESSAGE");
        return message == null ? "" : message.toString();
    }
}
