/*
 * Sets up the app's shared services at startup and routes incoming deep links. initServices
 * installs process-wide singletons and static settings that other code reads later: session
 * manager, content loaders, image helper, auth flow settings, analytics trackers, push messaging
 * and card provider. It throws if a card provider is already set, so a second call in one process
 * fails. handleDeepLink checks that the app is valid, resolves a host activity, then dispatches on
 * the link type's ordinal to the auth flow or to the landing, detail, profile or misc screens,
 * sending open and entry analytics. Activity tracking goes through a tracker holder, which
 * deep-link routing reads to find the resumed activity.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.BaseApplication;
import com.alroto.android.starzcommon.EventTracker;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.FabricReporting;
import com.alroto.handheld.reporting.Facebook;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.reporting.TuneReporting;
import com.alroto.handheld.util.FirebaseABTest;

import java.util.Objects;
import java.util.regex.Pattern;

import app.account.CatalogContent;
import app.account.UserInfo;
import app.analytics.AnalyticsHelper;
import app.cards.CardPresenter;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.filterdrawer.CardImageSizing;
import app.login.BaseStarzActivity;
import app.login.PushCustomizer;
import app.login.StartResponseHandler;
import app.norvefen.catalog.AccountType;
import app.norvefen.catalog.ContentType;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.ui.MainBottomNavController;
import reporting.ErrorReporter;
import fabric.BaseReporting;
import facebook.FacebookAnalytics;
import startup.ReportingHooks;
import provider.CardDataProvider;
import session.DefaultSessionManager;
import session.SessionManager;
import androidx.core.app.ActivityOptionsCompat;

/**
 * Implements the shared application interfaces. The tracker methods forward to delegate, the class
 * getters name the concrete player, cast, splash, home and offline activities, and the key getters
 * choose values by form factor.
 */
public class StarzApplication extends BaseApplication implements AppUtils.TrackerHost, com.alroto.android.starzcommon.CommonApp, EventTracker, EventTracker.EventBuilder {
    public static final int DEFAULT_INT;

    /**
     * Holds the activity tracker. ensureTracker and getTracker forward here, and handleDeepLink
     * reads its resumed flag and current activity.
     */
    public final AppUtils.TrackerHost delegate = new AppUtils.ActivityTrackerHolder();

    static {
        DEFAULT_INT = 0;
    }

    /**
     * Ensures SessionManager.instance is set. An existing manager is kept as is, and a
     * DefaultSessionManager is created only when none exists, so repeated calls never replace an
     * installed manager.
     */
    public static void initTracking(Context context) {
        Objects.toString(SessionManager.instance);
        SessionManager manager;
        if (SessionManager.instance != null) {
            if (!AuthManager.getInstance().isAuthenticated() && AppUtils.isNetworkConnected()) {
                AppUtils.isOfflineMode();
            }
            manager = SessionManager.instance;
        } else {
            manager = new DefaultSessionManager();
        }
        SessionManager.instance = manager;
    }

    /**
     * Returns exactly AppUtils.isInvalidApp(), after AppUtils.initialize has run. On true it has
     * already relaunched the splash (not in online mode) and, for a FragmentActivity, removed all
     * its fragments. Callers must stop their own setup on true.
     */
    public static boolean redirectIfInvalidApp(Context context) {
        // Runs on every call, including calls from activities, and always before the validity
        // check.
        AppUtils.initialize(context);
        if (context instanceof Activity) {
            ((Activity) context).isTaskRoot();
        }
        if (!AppUtils.isInvalidApp()) {
            Objects.toString(context);
            return false;
        }
        Objects.toString(context);
        SplashActivity.launchSplash(context, false);
        if (context instanceof FragmentActivity) {
            // The tag names the caller's class; for example, a call from WebViewActivity gives
            // "isInvalidApp.WebViewActivity".
            AppUtils.removeAllFragments((FragmentActivity) context,
                    new StringBuilder("isInvalidApp.").append(context.getClass().getSimpleName())
                            .toString());
        }
        return true;
    }

