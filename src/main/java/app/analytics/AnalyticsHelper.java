/*
 * Builds analytics events and sends them to FirebaseAnalytics for screens, modals,
 * content-discovery clicks, playback, login, account and purchase flows. Each public send method
 * fills an EventParams bundle, usually with shared user, device and consent properties plus screen
 * and content properties. It then passes the bundle to sendEvent, which logs it only when the API
 * exists and advertising consent is accepted. initialize creates one subclass instance,
 * getInstance returns it, and prepare must have created the API before anything is sent. State
 * shared across calls includes the current page and content used to skip repeated screen views,
 * one pending delayed event, TV routing flags, and playback fields that carry playback type,
 * origin content and referring content from a playback event to its heartbeat, complete and
 * terminated events.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.CachedModel;
import app.account.AppConfig.CookiesCategory;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.PageBlock;
import app.account.PromotedLink;
import app.account.Promotion;
import app.account.Subscription;
import app.account.UserAccount;
import app.account.UserInfo;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;

import app.debugsettings.DebugSettingsManager;

import app.norvefen.catalog.ContentType;
import app.norvefen.catalog.SubscriptionPlan;

import app.update.LocaleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import player.BasePlayer.PlaySession;

/**
 * Abstract base. A subclass supplies getDataSourceId and getFlavor, and it must have a public
 * constructor taking an Application, because initialize builds it by reflection.
 */
public abstract class AnalyticsHelper {
    public static final String TAG = "b";

    /**
     * Values reported as the platform parameter; getPlatform picks exactly one of them.
     */
    public static final String DEVICE_ANDROID_MOBILE = "android";
    public static final String DEVICE_KINDLE_TABLET = "fire_tablet";
    public static final String DEVICE_FIRE_TV = "fire_tv";
    public static final String DEVICE_ANDROID_TV = "android_tv";
    /**
     * EventParams.putString drops empty values, so a field given one of these defaults is simply
     * absent from the bundle.
     */
    public static final String CONTENT_TYPE_DEFAULT = "";
    public static final String CONTENT_ID_DEFAULT = "";
    public static final String CONTENT_TITLE_DEFAULT = "";
    /**
     * -1 is the sentinel that EventParams.putInt ignores, so a default season or episode number
     * never reaches the bundle.
     */
    public static final int EPISODE_NUMBER_DEFAULT = -1;
    public static final int SEASON_NUMBER_DEFAULT = -1;

    public static final String CREATED_FROM_AUTO = "automatically";
    public static final String CREATED_FROM_ACCOUNT_SETTINGS = "from account settings";
    public static final String CREATED_FROM_SIGN_UP = "from sign up";

    /**
     * Modal interaction values: sendModalViewEvent always sends the view value and
     * sendModalClickEvent always sends the click value.
     */
    public static final String MODAL_INTERACTION_VIEW = "view";
    public static final String MODAL_INTERACTION_CLICK = "click";
    public static final String MODAL_CLICK_DISMISS = "DISMISS";

    /**
     * Playback type labels. The playback event methods choose one from their spooled, autoroll,
     * autoplay and withAction flags, and the chosen label is kept for the later heartbeat,
     * complete and terminated events.
     */
    public static final String PLAYBACK_TYPE_USER_INITIATED = "user initiated";
    public static final String PLAYBACK_TYPE_AUTOROLL_ACTION = "autoroll action";
    public static final String PLAYBACK_TYPE_AUTOROLL_NO_ACTION = "autoroll no action";
    public static final String PLAYBACK_TYPE_SPOOLUP_ACTION = "spoolup action";
    public static final String PLAYBACK_TYPE_SPOOLUP_NO_ACTION = "spoolup no action";
    public static final String PLAYBACK_TYPE_TRAILER_AUTOPLAY = "trailer autoplay";

    /**
     * getContentTypeGA uses this in place of the Preview type's display name; putString stores it
     * lowercased.
     */
    public static final String CONTENT_TYPE_TRAILER = "Trailer";

    /**
     * Asset type values for click events: video is used only for carousel clicks on a trailer, and
     * image everywhere else.
     */
    public static final String ASSET_TYPE_VIDEO = "video";
    public static final String ASSET_TYPE_IMAGE = "image";
    public static final String ASSET_TYPE_GIF = "gif";
    public static final int SCREEN_REPORT_DELAY = 3000;

    /**
     * Inner, non-static holder that pairs an event name with its prepared bundle while it waits on
     * the main-thread timer.
     */
    public class DelayedEvent
    {
        public String eventName;
        public Bundle eventBundle;

        public DelayedEvent(String eventName, Bundle eventBundle)
        {
            this.eventName = eventName;
            this.eventBundle = eventBundle;
        }
    }

    /**
     * Singleton, assigned only inside initialize.
     */
    private static AnalyticsHelper helper;
    public final Application app;
    public final Context appContext;
    /**
     * Stays null until prepare finds a data source id. While it is null, sendEvent drops every
     * event and enableTracking does nothing.
     */
    public FirebaseAnalytics api;

    /**
     * Last reported screen name and content. sendScreenViewEvent compares against them to skip
     * repeats, and most click and flow events use currentPage as their screen name.
     */
    private String currentPage = "";
    private CatalogContent currentContent = null;
    /**
     * Prefix for flavor-scoped parameter names, read once in the constructor.
     */
    private String flavor = "";

    /**
     * Cached header and vertical position of the last swimlane. They are used when a click or
     * swimlane-end event arrives with an empty header or a vertical index of -1.
     */
    private String lastSwimlaneHeader = null;
    private int lastSwimlanePosition = -1;

    /**
     * One-shot routing flags read by sendSwimlaneClickEvent; each one is cleared as soon as it has
     * redirected a single click.
     */
    private boolean isTvCarousel = false;
    private boolean isTvEditorial = false;
    private boolean isTvSearch = false;
    /**
     * Included in every default property set. setSni turns it on and sends an app-launch event;
     * the account-created and login-success events turn it off.
     */
    private boolean sni = false;

    /**
     * Guards finishPrepare so the app-initialized event goes out once per helper instance.
     */
    private boolean isAppInitialized = false;

    /**
     * isVideoComplete suppresses the terminated event after a complete event until the next
     * sendVideoPlaybackEvent. justPurchased suppresses one app-resumed event after a purchase or
     * plan change.
     */
    private boolean isVideoComplete = false;
    private boolean justPurchased = false;

    /**
     * Playback state carried between events. isRolled and playbackType come from the last playback
     * event, originContent from the last preroll, and referringContent is the content of the last
     * completed or terminated video, reported on the next spooled playback.
     */
    private boolean isRolled = false;
    private String playbackType = null;
    private CatalogContent originContent = null;
    private CatalogContent referringContent = null;

    /**
     * At most one event waits at a time: a new delayed event replaces it, and any immediate send
     * cancels it.
     */
    private DelayedEvent delayedEvent = null;
    /**
     * Kept in a field so the very Runnable that was posted can later be removed; a new method
     * reference made at removal time would be a different object, and removeCallbacks would not
     * match it.
     */
    private Runnable delayedEventCallback = this::runDelayedEvent;

    /**
     * Cancels any pending event before storing the new one, so only the latest delayed event
     * fires. For example, two screen views one second apart, each with a 3000 delay, leave only
     * the second, which is sent 3000 after its own call.
     */
    public void resetDelayedEventTimer(DelayedEvent delayedEvent, int delay)
    {
        this.stopDelayedEventTimer();
        this.delayedEvent = delayedEvent;
        AppUtils.runOnMainThreadDelayed(delayedEventCallback, delay, false);
    }

    /**
     * Clears both the stored event and the posted callback; if runDelayedEvent still runs, it
     * finds a null event and sends nothing.
     */
    public void stopDelayedEventTimer()
    {
        this.delayedEvent = null;
        AppUtils.mainHandler.removeCallbacks(delayedEventCallback);
    }

    /**
     * Runs when the main-thread timer fires. sendEvent re-checks the API and consent at that
     * moment, so an event queued while consent was accepted is dropped if consent has since been
     * withdrawn.
     */
    public void runDelayedEvent()
    {
        if (this.delayedEvent != null)
        {
            sendEvent(this.delayedEvent.eventName, this.delayedEvent.eventBundle);
            this.delayedEvent = null;
        }
    }

