package virtuoso.shared.support.internal.core.common.util.http;

/**
 * Small helpers of the engine's HTTP support code.
 */
public final class HttpClientUtil {

    /** True when both are null or a equals b. */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private HttpClientUtil() {
    }
}
