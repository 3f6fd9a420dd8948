/*
 * Holds the result of an activation-code exchange: the code, the redirect URL, the registration
 * status and type, and the affiliate. parseField maps each JSON key through UserActivationKey and
 * fills the matching field. The affiliate is looked up in the shared model cache by id rather than
 * built locally. reset clears every field so the object can be reused. isAuthenticated and
 * isRegistered are derived only from the status text.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import user.ActivationCodeRequest;

import java.io.IOException;
import java.util.Map;

public class UserActivation extends BaseModel {

    /**
     * Fields specific to this model type
     */
    public enum UserActivationKey implements BaseModel.Tagged  {
        Code("code"),
        Url("redirectUrl"),
        Status("registrationStatus"),
        Type("registrationType"),
        Affiliate("registrationAffiliateId");

        public static final Map<String,UserActivationKey> byTag = BaseModel.buildTagMap(UserActivationKey.values());
        public final String tag;
        UserActivationKey(String t){
            tag = t;
        }
        @Override
        public String getTag(){
            return tag;
        }
    }

    public static final Parcelable.Creator<UserActivation> CREATOR         = new BaseModel.ModelCreator<>(UserActivation.class);
    public UserActivation() {
    }

    public String code = null;
    public String url = null;
    public Affiliate affiliate = null;
    public String status, type;

    @Override
    public boolean parseField(String fKey, JsonReader js) throws IOException, InstantiationException, IllegalAccessException {
        // Keys missing from the tag map return false so the caller can handle them.
        UserActivationKey tag = UserActivationKey.byTag.get(fKey);
        if (tag  != null) {
            switch (tag) {
            case Code:
                code = readString(js, code);
                break;
            case Url:
                url = readString(js, url);
                break;
            case Status:
                status = readString(js, status);
                break;
            case Type:
                type = readString(js, type);
                break;
            case Affiliate:
                // Only the affiliate id is read from JSON. The instance comes from
                // CachedModel.getOrCreate, so users of that id share one object. The current id,
                // or an empty string when there is none, is the fallback if no value is read.
                affiliate = CachedModel.getOrCreate(readString(js, affiliate == null ? "" : affiliate.id), Affiliate.class, false);
                break;
            default:
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void reset(Context c) {
        // Setting lastUpdated to 0 along with the fields marks the model as never loaded.
        lastUpdated = 0L;
        code = null;
        url = null;
        affiliate = null;
        type = null;
        status = null;
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> r) {
        return r.equals(ActivationCodeRequest.class);
    }

    /**
     * Case-insensitive match on the status text. A null or other status gives false, so these two
     * checks never both return true.
     */
    public boolean isAuthenticated(){
        return "Authenticated".equalsIgnoreCase(status);
    }

    public boolean isRegistered(){
        return "Registered".equalsIgnoreCase(status);
    }

    @Override
    public String toString() {
        return "UserActivation{" +
                "code='" + code + '\'' +
                ", url='" + url + '\'' +
                ", affiliate=" + affiliate +
                ", status='" + status + '\'' +
                ", type='" + type + '\'' +
                ", super.toString ='" + super.toString() + '\'' +
                '}';
    }

}
