/*
 * GoogleApi entry point for the Cast API with no options and default settings, built on one shared
 * Api descriptor that the static block assembles from a new client key and a CastClientBuilder.
 */
package app.cast;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

public final class CastApiClient extends GoogleApi<Api.ApiOptions.NoOptions> {

    public static final Api<Api.ApiOptions.NoOptions> API;

    public CastApiClient(Context context) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    static {
        // The static block runs before any constructor, so API is already set when it is passed to
        // super.
        Api.ClientKey clientKey = new Api.ClientKey<>();
        CastClientBuilder clientBuilder = new CastClientBuilder();
        API = new Api<>("CastApi.API", clientBuilder, clientKey);
    }
}
