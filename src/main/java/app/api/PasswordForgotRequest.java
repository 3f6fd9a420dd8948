/*
 * Asks the store to send a password-reset email. It POSTs the email address and the reset-page URL
 * as JSON and reports success only on a 204 reply. A 404 is remapped to error code 1410 unless it
 * already carries that code. Operation holds the two inputs and builds the body.
 */
package app.api;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.config.ContentRequest;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordForgotRequest
        extends ContentRequest<Boolean> {
    public PasswordForgotRequest(final Context context, final ResponseListener<Boolean> callback, final Operation params) {
        super(
                context,
                Request.Method.POST,
                BaseApiRequest.buildUrl(context.getResources(), R.string.urlStoreUserPasswordForgot, false),
                params,
                callback);
    }

    @Override
    public Boolean parseResponse(final String content) throws IOException {
        // Only 204 counts as success; a 200 or any other success code yields false.
        return statusCode == 204;
    }

    @Override
    public int mapErrorCode(final int statusCode, final int err, final String message) {
        // For example (404, 0) becomes 1410, while (404, 1410) or (500, x) go to the default
        // mapping.
        if (statusCode == 404 && err != 1410) {
            return 1410;
        }
        return super.mapErrorCode(statusCode, err, message);
    }

    @Override
    public Object getDebugInfo() {
        return params;
    }


    @Override
    public int getAuthMode() {
        // Auth mode 3, unlike the parental requests, which use 2.
        return 3;
    }

    @Override
    public String getDescription() {
        return null;
    }

    public static class Operation implements BaseApiRequest.BodyProvider {
        public final String email;
        public final String forgotUrl;

        public Operation(final String email, final String forgotUrl) {
            this.email = email;
            this.forgotUrl = forgotUrl;
        }

        @Nullable
        @Override
        public String getBody() {
            final JSONObject jsonObjRequest = new JSONObject();
            try {
                // The body is {"emailAddress": email, "resetPasswordUrl": forgotUrl}, with
                // forgotUrl placed as given.
                jsonObjRequest.put("emailAddress", email);
                final String url = URLEncoder.encode(forgotUrl, "UTF-8");
                jsonObjRequest.put("resetPasswordUrl", forgotUrl);
            } catch (JSONException | UnsupportedEncodingException e) {
                jsonObjRequest.toString();
                // A failure gives no body rather than a partial one.
                return null;
            }
            String body = jsonObjRequest.toString();
            jsonObjRequest.toString();
            return body;
        }

        @Override
        public String toString() {
            return "RequestStoreUserForgotPassword.Operation{" +
                    "email='" + email + '\'' +
                    ", forgotURL='" + forgotUrl + '\'' +
                    '}';
        }
    }

}
