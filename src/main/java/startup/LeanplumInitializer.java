/*
 * When startup completes, tracking is started first. The Leanplum SDK is then configured unless
 * the app is limited to the home screen with ad cookies refused. That setup sets the device id,
 * production credentials, the account name as user id when signed in, and forces a content update.
 * Last, a WebView is built and the impressum URL loaded, with any exception reported instead of
 * thrown.
 */
package startup;

import android.webkit.WebView;

import com.leanplum.Leanplum;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.StarzApplication;
import com.alroto.handheld.reporting.TuneReporting;

import app.config.AppConfig;
import app.config.AppSessionManager;
import app.config.AuthManager;
import app.config.UserCache;
import app.dialog2.WebDialog;
import reporting.ErrorReporter;
import app.tune.TuneEventHelper;

public class LeanplumInitializer extends AppSessionManager {
  @Override
  public Class<? extends TuneEventHelper> getInitializerClass() {
    return TuneReporting.class;
  }

  /**
   * Nothing happens when the session is ready; all work waits for onStartupComplete.
   */
  @Override
  public void onSessionReady() {
  }

  @Override
  public void onStartupComplete() {
    StarzApplication.initTracking(AppUtils.appContext);

    // The SDK block runs if the app is not home-screen-only, or if the Ads cookie category was
    // accepted anyway.
    if (!AppConfig.getInstance().isOnlyHomescreen() || app.account.AppConfig.CookiesCategory.Ads.accepted) {
      Leanplum.setDeviceId(AppConfig.getInstance().deviceId.getData().getDeviceId(AppUtils.appContext));
      //#region code for setting leanplum apps
      app.account.AppConfig config = AppConfig.getInstance().configuration.getData();

      // With no configuration, both checks below are false and production mode is left unset.
      boolean hasConfig = config != null;
      String id = hasConfig ? config.leanplumAppId : null;
      Boolean appIsValid = hasConfig && id != null && id.contains("app_");
      String key = hasConfig ? config.leanplumClientKey : null;
      Boolean keyIsValid = hasConfig && key != null && key.contains("prod_");

      // Production mode is set only when the app id contains "app_" and the client key contains
      // "prod_". If either test fails, neither credential is applied.
      if (appIsValid && keyIsValid) {
        Leanplum.setAppIdForProductionMode(appIsValid ? config.leanplumAppId : null, keyIsValid ? config.leanplumClientKey : null);
      }

      // set the user if authenticated
      if (AuthManager.getInstance().isAuthenticated()) {
        Leanplum.setUserId(UserCache.getInstance().getAccountName());
      }
      Leanplum.forceContentUpdate();
    }

    // load a web view up front; a failure is reported rather than thrown
    try {
      // This runs whether or not the SDK block ran.
      WebDialog.configureAndLoad(new WebView(AppUtils.appContext), AppUtils.appContext, AppConfig.getInstance().getImpressumUrl());
    }
    catch(Exception e){
      ErrorReporter.getInstance().report(new L.UnExpectedBehavior("i", "WebDialog/WebView SYSTEM CRASH", e));
    }
  }
}
