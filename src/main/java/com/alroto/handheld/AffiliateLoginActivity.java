/*
 * Signs the user in through an affiliate and then finishes setting up the account. onCreate reads
 * the affiliateInit result and either loads its URL in a WebView or, for two affiliate ids, binds
 * a Custom Tabs service; a return from the browser comes in through onNewIntent, which refreshes
 * affiliateFinal. loadListener is a single observer for several ContentState loaders and chains
 * them by which loader reported. affiliateInitRetry leads to affiliateFinal, affiliateFinal to a
 * second request or a subscription refresh, userInfo to userAccess, and userAccess to success or
 * an alert. onPostCreate subscribes again after recreation and launches AccountSyncOperation,
 * whose steps come back through onChanged.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.AccountSyncOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.CustomTabsHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.GoogleAnalytics;

import app.account.Affiliate;
import app.account.UserAccess;
import app.account.UserActivation;
import app.analytics.AnalyticsHelper;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog2.AlertDialogFragment;
import app.dialog2.DrawableDialog;
import app.download.BaseDownloadManager;
import reporting.ErrorReporter;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.SslErrorWebViewClient;
import app.filterdrawer.ToolbarHelper;
import app.login.AffiliateTabsConnection;
import app.login.AffiliateWebClient;
import app.login.BaseStarzActivity;
import login.LoginTouchListener;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import app.tune.TuneEventHelper;
import app.ui.AffiliateAlertFragment;
import user.ActivationCodeRequest;
import user.UserAccountRequest;

import java.util.HashMap;
import java.util.Objects;

/**
 * Signs the user in with their affiliate.
 * <p/>
 * Most affiliates log in through a WebView; some are opened in Custom Tabs instead.
 */
