/*
 * Creates two static keys once at class load, one typed for CastClient and one for
 * CastServiceClient. The same static block looks up the UTF-8 charset, ignoring either lookup
 * exception, and reads AnalyticsHelper.PATTERN, which makes AnalyticsHelper initialize first.
 */
package app.cast;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Pattern;

public final class CastConstants {
    public static final com.google.android.gms.common.api.a_2.g_2<CastClient> CLIENT_KEY;
    public static final com.google.android.gms.common.api.a_2.g_2<CastServiceClient> SERVICE_KEY;

    public CastConstants() {
        super();
    }

    static {
        CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<>();
        SERVICE_KEY = new com.google.android.gms.common.api.a_2.g_2<>();
        try {
            Charset.forName("UTF-8");
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
        }
        Pattern pattern = AnalyticsHelper.PATTERN;
        "urn:x-cast:".concat("com.google.cast.multizone");
    }

}
