/*
 * Fetches the signed-in user's account details with a GET to the store-user endpoint plus
 * "/accountDetails", and turns the JSON reply into a UserAccount. Both constructors build the same
 * URL with no key params; one hands the result to a listener, the other completes a RequestFuture
 * for callers that block. parseResponse gets an instance from BaseModel.loadInstance and fills it
 * in place from the reply.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import app.account.BaseModel;
import app.account.UserAccount;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;

import com.android.volley.toolbox.RequestFuture;

public class AccountDetailsRequest extends ContentRequest {

    public AccountDetailsRequest(Context context, ResponseListener<UserAccount> listener) {
        super(context, Request.Method.GET, BaseApiRequest.buildUrl(context.getResources(), R.string.urlStarzOTTStoreUser, false) + "/accountDetails",
                null, listener);
    }

    /**
     * Same request as the listener form, but the result completes the given future instead.
     */
    public AccountDetailsRequest(Context context, RequestFuture<UserAccount> builder) {
        super(context, Request.Method.GET, BaseApiRequest.buildUrl(context.getResources(), R.string.urlStarzOTTStoreUser, false) + "/accountDetails",
                null, builder);
    }


    @Override
    public String getDescription() {
        return "RequestOTTStoreUserGet";
    }

    @Override
    public int getAuthMode() {
        return 2;
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return false;
    }

    @Override
    public Object getDebugInfo() {
        return "";
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        // Fields from the reply are read into this loaded instance rather than a new object; an
        // IOException from readObject propagates to the caller.
        UserAccount account = BaseModel.loadInstance(UserAccount.class, false, appContext, null);
        JsonReader reader = new JsonReader(new StringReader(response));
        BaseModel.readObject(reader, account);
        reader.close();

        return account;
    }
}