public class AffiliateLoginActivity extends BaseStarzActivity
        implements Observer, DrawableDialog.DrawableDialogListener, AffiliateAlertFragment.DismissListener {
    /*.............................
   ............ Data ..............
   .............................*/

    public static final int DEFAULT_CODE;

    static {
        // Assigned in a static block, so DEFAULT_CODE is not a compile-time constant and is not
        // inlined into callers.
        DEFAULT_CODE = 0;
    }

    /*.............................
      ............ Instances .........
      .............................*/

    public WebView webView;
    public View waitLayout;
    /**
     * Non-null only between a successful bind and onDestroy; onDestroy uses it to decide whether
     * to unbind.
     */
    public CustomTabsServiceConnection serviceConnection;
    public CustomTabsClient customTabsClient;
    public CustomTabsSession customTabsSession;
    /**
     * Caches the Custom Tabs package; onCreate looks it up only while this is empty.
     */
    public String browserPackage;
    /**
     * Set only on the WebView path; provideListener reads its dialogCallback.
     */
    public SslErrorWebViewClient webClient;

    /**
     * Counts retries after affiliateFinal fails while authenticated; it is saved as "retryLink" so
     * it survives recreation.
     */
    public int retryCount = 0;

    /**
     * The base class's answer wins. Otherwise an AlertDialogFragment gets the web client's
     * dialogCallback if there is one, a DrawableDialog gets dialogListener, and anything else gets
     * the null result.
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        BaseMessageDialog.DismissListener result = super.provideListener(dialog);
        if (null != result) {
            return result;
        }
        if (dialog instanceof AlertDialogFragment && null != webClient) {
            if (null != webClient.dialogCallback) {
                return webClient.dialogCallback;
            }
        }
        if (dialog instanceof DrawableDialog) {
            return dialogListener;
        }
        return result;
    }

    public void onLoadError(VolleyError e) {
    }

    /**
     * Any DrawableDialog routed here returns RESULT_CANCELED to the caller when dismissed and
     * closes the activity.
     */
    public DrawableDialog.DrawableDialogListener dialogListener = new DrawableDialog.DrawableDialogListener() {
        // bump them back
        @Override
        public void onDismissed(DrawableDialog dialog) {
            AffiliateLoginActivity.this.setResult(RESULT_CANCELED);
            AffiliateLoginActivity.this.finish();
        }
    };

    /**
     * One observer serves several loaders and tells them apart by comparing event.loader with each
     * cache by identity, so it must be the observer passed to every subscribe and refresh. Inside
     * it, this is the observer itself, so refresh(this, ...) keeps sending results back here.
     */
    public Observer<ContentState.Result> loadListener = new Observer() {
        @Override
        public void onChanged(Object a_event) {
            ContentState.Result event = (ContentState.Result) a_event;
            Objects.toString(event);
            VolleyError error = event.error;
            if (event.isSuccess()) {
                ContentState source = event.loader;
                // Removes the observer first so a later update of the same loader cannot show a
                // second alert or finish twice.
                if (source == UserCache.getInstance().userAccess) {
                    source.removeObserver(this);
                    UserAccess userAccess = UserCache.getInstance().userAccess.getData();
                    // A result other than "None" (in any case) means the affiliate alert is
                    // needed; a null result or "None" counts as success.
                    if (null != userAccess.result && !userAccess.result.equalsIgnoreCase("None")) {
                        // if we already have a dialog displayed, skip additional dialogs
                        if (!(AppUtils.findFragment(AffiliateLoginActivity.this) instanceof AffiliateAlertFragment)) {
                            // Hides the wait screen so the alert is not shown over it.
                            waitLayout.setVisibility(View.GONE);
                            AffiliateAlertFragment alert = new AffiliateAlertFragment();
                            Bundle args = new Bundle();
                            args.putString("mvpd.friendly.name", userAccess.getMvpdOrIspId());
                            args.putParcelable("affiliate.alert.fragment.message", userAccess.message);
                            alert.showIfNeeded(AffiliateLoginActivity.this, args);
                        }
                    } else {  // user access is pass onto following flows

                        // Reports success before finishing with RESULT_OK; onLoginSuccess reads
                        // the userAccess data that has just loaded.
                        onLoginSuccess();

                        AffiliateLoginActivity.this.setResult(RESULT_OK);
                        AffiliateLoginActivity.this.finish();
                    }
                } else if (source == UserCache.getInstance().userInfo) {
                    // Once userInfo has loaded, the same observer moves on to requesting
                    // userAccess.
                    source.removeObserver(this);
                    // refresh the userAccess
                    UserCache.getInstance().userAccess.refresh(
                            this, AffiliateLoginActivity.this, true);

                    // Downloads are cleared only when the download manager exists and AuthManager
                    // reports a user change; the delete event is sent before the deletion is
                    // scheduled.
                    if (BaseDownloadManager.instance != null &&
                            AuthManager.getInstance().isUserChanged(getApplicationContext())) {
                        // clear out anything from the previous user
                        FirebaseTracker.getInstance().sendDownloadDeletedEvent(null, false,
                                FirebaseProperty.delete_reason_login_change.getTag());
                        BaseDownloadManager.instance.scheduleDeletion(null);
                    } else {
                        Objects.toString(BaseDownloadManager.instance);
                        AuthManager.getInstance().isUserChanged(getApplicationContext());
                    }
                } else if (source == AuthManager.getInstance().affiliateFinal) {
                    // this should be the most likely result
                    UserActivation userFinal = AuthManager.getInstance().affiliateFinal.getData();
                    Objects.toString(source);
                    userFinal.isAuthenticated();
                    userFinal.isRegistered();

                    // If authenticated, affiliateFinal is requested again through this
                    // listener. If only registered, it subscribes and refreshes instead.
                    if (userFinal.isAuthenticated()) {
                        ContentState<UserActivation, ActivationCodeRequest> cache = AuthManager.getInstance().affiliateFinal;
                        cache.refresh(loadListener, AffiliateLoginActivity.this, true);
                    } else if (userFinal.isRegistered()) {
                        // Here this is loadListener, so results from the subscription refresh come
                        // back to it.
                        AuthManager.getInstance().subscribeAndRefresh(this, AffiliateLoginActivity.this, true);
                    } else {
                        // Neither authenticated nor registered: the case is reported as unexpected
                        // and the activity ends cancelled.
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(
                                "AffiliateLoginActivity",
                                "UNEXPECTED BEHAVIOR Callback loadListener.onRequestDoneUi from affiliateFinal with Status Neither Authenticated NOR Linked " + userFinal));
                        AffiliateLoginActivity.this.setResult(RESULT_CANCELED);
                        AffiliateLoginActivity.this.finish();
                    }
                } else if (source == AuthManager.getInstance().affiliateInitRetry) {
                    // now try affiliateFinal
                    ContentState<UserActivation, ActivationCodeRequest> cache = AuthManager.getInstance().affiliateFinal;
                    // A successful retry of the initial call moves straight on to affiliateFinal.
                    cache.refresh(loadListener, AffiliateLoginActivity.this, true);
                }
            } else if (event.isFailed()) {
                ContentState source = event.loader;
                if (source == AuthManager.getInstance().affiliateFinal) {
                    UserActivation userFinal = AuthManager.getInstance().affiliateFinal.getData();
                    Objects.toString(source);
                    userFinal.isAuthenticated();
                    userFinal.isRegistered();
                    if (userFinal.isAuthenticated()) {
                        // Post-increment means counts 0, 1 and 2 retry, giving three retries 250
                        // ms apart. The fourth failure, with the count at 3, shows the
                        // unauthorized dialog.
                        if (retryCount++ < 3) {
                            // try again
                            Runnable work = new AffiliateLoginRunnable(AffiliateLoginActivity.this);
                            AppUtils.runOnMainThreadDelayed(work, 250, false);
                            return;
                        }
                        showUnauthorized(AffiliateLoginActivity.this);
                        return;
                    }
                } else if (source == AuthManager.getInstance().affiliateInitRetry) {
                    // A failed affiliateInitRetry goes to onLoadError instead of the unauthorized
                    // dialog.
                    onLoadError(error);
                    return;
                }
                // Reached by any other failed loader, and by affiliateFinal failing while not
                // authenticated.
                showUnauthorized(AffiliateLoginActivity.this);
            }
        }
    };

    /**
     * Hides the wait screen and builds the message from the affiliate's display name and the app
     * name. It records the login failure in analytics before showing the error dialog.
     */
    public static void showUnauthorized(final AffiliateLoginActivity activity) {
        String title = activity.getString(R.string.unauthorized);

        activity.waitLayout.setVisibility(View.GONE);
        // Lower-cased generic name used when no affiliate is known.
        String affiliateName = activity.getString(R.string.your_affiliate).toLowerCase();
        String message =
                activity.getString(R.string.it_looks_like_your_account_is_not_setup_to_watch_brand,
                        (activity.getAffiliate() != null
                                ? activity.getAffiliate().displayName
                                : affiliateName),
                        activity.getString(com.leanplum.fcm.R.string.app_name));

        // tell the user they are not authorized
        AnalyticsHelper.getInstance().sendLoginFailEvent(message);
        DrawableDialog.showError(title, message,
                activity);
    }

    /**
     * For navigation states 3, 4 and 6, while the activity is not finishing, it starts this
     * activity again. CLEAR_TOP with SINGLE_TOP brings the existing instance forward and hands it
     * the intent through onNewIntent instead of creating a new one.
     */
    public CustomTabsCallback customTabsCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int newState, Bundle extras) {
            if (!AffiliateLoginActivity.this.isFinishing() && (newState == 3 ||
                    newState == 6 ||
                    newState == 4)) {
                Intent intent = new Intent(AffiliateLoginActivity.this, AffiliateLoginActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                AffiliateLoginActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Only the dialog tagged "AffiliateLoginActivity.ERROR.CHROME" (compared ignoring case) closes
     * the activity; other DrawableDialogs are ignored here.
     */
    @Override
    public void onDismissed(DrawableDialog baseMessageDialog) {
        // when the Chrome error dialog is dismissed, finish this activity
        String tag = ((DrawableDialog) baseMessageDialog).getTag();
        if ("AffiliateLoginActivity.ERROR.CHROME".equalsIgnoreCase(tag)) {
            finish();
        }
    }

    /**
     * The title is the affiliate's display name, or null when affiliateInit holds no affiliate.
     */
    @Override
    public ToolbarHelper createDialogHelper() {
        Affiliate aff = getAffiliate();
        ToolbarHelper result = new ToolbarHelper(this, true);
        result.title = aff == null ? null : aff.displayName;
        return result;
    }

    /**
     * The no-argument dismiss callback resumes the login: it shows the wait screen and launches
     * AccountSyncOperation with the saved login email, which is null when none is stored. The
     * outcome arrives through onChanged.
     */
    @Override
    public void onDismissed() {
        // show the wait screen
        waitLayout.setVisibility(View.VISIBLE);
        int version = AbTestManager.abVersion;
        // continue the login flow by asking for the account profile
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = prefs.getString("com.alroto.androidtv.flow.login.email", null);
        UserAccountRequest.AccountParams params = new UserAccountRequest.AccountParams(1, email, null, null, null, null);
        OperationViewModel.launchWithParam(this, this, AccountSyncOperation.class, params);
    }

    /**
     * Resume the Activation operation now that the correct login state is determined.
     */
    @Override
    public void onChanged(Object o) {
        // The operation reports OperationStateItems; the owner holds the state items, which are
        // compared by identity.
        OperationViewModel.OperationStateItem item = (OperationViewModel.OperationStateItem) o;
        item.owner.owner.logState("AffiliateLoginActivity", "onOperationStep");
        // check the login result
        if (item == item.owner.success) {
            // Success reports the login, then falls through to the TRUE transition below.
            onLoginSuccess();
        } else if (item == item.owner.errorPrompt) {
            // then keep the dialog
            item.owner.transition(Boolean.FALSE, null, this, false);
            // Returning here keeps the TRUE transition below from also running.
            return;
        } else if (item == item.owner.idle) {
            // then end the flow
            setResult(RESULT_OK);
            // Idle finishes with RESULT_OK yet still reaches the TRUE transition below, as does
            // any state not listed.
            finish();
        }
        item.owner.transition(Boolean.TRUE, null, this, false);
    }

    /**
     * Called from both the userAccess branch and the operation's success state, so each path sends
     * the same set of login-success events.
     */
    public final void onLoginSuccess() {
        BaseEventStream.getInstance().sendLoggedInEvent(false);

        // Needs loaded user access. Its MVPD or ISP id goes to the reporters that take one.
        String source_mvpd = UserCache.getInstance().userAccess.getData().getMvpdOrIspId();
        FirebaseTracker.getInstance()
                .sendStarzAppLoginSuccessEvent();
        FirebaseTracker.getInstance()
                .sendLoginSuccessEvent();
        TuneEventHelper.getInstance().sendLoginSuccessEvent(source_mvpd);
        AppsFlyerTracker.getInstance().sendLoginSuccessEvent(source_mvpd);
        GoogleAnalytics.getInstance().sendLoginSuccessEvent();
        // The AppsFlyer user id is set only when an account name is known.
        if (UserCache.getInstance().getAccountName() != null)
            AppsFlyerReporting.getInstance().setUserID();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.affiliate_login);

        webView = findViewById(R.id.webview_login);
        waitLayout = findViewById(R.id.wait_layout);

        UserActivation pkg = AuthManager.getInstance().affiliateInit.getData();

        if (pkg != null && pkg.affiliate != null) {
            // When recreated with authentication already in place, the page is not reloaded;
            // refreshing userAccess through loadListener resumes the flow.
            if (savedInstanceState != null && AuthManager.getInstance().isAuthenticated()) {
                UserCache.getInstance().userAccess.refresh(loadListener, this, true);
                return;
            }
            // Ids are compared ignoring case; these two use Custom Tabs and all others use the
            // WebView.
            if (pkg.affiliate.id.equalsIgnoreCase("GoogleFiber") || pkg.affiliate.id.equalsIgnoreCase("YouTubeTV")) {
                // bind to the Custom Tabs service
                CustomTabsHelper.prepare(getApplicationContext());
                // Binds only while no client exists and a Custom Tabs package is known. The
                // looked-up package is kept in browserPackage.
                if (customTabsClient == null && (!TextUtils.isEmpty(browserPackage) ||
                        (browserPackage = CustomTabsHelper.findPackageName(this)) != null)) {

                    // The connection is given this activity and bound against browserPackage.
                    serviceConnection = new AffiliateTabsConnection(this);
                    boolean bound = CustomTabsClient.bindCustomTabsService(
                            this, browserPackage, serviceConnection);

                    // On failure serviceConnection is cleared, so onDestroy does not unbind a service
                    // that was never bound.
                    if (!bound) {
                        // clean up
                        serviceConnection = null;
                    }
                }
            } else {
                String uri = pkg.url;
                // Removes the slash directly after "android.app" at every occurrence;
                // "android.app/?a=1" becomes "android.app?a=1".
                uri = uri.replace("android.app/", "android.app");
                // Without a webview view nothing is loaded, but the activity stays open.
                if (null != webView) {
                    webView.requestFocus(View.FOCUS_DOWN);
                    webView.setOnTouchListener(new LoginTouchListener(this));
                    webClient = new AffiliateWebClient(this, R.string.there_appears_to_be_a_problem_with_the_login_page);
                    webView.setWebViewClient(webClient);
                    CookieSyncManager.createInstance(this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Clears all WebView cookies before the load, so cookies from an earlier
                    // session are not sent.
                    cookieManager.removeAllCookie();

                    WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    // The login page may run JavaScript and open windows without a user gesture.
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

                    // forward the local IP address
                    HashMap<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("X-Forwarded-For", AppUtils.getLocalIpAddress());

                    // Now load the page
                    webView.loadUrl(uri, extraHeaders);
                    webView.setVisibility(View.VISIBLE);
                }
            }
            // Return so the finish below runs only when affiliateInit has no data or no affiliate.
            return;
        }
        finish();
    }

    /**
     * Unbinds only when a bind succeeded, and clears the client and session with it, before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
            customTabsClient = null;
            customTabsSession = null;
        }
        super.onDestroy();
    }

    /**
     * The relaunch from customTabsCallback arrives here when this instance is reused; results of
     * the refresh go to loadListener.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // show the wait screen
        waitLayout.setVisibility(View.VISIBLE);
        // continue the login flow
        AuthManager.getInstance().affiliateFinal.refresh(loadListener, this, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home calls onBackPressed, so the up button behaves exactly like back.
            case android.R.id.home:
                // close this activity
                this.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every creation, including after rotation. It restores retryCount and subscribes
     * loadListener to affiliateFinal and userInfo, so results of requests started before
     * recreation still arrive. It then picks the next step from the affiliateInit data and the
     * AuthManager state, and always ends by launching AccountSyncOperation.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        UserActivation pkg = AuthManager.getInstance().affiliateInit.getData();
        // Keeps the current value when nothing was saved.
        retryCount = savedInstanceState != null ? savedInstanceState.getInt("retryLink", retryCount) : retryCount;

        // rotation may have happened
        AuthManager.getInstance().affiliateFinal.subscribe(this, loadListener);
        UserCache.getInstance().userInfo.subscribe(this, loadListener);

        // activation request may be underway OR it may be sitting ready for us
        if (pkg.isAuthenticated()) {
            // With an authenticated affiliateInit, the wait screen shows and then: if already
            // signed in, userInfo is refreshed; if registered, the subscription is refreshed;
            // otherwise affiliateFinal is retried, but only when it is not already loading, so no
            // duplicate request is made.
            waitLayout.setVisibility(View.VISIBLE);

            // figure out what to do
            if (AuthManager.getInstance().isAuthenticated()) {
                // refreshes the user.
                UserCache.getInstance().userInfo.refresh(loadListener, this, false);
            } else if (pkg.isRegistered()) {
                // relaunch the subscribe now that it's valid
                AuthManager.getInstance().subscribeAndRefresh(loadListener, this, true);
            } else if (!AuthManager.getInstance().affiliateFinal.isLoading()) {
                // can't do anything else but retry the auth request
                AuthManager.getInstance().affiliateFinal.refresh(
                        loadListener, this, true);
            }
        } else if (AuthManager.getInstance().affiliateFinal.isLoading()) {
            // should be coming
            waitLayout.setVisibility(View.VISIBLE);
        }

        // start the operation, should relaunch if possible
        OperationViewModel.launch(
                this, this,
                AccountSyncOperation.class);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under "retryLink", the key onPostCreate reads back.
        savedInstanceState.putInt("retryLink", retryCount);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Requires affiliateInit to hold data; the affiliate inside it may be null.
     */
    private Affiliate getAffiliate() {
        return AuthManager.getInstance().affiliateInit.getData().affiliate;
    }
}
