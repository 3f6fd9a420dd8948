/*
 * Fetches the app configuration from either the session endpoint or the plain one, chosen by
 * useSession, and merges the reply into the AppConfig from loadInstance. After parsing, it copies
 * the catalog fields into the current or saved URL fields. When a cookie decision URL is
 * configured, it then runs one or two CookiesRequest calls and waits for each before returning, so
 * parseResponse blocks its thread on those nested requests.
 */
package user;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import com.lionsgate.norvefen.R;

import app.account.AppConfig;
import app.account.BaseModel;
import app.api.CookiesRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.config.AuthManager;
import app.config.ContentRequest;
import com.android.volley.toolbox.RequestFuture;

public class ConfigurationRequest extends ContentRequest<AppConfig> {

    public final boolean useSession;

    public ConfigurationRequest(Context context, ResponseListener<AppConfig> listener, boolean useSession) {
        // useSession picks the URL resource, and its inverse is passed as the flag to buildUrl.
        // The RequestFuture constructor below builds the same URL for blocking callers.
        super(context, 0, buildUrl(
                context.getResources(),
                useSession ? R.string.urlSessionConfiguration : R.string.urlConfiguration,
                !useSession), null, listener);
        this.useSession = useSession;
    }

    public ConfigurationRequest(Context context, RequestFuture<AppConfig> builder, boolean useSession) {
        super(context, 0, buildUrl(
                context.getResources(),
                useSession ? R.string.urlSessionConfiguration : R.string.urlConfiguration,
                !useSession), null, builder);
        this.useSession = useSession;
    }

    @Override
    public String getDescription() {
        return "Configuration-session?" + useSession;
    }

    @Override
    public int getAuthMode() {
        // Session configuration uses auth mode 2; the plain configuration uses auth mode 3.
        if (useSession) {
            return 2;
        }
        return 3;
    }

    @Override
    public AppConfig parseResponse(String source) throws IOException {
        final JsonReader reader = new JsonReader(new StringReader(source));
        final AppConfig instance = BaseModel.loadInstance(AppConfig.class, false, null, null);

        // taken before the response is read into the instance
        final boolean privacyNeverSet = !instance.isPrivacySet();

        BaseModel.readObject(reader, instance);
        reader.close();

        // isRequestReady(this) must hold or parsing throws. When it holds, a session reply writes
        // catalogCountry, catalogPartner and catalogPartnerUrl into the play, metadata and auth
        // Current fields, and a plain reply writes them into the Saved fields.
        if (instance.isRequestReady(this)) {
            instance.sessionConfig = useSession;
            if (useSession) {
                instance.playUrlCurrent = instance.catalogCountry;
                instance.metadataUrlCurrent = instance.catalogPartner;
                instance.authUrlCurrent = instance.catalogPartnerUrl;
            }
            else {
                instance.playUrlSaved = instance.catalogCountry;
                instance.metadataUrlSaved = instance.catalogPartner;
                instance.authUrlSaved = instance.catalogPartnerUrl;
            }
        }
        else {
            throw new RuntimeException("DEV ERROR - Don't mess with this method, it is only for ongoing Request isFinished/isStartedParse ? " + synchronous + "/" + responded);
        }

        if (!TextUtils.isEmpty(instance.cookieDecisionUrlDefaultTrue)) {

            // each cookie request is waited for before going on
            if (privacyNeverSet && AuthManager.getInstance().isAuthenticated() && instance.ccpaEnabled) {
                final RequestFuture<Boolean> utidQuery = RequestFuture.newFuture();
                // The extra request runs only for an authenticated user with ccpaEnabled whose
                // privacy was unset before this reply. Its operation is 3 when the AppConfig from
                // a second loadInstance call has ccpaEnabled set, otherwise 2.
                final CookiesRequest.CookiesOperation operation = BaseModel.loadInstance(AppConfig.class, false, null, null).ccpaEnabled
                        ? new CookiesRequest.CookiesOperation(3, useSession, true, true)
                        : new CookiesRequest.CookiesOperation(2, useSession, true, true);
                RequestManager.instance.enqueue(null, new CookiesRequest(appContext, utidQuery, operation));
                try {
                    // RequestFuture.get() is called without a timeout, so the thread waits until
                    // the cookie request delivers a result or an error. Any exception is
                    // swallowed, so a cookie failure does not fail the configuration parse.
                    utidQuery.get();
                }
                catch (Exception e) {
                    // ignored
                }
            }

            // This operation 2 request runs whenever a cookie decision URL is set, after the
            // optional request above.
            final RequestFuture<Boolean> cookiesQuery = RequestFuture.newFuture();
            RequestManager.instance.enqueue(null, new CookiesRequest(appContext, cookiesQuery, new CookiesRequest.CookiesOperation(2, useSession, true, true)));
            try {
                cookiesQuery.get();
            }
            catch (Exception e) {
                // ignored
            }
        }

        return instance;
    }

    @Override
    public Object getDebugInfo() {
        return null;
    }
}
