/*
 * Sends a DELETE for one user to the debug endpoint, with the user string added as a path segment
 * through DebugDeleteKey. The constructor refuses to build the request unless debug settings exist
 * and the selected auth environment's title contains "clndev", so a request object only exists in
 * that setup. getHeaders adds a token header chosen by package name. Every error posts a toast on
 * the main thread, and a parsed reply posts a main-thread action and reports whether the status
 * was 204.
 */
package user;

import android.content.Context;

import app.api.BaseApiRequest;
import app.api.BaseApiRequest.Keyed;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.debugsettings.DebugSettingsManager;
import ui.MainThreadAction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.util.Map;

public class DebugDeleteRequest extends ContentRequest {
    public static final int NO_FLAGS = 0;

    public DebugDeleteRequest(Context context, String user) {
        // The null listener is cast so the listener overload of the base constructor is chosen;
        // the key turns user "u1" into "/u1".
        super(context, Request.Method.DELETE, BaseApiRequest.buildUrl(context.getResources(), R.string.urlAminy, false),
                new DebugDeleteKey(user), (ResponseListener) null);

        // only allowed in QA mode against the ClnDev environment
        if (DebugSettingsManager.instance == null) {
            throw new RuntimeException("DEV ERROR - Deleting NOT AVAILABLE EXCEPT When QA Mode Enabled");
        } else {
            // Each null check runs before the next dereference, so a missing environment or title
            // throws the same exception as a wrong title. The match ignores case, so a title such
            // as "ClnDev-2" passes.
            if (DebugSettingsManager.instance.getAuthEnvironment() == null
                    || DebugSettingsManager.instance.getAuthEnvironment().title == null
                    || !DebugSettingsManager.instance.getAuthEnvironment().title.toLowerCase().contains("clndev")) {
                throw new RuntimeException("Deleting NOT AVAILABLE EXCEPT In ClnDev Environment");
            }
        }
    }

    @Override
    public int mapErrorCode(int httpCode, int serverCode, String detail) {
        // The toast is posted before the base mapping runs, so it appears for every error, and the
        // returned code is exactly the base class's.
        AppUtils.runOnMainThread(new FailureToast(this, httpCode, serverCode, detail));
        return super.mapErrorCode(httpCode, serverCode, detail);
    }

    @Override
    public boolean isEnabledWhileDeviceSleep() {
        return false;
    }

    @Override
    public boolean isEnabledWhileAppBackground() {
        return false;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Starts from the base headers so the token header is added alongside them; Map.put
        // replaces any existing value under the same name.
        final Map<String, String> headers = super.getHeaders();

        // Credentials are chosen by package name. Any package containing "norvefen" in any case
        // gets the primary pair; every other package gets the secondary pair.
        if (appContext.getPackageName().toLowerCase().contains("norvefen")) {
            String authHeader = buildAuthToken("YOUR_AUTH_ID_PRIMARY",
                    "YOUR_AUTH_SECRET_PRIMARY");
            headers.put("AuthTokenAuthorization", authHeader);

        } else {
            String authHeader = buildAuthToken("YOUR_AUTH_ID_SECONDARY",
                    "YOUR_AUTH_SECRET_SECONDARY");
            headers.put("AuthTokenAuthorization", authHeader);
        }

        return headers;
    }

    @Override
    public String getDescription() {
        return "DebugDelete";
    }

    @Override
    public int getAuthMode() {
        return 3;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // The action is posted first, then only HTTP 204 yields true, so a 200 reply with a body
        // yields false.
        AppUtils.runOnMainThread(new MainThreadAction(this, 4));

        return statusCode == 204;
    }

    public static class DebugDeleteKey implements Keyed {
        public final String segment;

        public DebugDeleteKey(String path) {
            this.segment = path;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is left to the shared params comparison, not to identity.
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String getKey() {
            // For segment "u1" this returns "/u1"; a null segment gives "/null".
            return "/" + segment;
        }

        @Override
        public String toString() {
            return segment;
        }
    }
}
