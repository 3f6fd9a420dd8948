/*
 * Links or unlinks an external sign-in for the account. ConnectAction chooses the HTTP method, URL
 * template and auth mode, and ConnectAccountKey builds the JSON body. The constructor formats the
 * action's URL resource with the HTTPS auth base from secureAuthUrl, the auth API version and a
 * provider segment picked from the key's fields. The reply is judged by status code alone, and
 * several HTTP errors map to codes of their own.
 */
package user;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.lionsgate.norvefen.R;

import app.api.ResponseListener;
import app.config.ContentRequest;

public class StarzConnectAccountRequest extends ContentRequest<Boolean> {

    public StarzConnectAccountRequest(Context context, ConnectAccountKey params, ResponseListener<Boolean> listener) {
        // The key's action gives the method code. The third format argument is the first provider
        // segment when authorizationCode or serviceId is empty, and the second only when both are
        // set, so forUnlink keys always use the first.
        super(context, params.action.code, context.getResources().getString(
                params.action.urlResourceId,
                secureAuthUrl(context.getResources()),
                "" + context.getResources().getInteger(R.integer.authApiVersion),
                TextUtils.isEmpty(params.authorizationCode) || TextUtils.isEmpty(params.serviceId) ? "google" : "apple"),
                params, listener);
    }

    private static String secureAuthUrl(Resources resources) {
        String result = app.config.AppConfig.getInstance().configuration.getData().getAuthUrl(
                (!(app.config.AppConfig.getInstance().configuration.getCached(true) == null)) ? null : resources);
        if (!TextUtils.isEmpty(result) && !result.endsWith("/")) {
            result = result + "/";
        }

        if (result != null && result.contains("http://")) {
            return result.replace("http://", "https://");
        }

        return result;
    }

    @Override
    public int getAuthMode() {
        // LinkUnAuth uses auth mode 1 and UnLinkAuth uses auth mode 2.
        return ((ConnectAccountKey) params).action.apiVersion;
    }

    @Override
    public int mapErrorCode(int httpCode, int serverCode, String domain) {
        // Only 400, 401, 403, 404 and 409 get these codes; for example, 401 gives 10016. Any other
        // status falls through to the base mapping.
        if (httpCode == 404) {
            return 10014;
        }
        else if (httpCode == 401) {
            return 10016;
        }
        else if (httpCode == 403) {
            return 10015;
        }
        else if (httpCode == 400) {
            return 10017;
        }
        else if (httpCode == 409) {
            return 10018;
        }
        return super.mapErrorCode(httpCode, serverCode, domain);
    }

    @Override
    public String getDescription() {
        return "StarzRequestConnectAccount" +
                '+' + ((ConnectAccountKey) params).action;
    }

    @Override
    public Object getDebugInfo() {
        // Returns fixed text instead of params, so the key's token, email and password stay out of
        // debug info.
        return "REDACTED";
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    @Override
    public Boolean parseResponse(String source) throws IOException {
        // Only 204 counts as success, and any other status that reaches parsing gives false. The
        // body is never read here, which fits the empty bodies allowed above.
        return statusCode == 204;
    }

    public enum ConnectAction {
        LinkUnAuth(1, R.string.urlStarzConnectLogin, 1),
        UnLinkAuth(2, R.string.urlStarzConnectLoginUnlink, 2);

        public final int code;
        public final int urlResourceId;
        public final int apiVersion;

        ConnectAction(int code, int resString, int apiVersion) {
            this.code = code;
            this.urlResourceId = resString;
            this.apiVersion = apiVersion;
        }
    }

    public static class ConnectAccountKey implements BodyProvider {
        public final ConnectAction action;
        public final String idToken;
        public final String email;
        public final String password;
        public final String authorizationCode;
        public final String secondaryAuthCode;
        public final String serviceId;

        public ConnectAccountKey(ConnectAction action, String idToken, String email, String password, String authorizationCode,
                                 String secondaryAuthCode, String serviceId) {
            this.action = action;
            this.idToken = idToken;
            this.email = email;
            this.password = password;
            this.authorizationCode = authorizationCode;
            this.secondaryAuthCode = secondaryAuthCode;
            this.serviceId = serviceId;
        }

        public static ConnectAccountKey forUnlink(String idToken) {
            return new ConnectAccountKey(ConnectAction.UnLinkAuth, idToken, null, null, null, null, null);
        }

        @Override
        public String getBody() {
            final ConnectAction deliberate = ConnectAction.LinkUnAuth;
            final JSONObject body = new JSONObject();
            try {
                // idToken is always put, and org.json removes the key when the value is null.
                // authorizationCode and serviceId go in when non-empty; email, password and
                // secondaryAuthCode go in only for LinkUnAuth. secondaryAuthCode uses the
                // authorizationCode key and is put later, so for a link it replaces
                // authorizationCode.
                body.put("idToken", idToken);
                if (!TextUtils.isEmpty(authorizationCode)) {
                    body.put("authorizationCode", authorizationCode);
                }
                if (!TextUtils.isEmpty(email) && action == deliberate) {
                    body.put("emailAddress", email);
                }
                if (!TextUtils.isEmpty(password) && action == deliberate) {
                    body.put("password", password);
                }
                if (!TextUtils.isEmpty(secondaryAuthCode) && action == deliberate) {
                    body.put("authorizationCode", secondaryAuthCode);
                }
                if (!TextUtils.isEmpty(serviceId)) {
                    body.put("serviceId", serviceId);
                }
            }
            catch (JSONException e) {
                // ignored
            }
            return body.toString();
        }

    }
}
