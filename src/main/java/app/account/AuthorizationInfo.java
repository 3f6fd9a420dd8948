/*
 * Holds whether one streaming service is authorized, filled tag by tag through parseField from a
 * JSON reader or from values supplied directly. A recognized tag updates the id and service status
 * or the authorized flag, and the value is copied into saveTo when one is given. An unknown tag
 * returns false, leaving it for the caller to handle.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

import app.norvefen.catalog.StreamingService;

public class AuthorizationInfo extends CachedModel {
    /**
     * Starts as NA, so getName and toString have a value before any id is parsed.
     */
    public StreamingService status = StreamingService.NA;
    public boolean authorized;


    @Override
    public String getName() {
        return status.name();
    }


    @Override
    public boolean parseField(@NonNull String name, @Nullable JsonReader json, Object oVal, @Nullable Map<String, Object> saveTo, boolean onChild, boolean doMark) throws IOException, InstantiationException, IllegalAccessException {
        // Tags match exactly, e.g. "authorized" selects IsAuthorized and "Authorized" returns
        // false.
        AuthField field = AuthField.byTag.get(name);
        if (field==null)
            return false;
        switch (field) {
            case ID:
                // The current id is passed as the fallback value for the read.
                if (json != null) oVal = BaseModel.readString(json, id);
                // The id is stored in id and also mapped to a streaming service through its
                // play name.
                status = StreamingService.fromPlayName(id = (String) oVal);
                break;
            case IsAuthorized:
                // Without a reader, oVal is taken as given and must be a Boolean for the cast.
                if (json != null) oVal = BaseModel.readBooleanValue(json, authorized);
                this.authorized = (Boolean) oVal;
                break;
            default:
                return false;
        }
        // The stored value is the one just applied, under the enum tag, e.g. "id".
        if (saveTo != null) saveTo.put(field.tag, oVal);
        return true;
    }


    @Override
    public String toString() {
        // A status X that is authorized prints as "X.true".
        return status + "." + authorized;
    }



    public final static Parcelable.Creator<AuthorizationInfo> CREATOR = new BaseModel.ModelCreator<>(AuthorizationInfo.class);


    public enum AuthField implements BaseModel.Tagged {
        ID("id"), IsAuthorized("authorized")  ;
        public final String tag;
        AuthField(String tag) {
            this.tag = tag;
        }
        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Built once from all constants, so adding a constant with its tag is enough for
         * parseField to find it.
         */
        public static final Map<String, AuthField> byTag = BaseModel.buildTagMap(values());
    }
}
