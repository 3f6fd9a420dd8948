package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import user.UserAccessRequest;

import java.io.IOException;

/**
 * The user's access check: the result ("None" when there is nothing to tell), the provider (MVPD
 * or ISP) it came from, and an optional message to show.
 */
public class UserAccess extends BaseModel {
    public static final Parcelable.Creator<UserAccess> CREATOR = new ModelCreator<>(UserAccess.class);

    public String result;
    public String mvpdId;
    public String ispId;
    public ServerMessage message;

    @Override
    public boolean parseField(String fieldName, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {
        if ("result".equalsIgnoreCase(fieldName)) {
            result = readString(reader, result);
        } else if ("mvpdId".equalsIgnoreCase(fieldName)) {
            mvpdId = readString(reader, mvpdId);
        } else if ("ispId".equalsIgnoreCase(fieldName)) {
            ispId = readString(reader, ispId);
        } else if ("message".equalsIgnoreCase(fieldName)) {
            message = CachedModel.readObject(reader, ServerMessage.class, false, true);
        } else {
            return false;
        }
        return true;
    }

    /** The MVPD id when known, else the ISP id. */
    public String getMvpdOrIspId() {
        return mvpdId != null ? mvpdId : ispId;
    }

    @Override
    public void reset(android.content.Context context) {
        super.reset(context);
        result = null;
        mvpdId = null;
        ispId = null;
        message = null;
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(UserAccessRequest.class);
    }
}
