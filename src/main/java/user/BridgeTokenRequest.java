/*
 * Fetches a bridge token with method 0, no key params and auth mode 2, and fills the BridgeToken
 * returned by BaseModel.loadInstance (persistence off) from the JSON reply.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import com.lionsgate.norvefen.R;

import app.account.BaseModel;
import app.account.BridgeToken;
import app.api.ResponseListener;
import app.config.ContentRequest;

public class BridgeTokenRequest extends ContentRequest<BridgeToken> {

    public BridgeTokenRequest(Context context, ResponseListener listener) {
        super(context, 0, buildUrl(context.getResources(), R.string.urlBridgeToken, false), null, listener);
    }

    @Override
    public int getAuthMode() {
        return 2;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public BridgeToken parseResponse(String source) throws IOException {
        final JsonReader reader = new JsonReader(new StringReader(source));
        // Parsed values go into the loaded instance, which readObject returns, instead of into a
        // new object.
        final BridgeToken instance = BaseModel.loadInstance(BridgeToken.class, false, null, null);
        return BaseModel.readObject(reader, instance);
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}
