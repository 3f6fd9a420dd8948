package app.functions;

import com.android.volley.Response;

/**
 * Shared Volley error listeners.
 */
public final class ErrorHandlers {
    /** Does nothing with the error. */
    public static final Response.ErrorListener DEFAULT_LISTENER = error -> {
    };

    private ErrorHandlers() {
    }
}
