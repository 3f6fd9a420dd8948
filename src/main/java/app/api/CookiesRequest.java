/*
 * Sends a cookie-consent request whose URL, auth mode and body depend on an action code and on the
 * CCPA flag in AppConfig, then applies the reply to the AppConfig cookie categories. A
 * CookiesOperation carries the action and the performance and advertising choices, supplies the
 * JSON body and priority, and is read back from params while parsing. For action 1 the parser
 * stores the choices that were sent. A 204 reply triggers a follow-up action-1 request and waits
 * for it. Any other reply is read as a JSON object of categories whose fields overwrite the stored
 * ones.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import app.account.AppConfig;
import app.account.BaseModel;
import app.config.AuthManager;
import app.config.ContentRequest;
import app.update.LocaleManager;
import app.util.OperationAction;

import com.lionsgate.norvefen.R;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CookiesRequest extends ContentRequest {

    /**
     * Parameters of one cookies request; equality is delegated to BaseApiRequest.sameParams.
     */
    public static class CookiesOperation implements BaseApiRequest.BodyProvider, BaseApiRequest.PriorityProvider {
        // action code: 1 sends the category choices, 2 sends no body
        public final int action;
        public final boolean session;
        public final boolean performanceEnabled;
        public final boolean advertisingEnabled;
        public CookiesOperation(int operationAction, boolean session, boolean perf, boolean adv) {
            this.action = operationAction;
            this.session = session;
            this.performanceEnabled = perf;
            this.advertisingEnabled = adv;
        }

        @Override
        public int getPriority() {
            // Priority comes from OperationAction's mapping of the action code, so operations with
            // the same action share a priority.
            return OperationAction.priorityOf(action);
        }

        @Override
        public String getBody() {
            // Action 2 sends no body; any action other than 1 or 2 gets an empty JSON object,
            // "{}".
            if (action == 2) return null;
            JSONObject object = new JSONObject();
            try {
                // Essential is always accepted and the other two categories follow the flags, each
                // tagged with its category's current version; for example, perf true and adv false
                // give essential accepted true, performance true and advertising false.
                if (action == 1) {
                    JSONObject essential = new JSONObject();
                    essential.put("accepted", true);
                    essential.put("acceptanceTextVersion", AppConfig.CookiesCategory.Essential.version);
                    object.put("essential", essential);

                    JSONObject performance = new JSONObject();
                    performance.put("accepted", performanceEnabled);
                    performance.put("acceptanceTextVersion", AppConfig.CookiesCategory.Performance.version);
                    object.put("performance", performance);

                    JSONObject advertising = new JSONObject();
                    advertising.put("accepted", advertisingEnabled);
                    advertising.put("acceptanceTextVersion", AppConfig.CookiesCategory.Ads.version);
                    object.put("advertising", advertising);
                }
            } catch (JSONException ignored) {
            }
            object.toString();
            return object.toString();
        }

        @Override
        public boolean equals(Object obj) {
            return BaseApiRequest.sameParams(this, obj);
        }

        @Override
        public String toString() {
            return "Operation{" +
                    "action=" + OperationAction.nameOf(action) +
                    ", session=" + session +
                    ", performanceEnabled=" + performanceEnabled +
                    ", advertisingEnabled=" + advertisingEnabled +
                    '}';
        }
    }

    /**
     * The two constructors differ only in the target: a listener, or a RequestFuture that a caller
     * can block on.
     */
    public CookiesRequest(final Context context, final ResponseListener<Boolean> listener, final CookiesOperation cookiesOperation) {
        super(context, -1, buildCookiesUrl(cookiesOperation, context), cookiesOperation, listener);
    }

    public CookiesRequest(final Context context, final com.android.volley.toolbox.RequestFuture<Boolean> future, final CookiesOperation cookiesOperation) {
        super(context, -1, buildCookiesUrl(cookiesOperation, context), cookiesOperation, future);
    }

    /**
     * With CCPA on, action 3 (or action 2 when not authenticated) gets the unauthenticated CCPA
     * URL with {locale} filled in, and any other case gets the authenticated CCPA URL. With CCPA
     * off, actions 2 and 3 use cookieDecisionUrlDefaultTrue with {locale} filled in, and others
     * use the accept URL. For example, CCPA off with action 1 gives urlCookiesAccept.
     */
    public static String buildCookiesUrl(final CookiesOperation cookiesOperation, final Context context) {
        AppConfig appConfig = BaseModel.loadInstance(AppConfig.class, false, null, null);
        if (appConfig.ccpaEnabled) {
            if (cookiesOperation.action == 2 && !AuthManager.getInstance().isAuthenticated()
                    || cookiesOperation.action == 3) {
                return BaseApiRequest.buildUrl(context.getResources(), R.string.urlCookiesCCPA_UNAuth, false)
                        .replace("{locale}", LocaleManager.instance.resolveLanguage(true).asQueryValue());
            }
            return BaseApiRequest.buildUrl(context.getResources(), R.string.urlCookiesCCPA_Auth, false);
        }
        if (cookiesOperation.action == 2
                || cookiesOperation.action == 3) {
            TextUtils.isEmpty(appConfig.cookieDecisionUrlDefaultTrue);
            // cookieDecisionUrlDefaultTrue must be non-null here, or replace throws
            // NullPointerException.
            return appConfig.cookieDecisionUrlDefaultTrue.replace("{locale}", LocaleManager.instance.resolveLanguage(true).asQueryValue());
        }
        return BaseApiRequest.buildUrl(context.getResources(), R.string.urlCookiesAccept, false);
    }

    @Override
    public int getAuthMode() {
        AppConfig appConfig = BaseModel.loadInstance(AppConfig.class, false, null, null);
        CookiesOperation cookiesOperation = (CookiesOperation) params;
        if (appConfig.ccpaEnabled) {
            if (cookiesOperation.action == 1) {
                return 2;
            }
            return 1;
        }
        if (cookiesOperation.action == 1) {
            return 1;
        }
        return cookiesOperation.session ? 1 : 3;
    }

    @Override
    public Object parseResponse(String response) throws IOException {
        AppConfig appConfig = app.config.AppConfig.getInstance().configuration.getData();
        CookiesOperation cookiesOperation = (CookiesOperation) params;
        Objects.toString(cookiesOperation);

        boolean gdprEnforced = appConfig.gdprEnforced;

        // For action 1 the body is ignored: the sent performance and ads choices are stored, with
        // the app context passed only when CCPA is on. This runs before the status check, so it
        // also covers a 204 reply. A failed isRequestReady check throws RuntimeException, here and
        // below.
        if (cookiesOperation.action == 1) {
            if (!appConfig.isRequestReady(this)) {
                throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
            }
            final CookiesOperation op = (CookiesOperation) params;
            AppConfig.CookiesCategory.setAccepted(AppConfig.CookiesCategory.Performance, op.performanceEnabled, appConfig.ccpaEnabled ? appContext : null);
            AppConfig.CookiesCategory.setAccepted(AppConfig.CookiesCategory.Ads, op.advertisingEnabled, appConfig.ccpaEnabled ? appContext : null);
            return null;
        }

        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // no content: send the current category choices and wait for that request
            com.android.volley.toolbox.RequestFuture<Boolean> future = com.android.volley.toolbox.RequestFuture.newFuture();
            CookiesRequest request = new CookiesRequest(appContext, future, new CookiesOperation(1, false,
                    AppConfig.CookiesCategory.Performance.accepted, AppConfig.CookiesCategory.Ads.accepted));
            // enqueue sends the follow-up to the main or cached queue, and future.get() blocks the
            // calling thread until it is delivered. Failures and interruptions are swallowed, so
            // this path always returns FALSE.
            RequestManager.instance.enqueue(null, request);
            try {
                future.get();
            } catch (Exception ignored) {
            }
            return Boolean.FALSE;
        }

        StringReader reader = new StringReader(response);
        JsonReader jsonReader = new JsonReader(reader);
        if (!appConfig.isRequestReady(this)) {
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
        }

        // Each top-level field whose name is a CookiesCategory tag is read as an object; any other
        // field is skipped whole.
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String json_field_name = jsonReader.nextName();

            AppConfig.CookiesCategory category = AppConfig.CookiesCategory.byTag.get(json_field_name);
            if (category != null) {
                jsonReader.beginObject();
                boolean accepted = false;
                while (jsonReader.hasNext()) {
                    String property_name = jsonReader.nextName();
                    // Property names map to ConfigKey; unknown names, and keys without a case
                    // below, are skipped so that extra server fields do not stop parsing.
                    AppConfig.ConfigKey key = AppConfig.ConfigKey.byKey.get(property_name);
                    if (key == null) {
                        Objects.toString(key);
                        category.toString();
                        jsonReader.skipValue();
                        continue;
                    }
                    switch (key) {
                        case Cookies_Version: {
                            category.version = BaseModel.readInt(jsonReader, category.version);
                            break;
                        }
                        case Cookies_IsAccepted: {
                            // Acceptance is stored through loadAccepted with this operation's
                            // session flag, and the accepted flag records that the field was
                            // present.
                            AppConfig.CookiesCategory.loadAccepted(category, BaseModel.readBooleanValue(jsonReader, category.accepted), appConfig.ccpaEnabled ? appContext : null, ((CookiesOperation)params).session);
                            accepted = true;
                            break;
                        }
                        case Cookies_Title: {
                            category.title = BaseModel.readString(jsonReader, category.title);
                            break;
                        }
                        case Cookies_Description: {
                            category.description = BaseModel.readString(jsonReader, category.description);
                            break;
                        }

                        default: {
                            key.toString();
                            category.toString();
                            jsonReader.skipValue();
                        }
                    }
                }
                while (jsonReader.hasNext()) {
                    jsonReader.skipValue();
                }
                jsonReader.endObject();
                // Under CCPA, a category whose object lacked the acceptance field is still passed
                // to loadAccepted, with a null value.
                if (!accepted && appConfig.ccpaEnabled)
                    AppConfig.CookiesCategory.loadAccepted(category, null, appContext, ((CookiesOperation)params).session);
            } else {
                Objects.toString(category);
                jsonReader.skipValue();
            }
            Objects.toString(category);
        }
        while (jsonReader.hasNext()) {
            jsonReader.skipValue();
        }
        jsonReader.endObject();
        // TRUE tells the listener a JSON body was read and applied.
        return Boolean.TRUE;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }

    @Override
    public String getDescription() {
        return "Cookies";
    }
}
