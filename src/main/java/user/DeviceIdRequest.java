/*
 * Fetches the device setup reply with auth mode 4 and merges it into the DeviceId from
 * loadInstance. Both constructors build the same URL, one for a listener and one for a blocking
 * RequestFuture.
 */
package user;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import com.lionsgate.norvefen.R;

import app.account.BaseModel;
import app.account.DeviceId;
import app.api.ResponseListener;
import app.config.ContentRequest;
import com.android.volley.toolbox.RequestFuture;

public class DeviceIdRequest extends ContentRequest<DeviceId> {

    public DeviceIdRequest(Context context, ResponseListener<DeviceId> listener) {
        super(context, 0, buildUrl(context.getResources(), R.string.urlDeviceSetup, true), null, listener);
    }

    public DeviceIdRequest(Context context, RequestFuture<DeviceId> builder) {
        super(context, 0, buildUrl(context.getResources(), R.string.urlDeviceSetup, true), null, builder);
    }

    @Override
    public String getDescription() {
        return "DeviceId";
    }

    @Override
    public int getAuthMode() {
        return 4;
    }

    @Override
    public DeviceId parseResponse(String source) throws IOException {
        // the device id is resolved before and after reading the response
        final DeviceId instance = BaseModel.loadInstance(DeviceId.class, false, null, null);
        instance.getDeviceId(appContext);
        final JsonReader jsonReader = new JsonReader(new StringReader(source));
        try {
            BaseModel.readObject(jsonReader, instance);
            // This second getDeviceId call runs only when readObject completed. On IOException
            // only the call made before reading has run, and the reader is still closed in
            // finally.
            instance.getDeviceId(appContext);
        }
        catch (IOException e) {
            // keep the instance as loaded
        }
        finally {
            jsonReader.close();
        }
        return instance;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}