    /**
     * A null id stops prepare from creating the analytics API, which turns every send into a
     * no-op.
     */
    public abstract String getDataSourceId();

    public abstract String getFlavor();

    /**
     * getFlavor is called during construction, before any subclass field initializers run, so a
     * subclass's getFlavor must not depend on its own instance fields.
     */
    public AnalyticsHelper(Application app) {
        this.app = app;
        this.appContext = app.getApplicationContext();
        this.flavor = getFlavor();
    }

    /**
     * Returns null until initialize has run. Every call also re-runs prepare, so the API is
     * created as soon as a data source id becomes available.
     */
    public static synchronized AnalyticsHelper getInstance()
    {
        if (helper != null) helper.prepare();
        return helper;
    }

    /**
     * Only the first call creates the helper. The subclass is built through its public Application
     * constructor, and any reflection failure is rethrown as an unchecked exception.
     */
    public static <T extends AnalyticsHelper> void initialize(Application app, Class<T> cls)
    {
        if (getInstance() != null) return;
        try {
            helper = cls.getConstructor(Application.class).newInstance(app);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    /**
     * Can be called repeatedly: it creates the FirebaseAnalytics instance at most once, and only
     * when the data source id is non-null.
     */
    public void prepare()
    {
        if (helper.getDataSourceId() == null)
            return;

        if (api == null) {
            api = FirebaseAnalytics.getInstance(appContext);
        }
    }

    /**
     * Applies the current advertising consent to collection first. Then, only the first time, it
     * sends the app-initialized event with the splash screen as its screen name.
     */
    public void finishPrepare()
    {
        enableTracking(CookiesCategory.Ads.accepted);

        if (!isAppInitialized)
        {
            isAppInitialized = true;
            sendAppInitializedEvent(ScreenId.splash_screen);
        }
    }

    /**
     * Does nothing before prepare has created the API. Collection is switched off only in a GDPR
     * country with consent refused: outside such a country the result is true, and inside it the
     * result equals enable.
     */
    public void enableTracking(boolean enable)
    {
        if (api == null)
            return;

        // Collection stays enabled outside GDPR countries
        boolean setAnalyticsCollectionEnabled = !isGDPRCountry() || enable;

        api.setAnalyticsCollectionEnabled(setAnalyticsCollectionEnabled);
    }

    /**
     * Combined with isLoggedIn, so a user counts as authorized only when both authenticated and
     * authorized.
     */
    private boolean isNotAuthorized() {
        AuthManager authMgr = AuthManager.getInstance();
        return !authMgr.isAuthorized();
    }

    private boolean isLoggedIn() {
        return AuthManager.getInstance().isAuthenticated();
    }

    /**
     * The GDPR decision is the app config's isOnlyHomescreen flag; it drives enableTracking and
     * the anonymize_ip parameter.
     */
    private boolean isGDPRCountry() {
        return AppConfig.getInstance().isOnlyHomescreen();
    }

    private String getAppLanguage() {
        return LocaleManager.instance.getSupportedLanguage().asQueryValue();
    }

    /**
     * Order matters: the isFireTv flag is tested before the general TV flag. A tablet reports the
     * tablet value only when AppUtils.isAmazonDevice also holds, and every other device reports
     * the mobile value.
     */
    private String getPlatform() {
        if (AppUtils.isFireTv) {
            return DEVICE_FIRE_TV;
        } else if(AppUtils.isTv) {
            return DEVICE_ANDROID_TV;
        } else if (AppUtils.isTabletDevice(appContext) && AppUtils.isAmazonDevice()) {
            return DEVICE_KINDLE_TABLET;
        } else {
            return DEVICE_ANDROID_MOBILE;
        }
    }

    private String getEnvironment() {
        return AppUtils.isDebug ? "dev" : "prod";
    }

    /**
     * Prefers the uid from the loaded remote configuration; before that configuration data exists,
     * it falls back to the locally held device id.
     */
    private String getDeviceId() {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.configuration.getData() == null)
            return appConfig.deviceId.getData().getDeviceId(appContext);
        else
            return appConfig.configuration.getData().analyticsConfig.uid;
    }

    /**
     * Returns null when the user info, its metrics config or the code is missing;
     * addDefaultProperties then leaves out the flavor affiliate parameter.
     */
    private String getAffiliate() {
        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
        if (userInfo != null && userInfo.metricsConfig != null && userInfo.metricsConfig.code != null) {
            return userInfo.metricsConfig.code;
        } else {
            return null;
        }
    }

    // Will return GA360 Campaign name or NONE if not set
    private String getGA360Campaign() {
        DebugSettingsManager manager = DebugSettingsManager.instance;
        return (manager != null) ? manager.getCampaign().key : "NONE";
    }

    /**
     * Returns null when there is no cached user info or account, and putString then leaves user_id
     * out of the bundle.
     */
    private String getUserId() {
        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
        if (userInfo != null && userInfo.getUserAccount() != null ) {
            return userInfo.getUserAccount().uid;
        } else {
            return null;
        }
    }

    /**
     * Returns the account's plan code, or an empty string that putString omits. Used for the
     * flavor affiliate field of the free-trial event.
     */
    private String getStarzAffiliate() {
        UserAccount account = UserCache.getInstance().accountDetails.getData();
        String planCode = (account == null) ? null : account.getPlanCode(false);
        return (!TextUtils.isEmpty(planCode)) ? planCode : "";
    }

    /**
     * Reports the lowercased plan title only when a plan code is present too. For example, a
     * non-empty code with title "Monthly" gives "monthly", while a missing code gives "none". The
     * free-trial event uses this as billing_frequency.
     */
    private String getSubscriptionPlan() {
        String subscriptionPlan = null;
        UserAccount account = UserCache.getInstance().accountDetails.getData();
        String planCode = (account == null) ? null : account.getPlanCode(false);
        String planTitle = account == null ? null : account.getPlanName(false);
        if (!TextUtils.isEmpty(planCode) && planTitle != null) {
            subscriptionPlan = planTitle.toLowerCase();
        }
        return subscriptionPlan != null ? subscriptionPlan : "none";
    }

    /**
     * Fills the user, device and consent properties shared by most events. For example, logged in
     * and authorized with plan title "na" gives plan "none" and state "active". Logged in but not
     * authorized gives plan "none" and state "cancel". Logged out gives "none" for both. putString
     * lowercases every string value.
     */
    public void addDefaultProperties(EventParams params)
    {
        boolean isLoggedIn = isLoggedIn();
        boolean isAuthorized = isLoggedIn && !isNotAuthorized();
        UserAccount account = UserCache.getInstance().accountDetails.getData();

        String subscriptionPlan = "none", subscriptionState = "none", userType = "unknown";

        // The user type is resolved only when account details are cached; subscription types
        // outside the three listed cases leave "unknown".
        if (account != null) {
            UserInfo userInfo = UserCache.getInstance().userInfo.getData();
            if (userInfo != null)
            {
                switch (userInfo.subscriptionType) {
                    case Guest:
                        userType = "guest";
                        break;
                    case OTT:
                        userType = "iap";
                        break;
                    case TVProvider:
                        userType = "mvpd";
                        break;
                }
            }

            String planTitle = account.getPlanName(false);

            // A plan is reported only for an authorized user whose plan title is non-null;
            // otherwise plan and state keep "none".
            if (planTitle != null)
            {
                if(isAuthorized) {
                    // Change windows plan from 'na' to 'none'
                    subscriptionPlan = planTitle.equals("na") ? "none" : planTitle;
                    subscriptionState = "active";
                }
            }
        }

        // Checked after the account block, so a logged-in but unauthorized user is reported as
        // cancelled even with no cached account.
        if(isLoggedIn && !isAuthorized){
            subscriptionState = "cancel";
        }

        // custom dimension - current subscription plan
        params.putString(AnalyticsParam.subscription_plan.paramName, subscriptionPlan);
        // custom dimension - Current subscription state
        params.putString(AnalyticsParam.subscription_state.paramName, subscriptionState);
        // custom dimension - 360 Flavor + user type
        params.putString(AnalyticsParam.flavor_user_type.withPrefix(flavor), userType);
        if(AppUtils.isTv || AppUtils.isAmazonDevice()) {
            // custom dimension (TV and Amazon devices only) - user agent string
            params.putString(AnalyticsParam.user_agent_string.paramName, System.getProperty("http.agent"));
        }
        // Authentication state (string)
        params.putString(AnalyticsParam.authenticated_state.paramName, isLoggedIn ? "authenticated" : "not authenticated");
        // Authorization state (string)
        params.putString(AnalyticsParam.authorized_state.paramName, isAuthorized ? "authorized" : "not authorized");
        // device identifier
        params.putString(AnalyticsParam.device_uid.paramName, getDeviceId());
        // user identifier
        params.putString(AnalyticsParam.user_id.paramName, getUserId());
        // stage/prod environments
        params.putString(AnalyticsParam.environment.paramName, getEnvironment());
        // platform
        params.putString(AnalyticsParam.platform.paramName, getPlatform());
        // app_language
        params.putString(AnalyticsParam.app_language.paramName, getAppLanguage());
        // The campaign key becomes the test filter only when it is set and is not "NONE". Without
        // a DebugSettingsManager instance the key is "NONE", and nothing is added.
        String current_session = getGA360Campaign();
        if( current_session != null && !current_session.equals("NONE")){
            // GA360 testfilter
            params.putString(AnalyticsParam.test_filter.paramName, current_session);
        }
        // sni parameter
        params.putBoolean(AnalyticsParam.sni.paramName, sni);

        // Stored under a flavor-prefixed name, so the key differs per flavor.
        String affiliateCode = getAffiliate();
        if (affiliateCode != null) {
            String paramName = AnalyticsParam.flavor_affiliate.withPrefix(flavor);
            params.putString(paramName, affiliateCode);
        }

        // This fully qualified type is the configuration data class from app.account, not the
        // app.config.AppConfig singleton used to reach it. The country is added only once that
        // configuration has loaded.
        app.account.AppConfig configuration = AppConfig.getInstance().configuration.getData();
        if (configuration != null)
            params.putString(AnalyticsParam.env_country.paramName, configuration.catalogCountry);

        // Appends the anonymize and consent-level parameters, so every event built with default
        // properties carries them.
        addConsentProperties(params);
    }

    /**
     * The PromotedLink and PageBlock checks form one if/else, separate from the CatalogContent
     * check. The AppsFlyer id is added to every event built through here.
     */
    private void addCommonProperties(EventParams params, String pageName, CachedModel cachedModel)
    {
        // Every event built here gets the screen name first; putString omits a null pageName.
        params.putString(AnalyticsParam.screen_name.paramName, pageName);

        if (cachedModel != null)
        {
            if (cachedModel instanceof CatalogContent) addContentProperties(params, (CatalogContent)cachedModel);
            if (cachedModel instanceof PromotedLink) addPrerollContentProperties(params, (PromotedLink) cachedModel);
            else if (cachedModel instanceof PageBlock) addBlockProperties(params, (PageBlock)cachedModel);
        }

        params.putString(AnalyticsParam.appsflyer_id.paramName, AppsFlyerTracker.getInstance().getAppsFlyerID());
    }

    /**
     * Only episodes get season and episode numbers; other types put -1, which putInt skips. An
     * episode's title is its top content's title when that parent exists. is_gated_content is the
     * inverse of getIsFree, and both boolean parameters are left out when no content is given.
     */
    private void addContentProperties(EventParams params, CatalogContent cachedModel)
    {
        params.putInt(
                AnalyticsParam.season_number.paramName,
                (cachedModel != null) && (cachedModel.contentType == ContentType.Episode) ? cachedModel.getSeasonNumber() : -1);
        params.putInt(
                AnalyticsParam.episode_number.paramName,
                (cachedModel != null) && (cachedModel.contentType == ContentType.Episode) ? cachedModel.order : -1);
        params.putString(AnalyticsParam.content_title.paramName, cachedModel != null ? getContentTitle(cachedModel) : CONTENT_TITLE_DEFAULT);
        params.putString(AnalyticsParam.content_type.paramName, getContentTypeGA(cachedModel));
        params.putString(AnalyticsParam.content_id.paramName, (cachedModel != null) ? cachedModel.id : CONTENT_ID_DEFAULT);

        params.putBoolean(AnalyticsParam.is_gated_content.paramName, (cachedModel != null) ? !cachedModel.getIsFree() : null);
        params.putBoolean(AnalyticsParam.is_original.paramName, (cachedModel != null) ? cachedModel.isOriginal : null);
    }

    /**
     * Adds the preroll's origin content, and adds season and episode only when that content is an
     * episode. A null argument adds nothing.
     */
    private void addOriginContentProperties(EventParams params, CatalogContent originContent)
    {
        if (originContent != null)
        {
            params.putString(AnalyticsParam.origin_content_title.paramName, getContentTitle(originContent));
            params.putString(AnalyticsParam.origin_content_id.paramName, originContent.id);
            params.putString(AnalyticsParam.origin_content_type.paramName, originContent.contentType.getDisplayName());

            if (originContent.contentType == ContentType.Episode)
            {
                params.putInt(AnalyticsParam.origin_content_season.paramName, originContent.getSeasonNumber());
                params.putInt(AnalyticsParam.origin_content_episode.paramName, originContent.order);
            }
        }
    }

    /**
     * Same shape as the origin properties but under the ref_ keys, describing the video reported
     * as the referrer.
     */
    private void addReferringContentProperties(EventParams params, CatalogContent referringContent)
    {
        if (referringContent != null)
        {
            params.putString(AnalyticsParam.ref_content_title.paramName, getContentTitle(referringContent));
            params.putString(AnalyticsParam.ref_content_id.paramName, referringContent.id);
            params.putString(AnalyticsParam.ref_content_type.paramName, referringContent.contentType.getDisplayName());

            if (referringContent.contentType == ContentType.Episode)
            {
                params.putInt(AnalyticsParam.ref_content_season.paramName, referringContent.getSeasonNumber());
                params.putInt(AnalyticsParam.ref_content_episode.paramName, referringContent.order);
            }
        }
    }

    /**
     * Prerolls are always typed "preroll" and take their title and id from the promoted link.
     */
    private void addPrerollContentProperties(EventParams params, PromotedLink promotedLink)
    {
        params.putString(AnalyticsParam.content_title.paramName, promotedLink != null ? promotedLink.name : CONTENT_TITLE_DEFAULT);
        params.putString(AnalyticsParam.content_type.paramName, "preroll");
        params.putString(AnalyticsParam.content_id.paramName, (promotedLink != null) ? promotedLink.id : CONTENT_ID_DEFAULT);
    }

    /**
     * Returns the parent's title for an episode that has a top content, otherwise the item's own
     * name. Returns null only for a null item.
     */
    private String getContentTitle(CatalogContent contentItem)
    {
        if (contentItem != null)
        {
            if (contentItem.contentType == ContentType.Episode)
            {
                CatalogContent parent = contentItem.getTopContent();
                if (parent != null) return parent.title;
            }

            return contentItem.getName();
        }

        return null;
    }

    /**
     * Returns the empty default, which leaves content_type out, when the content, its type or the
     * type's display name is missing. Preview maps to "Trailer", and any other type uses its
     * display name.
     */
    private String getContentTypeGA(CatalogContent content) {
        return content == null || content.contentType == null || content.contentType.getDisplayName() == null ? CONTENT_TYPE_DEFAULT : content.contentType == ContentType.Preview ? CONTENT_TYPE_TRAILER : content.contentType.getDisplayName();
    }

    /**
     * Only the block's subtitle is reported, under content_title.
     */
    private void addBlockProperties(EventParams params, PageBlock pageBlock) {
        params.putString(AnalyticsParam.content_title.paramName, pageBlock.subtitle);
    }

    /**
     * transaction_id is "000" followed by a random number in 1000000..9999999; for example,
     * 4821337 gives "0004821337". value is computed only for a positive price: quantity 1, price
     * 8.99, tax 0.72, discount 0.50 and credit 0 give 9.21; otherwise it stays 0. value and tax go
     * straight into the bundle as doubles. Empty shipping, coupon or currency values are omitted.
     */
    private void addTransactionLevelProperties(EventParams params, double tax, String shipping, String coupon,
                                               double price, int quantity, double discount, double credit, String currency) {
        Random rand = new Random();
        int randomInt = rand.nextInt(9000000) + 1000000;
        String transactionId = "000" + randomInt;

        params.putString("transaction_id", transactionId);
        params.putString("shipping", shipping);

        double value = 0;

        if (price > 0)
        {
            value = (quantity * price) + tax - discount - credit;
        }

        params.bundle.putDouble("value", value);
        params.bundle.putDouble("tax", tax);
        params.putString("coupon", coupon);
        params.putString("currency", currency);
    }

    /**
     * Builds one item bundle per non-null subscription. Null entries are skipped, so a list
     * holding one null gives an empty result, and a null or empty input returns a new empty list.
     */
    private ArrayList<Bundle> fillProductList(List<Subscription> subscriptions) {
        if (subscriptions == null || subscriptions.size() == 0) return new ArrayList<>();

        ArrayList<Bundle> parcelableArrayList = new ArrayList<Bundle>();

        for (int i = 0; i <= subscriptions.size() - 1; i++) {
            EventParams eventParams = new EventParams();
            Subscription subscription = subscriptions.get(i);
            if (subscription != null) {
                // Identifier for the purchased product.
                eventParams.putString("item_id", subscription.productId != null ? subscription.productId.toLowerCase() : "");
                // Name of the product being purchased.
                eventParams.putString("item_name", subscription.getName() != null ? subscription.getName().toLowerCase() : "");
                // The category to which this item belongs.
                String productTerm = null;
                // Converts the term to a duration in days: Monthly 30, Quarterly 90, SemiAnnual
                // 180, Annual 365. A missing or other term reports "0".
                if (subscription.term != null) {
                    if (subscription.term == SubscriptionPlan.Monthly)
                        productTerm = "30";
                    else if (subscription.term == SubscriptionPlan.Quarterly)
                        productTerm = "90";
                    else if (subscription.term == SubscriptionPlan.SemiAnnual)
                        productTerm = "180";
                    else if (subscription.term == SubscriptionPlan.Annual)
                        productTerm = "365";
                }
                eventParams.putString("item_category", productTerm != null ? productTerm : "0"); // Product Duration
                // The specific variant of the product, such as color, style, or size.
                eventParams.putString("item_variant", "");
                // The brand of the item
                eventParams.putString("item_brand", subscription.planTitle);
                // The monetary price of the item, in units of the specified currency parameter.
                String productPrice = !TextUtils.isEmpty(subscription.price) ? subscription.price : "0.00";
                // An empty price is replaced by "0.00" before parsing, and the parsed price is put
                // only when it is not -1.
                Double _price = formatPrice(productPrice);
                if (_price != -1)
                    eventParams.bundle.putDouble("price", _price);
                // Currency of the price, if price parameter, is used.
                eventParams.putString("currency", subscription.currency);
                eventParams.putInt("quantity", 1);
                // Blank promo value
                eventParams.putString("dimension44", "");

                // Only the inner bundle is kept; the EventParams wrapper serves just to apply the
                // lowercasing and empty-value skipping.
                parcelableArrayList.add(eventParams.bundle);
            }
        }

        return parcelableArrayList;
    }

    /**
     * Removes every character other than digits and dots before parsing, e.g. "USD 9.99" gives
     * 9.99 and "$12.99" gives 12.99.
     */
    private Double formatPrice(String priceString) {
        return Double.valueOf(priceString.replaceAll("[^0-9\\.]+", ""));
    }

    /**
     * @param pageName - Destination Page Information
     */
    public final void sendScreenViewEvent(ScreenId pageName, boolean isNavigation, CatalogContent content) {
        sendScreenViewEvent(pageName, isNavigation, content, null);
    }

    public final void sendScreenViewEvent(ScreenId pageName, boolean isNavigation) {
        sendScreenViewEvent(pageName, isNavigation, null, null);
    }

    /**
     * Sends immediately (delay 0) and without the pending-event check.
     */
    public final void sendScreenViewEvent(ScreenId pageName, boolean isNavigation, CatalogContent content, List<Subscription> subscriptions) {
        sendScreenViewEvent(pageName, isNavigation, content, subscriptions, 0, false);
    }

    /**
     * Reports a screen view unless one of three things holds: a delayed event with the same name
     * is pending and skipIfPending is set, the screen has no name, or the same page name (compared
     * ignoring case) with the same content object was the last one reported. Content is compared
     * by reference, so an equal but separate object counts as new. currentPage and currentContent
     * are updated before sending, so a view dropped by sendEvent's consent gate still blocks an
     * immediate repeat.
     */
    public final void sendScreenViewEvent(ScreenId pageName, boolean isNavigation, CatalogContent content,
                                          List<Subscription> subscriptions, int delay, boolean skipIfPending)
    {
        String screenName = pageName.screenName;

        // skip when a matching event is still waiting to be sent
        if ((delayedEvent != null && delayedEvent.eventName.equals(screenName) && skipIfPending) || screenName == null) return;

        // report each page/content combination only once in a row
        if (currentPage != null && currentPage.equalsIgnoreCase(screenName) && this.currentContent == content) return;

        EventParams params = new EventParams();
        this.currentPage = screenName;
        this.currentContent = content;

        addDefaultProperties(params);
        addCommonProperties(params, screenName, content);
        // from_nav is sent as the string "true" or "false".
        params.putString(AnalyticsParam.from_nav.paramName, String.valueOf(isNavigation));

        // Product items are attached only when a subscription list is given; an empty list
        // attaches an empty items array.
        if (subscriptions != null)
        {
            params.bundle.putParcelableArrayList("items", fillProductList(subscriptions));
        }

        // A positive delay queues the event instead of logging it, replacing any event already
        // pending.
        sendEvent(AnalyticsEvent.SCREENVIEW.eventName, params.bundle, delay);
    }

    /**
     * Set before a TV swimlane click so that sendSwimlaneClickEvent routes the click as a carousel
     * click; that routing clears the flag again.
     */
    public void setTvCarousel(boolean tvCarousel) {
        isTvCarousel = tvCarousel;
    }

    public boolean isTvCarousel() {
        return isTvCarousel;
    }

    public void setTvEditorial(boolean tvEditorial) {
        isTvEditorial = tvEditorial;
    }

    public boolean isTvEditorial() {
        return isTvEditorial;
    }

    public void setTvSearch(boolean tvSearch) {
        isTvSearch = tvSearch;
    }

    public boolean isTvSearch() {
        return isTvSearch;
    }

    /**
     * Sends immediately, with a delay of 0.
     */
    public Boolean sendEvent(String eventName, Bundle bundle) {
        return sendEvent(eventName, bundle, 0);
    }

    /**
     * An event passes only when there is an API, advertising consent is accepted, the bundle is
     * non-null and the name is non-empty. Otherwise the method returns null and nothing is queued.
     * It returns TRUE once the event is accepted, whether it is logged now or queued.
     */
    public Boolean sendEvent(String eventName, Bundle bundle, int delay)
    {
        if (api != null && CookiesCategory.Ads.accepted && bundle != null && !TextUtils.isEmpty(eventName))
        {
            if (delay > 0)
            {
                resetDelayedEventTimer(new DelayedEvent(eventName, bundle), delay);
            }
            else
            {
                // An immediate send cancels any pending delayed event, so a queued screen view is
                // lost if another event goes out first.
                stopDelayedEventTimer();
                api.logEvent(eventName, bundle);

                // Debug switch stored in the default shared preferences; when it is on, the bundle
                // is also passed to logPrettyOutput.
                if (PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean("com.alroto.mobile.debug.logging.ga360", false))
                {
                    logPrettyOutput(eventName, bundle);
                }
                else
                {
                    bundle.toString();
                }
            }
            return Boolean.TRUE;
        }
        return null;
    }

    public String getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Uses the last reported screen as the screen name and adds no content; the modal name comes
     * from the PageGroup value.
     */
    public final void sendModalViewEvent(PageGroup modalInfo)
    {
        EventParams params = new EventParams();
        String modalName = modalInfo.value;

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.modal.paramName, modalName);
        params.putString(AnalyticsParam.modal_interaction.paramName, MODAL_INTERACTION_VIEW);

        sendEvent(AnalyticsEvent.MODAL.eventName, params.bundle);
    }

