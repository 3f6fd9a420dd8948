/*
 * Builds and parses an activation-code request whose URL, query, method and body depend on a type
 * that ActivationCodeKey derives from the stored UserActivation and the arguments it is given. The
 * key's constructor picks the type. getKey appends the code path and query, getPriority and
 * getBody set the method and body, and parseResponse reads the reply into a UserActivation loaded
 * through BaseModel. The key reads the stored activation when it is created, so it reflects that
 * moment rather than send time.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.Affiliate;
import app.account.BaseModel;
import app.account.UserActivation;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.config.ContentRequest;

public class ActivationCodeRequest extends ContentRequest<UserActivation> {

    public static final int NO_FLAGS = 0x0;

    public ActivationCodeRequest(Context context, ResponseListener<UserActivation> listener, ActivationCodeKey params) {
        // params is dereferenced here, so a null key throws. The URL resource follows the key's
        // type, which the key's constructor has already settled.
        super(context, 0, buildUrl(context.getResources(), ActivationCodeType.urlResource(params.type), false), params, listener);
    }

    @Override
    public String getDescription() {
        return "ActivationCode";
    }

    @Override
    public int getAuthMode() {
        return 3;
    }

    @Override
    public UserActivation parseResponse(String source) throws IOException {
        // Only type 1, the key built with no affiliate and no user id, loads the UserActivation
        // with persistence on and the app context; every other type loads it with persistence off.
        final boolean shouldPersist = ((ActivationCodeKey) params).type == 1;
        final UserActivation instance = BaseModel.loadInstance(UserActivation.class, shouldPersist, appContext, null);
        final JsonReader jsonReader = new JsonReader(new StringReader(source));
        try {
            // On success the object returned by readObject is the result. The finally block closes
            // the reader whether reading succeeds or throws IOException.
            return BaseModel.readObject(jsonReader, instance);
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

    public static class ActivationCodeKey implements Keyed, BodyProvider, PriorityProvider {
        public final int type;
        public final Affiliate affiliate;
        /**
         * Field initializers run before the constructor body, so this is already loaded when the
         * constructor checks its code, affiliate and authentication.
         */
        public final UserActivation activationInfo = BaseModel.loadInstance(UserActivation.class, false, null, null);
        public final String password;
        public final String userId;

        public ActivationCodeKey() {
            this(null, null, null);
        }

        public ActivationCodeKey(Affiliate affiliate, String userId, String password) {
            // With an affiliate, the stored activation must hold a code or this throws. The type
            // is 2 when the stored affiliate is a different object (compared by reference), 3 when
            // it is not authenticated, and 4 when it is authenticated but not registered; an
            // authenticated and registered activation throws.
            if (affiliate != null) {
                this.affiliate = affiliate;
                if (TextUtils.isEmpty(activationInfo.code)) {
                    throw new RuntimeException("DEV ERROR");
                }
                if (activationInfo.affiliate != affiliate) {
                    type = 2;
                }
                else if (!activationInfo.isAuthenticated()) {
                    type = 3;
                }
                else {
                    if (activationInfo.isRegistered()) {
                        throw new RuntimeException("DEV ERROR");
                    }
                    type = 4;
                }
                this.password = null;
                this.userId = null;
            }
            else if (!TextUtils.isEmpty(userId)) {
                if (TextUtils.isEmpty(activationInfo.code)) {
                    throw new RuntimeException("DEV ERROR");
                }
                type = 5;
                this.affiliate = activationInfo.affiliate;
                this.userId = userId;
                this.password = password;
            }
            else {
                type = 1;
                this.affiliate = null;
                this.password = null;
                this.userId = null;
            }
        }

        @Override
        public boolean equals(Object o) {
            return BaseApiRequest.sameParams(this, o);
        }

        @Override
        public String getKey() {
            // Types 2 to 4 always hold the affiliate the constructor was given, so affiliate.id is
            // not null here. Example with code "AB12" and affiliate id 7: type 3 gives
            // "/AB12?affiliateId=7", type 5 gives "/AB12", and type 2 appends "&redirectUrl=" plus
            // the encoded redirect.
            if (type == 1) {
                return "";
            }

            StringBuilder urlKey = new StringBuilder("/").append(activationInfo.code);
            // The guest sign-in sends its user id and password in the body (see getBody).
            if (type != 5) {
                urlKey.append("?affiliateId=").append(affiliate.id);
                if (type == 2) {
                    urlKey.append("&redirectUrl=").append(URLEncoder.encode("adobepass://android.app"));
                }
            }

            return urlKey.toString();
        }

        @Override
        public int getPriority() {
            // The guest sign-in is a POST; the other types keep the request's GET.
            return type == 5 ? 1 : -1;
        }

        @Override
        public String getBody() {
            // Only type 5 sends a body, a JSON object with userId and password; a JSONException
            // leaves the request with no body.
            if (type != 5) {
                return null;
            }
            final JSONObject body = new JSONObject();
            try {
                body.put("userId", String.valueOf(userId));
                body.put("password", String.valueOf(password));
            }
            catch (JSONException e) {
                return null;
            }
            return body.toString();
        }
    }
}
