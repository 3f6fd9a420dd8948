/*
 * Fetches the user's access data with a GET to the user-access endpoint with no key params. The
 * JSON reply is read into a UserAccess instance from BaseModel.loadInstance, filled in place, and
 * returned to the listener.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import app.account.BaseModel;
import app.account.UserAccess;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;

public class UserAccessRequest extends ContentRequest {
    public UserAccessRequest(Context context, ResponseListener<UserAccess> listener) {
        super(context, Request.Method.GET, BaseApiRequest.buildUrl(context.getResources(), R.string.urlUserAccess, false), null, listener);
    }

    @Override
    public String getDescription() {
        return "UserAccess";
    }

    @Override
    public int getAuthMode() {
        return 2;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        UserAccess userAccess = BaseModel.loadInstance(UserAccess.class, true, appContext, null);
        JsonReader reader = new JsonReader(new StringReader(response));
        // Reads straight into the loaded instance; an IOException propagates to the caller.
        BaseModel.readObject(reader, userAccess);
        reader.close();

        return userAccess;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}
