/*
 * Activates or deactivates a user token at the token endpoint, with the boolean in UserTokenParams
 * choosing which. The flag sets the description, auth mode (delete 2, activate 3), priority
 * (delete 3, activate 0) and whether the reply is parsed. Only activation reads JSON into the
 * loaded UserToken; deactivation returns the loaded instance untouched. On activation errors, any
 * server code other than 1106 or 1103 collapses to 10001.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import app.account.BaseModel;
import app.account.UserToken;
import app.api.BaseApiRequest;
import app.api.BaseApiRequest.PriorityProvider;
import app.api.ResponseListener;
import app.config.ContentRequest;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;

import com.android.volley.toolbox.RequestFuture;

public class UserTokenRequest extends ContentRequest {
    public static final int NO_FLAGS = 0;

    public UserTokenRequest(Context context, ResponseListener<UserToken> listener, UserTokenParams controlParams) {
        super(context, Request.Method.DEPRECATED_GET_OR_POST, BaseApiRequest.buildUrl(context.getResources(), R.string.urlToken, false), controlParams, listener);
    }

    public UserTokenRequest(Context context, RequestFuture<UserToken> builder, ResponseListener<UserToken> listener, UserTokenParams controlParams) {
        // Passes both the future and the listener, so the result can reach both.
        super(context, Request.Method.DEPRECATED_GET_OR_POST, BaseApiRequest.buildUrl(context.getResources(), R.string.urlToken, false), controlParams, builder, listener);
    }

    @Override
    public String getDescription() {
        return "UserToken-[" + (((UserTokenParams) this.params).delete ? "UnActivate" : "Activate") + "]";
    }

    @Override
    public int getAuthMode() {
        return (((UserTokenParams) this.params).delete
                ? 2
                : 3
                );
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // The loaded instance is returned in every case, unchanged when deleting or when the reply
        // is null.
        UserToken userToken = BaseModel.loadInstance(UserToken.class, true, appContext, null);

        if (!((UserTokenParams) this.params).delete && response != null) {
            JsonReader responseJsonReader = new JsonReader(new StringReader(response));
            try {
                BaseModel.readObject(responseJsonReader, userToken);
            } finally {
                // Reached on both paths; a read failure still propagates to the caller.
                responseJsonReader.close();
            }
        }

        return userToken;
    }

    @Override
    public int mapErrorCode(int httpCode, int serverCode, String detail) {
        // Null params count as activation here.
        boolean isDelete = (params != null && ((UserTokenParams) this.params).delete);

        if (isDelete) {
            return super.mapErrorCode(httpCode, serverCode, detail);
        } else {
            // Activation with server code 1200 returns 10001, while 1103 or 1106 go to the base
            // mapping.
            if (serverCode != 1106 && serverCode != 1103) {
                return 10001;
            }
        }

        return super.mapErrorCode(httpCode, serverCode, detail);
    }

    @Override
    public Object getDebugInfo() {
        return ((UserTokenParams) params).delete;
    }

    public static class UserTokenParams implements PriorityProvider {
        public final boolean delete;

        public UserTokenParams(boolean delete) {
            this.delete = delete;
        }

        @Override
        public int getPriority() {
            // Deactivation gets priority 3 and activation 0.
            return (delete ? 3 : 0);
        }

        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String toString() {
            return "isDelete?" + delete;
        }
    }
}
