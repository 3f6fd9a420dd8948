/*
 * Sends account actions (email check, create, update, login change, login, restore, renew) to the
 * store-user endpoint, with the params object deciding path key, JSON body and priority. The enum
 * pairs each action with a path name and priority; OttStoreUserParams holds credentials, an
 * optional purchase receipt, profile settings and tracking ids, and its copy constructor carries
 * these over with a store country and a new purchase. parseResponse returns the emailExists flag
 * for CheckEmail and TRUE for everything else, and mapErrorCode turns HTTP codes into app codes by
 * action.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.account.UserAccount;
import app.api.BaseApiRequest;
import app.api.BaseApiRequest.BodyProvider;
import app.api.BaseApiRequest.Keyed;
import app.api.BaseApiRequest.PriorityProvider;
import app.api.ResponseListener;
import app.config.ContentRequest;
import app.update.LocaleManager;

import com.android.volley.Request;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingPurchase;

public class OttStoreUserRequest extends ContentRequest {
    public OttStoreUserRequest(Context context, OttStoreUserParams params, ResponseListener<Boolean> listener) {
        super(context, Request.Method.DEPRECATED_GET_OR_POST, BaseApiRequest.buildUrl(context.getResources(), R.string.urlStarzOTTStoreUser, false), params, listener);
    }

    @Override
    public String getDescription() {
        return "RequestOTTStoreUser-" + ((OttStoreUserParams) this.params).action;
    }

    @Override
    public int getAuthMode() {
        OttStoreUserAction action = ((OttStoreUserParams) this.params).action;
        // Renew and Change use auth mode 2; every other action uses 3.
        return (action == OttStoreUserAction.Renew || action == OttStoreUserAction.Change ? 2 : 3);
    }

    @Override
    public boolean isEmptyBodyAllowed() {
        return true;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        OttStoreUserParams params = ((OttStoreUserParams) this.params);
        Objects.toString(params);

        // Only CheckEmail reads the reply: {"emailExists":false} returns false. A parse error or
        // missing field is caught and falls through to the TRUE below.
        if (params.action == OttStoreUserAction.CheckEmail) {
            JSONObject data = null;
            try {
                data = new JSONObject(response);
                return data.getBoolean("emailExists");
            } catch (JSONException e) {
                params.toString();
                Objects.toString(data);
            }
        }

        return Boolean.TRUE;
    }

    // maps HTTP failures to app error codes depending on the action
    @Override
    public int mapErrorCode(int httpCode, int serverCode, String detail) {
        OttStoreUserParams params = ((OttStoreUserParams) this.params);
        // A 409 on Create maps to 10011 before any other rule is checked.
        if (params.action == OttStoreUserAction.Create && httpCode == 409) {
            return 10011;
        }
        if (params.action == OttStoreUserAction.Create
                || params.action == OttStoreUserAction.Renew
                || params.action == OttStoreUserAction.Restore
        ) {
            // For Create, Renew and Restore, 401 maps to 23 and 403 maps to 3; the 404 rule below
            // applies here only to Restore, giving 25.
            if (httpCode == 401) {
                return 23;
            }
            if (httpCode == 403) {
                return 3;
            }
            if ((params.action == OttStoreUserAction.Login || params.action == OttStoreUserAction.Restore)
                    && httpCode == 404) {
                return 25;
            }
        } else if (params.action == OttStoreUserAction.Login
                || params.action == OttStoreUserAction.Restore
        ) {
            // Only Login reaches this branch, because Restore is taken by the branch above: 404
            // maps to 1410 and 401 maps to 1409.
            if (httpCode == 404) {
                return 1410;
            }
            if (httpCode == 401) {
                return 1409;
            }
        } else if (params.action == OttStoreUserAction.Update) {
            // Update maps 401 to 10012 and 404 to 10013. Every other action and code, including
            // Change and CheckEmail, falls through to the base mapping.
            if (httpCode == 401) {
                return 10012;
            }
            if (httpCode == 404) {
                return 10013;
            }
        }

        return super.mapErrorCode(httpCode, serverCode, detail);
    }

    @Override
    public Object getDebugInfo() {
        // Debug builds expose the whole JSON body, password included; other builds get a fixed
        // marker.
        return (AppUtils.isDebug ? ((OttStoreUserParams) this.params).getBody() : "REDACTED");
    }

    /**
     * A null path name falls back to the constant's name, so Login becomes "Login". Create and
     * Update have empty names and so get no path key.
     */
    public enum OttStoreUserAction {
        CheckEmail("CheckEmailExists", 0),
        Create("", 1),
        Update("", 2),
        Change("ChangeLogin", 2),
        Login(null, 1),
        Restore(null, 2),
        Renew(null, 2);

        public final String apiName;
        public final int priority;

        OttStoreUserAction(String apiName, int priority) {
            this.apiName = (apiName == null ? name() : apiName);
            this.priority = priority;
        }
    }

    /**
     * One params object per call. It supplies the body, the priority and the path key, and its
     * final fields fix the request's content once built.
     */
    public static class OttStoreUserParams implements BodyProvider, PriorityProvider, Keyed {
        public final OttStoreUserAction action;
        public final String userName;
        public final String email;
        public final String password;
        public final JSONObject receipt;
        public final String transactionId;
        public final String storeCountry;

        // optional profile settings to include with the request
        public final Map<UserAccount.Preference, Object> settings;

        /**
         * Filled only when a Context is passed; getBody sends them only if both are non-empty.
         */
        public String appsFlyerId = null;
        public String packageName = null;

        public OttStoreUserParams(OttStoreUserAction action, String email, String username, String password, BillingPurchase purchase, String storeCountry, Context context, Boolean subscribeNewsletter) {
            Objects.toString(action);
            Objects.toString(purchase);

            this.action = action;
            this.userName = username;
            this.email = email;
            this.password = password;
            // Only the copy constructor sets a store country; this one leaves it null whatever
            // argument is passed.
            this.storeCountry = null;

            // Transaction id and receipt both come from the purchase. Without one both stay null,
            // and getBody then leaves them out.
            if (purchase != null) {
                this.transactionId = purchase.getTransactionId();
                this.receipt = buildReceiptJson(purchase, context);
            } else {
                this.transactionId = null;
                this.receipt = null;
            }

            // Create with a null newsletter flag still gets a map, holding only the language;
            // Login with a null flag gets null settings.
            this.settings = (subscribeNewsletter != null || this.action == OttStoreUserAction.Create
                    ? new ArrayMap<UserAccount.Preference, Object>()
                    : null);
            if (subscribeNewsletter != null) {
                settings.put(UserAccount.Preference.Newsletter, subscribeNewsletter);
            }

            // communication language follows the app language
            if (settings != null) {
                settings.put(UserAccount.Preference.CommunicationLanguage, LocaleManager.instance.getLanguage().asQueryValue());
            }

            // The factory methods pass a null Context, so login and create params carry no
            // tracking ids.
            if (context != null) {
                appsFlyerId = AppsFlyerTracker.getInstance().getAppsFlyerID();
                packageName = context.getPackageName();
            }
        }

        /**
         * Copies a prepared params object with a store country and a fresh receipt. The settings
         * map is the same instance as the source's, so a change through either shows in both;
         * receipt and transaction id come from the new purchase, not from the source.
         */
        public OttStoreUserParams(OttStoreUserParams that, String storeCountry, BillingPurchase purchase, Context context) {
            Objects.toString(that.action);
            Objects.toString(that.settings);
            Objects.toString(purchase);

            this.action = that.action;
            this.userName = that.userName;
            this.email = that.email;
            this.password = that.password;
            this.settings = that.settings;
            this.appsFlyerId = that.appsFlyerId;
            this.packageName = that.packageName;

            this.storeCountry = storeCountry;

            if (purchase != null) {
                this.transactionId = purchase.getTransactionId();
                this.receipt = buildReceiptJson(purchase, context);
            } else {
                this.transactionId = null;
                this.receipt = null;
            }
        }

        public static OttStoreUserParams newLoginRequest(String email, String password) {
            // Login carries only email and password; with no newsletter flag and a non-Create
            // action, settings is null.
            return new OttStoreUserParams(OttStoreUserAction.Login, email, null, password, null, null, null, null);
        }

        public static OttStoreUserParams newCreateRequest(String email, String username, String password, Boolean subscribeNewsletter) {
            // Create always gets a settings map, so the language preference is always sent.
            return new OttStoreUserParams(OttStoreUserAction.Create, email, username, password, null, null, null, subscribeNewsletter);
        }

        /**
         * Builds {"receiptType":<enum name>,"receiptRaw":<raw>}; JSONObject.put with a null value
         * removes the key, so a null raw receipt leaves "receiptRaw" out.
         */
        public final JSONObject buildReceiptJson(BillingPurchase purchase, Context context) {
            JSONObject receiptJson = new JSONObject();
            try {
                receiptJson.put("receiptType", purchase.getReceiptType().name());
                String receiptRaw = purchase.getReceiptRaw(context);
                receiptJson.put("receiptRaw", receiptRaw);
            } catch (JSONException e) {
            }
            return receiptJson;
        }

        @Override
        public int getPriority() {
            // Taken from the enum: CheckEmail 0, Create and Login 1, all others 2.
            return action.priority;
        }

        @Override
        public String getBody() {
            // CheckEmail sends no body, and Renew and Restore send only the receipt JSON, or null
            // without a purchase; every other action builds the full object below.
            if (action == OttStoreUserAction.CheckEmail) {
                return null; // body not used for this action
            } else if  (action == OttStoreUserAction.Renew || action == OttStoreUserAction.Restore) {
                return ((receipt != null) ? receipt.toString() : null);
            }

            JSONObject json = new JSONObject();

            try {
                // put with a null value drops the key, so a Login body has no "name" field.
                json.put("emailAddress", email);
                json.put("password", password);
                json.put("name", userName);
                if (receipt != null) {
                    json.put("receipt", receipt);
                }
                if (transactionId != null) {
                    json.put("uniqueTransactionId", transactionId);
                }
                if (storeCountry != null) {
                    json.put("deviceStoreCountryCode", storeCountry);
                }

                // The two tracking fields are sent together or not at all.
                if (!TextUtils.isEmpty(appsFlyerId) && !TextUtils.isEmpty(packageName)) {
                    json.put("AppsFlyerId", appsFlyerId);
                    json.put("AppsFlyerPropertyId", packageName);
                }

                if (settings != null) {
                    JSONArray prefsArray = new JSONArray();
                    // Newsletter=false becomes {"name":<key>,"enabled":false}; a non-Boolean such
                    // as language "en" becomes {"name":<key>,"enabled":true,"value":"en"}.
                    for (UserAccount.Preference iKey : settings.keySet()) {
                        JSONObject jPref = new JSONObject();
                        jPref.put("name", iKey.key);
                        // distinguish between binary flags and scalar values
                        if (settings.get(iKey) instanceof Boolean) {
                            jPref.put("enabled", settings.get(iKey));
                        } else {
                            jPref.put("enabled", true);
                            jPref.put("value", settings.get(iKey));
                        }
                        prefsArray.put(jPref);
                    }
                    json.put("userSettings", prefsArray);
                }
            } catch (JSONException e) {
            }

            // A JSONException part-way returns whatever was added before it.
            return json.toString();
        }

        @Override
        public String getKey() {
            if (action == OttStoreUserAction.CheckEmail) {
                try {
                    return "/" + action.apiName
                            + "/" + URLEncoder.encode(email, "UTF-8") // forward-slashes would break URL format
                            + "?newsletter=" + this.settings.get(UserAccount.Preference.Newsletter)
                            + "&language=" + this.settings.get(UserAccount.Preference.CommunicationLanguage)
                            ;
                } catch (UnsupportedEncodingException e) {
                    // Only reached if UTF-8 were unsupported; the email is then left unencoded.
                    return "/" + action.apiName + "/" + email;
                }
            } else if (!TextUtils.isEmpty(action.apiName)) {
                // Change gives "/ChangeLogin", Login "/Login", Restore "/Restore", Renew "/Renew";
                // Create and Update have empty names and return null.
                return "/" + action.apiName;
            }

            return null;
        }

        @Override
        public String toString() {
            return action + "-" + email + "-receipt?" + (receipt != null);
        }

    }
}