    @Override
    public boolean ensureTracker() {
        return delegate.ensureTracker();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Starts the player activity with the item and playback options as extras. A request code of
     * zero or less starts it without a result; a positive code uses startActivityForResult, so the
     * caller's onActivityResult sees the player close. Both paths use the fade-in/fade-out
     * animation.
     */
    @Override
    public void openVideoPlayer(Activity act, String opener, CatalogContent item, CatalogContent parent, boolean startCasting,
                                boolean startCasted, boolean isDownload, boolean appStart, boolean showRoll, int curRoll, IntegrationActivity.CampaignData link) {
        int requestCode = RequestCodes.of(1);
        Intent intent = new Intent(act, AVideoPlayer.class);

        // On API 26 and up, an existing player instance is moved to the front instead of being
        // recreated. Older versions clear the activities above an existing instance and deliver
        // this intent to it as a new intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", item);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener", opener);
        if (parent != null) {
            intent.putExtra("MIV_parent", parent);
        }
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.isCast", startCasting);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.fromCast", startCasted);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll", showRoll);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.opener.roll.count", curRoll);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.downloaded", isDownload);
        intent.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.forceRestart", appStart);
        intent.putExtra("IntegrationActivity.link", link);
        ActivityOptionsCompat animOptions = ActivityOptionsCompat.makeCustomAnimation(act, R.anim.frag_fade_in, R.anim.frag_fade_out);
        Objects.toString(act);
        Objects.toString(item);
        Objects.toString(parent);
        AppUtils.describeIntent(intent);
          if (requestCode <= 0) {
            act.startActivity(intent, animOptions.toBundle());
        } else {
            act.startActivityForResult(intent, requestCode, animOptions.toBundle());
        }
    }

    /**
     * Returns true once the link has been acted on or rejected. Returns false when it was not
     * routed: at app start (the splash is relaunched instead), when the app is invalid, when no
     * activity can host it, or while the GDPR screen should show. Because of the short-circuit,
     * redirectIfInvalidApp is only consulted when appStart is false.
     */
    @Override
    public boolean handleDeepLink(IntegrationActivity.CampaignData link, boolean appStart) {
        Objects.toString(link);
        if (!appStart && !redirectIfInvalidApp(this)) {
            FragmentActivity activity;
            try {
                // If resolution throws ActivityNotFoundException, the splash is launched and the
                // link is reported as not handled.
                activity = IntegrationActivity.resolveActivity(appStart, link, this);
            } catch (ActivityNotFoundException e) {
                SplashActivity.launchSplash(this, false);
                return false;
            }
            // While AppConfig says the GDPR screen should show, no routing or analytics happen.
            if (AppConfig.getInstance().shouldShowGdpr(this)) {
                return false;
            }
            // The current activity is taken only while the tracker reports one as resumed;
            // otherwise it stays null. The navigator prefers the resolved activity, falls back to
            // the current one, and stays null when neither is a BaseStarzActivity.
            AppUtils.ActivityTracker top = getTracker();
            Activity current;
            if (!top.resumed) {
                current = null;
            } else {
                current = top.currentActivity.get();
            }
            MainBottomNavController navController = ((activity instanceof BaseStarzActivity) ? ((BaseStarzActivity) activity).navigator : null);
            if (navController == null
                    && (current instanceof BaseStarzActivity)) {
                navController = ((BaseStarzActivity) current).navigator;
            }

            Objects.toString(link);
            activity.toString();
            Objects.toString(current);
            Objects.toString(navController);

            // link types are matched by their ordinal
            switch (link.type.ordinal()) {
                // A link with an error returns true at once with no events. An invalid link sends
                // only the open event, then returns true. Both skip the entry event at the end. A
                // valid type-1 link falls through into the auth group below.
                case 1:
                    if (link.error != null) {
                        link.toString();
                        return true;
                    }
                    if (!IntegrationActivity.isLinkValid(link, this)) {
                        link.toString();
                        AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                        return true;
                    }
                case 0:
                case 2:
                case 3:
                    {
                        Pattern pattern = AuthFlowLauncher.VALIDATION_PATTERN;
                        // Type 0 starts auth flow 1 with terms and privacy forced on, and types 1
                        // and 2 start flow 2, each only when signed out. Type 3 starts flow 4 only
                        // when already signed in. In every other state nothing opens, but the open
                        // event is still sent.
                        int ordinal = link.type.ordinal();
                        if (ordinal != 0) {
                            if (ordinal != 1 && ordinal != 2) {
                                if (ordinal == 3 && AuthManager.getInstance().isAuthenticated()) {
                                    AuthFlowLauncher.startFlowWithLink(activity, 4, false, false, link, null);
                                }
                            } else if (!AuthManager.getInstance().isAuthenticated()) {
                                AuthFlowLauncher.startFlowWithLink(activity, 2, false, false, link, null);
                            }
                        } else if (!AuthManager.getInstance().isAuthenticated()) {
                            Bundle authArgs = new Bundle();
                            authArgs.putBoolean("com.alroto.android.auth.Activity.ForceShowTermsNPrivacy", true);
                            AuthFlowLauncher.startFlowWithLink(activity, 1, false, false, link, authArgs);
                        }
                        AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                        break;
                    }
                // For type 4, an error or an invalid link returns true with no events. A valid
                // link opens the landing screen carrying the link, reusing an existing landing
                // instance by clearing the activities above it.
                case 4:
                    {
                        if (link.error != null) {
                            link.toString();
                            return true;
                        }
                        if (IntegrationActivity.isLinkValid(link, this)) {
                            int landingFlag = LandingActivity.defaultFlag;
                            Intent i = new Intent(activity, LandingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("IntegrationActivity.link", link);
                            activity.startActivity(i);
                            AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                            break;
                        }
                        link.toString();
                        return true;
                    }
                // Types 9, 17 and 18 get the same error and validity checks as type 1, then fall
                // through to the landing launch shared with the types below. Types 5 to 8, 11 to
                // 13 and 15 skip those checks.
                case 9:
                case 17:
                case 18:
                    if (link.error != null) {
                        link.toString();
                        return true;
                    }
                    if (!IntegrationActivity.isLinkValid(link, this)) {
                        link.toString();
                        AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                        return true;
                    }
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                case 13:
                case 15:
                    {
                        int landingFlag = LandingActivity.defaultFlag;
                        Intent i = new Intent(activity, LandingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("IntegrationActivity.link", link);
                        activity.startActivity(i);
                        AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                        break;
                    }
                // Type 10 opens misc screen 106 only for a cached user whose subscription type is
                // OTT. With no cached user, or any other type, nothing opens, but the open event
                // is sent either way.
                case 10:
                    {
                        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
                        if (userInfo != null && userInfo.subscriptionType == AccountType.OTT) {
                            MiscActivity.launch(106, null, activity);
                        } else {
                            link.toString();
                        }
                        AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                        break;
                    }
                // Type 14 opens the profile screen only when signed in. It launches from the
                // navigator's activity when there is a navigator, else from the application
                // context.
                case 14:
                    if (AuthManager.getInstance().isAuthenticated()) {
                        ProfileActivity.launch(navController != null ? navController.activity : this, 7, navController, null, false, 131072);
                    }
                    AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, null);
                    break;
                // For type 16, after the error and validity checks, a valid link with no content
                // breaks out with only the entry event. Otherwise the detail screen opens for the
                // item or for its parent.
                case 16:
                    {
                        if (link.error != null) {
                            link.toString();
                            return true;
                        }
                        if (IntegrationActivity.isLinkValid(link, this)) {
                            CatalogContent item = link.getContent();
                            if (item != null) {
                                FragmentActivity launchActivity = IntegrationActivity.resolveActivity(null, link, this);
                                Bundle homeArgs = new Bundle();
                                CatalogContent parent = link.getParent();
                                ContentType itemType = item.contentType;
                                // The item itself is shown when it is a movie, a series of either
                                // kind or an episode, or when it has no parent; any other type is
                                // shown through its parent. For example, an episode with a series
                                // parent shows the episode, while another type with a movie parent
                                // shows the movie.
                                boolean useItem = itemType == ContentType.Movie
                                        || itemType == ContentType.SeriesSeasoned
                                        || itemType == ContentType.Series
                                        || itemType == ContentType.Episode
                                        || parent == null;

                                ContentType iconType = useItem ? itemType : parent.contentType;
                                // The home tab behind the detail screen is movies only when the
                                // shown type is Movie. Every other type, episodes and series
                                // included, selects series.
                                homeArgs.putInt("selected_item_id",
                                        iconType == ContentType.Movie ? R.id.action_movies
                                                : R.id.action_series);
                                ContentDetailActivity.launchContentDetail(useItem ? item : parent, launchActivity, link, "handleIntegrationLink-" + link, homeArgs);
                                // Unlike the other branches, the open event carries the linked
                                // item rather than null, even when the parent is shown.
                                AnalyticsHelper.getInstance().sendDeepLinkOpenEvent(link, item);
                                break;
                            }
                            link.toString();
                            break;
                        }
                        link.toString();
                        return true;
                    }
                // Unlisted ordinals leave the switch without routing, so they still get the entry
                // event and return true.
                default:
                    break;
            }
            // Reached only through break; each early return above skips the entry event.
            EventStream.getInstance().sendEnteredFromDeeplinkEvent(link.type.name(), link.campaign, link.source);
            return true;
        }
        // At app start the link is not routed here: the splash relaunches and false is returned.
        // An invalid app also ends here with false, its splash already launched by
        // redirectIfInvalidApp.
        if (appStart) {
            SplashActivity.launchSplash(this, false); // relaunch splash activity
        }
        return false;
    }

    @Override
    public Class<? extends Activity> getVideoPlayerClass() {
        return AVideoPlayer.class;
    }

    @Override
    public AppUtils.ActivityTracker getTracker() {
        return delegate.getTracker();
    }

    /**
     * The key and the token are both chosen by the tablet flag in the resources, so tablets and
     * phones report under separate values.
     */
    @Override
    public String getAnalyticsKey(){
        return AppUtils.hasTabletFlag(getResources()) ? "TABLET_ANALYTICS_KEY_PLACEHOLDER" : "PHONE_ANALYTICS_KEY_PLACEHOLDER";
    }

    @Override
    public String getAnalyticsToken(){
        return AppUtils.hasTabletFlag(getResources()) ? "TABLET_ANALYTICS_TOKEN_PLACEHOLDER" : "PHONE_ANALYTICS_TOKEN_PLACEHOLDER";
    }

    @Override
    public Class<? extends Activity> getCastActivityClass() {
        return CastExpandedActivity.class;
    }

    @Override
    public Class<? extends Activity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    public Class<? extends Activity> getHomeActivityClass() {
        return LandingActivity.class;
    }

    public Class<? extends Activity> getOfflineActivityClass() {
        return OfflineActivity.class;
    }

    /** The API key and secret that sign requests are the per-form-factor key and token above. */
    public String getApiKey() {
        return getAnalyticsKey();
    }

    public String getApiSecret() {
        return getAnalyticsToken();
    }

    /**
     * Always returns true; isOnline is passed through as the splash's online-mode argument.
     */
    @Override
    public boolean openSplash(boolean isOnline) {
        if (isOnline) {
            SplashActivity.launchSplash(this, true);
        } else {
            SplashActivity.launchSplash(this, false);
        }
        return true;
    }

    /**
     * Returns SplashActivity's static offlineMode, not a value held here.
     */
    @Override
    public boolean getSplashFlag() {
        return SplashActivity.offlineMode;
    }

    /**
     * Non-player activities are locked to portrait on phones and left unspecified on tablets, so
     * only tablets and the player can rotate. Any exception from the orientation request is
     * reported and swallowed, so activity creation continues.
     */
    @Override
    public void onHostActivityCreated(Activity a) {
        if (a.isTaskRoot()) {
            a.toString();
        }
        if (!(a instanceof AVideoPlayer)) { // portrait for most pages
            try {
                if (AppUtils.isTabletDevice(a)) {
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("StarzApplication", "onActivityCreated " + a, e));
            }
        }
    }

    /**
     * Device info is gathered before the base onCreate, and AppUtils is initialized after it.
     */
    @Override
    public void onCreate() {
        AppUtils.getDeviceInfo();
        super.onCreate();
        AppUtils.initialize(this);
    }

    /**
     * Installs process-wide singletons and static settings, where later steps read what earlier
     * ones set. For example, loader registration reads ContentLoaders.instance, so the hooks
     * object must be assigned first.
     */
    @Override
    public void initServices() {
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        // Runs only when a debug settings manager exists: the proxy saved in preferences is
        // applied and shown with the environment in a toast.
        if (debugSettings != null) {
            String proxy = debugSettings.applyProxyFromPrefs();
            DebugSettingsManager.instance.showEnvironmentToast(this, proxy);
        }
        boolean debug = AppUtils.isDebug;
        initTracking(this);

        ContentLoaders.instance = new ReportingHooks();
        UserCache.getInstance().registerLoader(ContentLoaders.instance.homeRecommenderLoader);
        UserCache.getInstance().registerLoader(ContentLoaders.instance.userRecommendationLoader);
        UserCache.getInstance().registerLoader(ContentLoaders.instance.screenSaverLoader);

        int imageHelperFlag = CardImageSizing.defaultFlags;
        // An image helper installed earlier is kept. Otherwise CardImageSizing is built through
        // its no-argument constructor, and any reflection failure or failed cast aborts startup
        // with a RuntimeException.
        if (ImageHelper.getInstance() == null) {
            try {
                ImageHelper.instance = (ImageHelper) CardImageSizing.class
                        .getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("DEV ERROR", e);
            }
        }

        // These are static settings read by AuthFlowLauncher: its request code, the activity class
        // it opens, and the enabled flag.
        AuthFlowLauncher.requestCode = RequestCodes.of(2);
        AuthFlowLauncher.authActivityClass = AuthenticationActivity.class;
        AuthFlowLauncher.flowEnabled = true;
        FacebookAnalytics.initialize(this, Facebook.class);
        // The stored device id is read here; it is null until the first device-id load.
        TuneEventHelper.initialize(this, TuneReporting.class, AppConfig.getInstance().deviceId.getData().getDeviceId(this));
        FirebaseTracker.initialize(this, Firebase.class);
        AppsFlyerTracker.initialize(this, AppsFlyerReporting.class);
        BaseEventStream.initialize(this, EventStream.class);

        // SubscriptionViewModel reads these two static request codes, taken from RequestCodes for
        // 10 and 14.
        int openPlatformRequestCode = RequestCodes.of(10);
        int signInRequestCode = RequestCodes.of(14);
        SubscriptionViewModel.openPlatformRequestCode = openPlatformRequestCode;
        SubscriptionViewModel.signInRequestCode = signInRequestCode;

        // Push messaging is set up unless the app is limited to the home screen and the ads cookie
        // category is not accepted; either condition alone enables it.
        if (!AppConfig.getInstance().isOnlyHomescreen() || app.account.AppConfig.CookiesCategory.Ads.accepted) {
            // On API 26 and up, notifications need a channel, so one is created from string
            // resources before the push library starts. Creating it again with the same id does
            // not duplicate it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String description = getString(R.string.leanplum_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(getString(R.string.leanplum_channel_id),
                        getString(R.string.leanplum_channel_name), importance);
                channel.setDescription(description);
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // The library gets the application context before variables are parsed. Lifecycle
            // callbacks and the push customizer are set before start, and the start response
            // handler is added after it.
            Leanplum.setApplicationContext(this);
            Parser.parseVariables(this);
            LeanplumActivityHelper.enableLifecycleCallbacks(this);
            LeanplumPushService.setCustomizer(new PushCustomizer(this));
            Leanplum.enableVerboseLoggingInDevelopmentMode();
            Leanplum.start(this);
            Leanplum.addStartResponseHandler(new StartResponseHandler(this));
        }


        FirebaseABTest.initialize();

        // the card data provider may only be set once
        CardDataProvider cardProvider = CardDataProvider.INSTANCE;
        CardPresenter.CardProvider previousProvider = CardPresenter.provider;
        Objects.toString(cardProvider);
        // A provider that is already set causes a throw that names it, so a second initServices
        // call in one process fails here after re-running every step above.
        if (CardPresenter.provider != null) {
            throw new RuntimeException(new StringBuilder("DEV ERROR ").append(CardPresenter.provider).toString());
        }
        CardPresenter.provider = cardProvider;

        AnalyticsHelper.initialize(this, GoogleAnalytics.class);

        BaseReporting.initialize(this, FabricReporting.class);
    }

    @Override
    public String getConfigKey() {
        return "CAST_APP_ID_PLACEHOLDER";
    }

    /**
     * Maps variants 1 to 4 to names; any other value, 0 included, returns null.
     */
    @Override
    public String getVariantName(int variant) {
        switch (variant){
            case 1:
                return "norvefen";
            case 2:
                return "hh";
            case 3:
                return "google";
            case 4:
                return "release";
        }
        return null;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getBrandCode() {
        return "BRAND_APP_ID_PLACEHOLDER";
    }
}
