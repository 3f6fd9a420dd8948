package errors;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.api.BaseApiRequest;

/**
 * Reads the app's errors: the codes carried by CodedError (the server's code, or the code the
 * request mapped it to), the kind of failure (network, auth, server), and the title and message
 * to show for it.
 *
 * The backend answers a failed request with a JSON body: "errorCode" (int), "message" (string);
 * any other string or number fields are kept as the error's props.
 */
public class ErrorDescriber {

    /** "No code": the server sent none, or the error is not a coded one. */
    public static final int DEFAULT_ERROR_CODE = -1;

    // Codes the requests assign themselves (BaseApiRequest.mapErrorCode and its callers).
    private static final int CODE_LOGIN_NEEDED = 10002;
    private static final int CODE_AUTH_CHOICE_NEEDED = 10003;
    private static final int CODE_SESSION_REFRESH = 10004;
    private static final int CODE_NO_SESSION = 20003;

    // ---- codes

    /** The first CodedError in the error's cause chain (the error itself included), or null. */
    public static CodedError getCodedError(Throwable error) {
        Throwable t = error;
        while (t != null) {
            if (t instanceof CodedError) {
                return (CodedError) t;
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return null;
    }

    public static CodedError toCodedError(Throwable error) {
        return getCodedError(error);
    }

    /** The last (innermost) CodedError in the cause chain, or null. */
    private static CodedError getNestedCodedError(Throwable error) {
        CodedError found = null;
        Throwable t = error;
        while (t != null) {
            if (t instanceof CodedError) {
                found = (CodedError) t;
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return found;
    }

    /**
     * The resolved code of the error's CodedError; without one, the HTTP status; else
     * DEFAULT_ERROR_CODE.
     */
    public static int getErrorCode(Throwable error) {
        CodedError coded = getCodedError(error);
        if (coded != null) {
            return coded.getResolvedCode();
        }
        int status = getHttpStatus(error);
        return status > 0 ? status : DEFAULT_ERROR_CODE;
    }

    public static int getErrorCode(Throwable error, Context context) {
        return getErrorCode(error);
    }

    public static int getCode(Throwable error) {
        return getErrorCode(error);
    }

    /** Same as getErrorCode. */
    public static int getCharset(Throwable error) {
        return getErrorCode(error);
    }

    /** The resolved code of the innermost CodedError (a code wrapped inside another error). */
    public static int getNestedErrorCode(Throwable error) {
        CodedError coded = getNestedCodedError(error);
        return coded != null ? coded.getResolvedCode() : DEFAULT_ERROR_CODE;
    }

    /** The HTTP status of the first response found in the cause chain, or -1. */
    public static int getHttpStatus(Throwable error) {
        Throwable t = error;
        while (t != null) {
            if (t instanceof VolleyError && ((VolleyError) t).networkResponse != null) {
                return ((VolleyError) t).networkResponse.statusCode;
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return -1;
    }

    /** True when the error already carries a CodedError. */
    public static boolean checkError(Throwable error) {
        return getCodedError(error) != null;
    }

    // ---- decoding a server answer

    /**
     * A CodedError built from the error body and the request's own mapping of it; null when
     * there is neither a body code nor an HTTP status.
     */
    public static VolleyError decodeErrorResponse(String body, VolleyError error, BaseApiRequest<?> request) {
        int status = getHttpStatus(error);
        CodedError parsed = parseCodedError(body, error, request);
        if (parsed != null) {
            return parsed;
        }
        if (status <= 0) {
            return null;
        }
        int mapped = request != null ? request.mapErrorCode(status, DEFAULT_ERROR_CODE, null) : -1;
        return new CodedError(error, status, mapped, error != null ? error.getMessage() : null, null);
    }

    /**
     * Parses the JSON error body. Returns null when the body is empty or is no JSON object. The
     * original code is the body's errorCode, or the HTTP status when the body has none.
     */
    public static CodedError parseCodedError(String body, VolleyError error, BaseApiRequest<?> request) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
        int status = getHttpStatus(error);
        int code = json.optInt("errorCode", DEFAULT_ERROR_CODE);
        String message = json.optString("message", null);
        Map<String, String> props = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (!"errorCode".equals(key) && !"message".equals(key) && (value instanceof String || value instanceof Number || value instanceof Boolean)) {
                props.put(key, String.valueOf(value));
            }
        }
        int mapped = request != null ? request.mapErrorCode(status, code, message) : -1;
        return new CodedError(error, code != DEFAULT_ERROR_CODE ? code : status, mapped, message, props);
    }

    /** True when the server asks the app to reload the user's data (prop "notification"). */
    public static boolean isNotificationEnabled(Throwable error) {
        CodedError coded = getCodedError(error);
        return coded != null && "true".equalsIgnoreCase(coded.props.get("notification"));
    }

    // ---- kinds

    /** No connection, a network failure or a time-out, anywhere in the cause chain. */
    public static boolean isNetworkError(Throwable error) {
        Throwable t = error;
        while (t != null) {
            if (t instanceof NetworkError || t instanceof TimeoutError || t instanceof IOException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return false;
    }

    /** No answer came from the server: the network failed, or the request was refused before it was sent (no session). */
    public static boolean isConnectionError(Throwable error) {
        return isNetworkError(error) || (error instanceof com.android.volley.VolleyError && ((com.android.volley.VolleyError) error).networkResponse == null);
    }

    public static boolean isConnectivityError(Throwable error) {
        return isNetworkError(error);
    }

    public static boolean isServerError(Throwable error) {
        return error instanceof ServerError || getHttpStatus(error) >= 500;
    }

    /** The user must sign in again (no or expired session). */
    public static boolean isLoginError(Throwable error) {
        int code = getErrorCode(error);
        return code == CODE_LOGIN_NEEDED || code == CODE_NO_SESSION;
    }

    public static boolean isAuthLoginNeeded(Throwable error) {
        return isLoginError(error);
    }

    public static boolean needsAuthLogin(Throwable error) {
        return isLoginError(error);
    }

    /** A signed-out user must choose to sign in or sign up. */
    public static boolean isAuthChooseError(Throwable error) {
        return getErrorCode(error) == CODE_AUTH_CHOICE_NEEDED;
    }

    public static boolean isAuthChooseNeeded(Throwable error) {
        return isAuthChooseError(error);
    }

    public static boolean needsAuthChoice(Throwable error) {
        return isAuthChooseError(error);
    }

    /** Any failure of the user's authentication. */
    public static boolean isAuthError(Throwable error) {
        int code = getErrorCode(error);
        return code == CODE_LOGIN_NEEDED || code == CODE_AUTH_CHOICE_NEEDED || code == CODE_SESSION_REFRESH
                || code == CODE_NO_SESSION || error instanceof AuthFailureError;
    }

    /** A client error (HTTP 4xx) that is not about authentication: repeating it won't help. */
    public static boolean isUnrecoverable(Throwable error) {
        int status = getHttpStatus(error);
        return status >= 400 && status < 500 && !isAuthError(error);
    }

    /** Network and server failures may pass; a retry makes sense for them. */
    public static boolean shouldRetry(Throwable error) {
        return isNetworkError(error) || isServerError(error);
    }

    // ---- texts

    public static String getTitle(Throwable error, Resources res) {
        if (isNetworkError(error)) {
            return res.getString(R.string.network_problem);
        }
        return res.getString(R.string.error);
    }

    public static String getMessage(Throwable error, Resources res) {
        if (isNetworkError(error)) {
            return res.getString(R.string.please_check_your_internet_connection_and_try_again);
        }
        CodedError coded = getCodedError(error);
        if (coded != null && !TextUtils.isEmpty(coded.getMessage())) {
            return coded.getMessage();
        }
        if (isServerError(error)) {
            return res.getString(R.string.unable_to_connect_to_the_server);
        }
        return res.getString(R.string.unexpected_error_message);
    }

    public static String getTitle(Throwable error, Context context) {
        return getTitle(error, context.getResources());
    }

    public static String getMessage(Throwable error, Context context) {
        return getMessage(error, context.getResources());
    }

    public static String getErrorTitle(Throwable error, Resources res) {
        return getTitle(error, res);
    }

    public static String getErrorMessage(Throwable error, Resources res) {
        return getMessage(error, res);
    }

    public static String title(Throwable error, Resources res) {
        return getTitle(error, res);
    }

    public static String message(Throwable error, Resources res) {
        return getMessage(error, res);
    }

    /** Shows the error's message as a toast. */
    public static void showError(Throwable error, Resources res) {
        Toast.makeText(AppUtils.appContext, getMessage(error, res), Toast.LENGTH_LONG).show();
    }

    // ---- descriptions for logs and reports

    /** The error, its codes and its causes, on one line. */
    public static String describe(Throwable error) {
        if (error == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        Throwable t = error;
        while (t != null) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            sb.append(t.getClass().getSimpleName()).append(':').append(t.getMessage());
            if (t instanceof CodedError) {
                sb.append(" code:").append(((CodedError) t).getResolvedCode());
            }
            if (t instanceof VolleyError && ((VolleyError) t).networkResponse != null) {
                sb.append(" http:").append(((VolleyError) t).networkResponse.statusCode);
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return sb.toString();
    }

    /** The title, message and code as the user would see them. */
    public static String describe(Throwable error, Resources res) {
        return getTitle(error, res) + " : " + getMessage(error, res) + " (" + getErrorCode(error) + ")";
    }

    public static String stackTrace(Throwable error) {
        return Log.getStackTraceString(error);
    }
}