    /**
     * Same as the view event but with interaction "click"; the click text is added only when
     * non-empty.
     */
    public final void sendModalClickEvent(PageGroup modalInfo, String clickText)
    {
        EventParams params = new EventParams();
        String modalName = modalInfo.value;

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.modal.paramName, modalName);
        params.putString(AnalyticsParam.modal_interaction.paramName, MODAL_INTERACTION_CLICK);
        if (!TextUtils.isEmpty(clickText))
        {
            params.putString(AnalyticsParam.click_text.paramName, clickText);
        }

        sendEvent(AnalyticsEvent.MODAL.eventName, params.bundle);
    }

    /**
     * Starts from PlatformUtils.createWithDefaults instead of addDefaultProperties, and reports
     * the current page as the click location.
     */
    public final void sendCTAClickEvent(String text)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.cta_click_location.paramName, currentPage);
        params.putString(AnalyticsParam.cta_click_text.paramName, text);

        sendEvent(AnalyticsEvent.CTA_CLICK.eventName, params.bundle);
    }

    /**
     * A vertical index of -1 is replaced by the cached last swimlane position. An empty header
     * falls back to the cached header, and a null cached header leaves the parameter out.
     * Positions are sent as strings, so a -1 whose cached value is also -1 is reported as "-1".
     */
    public final void sendCategoryClickEvent(PageBlock swimlaneInfo, int swimlaneVerticalIndex, int swimlaneIndex, String header) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, swimlaneInfo);

        if (swimlaneVerticalIndex == -1) swimlaneVerticalIndex = getLastSwimlanePosition();
        if (!TextUtils.isEmpty(header))
        {
            params.putString(AnalyticsParam.content_discovery_header.paramName, header);
        }
        else
        {
            // 'content_discovery_header should come from cache
            params.putString(AnalyticsParam.content_discovery_header.paramName, getLastSwimlaneHeader());
        }
        params.putString(AnalyticsParam.content_click_location.paramName, "swimlane");  // hardcode per requirement
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(swimlaneIndex));
        params.putString(AnalyticsParam.content_vertical_position.paramName, Integer.toString(swimlaneVerticalIndex));
        params.putString(AnalyticsParam.asset_type.paramName, ASSET_TYPE_IMAGE); // hardcode per requirement

        params.putBoolean(AnalyticsParam.trailer_playing.paramName, false);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    /**
     * Content comes from a Promotion's main content or from the CatalogContent that findItemOfType
     * returns for a ContentItem; any other model adds no content properties. The vertical position
     * is fixed at 1, and asset type and trailer_playing follow isTrailer.
     */
    public final void sendCarouselClickEvent(CachedModel contentInfo, int swimlaneVerticalIndex, int swimlaneIndex, String header, boolean isTrailer) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        CatalogContent mainContent = null;

        if (contentInfo instanceof Promotion)
        {
            mainContent = ((Promotion)contentInfo).mainContent;
        }
        else if (contentInfo instanceof ContentItem)
        {
            mainContent = ((ContentItem)contentInfo).findItemOfType(CatalogContent.class);
        }

        addCommonProperties(params, currentPage, mainContent);

        // Unlike swimlane clicks, an empty header is not replaced by the cached one here.
        if (!TextUtils.isEmpty(header))
            params.putString(AnalyticsParam.content_discovery_header.paramName, header);

        params.putString(AnalyticsParam.content_click_location.paramName, "carousel");
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(swimlaneIndex));
        // carousel is always the first row
        params.putString(AnalyticsParam.content_vertical_position.paramName, Integer.toString(1));
        params.putString(AnalyticsParam.asset_type.paramName, isTrailer ? ASSET_TYPE_VIDEO : ASSET_TYPE_IMAGE);

        params.putBoolean(AnalyticsParam.trailer_playing.paramName, isTrailer);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    public void setLastSwimlaneHeader(String header) {
        lastSwimlaneHeader = header;
    }

    public String getLastSwimlaneHeader() {
        return lastSwimlaneHeader;
    }

    public void setLastSwimlanePosition(int lastSwimlanePosition) {
        this.lastSwimlanePosition = lastSwimlanePosition;
    }

    public int getLastSwimlanePosition() {
        return lastSwimlanePosition;
    }

    /**
     * The parameter hides the field of the same name, and an empty argument falls back to that
     * cached field.
     */
    public final void sendSwimlaneEndEvent(String lastSwimlaneHeader) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        if (!TextUtils.isEmpty(lastSwimlaneHeader))
        {
            params.putString(AnalyticsParam.content_discovery_header.paramName, lastSwimlaneHeader);
        }
        else
        {
            // 'content_discovery_header should come from cache
            params.putString(AnalyticsParam.content_discovery_header.paramName, getLastSwimlaneHeader());
        }

        sendEvent(AnalyticsEvent.SWIMLANE_END.eventName, params.bundle);
    }

    /**
     * Search clicks use the fixed location "search", row "0" and header "search results"; these
     * values are what set them apart from swimlane clicks.
     */
    public final void sendSearchClickEvent(CatalogContent content, int horizontalIndex, String searchTerm)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, content);
        params.putString(AnalyticsParam.content_click_location.paramName, "search");   // hardcode value
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(horizontalIndex));
        params.putString(AnalyticsParam.content_vertical_position.paramName, "0");      // hardcode value
        params.putString(AnalyticsParam.content_discovery_header.paramName, "search results");  // hardcode value
        params.putString(AnalyticsParam.search_term.paramName, searchTerm);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    public final void sendEditorialClickEvent(CatalogContent contentInfo, int swimlaneVerticalIndex, int swimlaneIndex, String header) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, contentInfo);

        if (swimlaneVerticalIndex == -1) swimlaneVerticalIndex = getLastSwimlanePosition();
        if (!TextUtils.isEmpty(header))
        {
            params.putString(AnalyticsParam.content_discovery_header.paramName, header);
        }
        else
        {
            // 'content_discovery_header should come from cache
            params.putString(AnalyticsParam.content_discovery_header.paramName, getLastSwimlaneHeader());
        }

        params.putString(AnalyticsParam.content_click_location.paramName, "editorial");   // hardcode value
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(swimlaneIndex));
        params.putString(AnalyticsParam.content_vertical_position.paramName, Integer.toString(swimlaneVerticalIndex));
        params.putString(AnalyticsParam.asset_type.paramName, ASSET_TYPE_IMAGE); // hardcode per requirement
        params.putBoolean(AnalyticsParam.trailer_playing.paramName, false);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    /**
     * Same as the editorial click, except the location is "featured banner" and an empty header
     * has no cached fallback.
     */
    public final void sendFeaturedBannerClickEvent(CatalogContent contentItem, int swimlaneVerticalIndex, int swimlaneIndex, String header) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, contentItem);
        if (swimlaneVerticalIndex == -1) swimlaneVerticalIndex = getLastSwimlanePosition();
        if (!TextUtils.isEmpty(header))
            params.putString(AnalyticsParam.content_discovery_header.paramName, header);

        params.putString(AnalyticsParam.content_click_location.paramName, "featured banner");   // hardcode value
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(swimlaneIndex));
        params.putString(AnalyticsParam.content_vertical_position.paramName, Integer.toString(swimlaneVerticalIndex));
        params.putString(AnalyticsParam.asset_type.paramName, ASSET_TYPE_IMAGE); // hardcode per requirement
        params.putBoolean(AnalyticsParam.trailer_playing.paramName, false);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    public final void sendEnteredEmailEvent(String emailRecognitionStatus, String flowType) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.email_recognition_status.paramName, emailRecognitionStatus);
        params.putString(AnalyticsParam.flow_type.paramName, flowType);

        sendEvent(AnalyticsEvent.ENTERED_EMAIL.eventName, params.bundle);
    }

    public final void sendExitWithoutAccountEvent()
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);

        sendEvent(AnalyticsEvent.EXIT_WITHOUT_ACCOUNT.eventName, params.bundle);
    }

    /**
     * Takes its screen name from the given ScreenId instead of currentPage.
     */
    public final void sendAppInitializedEvent(ScreenId from)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from.screenName, null);

        sendEvent(AnalyticsEvent.APP_INITIALIZED.eventName, params.bundle);
    }

    /**
     * Skips exactly one resume after a purchase or plan change, then resets the flag on every
     * call. For example: purchase, resume (skipped), resume (sent).
     */
    public final void sendAppResumedEvent()
    {
        if (!justPurchased)
        {
            EventParams params = PlatformUtils.createWithDefaults(this);
            addCommonProperties(params, currentPage, null);
            sendEvent(AnalyticsEvent.APP_RESUMED.eventName, params.bundle);
        }

        justPurchased = false;
    }

    /**
     * Wrapper over a Bundle that normalizes values: strings are lowercased, empty keys or values
     * are skipped, booleans are stored as "true" or "false" strings, and an int of -1 is treated
     * as absent. Each setter returns this so calls can be chained.
     */
    public class EventParams
    {
        public final Bundle bundle = new Bundle();

        public EventParams putInt(String key, int value)
        {
            // -1 is the "not set" sentinel, so a genuine value of -1 cannot be stored through this
            // method.
            if (value == -1) return this;
            bundle.putInt(key, value);
            return this;
        }

        public EventParams putBoolean(String key, Boolean value)
        {
            if (value == null) return this;

            // Stored as a lowercase string rather than a boolean; for example, true becomes
            // "true".
            bundle.putString(key, value.toString().toLowerCase());
            return this;
        }

        public EventParams putString(String key, String value)
        {
            // Lowercasing applies to every value, including ids, titles and product codes.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return this;
            bundle.putString(key, value.toLowerCase());
            return this;
        }
    }

    public final void sendSwimlaneClickEvent(CachedModel cachedModel, int swimlaneVerticalIndex, int swimlaneIndex, String header)
    {
        sendSwimlaneClickEvent(cachedModel, swimlaneVerticalIndex, swimlaneIndex, header, false);
    }

    /**
     * On TV, one routing flag may redirect the click, checked in this order: carousel, then
     * editorial, then search, each cleared after use. A search-flagged click sends nothing from
     * here. Otherwise a swimlane click is reported with the same header and position fallbacks as
     * category clicks.
     */
    public final void sendSwimlaneClickEvent(CachedModel cachedModel, int swimlaneVerticalIndex, int swimlaneIndex, String header, boolean trailer) {
        EventParams params = new EventParams();

        if (isTvCarousel()) {
            sendCarouselClickEvent(cachedModel, swimlaneVerticalIndex, swimlaneIndex, header, trailer);
            setTvCarousel(false);
            return;
        }

        if (isTvEditorial()) {
            // When the editorial flag is set, cachedModel must be a CatalogContent or null,
            // otherwise the cast throws ClassCastException.
            sendEditorialClickEvent((CatalogContent) cachedModel, swimlaneVerticalIndex, swimlaneIndex, header);
            setTvEditorial(false);
            return;
        }

        if (isTvSearch()) {
            // Not a swimlane click - It's search clicks
            // Search and Swimlane clicks can be identified by
            // 'content_discovery_header' value = "search results"
            setTvSearch(false);
            return;
        }

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, cachedModel);

        if (swimlaneVerticalIndex == -1) swimlaneVerticalIndex = getLastSwimlanePosition();
        if (!TextUtils.isEmpty(header))
        {
            params.putString(AnalyticsParam.content_discovery_header.paramName, header);
        }
        else
        {
            // 'content_discovery_header should come from cache
            params.putString(AnalyticsParam.content_discovery_header.paramName, getLastSwimlaneHeader());
        }
        params.putString(AnalyticsParam.content_click_location.paramName, "swimlane");  // hardcode per requirement
        params.putString(AnalyticsParam.content_horizontal_position.paramName, Integer.toString(swimlaneIndex));
        params.putString(AnalyticsParam.content_vertical_position.paramName, Integer.toString(swimlaneVerticalIndex));
        params.putString(AnalyticsParam.asset_type.paramName, ASSET_TYPE_IMAGE); // hardcode per requirement

        params.putBoolean(AnalyticsParam.trailer_playing.paramName, false);

        sendEvent(AnalyticsEvent.CONTENT_DISCOVERY_CLICK.eventName, params.bundle);
    }

    /**
     * Chooses the playback type: not spooled gives user initiated. Spooled with autoroll gives
     * autoroll action or no action, depending on withAction; spooled without autoroll gives
     * spoolup action or no action. The type, isRolled and the origin content are stored so the
     * preroll's heartbeat, complete and terminated events can repeat them.
     */
    public final void sendPrerollVideoPlaybackEvent(PromotedLink prerollInfo, CatalogContent originContent,
                                                    boolean spooled, boolean autoroll,
                                                    boolean withAction)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, ScreenId.player.screenName, prerollInfo);

        isRolled = false;
        String playbackType = PLAYBACK_TYPE_USER_INITIATED;
        if (spooled)
        {
            isRolled = true;

            if (autoroll)
            {
                playbackType = withAction ? PLAYBACK_TYPE_AUTOROLL_ACTION : PLAYBACK_TYPE_AUTOROLL_NO_ACTION;
            }
            else
            {
                playbackType = withAction ? PLAYBACK_TYPE_SPOOLUP_ACTION : PLAYBACK_TYPE_SPOOLUP_NO_ACTION;
            }
        }
        this.playbackType = playbackType;
        params.putString(AnalyticsParam.playback_type.paramName, playbackType);

        // A promoted id of zero is treated as missing, and putInt also drops -1.
        if (prerollInfo.promotedContentId != 0)
        {
            params.putInt(AnalyticsParam.promoted_content_id.paramName, prerollInfo.promotedContentId);
        }

        if (!TextUtils.isEmpty(prerollInfo.promotedTitle))
        {
            params.putString(AnalyticsParam.promoted_content_title.paramName, prerollInfo.promotedTitle);
        }

        this.originContent = originContent;
        addOriginContentProperties(params, originContent);

        sendEvent(AnalyticsEvent.VIDEO_PLAYBACK.eventName, params.bundle);
    }

    /**
     * Resets isVideoComplete so a later terminated event can be sent again. The playback type
     * follows the preroll rules, plus trailer autoplay when the playback is not spooled but
     * autoplay is set. A spooled playback also reports the referring content left by the last
     * completed or terminated video. A null from uses currentPage.
     */
    public final void sendVideoPlaybackEvent(CatalogContent contentInfo, boolean spooled, boolean autoroll, boolean autoplay, boolean withAction, ScreenId from) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from == null ? currentPage : from.screenName, contentInfo);
        this.isVideoComplete = false;

        isRolled = false;
        String playbackType = PLAYBACK_TYPE_USER_INITIATED;
        if (spooled)
        {
            isRolled = true;

            if (autoroll)
            {
                playbackType = withAction ? PLAYBACK_TYPE_AUTOROLL_ACTION : PLAYBACK_TYPE_AUTOROLL_NO_ACTION;
            }
            else
            {
                playbackType = withAction ? PLAYBACK_TYPE_SPOOLUP_ACTION : PLAYBACK_TYPE_SPOOLUP_NO_ACTION;
            }

            addReferringContentProperties(params, referringContent);
        }
        else if (autoplay) playbackType = PLAYBACK_TYPE_TRAILER_AUTOPLAY;

        this.playbackType = playbackType;

        params.putString(AnalyticsParam.playback_type.paramName, playbackType);
        sendEvent(AnalyticsEvent.VIDEO_PLAYBACK.eventName, params.bundle);
    }

    /**
     * Needs a non-null from, unlike the complete and terminated events, which fall back to
     * currentPage. The percentile is position over duration, rounded half up: a duration of 3600
     * and a position of 1000 give 27.78 + 0.5, which truncates to 28.
     */
    public final void sendContentHeartbeatEvent(PlaySession session, ScreenId from)
    {
        if (session == null) return;

        CatalogContent playbackInfo = session.getContent();
        if (playbackInfo == null) return;

        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from.screenName, playbackInfo);

        long runTime = playbackInfo.duration;
        long progressSeconds = session.getPosition();
        int progressPercentile = (int) (progressSeconds * 100.0 / runTime + 0.5);

        // Preroll heartbeats carry the origin content from the last preroll event; main-content
        // heartbeats after a spooled start carry the referring content.
        if (session.isPreroll())
        {
            addOriginContentProperties(params, originContent);
        }
        else if (isRolled)
        {
            addReferringContentProperties(params, referringContent);
        }

        // Friendly name
        params.putString(AnalyticsParam.playback_type.paramName, playbackType);

        // Run time in seconds
        params.putString(AnalyticsParam.content_run_time.paramName, Long.toString(runTime));

        params.putString(AnalyticsParam.progress_seconds.paramName, Long.toString(progressSeconds));
        params.putString(AnalyticsParam.progress_percentile.paramName, Integer.toString(progressPercentile));

        sendEvent(AnalyticsEvent.CONTENT_HEARTBEAT.eventName, params.bundle);
    }

    /**
     * For a preroll session, the reported content is the session's current spot rather than the
     * main content. The method marks the playback complete, so a following terminated event is
     * skipped, and stores this content as the referrer for the next spooled playback.
     */
    public final void sendVideoCompleteEvent(PlaySession session, ScreenId from) {

        if (session == null) return;

        CatalogContent playbackInfo = session.getContent();

        if (playbackInfo == null) return;

        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from==null?currentPage:from.screenName,session.isPreroll()? session.getCurrentSpot() :playbackInfo);

        if (session.isPreroll())
        {
            addOriginContentProperties(params, originContent);
        }
        else if (isRolled)
        {
            addReferringContentProperties(params, referringContent);
        }

        // Friendly name
        params.putString(AnalyticsParam.playback_type.paramName, playbackType);

        isVideoComplete = true;
        // Both fields change before sendEvent runs, so they are updated even when the event itself
        // is dropped.
        referringContent = playbackInfo;
        sendEvent(AnalyticsEvent.VIDEO_COMPLETE.eventName, params.bundle);
    }

    /**
     * Skipped after a complete event for the same playback. Run time always comes from the
     * content's duration, and progress is added only for a positive position. The content becomes
     * the referrer for the next spooled playback.
     */
    public final void sendVideoTerminatedEvent(PlaySession session, ScreenId from) {
        if (isVideoComplete || session == null) return;

        CatalogContent contentInfo = session.getContent();

        if (contentInfo == null) return;

        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from==null?currentPage:from.screenName,session.isPreroll()? session.getCurrentSpot() :contentInfo);

        if (session.isPreroll())
        {
            addOriginContentProperties(params, originContent);
        }
        else if (isRolled)
        {
            addReferringContentProperties(params, referringContent);
        }

        // Friendly name
        params.putString(AnalyticsParam.playback_type.paramName, playbackType);
        // Run time in seconds
        params.putString(AnalyticsParam.content_run_time.paramName, Long.toString(contentInfo.duration));
        if (session.getPosition() > 0) params.putString(AnalyticsParam.progress_seconds.paramName, Long.toString(session.getPosition()));

        referringContent = contentInfo;
        sendEvent(AnalyticsEvent.VIDEO_TERMINATED.eventName, params.bundle);
    }

    /**
     * Called only from setSni, on its change from false to true.
     */
    private void sendAppLaunchSniEvent() {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        sendEvent(AnalyticsEvent.APP_LAUNCH_SNI.eventName, params.bundle);
    }

    /**
     * All three accepted gives "all". Otherwise, performance accepted gives "performance",
     * advertising alone gives "advertising", and anything else gives "essential".
     */
    private String getConsentLevel() {
        boolean ESSENTIAL = CookiesCategory.Essential.accepted;
        boolean PERFORMANCE = CookiesCategory.Performance.accepted;
        boolean ADVERTISING = CookiesCategory.Ads.accepted;

        return  (ESSENTIAL && PERFORMANCE && ADVERTISING) ? "all" :
                (PERFORMANCE) ? "performance" :
                        (ADVERTISING) ? "advertising" :
                                "essential";
    }

    /**
     * anonymize_ip is "1" in a GDPR country and "0" elsewhere.
     */
    private void addConsentProperties(EventParams params) {
        // anonymize_ip
        String anonymizeIP = "0";
        if (isGDPRCountry()) anonymizeIP = "1";
        params.putString("anonymize_ip", anonymizeIP);
        // consent_level
        params.putString("consent_level", getConsentLevel());
    }

    /**
     * Formats the event as HTML text: the event name, then each key and value, with lists of item
     * bundles expanded one level. Html.fromHtml then turns that text into plain text.
     */
    private void logPrettyOutput(String eventCategory, Bundle bundle)
    {
        Set<String> keys = bundle.keySet();

        StringBuilder sb = new StringBuilder();
        sb.append("GA 360 Event<br>");
        sb.append(eventCategory + ":<br>");
        for (String key : keys)
        {
            if (bundle.get(key) instanceof ArrayList)
            {
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;" + key + ":<br>");
                ArrayList<Bundle> bundles = bundle.getParcelableArrayList(key);
                if (bundles != null)
                {
                    for (int i = 0; i < bundles.size(); i++)
                    {
                        Bundle b = bundles.get(i);
                        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Bundle" + i + ":<br>");
                        Set<String> itemKeys = b.keySet();
                        for (String item : itemKeys)
                            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + item + " = \"" + b.get(item) + "\"<br>");
                    }
                }
            }
            else
            {
                sb.append("&nbsp;&nbsp;&nbsp;&nbsp;" + key + " = \"" + bundle.get(key) + "\"<br>");
            }
        }
        sb.append("&nbsp;<br>");
        String msg = Html.fromHtml(sb.toString()).toString();
    }

    /**
     * Runs only when campaign info is present, and each of the five fields is omitted when empty.
     */
    private void addCampaignProperties(IntegrationActivity.CampaignData campaignData, EventParams params) {

        if (campaignData != null && campaignData.info != null) {
            IntegrationActivity.CampaignInfo campaignInfo = campaignData.info;
            // campaign_source
            params.putString(AnalyticsParam.campaign_source.paramName, campaignInfo.source);
            // campaign_medium
            params.putString(AnalyticsParam.campaign_medium.paramName, campaignData.info.medium);
            // campaign_name
            params.putString(AnalyticsParam.campaign_name.paramName, campaignData.info.name);
            // campaign_content
            params.putString(AnalyticsParam.campaign_content.paramName, campaignData.info.content);
            // campaign_term
            params.putString(AnalyticsParam.campaign_term.paramName, campaignData.info.term);
        }
    }

    public final void sendDeepLinkOpenEvent(IntegrationActivity.CampaignData campaignData, CatalogContent content) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, content);
        addCampaignProperties(campaignData, params);

        sendEvent(AnalyticsEvent.DEEP_LINK_OPEN.eventName, params.bundle);
    }

    /**
     * Carries only the createWithDefaults parameters, with no screen or content properties.
     */
    public final void sendEcommercePurchaseEvent() {
        EventParams params = PlatformUtils.createWithDefaults(this);

        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, params.bundle);
    }

    public final void sendAccountCreatedEvent(String validationState) {
        sendAccountCreatedEvent(validationState, null);
    }

    /**
     * The optional product is sent as a one-item list. Afterwards sni is cleared, which sends no
     * event.
     */
    public final void sendAccountCreatedEvent(String validationState, Subscription product) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.validation.paramName, validationState);

        if (product != null) {
            params.bundle.putParcelableArrayList("items", fillProductList(Collections.singletonList(product)));
        }

        sendEvent(AnalyticsEvent.ACCOUNT_CREATED.eventName, params.bundle);
        setSni(false);
    }

    /**
     * The three login events share one event name and differ only in validation: "attempt",
     * "success", or "failure" with a reason. Only success also clears sni.
     */
    public final void sendLoginEvent()
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.validation.paramName, "attempt");

        sendEvent(AnalyticsEvent.LOGIN.eventName, params.bundle);
    }

    public final void sendLoginSuccessEvent()
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.validation.paramName, "success");

        sendEvent(AnalyticsEvent.LOGIN.eventName, params.bundle);
        setSni(false);
    }

    public final void sendLoginFailEvent(String reason)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.validation.paramName, "failure");
        params.putString(AnalyticsParam.failure_reason.paramName, reason);

        sendEvent(AnalyticsEvent.LOGIN.eventName, params.bundle);
    }

    public final void sendAddProfileEvent(String createdFrom)
    {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, currentPage, null);
        params.putString(AnalyticsParam.add_profile_created_from.paramName, createdFrom);

        sendEvent(AnalyticsEvent.ADD_PROFILE.eventName, params.bundle);
    }

    /**
     * Sent only on success; a failed add reports nothing.
     */
    public final void sendAddToPlaylistEvent(CatalogContent content,
                                             boolean success) {
        if (success) {
            EventParams params = PlatformUtils.createWithDefaults(this);

            addCommonProperties(params, currentPage, content);

            sendEvent(AnalyticsEvent.ADD_TO_PLAYLIST.eventName, params.bundle);
        }
    }

    /**
     * Flow is "winback flow" when the user is authenticated and not on a special plan, otherwise
     * "new subscriber flow". is_trial is "yes" when the account has days remaining, and is_offer
     * is always "no". A null subscription yields an empty items list and omits billing frequency
     * and payment method.
     */
    public final void sendSubscriptionAttemptEvent(Subscription subscriptionInfo) {
        EventParams params = new EventParams();

        UserAccount account = UserCache.getInstance().accountDetails.getData();

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, null);
        params.bundle.putParcelableArrayList("items", fillProductList(Collections.singletonList(subscriptionInfo)));

        // flow_type
        String flow = AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isSpecialPlan() ? "winback flow" : "new subscriber flow";
        params.putString(AnalyticsParam.flow_type.paramName, flow);
        // validation
        params.putString(AnalyticsParam.validation.paramName, "attempt");
        // is_offer
        params.putString(AnalyticsParam.is_offer.paramName, "no");
        // is_trial
        String is_trial = "no";
        boolean hasTrialPeriod = account.getDaysRemaining() > 0;
        if (hasTrialPeriod) is_trial = "yes";
        params.putString(AnalyticsParam.is_trial.paramName, is_trial);
        // billing_frequency
        params.putString(AnalyticsParam.billing_frequency.paramName, subscriptionInfo != null ? subscriptionInfo.term.getPrimaryAlias() :"");
        // payment_method
        params.putString(AnalyticsParam.payment_method.paramName, subscriptionInfo != null ? subscriptionInfo.providerName :"");

        sendEvent(AnalyticsEvent.SUBSCRIPTION_ATTEMPT.eventName, params.bundle);
    }

    /**
     * A non-empty transactionId overwrites the random one and is written directly, so it keeps its
     * case. Currency is passed as null and is therefore omitted. billing_frequency here is the
     * lowercased plan title from getSubscriptionPlan, and the flavor affiliate is the account's
     * plan code.
     */
    public final void sendEEFreeTrialEvent(List<Subscription> subscriptions, ScreenId from, String transactionId, double tax,
                                           String coupon, String trialLength, String validation, String paymentMethod,
                                           double price, int quantity, double discount, double credit) {
        EventParams params = PlatformUtils.createWithDefaults(this);

        addCommonProperties(params, from.screenName, null);
        addTransactionLevelProperties(params, tax, "", coupon, price, quantity, discount, credit, null);
        if (!TextUtils.isEmpty(transactionId)) params.bundle.putString("transaction_id", transactionId);

        // Unlike the other purchase events, this items list may hold several subscriptions.
        params.bundle.putParcelableArrayList("items", fillProductList(subscriptions));

        // trial_length
        params.putString(AnalyticsParam.trial_length.paramName, trialLength);
        // flow_type
        params.putString(AnalyticsParam.flow_type.paramName, "free trial");
        // validation
        params.putString(AnalyticsParam.validation.paramName, validation);
        // billing_frequency
        params.putString(AnalyticsParam.billing_frequency.paramName, getSubscriptionPlan());
        // payment_method
        params.putString(AnalyticsParam.payment_method.paramName, paymentMethod);
        // starz affiliate
        params.putString(AnalyticsParam.flavor_affiliate.withPrefix(flavor), getStarzAffiliate());

        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, params.bundle);
    }

    /**
     * The price is parsed from the subscription's price string, or "0.00". Quantity is the
     * subscription's order field, or 1 when there is no subscription. Flow is "new subscriber
     * flow" when authorized and "winback flow" otherwise. Setting justPurchased means the next
     * app-resumed event is skipped.
     */
    public final void sendSubscriptionEvent(Subscription subscriptionInfo, double tax, String shipping, String coupon,
                                            double discount, double credit, boolean authorized, String affiliateCode) {
        EventParams params = new EventParams();

        UserAccount account = UserCache.getInstance().accountDetails.getData();

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, null);
        addTransactionLevelProperties(params, tax, shipping, coupon,
                formatPrice(subscriptionInfo != null && !TextUtils.isEmpty(subscriptionInfo.price) ? subscriptionInfo.price : "0.00"),
                subscriptionInfo != null ? subscriptionInfo.order : 1,
                discount, credit, subscriptionInfo != null ? subscriptionInfo.currency : "");

        params.bundle.putParcelableArrayList("items", fillProductList(Collections.singletonList(subscriptionInfo)));

        // flow_type
        params.putString(AnalyticsParam.flow_type.paramName, authorized ? "new subscriber flow" : "winback flow");
        // validation
        params.putString(AnalyticsParam.validation.paramName, "success");
        // billing_frequency
        params.putString(AnalyticsParam.billing_frequency.paramName, subscriptionInfo != null ? subscriptionInfo.term.getPrimaryAlias():"");
        // payment_method
        params.putString(AnalyticsParam.payment_method.paramName, subscriptionInfo != null ? subscriptionInfo.providerName :"");
        // starz affiliate
        params.putString(AnalyticsParam.flavor_affiliate.withPrefix(flavor), affiliateCode);
        // is_offer
        params.putString(AnalyticsParam.is_offer.paramName, "no");
        // is_trial
        String is_trial = "no";
        boolean hasTrialPeriod = account.getDaysRemaining() > 0;
        if (hasTrialPeriod) is_trial = "yes";
        params.putString(AnalyticsParam.is_trial.paramName, is_trial);

        justPurchased = true;
        sendEvent(AnalyticsEvent.ECOMMERCE_PURCHASE.eventName, params.bundle);
    }

    /**
     * Only a change from false to true sends the app-launch event, through the singleton; setting
     * true again, or setting false, just stores the value.
     */
    public void setSni(boolean sni) {
        if (!this.sni && sni)
        {
            this.sni = true;
            AnalyticsHelper.getInstance().sendAppLaunchSniEvent();
        }
        else
        {
            this.sni = sni;
        }
    }

    /**
     * Reported like a purchase, using the new subscription's price, quantity and currency, plus
     * the previous and new product ids in lowercase. Also suppresses the next app-resumed event.
     */
    public final void sendSubscriptionChangeEvent(Subscription oldSubscriptionInfo, Subscription newSubscriptionInfo,
                                                  double tax, String shipping, String coupon, double discount, double credit) {
        EventParams params = new EventParams();

        UserAccount account = UserCache.getInstance().accountDetails.getData();

        addDefaultProperties(params);
        addCommonProperties(params, currentPage, null);
        addTransactionLevelProperties(params, tax, shipping, coupon,
                formatPrice(newSubscriptionInfo != null && !TextUtils.isEmpty(newSubscriptionInfo.price) ? newSubscriptionInfo.price : "0.00"),
                newSubscriptionInfo != null ? newSubscriptionInfo.order : 1,
                discount, credit, newSubscriptionInfo != null ? newSubscriptionInfo.currency : "");

        params.bundle.putParcelableArrayList("items", fillProductList(Collections.singletonList(newSubscriptionInfo)));

        if (oldSubscriptionInfo != null) params.putString(AnalyticsParam.previous_sku.paramName, oldSubscriptionInfo.productId);
        if (newSubscriptionInfo != null) params.putString(AnalyticsParam.new_sku.paramName, newSubscriptionInfo.productId);

        justPurchased = true;
        sendEvent(AnalyticsEvent.SUBSCRIPTION_CHANGE.eventName, params.bundle);
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
