package app.config;

import android.content.Context;

import app.account.BaseModel;

/**
 * The service endpoints the app configuration points at. When a sign-in or sign-out moves the
 * session to a partner whose URLs differ from the saved ones, reset takes the session's URLs as
 * the saved ones and marks the configuration stale, so it is loaded again from the new endpoints.
 */
public class EndpointSettings {

    /**
     * @param reload load the configuration again at once instead of on its next use
     */
    public static void reset(Context context, Boolean reload) {
        final app.account.AppConfig config = BaseModel.loadInstance(app.account.AppConfig.class, false, context, null);
        config.playUrlSaved = config.playUrlCurrent;
        config.metadataUrlSaved = config.metadataUrlCurrent;
        config.authUrlSaved = config.authUrlCurrent;
        AppConfig.getInstance().configuration.invalidate(reload != null && reload);
    }
}
