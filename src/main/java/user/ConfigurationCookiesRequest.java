/*
 * Deprecated AppConfig request that only subclasses can build: its one constructor is protected
 * and passes a null context, URL, params and listener to ContentRequest.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import app.account.AppConfig;
import app.account.BaseModel;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

@Deprecated
public class ConfigurationCookiesRequest extends ContentRequest<AppConfig> {

    @Override
    public String getDescription() {
        return "ConfigurationCookies-session?false";
    }

    @Override
    public int getAuthMode() {
        return 3;
    }

    @Override
    public AppConfig parseResponse(String source) throws IOException {
        final JsonReader reader = new JsonReader(new StringReader(source));
        // The response text does not change the result; the AppConfig from loadInstance is
        // returned as it was loaded.
        final AppConfig instance = BaseModel.loadInstance(AppConfig.class, false, null, null);
        return instance;
    }

    protected ConfigurationCookiesRequest() {
        super((Context) null, 0, (String) null, (BaseApiRequest.RequestParams) null, (ResponseListener) null);
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}
