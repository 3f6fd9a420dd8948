/*
 * Turns user actions, screen changes and playback progress into analytics link events for a
 * Tealium tracking instance held in a process-wide singleton. initialize builds the concrete
 * subclass by reflection, stores it, and calls prepare, which sets up logging, the request queue
 * and the tracking instance and stores it in api; until api is set, sendEvent drops every event.
 * Each send method starts from the subclass's defaultProperties, adds event-specific tags through
 * PropertyBuilder, and passes the builder to sendEvent. sendEvent checks consent and hands off to
 * a background task that adds advertising-ID fields before dispatch. Navigation, swimlane and
 * milestone state is static and shared across calls, while page and search history live on the
 * instance.
 */
package com.alroto.android.starzcommon.reporting.tealium;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import ae.Logger;
import ae.RequestDispatcher;

import app.account.Artist;
import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.AppConfig.CookiesCategory;
import app.account.Promotion;
import app.account.UserAccount;
import app.account.UserInfo;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.UserCache;

import app.download.ProgressOrAdIdTask;

import app.norvefen.catalog.ContentType;

import player.CodecName;

import affiliate.AffiliateInfo;

import com.google.android.gms.common.GoogleApiAvailability;

import events.ConfigEvent;
import events.StateEvent;
import events.TraceEvent;

import de.DispatchData;

import com.alroto.android.starzcommon.util.AppUtils;

import he.ApplicationConfig;
import he.ConfigCopy;
import he.ConfigListener;
import he.DispatchExecutor;
import he.InitializationTask;
import he.RequestQueue;
import he.TrackingInstance;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Subclasses supply the data source id and the default property set; callers reach the single
 * stored instance through getInstance and never construct one directly.
 */
public abstract class BaseEventStream {

    public static final String TAG = "BaseEventStream";

    /**
     * Shared-preferences key for a saved trace id, which sendStartedExperienceEvent reads in debug
     * builds to rejoin that trace at startup.
     */
    public static final String KEY_TEALIUM_TRACE_ID = "key_tealium_trace_id";

    /**
     * Application context used for the Play services check, the tablet check in getDeviceType and
     * the advertising-ID task started by sendEvent.
     */
    public final Context appContext;
    public final Application app;

    /**
     * Built from String.valueOf(getClass()), which is Class.toString of the runtime subclass, so
     * each subclass gets its own preference key.
     */
    private final String IS_USER_ALIASED_BEFORE_ON_THIS_DEVICE = String.valueOf(getClass()) + ".IS_USER_ALIASED_BEFORE_ON_THIS_DEVICE";

    /**
     * prepare returns early when this is null or empty, before any tracking instance exists, so
     * api stays null and every later sendEvent call returns without sending.
     */
    public abstract String getDataSourceId();

    /**
     * Only stores the application and its context; no tracking is set up until prepare runs.
     * initialize finds this exact signature by reflection, so each subclass needs a public
     * constructor that takes a single Application.
     */
    public BaseEventStream(Application app) {
        this.app = app;
        this.appContext = app.getApplicationContext();
    }

    /**
     * Assigned only at the end of prepare; sendEvent, joinTrace and leaveTrace all check it for
     * null before using it.
     */
    public TrackingInstance api;
    public String apiKey;

    /**
     * Builds the tracking configuration, queue and instance, then stores the instance in api. It
     * reads the data source id through the static helper, not through this, so helper must already
     * point at this object; initialize assigns helper before calling prepare for that reason.
     * Steps run in order: config, copy, queue, listeners, instance, registration, config listener,
     * initialization task, and only then the api field.
     */
    public void prepare() {
        // Clearing the flag first means the getInstance call at the end of this method does not
        // call prepare again and re-enter it.
        isApiKeyLocal = false;

        // Debug builds use "dev" for both the environment and the logger name; release builds use
        // the "prod" environment with the "silent" logger name.
        String environment = AppUtils.isDebug ? "dev" : "prod";
        String logger = AppUtils.isDebug ? "dev" : "silent";

        TrackingInstance.Config builder = new ApplicationConfig(app, "starz", "main", environment);
        // The static helper is read here; during initialize it is the object being prepared, so
        // this is its own id.
        String dataSourceId = helper.getDataSourceId();
        if (TextUtils.isEmpty(dataSourceId))
        {
            return;
        }
        builder.dataSourceId = !TextUtils.isEmpty(dataSourceId) ? dataSourceId : null;
        builder.logLevel = logger;
        Logger log = builder.logger;
        // Maps the logger name to a numeric level. With the values set above, "dev" gives 2 and
        // "silent" matches no case and falls to the default, Integer.MAX_VALUE; the "qa" and
        // "prod" branches apply only if the name takes those values.
        switch (logger.toLowerCase(Locale.ROOT)) {
            case "qa":
                log.level = 4;
                break;
            case "dev":
                log.level = 2;
                break;
            case "prod":
                log.level = 7;
                break;
            default:
                log.level = Integer.MAX_VALUE;
                break;
        }

        // The rest of setup reads the logger, feature flag and event listeners from this copy
        // rather than from the builder.
        TrackingInstance.Config config = new ConfigCopy(builder);
        Logger configLogger = config.logger;
        RequestQueue queue;
        // The scheduler is a static field shared by every tracking instance and is created lazily
        // under the class lock, so concurrent calls create at most one; queue creation runs under
        // the same lock.
        synchronized (DispatchExecutor.class) {
            if (DispatchExecutor.scheduler == null) {
                DispatchExecutor.scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            queue = new RequestQueue(configLogger);
        }
        if (config.unsupportedFeatureEnabled) {
            throw null;
        }
        // Every listener from the configuration is attached to the queue before the tracking
        // instance is built on top of it.
        for (EventListener listener : config.eventListeners) {
            queue.addListener(listener);
        }
        TrackingInstance instance = new TrackingInstance(config, queue);
        // Registered under "starz", the same account name passed to ApplicationConfig above and to
        // InitializationTask below.
        TrackingInstance.instances.put("starz", instance);
        RequestDispatcher dispatcher = instance.dispatcher;
        // The casts here and below assume the instance's dispatcher is a RequestQueue; any other
        // type would raise ClassCastException at this point.
        ConfigListener configListener = new ConfigListener(config, dispatcher);
        ((RequestQueue) dispatcher).addListener(configListener);
        RequestDispatcher initDispatcher = instance.dispatcher;
        // Initialization is handed to the queue's executor rather than run inline, and prepare
        // goes on without waiting for its result.
        InitializationTask initializationTask = new InitializationTask(instance, config, "starz");
        ((RequestQueue) initDispatcher).executor.submit(initializationTask);
        // api is set only after the instance is registered and its initialization task submitted;
        // sendEvent treats a null api as not ready.
        api = instance;
        // On phones, tablets and other non-TV devices, a saved trace may be rejoined; getInstance
        // already returns this object because initialize stored it before calling prepare.
        if (!AppUtils.isTv) {
            getInstance().sendStartedExperienceEvent();
        }
    }

    /**
     * Returns the enum constant's declared name, for example "Episode" for ContentType.Episode,
     * whereas event properties use contentType.toString().
     */
    public String getContentType(CatalogContent item) {
        return item.contentType.name();
    }

    /**
     * Chooses the label by the ordinal of contentType, so the result depends on the declaration
     * order of ContentType and changes if its constants are reordered. Example: ordinal 2 with
     * isFree true gives "Free Extra", ordinal 4 with isFree false gives "Full Length", and ordinal
     * 6 or any other unlisted value gives "NA".
     */
    public String resolveVideoType(CatalogContent contentItem) {
        // grouped by ContentType ordinal
        switch (contentItem.contentType.ordinal()) {
            case 1:
                return VIDEO_TYPE_PREVIEW;
            case 2:
                return contentItem.isFree ? VIDEO_TYPE_BONUS_FREE : VIDEO_TYPE_BONUS;
            case 0:
            case 3:
            case 4:
            case 5:
            case 7:
                return contentItem.isFree ? VIDEO_TYPE_MOVIE_FREE : VIDEO_TYPE_MOVIE;
            default:
                return VIDEO_TYPE_NA;
        }
    }

    /**
     * Returns null when no user info is cached or it has no account, so callers must handle a
     * missing viewer id.
     */
    public static String getViewerId() {
        String uid = null;
        UserInfo userInfo = UserCache.getInstance().userInfo.getData();
        if (userInfo != null && userInfo.getUserAccount() != null) {
            uid = userInfo.getUserAccount().uid;
        }
        return uid;
    }

    /**
     * Runs on the background thread once the advertising-ID task reports back, and sends the
     * finished property map. When isLimitedAdTracking is null no advertising fields are added.
     * Example: false with adId "abc" adds enabled "true" and id "abc"; true, or false with a null
     * adId, adds the negated flag and a fixed placeholder id in place of the real one.
     */
    private void sendLinkEvent(TrackableEvent event, PropertyBuilder props, String adId, Boolean isLimitedAdTracking) {

        if (isLimitedAdTracking != null) {
            props.addProperty(EventStreamProperty.device_advertising_enabled, Boolean.toString(!isLimitedAdTracking));
            if (!isLimitedAdTracking && adId != null) {
                props.addProperty(EventStreamProperty.device_advertising_id, adId);
            }
            else {
                props.addProperty(EventStreamProperty.device_advertising_id, "00000000-0000-0000-0000-000000000000");
            }
        }

        // A local reference is taken so every field below is read from the same tracking instance.
        TrackingInstance api = this.api;
        String eventTag = event.getTag();
        DispatchData dispatchData;
        {
            // The payload starts from the builder's map, so it carries the default properties, the
            // event-specific ones and any advertising fields added above.
            dispatchData = new DispatchData(props.data);
            // sendEvent already rejects empty tags, so on this path the name fields are always
            // added.
            if (!TextUtils.isEmpty(eventTag))
            {
                dispatchData.set("link_id", eventTag);
                dispatchData.add("event_name", eventTag);
                dispatchData.add("tealium_event", eventTag);
            }
            dispatchData.add("call_type", "link");
            dispatchData.add("tealium_event_type", "activity");
            // Account, profile and visitor id come from the tracking instance at send time, not
            // from the builder.
            dispatchData.add("tealium_account", api.account);
            dispatchData.add("tealium_profile", api.profile);
            dispatchData.add("tealium_vid", api.visitorData.visitorId);
        }
        // The same payload is dispatched twice through the instance's queue, first wrapped in a
        // ConfigEvent and then in a StateEvent.
        RequestDispatcher dispatcher = api.dispatcher;
        ConfigEvent configEvent = new ConfigEvent(dispatchData);
        ((RequestQueue) dispatcher).dispatch(configEvent);
        RequestDispatcher dispatcher2 = api.dispatcher;
        StateEvent stateEvent = new StateEvent(dispatchData);
        ((RequestQueue) dispatcher2).dispatch(stateEvent);
    }

    /**
     * The singleton; assigned only in initialize and read by getInstance and by prepare.
     */
    private static BaseEventStream helper;

    /**
     * Returns null until initialize has run. When isApiKeyLocal is true it runs prepare again
     * before returning, and prepare clears the flag, so the rebuild happens once per setting of
     * the flag. The method is synchronized on the class, so concurrent callers wait for a rebuild
     * to finish.
     */
    public static synchronized BaseEventStream getInstance() {
        if (helper != null && helper.isApiKeyLocal) {
            helper.prepare();
        }
        return helper;
    }

    /**
     * Does nothing when an instance already exists, so repeat calls keep the first subclass. Any
     * failure to find the constructor, build the object or run prepare is rethrown as a
     * RuntimeException with the cause attached. Because helper is assigned before prepare, a
     * failing prepare still leaves helper set and a later initialize call returns early.
     */
    public static <T extends BaseEventStream> void initialize(Application app, Class<T> modelClass) {
        if (getInstance() != null) {
            return;
        }
        try {
            Constructor<T> eventHelperConstructor = modelClass.getConstructor(Application.class);
            helper = eventHelperConstructor.newInstance(app);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    /**
     * When true, the next getInstance call rebuilds the tracking setup through prepare; prepare
     * sets it back to false.
     */
    public boolean isApiKeyLocal = false;

    // tealium property descriptions / values
    public static final String VIDEO_TYPE_BONUS = "Extra";
    public static final String VIDEO_TYPE_BONUS_FREE = "Free Extra";
    public static final String VIDEO_TYPE_MOVIE = "Full Length";
    public static final String VIDEO_TYPE_MOVIE_FREE = "Free Full Length";
    public static final String VIDEO_TYPE_PREVIEW = "Trailer";

    /**
     * Fallback returned by resolveVideoType for content types it does not list.
     */
    public static final String VIDEO_TYPE_NA = "NA";

    /**
     * Labels returned by getDeviceType; one of these is chosen per device.
     */
    public static final String DEVICE_ANDROID_MOBILE = "Android Handset";
    public static final String DEVICE_ANDROID_TABLET = "Android Tablet";
    public static final String DEVICE_ANDROID_TV = "Android TV";
    public static final String DEVICE_FIRE_TV = "Amazon Fire TV";
    public static final String DEVICE_PORTAL_TV = "Portal TV";
    public static final String DEVICE_VR = "Oculus VR";

    /**
     * Cast target labels for properties built outside this class.
     */
    public static final String CAST_CHROMECAST = "chromecast";
    public static final String CAST_AIRPLAY = "airplay";

    public static final String CAST_NONE = "no cast detected";

    public static final String NO_AFFILIATE = "NA";

    /**
     * Formats the full weekday name, such as "Monday".
     */
    public static final SimpleDateFormat fmtWeekDay = new SimpleDateFormat("EEEE");

    /**
     * Formats a timestamp with milliseconds and a numeric zone offset, such as
     * 2020-01-01T00:00:00.000+0000 under GMT.
     */
    public static final SimpleDateFormat fmtTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    static {
        // Both formats are set to GMT once, when the class loads, so their output does not depend
        // on the device's time zone.
        fmtWeekDay.setTimeZone(TimeZone.getTimeZone("GMT"));
        fmtTimestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Builds a fresh builder with device identity, screen metrics and the Play services state.
     * Metrics come from Resources.getSystem(), the system resources, rather than from the app's
     * own context.
     */
    public PropertyBuilder getDeviceMetricsProps() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        String GooglePlayServicesStatus = getGooglePlayServices();

        // Null Build fields are reported as "UNKNOWN" rather than left out.
        PropertyBuilder props = new PropertyBuilder()
                .addProperty(EventStreamProperty.brand, Build.BRAND != null ? Build.BRAND : "UNKNOWN")
                .addProperty(EventStreamProperty.manufacturer, Build.MANUFACTURER != null ? Build.MANUFACTURER : "UNKNOWN")
                .addProperty(EventStreamProperty.model_name, Build.MODEL != null ? Build.MODEL : "UNKNOWN");

        // Values are sent as decimal strings; a 1080-pixel-wide screen gives screen_width "1080".
        if (metrics != null) {
            props.addProperty(EventStreamProperty.screen_dpi, Integer.toString(metrics.densityDpi))

                    .addProperty(EventStreamProperty.screen_height, Integer.toString(metrics.heightPixels))
                    .addProperty(EventStreamProperty.screen_width, Integer.toString(metrics.widthPixels));
        }

        // A null status comes from an unrecognized availability code and leaves the property out
        // entirely.
        if (GooglePlayServicesStatus != null) {
            props.addProperty(EventStreamProperty.google_play_services, GooglePlayServicesStatus);
        }
        return props;
    }

    /**
     * Every send method starts from the builder returned here and adds to it, and the background
     * task in sendEvent later writes advertising fields into that same builder, so the returned
     * builder is modified after this call.
     */
    public abstract PropertyBuilder defaultProperties();

    /**
     * Non-static inner class, so it is created from an instance of the outer class; its map
     * becomes the base of the dispatched payload in sendLinkEvent.
     */
    public class PropertyBuilder {
        public Map<String, Object> data = new HashMap<>(1);

        /**
         * Skips a null property or one with an empty tag and returns the builder either way, so
         * chains never break. Null values are stored as given, and a second call with the same tag
         * replaces the first value.
         */
        public PropertyBuilder addProperty(TrackableProperty property, String value)
        {
            if (property != null && !TextUtils.isEmpty(property.getTag()))
            {
                data.put(property.getTag(), value);
            }
            return this;
        }

        /**
         * Prints the collected map, for logging and debugging only.
         */
        @Override
        public String toString() {
            return "PropertyBuilder{" +
                    "data=" + data +
                    '}';
        }
    }

    /**
     * Returns a readable label for the Play services state; "not configured" is kept when the
     * check throws a runtime exception.
     */
    private String getGooglePlayServices() {

        String result = "not configured";
        try {
            String errorDisplayName;
            // Maps the availability status code to a label: 0 "available", 1 "missing", 2 "out of
            // date", 3 "disabled", 9 "invalid".
            switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext, 12451000))
            {
                case 0: errorDisplayName = "available"; break;
                case 1: errorDisplayName = "missing"; break;
                case 2: errorDisplayName = "out of date"; break;
                case 3: errorDisplayName = "disabled"; break;
                case 9: errorDisplayName = "invalid"; break;
                default: {
                    // Any other code yields null, which getDeviceMetricsProps treats as no value.
                    errorDisplayName = null;
                } break;
            }
            result = errorDisplayName;
        } catch (NoClassDefFoundError e) {
            result = "not included";
        } catch (RuntimeException e) {
            // keep the default result
        }
        return result;
    }

    /**
     * Common path for every event: checks the gate, may attach the email once, then dispatches on
     * a background thread.
     */
    public void sendEvent(final TrackableEvent event, final PropertyBuilder props) {

        // Drops the event when Performance cookies are not accepted, the tag is empty, or prepare
        // has not yet set api. Dropped events are not queued, so anything sent before setup
        // finishes is lost.
        if (!CookiesCategory.Performance.accepted ||
                TextUtils.isEmpty(event.getTag()) || api == null)
        {
            return;
        }
        // One-shot email attachment: the flag is cleared after this event even when no email is
        // found. Since the gate above returns first, a dropped event leaves the flag set for the
        // next one.
        if (sendEmailNext)
        {
            UserAccount account = UserCache.getInstance().accountDetails.getData();
            String email = account != null ? account.getEmail() : null;
            if (email != null) {
                props.addProperty(EventStreamProperty.email_address, email);
            }

            sendEmailNext = false;
        }

        final Context appCtx = appContext;
        // The task resolves advertising info and calls sendLinkEvent with the id and the limit
        // flag. The lambda holds a reference to the caller's builder, so the advertising fields
        // are written into that same object on the background thread.
        AppUtils.backgroundExecutor.execute(new ProgressOrAdIdTask(appCtx,
                (adId, isLimitedAdTracking) -> sendLinkEvent(event, props, adId, isLimitedAdTracking), 2));
    }

    /**
     * Static and initially true; only sendNavigatedEvent changes it, and playback, list and screen
     * events report it as from_home.
     */
    private static boolean fromHome = true;
    /**
     * Tag of the last navigation item sent, used to skip repeated navigation to the same item.
     */
    private static String navigated;
    /**
     * Same role as navigated, but for settings navigation, and tracked separately from it.
     */
    private static String navigatedSettings;

    /**
     * Tag of the screen last reported by sendViewedScreenEvent; many events send it as
     * screen_name.
     */
    private String currentPage;
    /**
     * Keyword reported before currentSearch, shifted in by sendSearchedEvent.
     */
    private String previousSearch = null;
    /**
     * Last filter values seen by sendAppliedFilterEvent; the content type filter starts at the
     * "all" tag.
     */
    private String lastContentTypeFilter = EventStreamProperty.content_type_filter_all.getTag();
    private String lastReleaseYearFilter = "";
    private String lastRuntimeFilter = "";
    /**
     * Static one-shot flag set by setSendEmailNext and cleared by the next event that passes the
     * gate in sendEvent.
     */
    private static boolean sendEmailNext;
    /**
     * Position in milliseconds of the last milestone sent; reset to 0 by
     * sendInitiatedPlaybackEvent and shared by all instances.
     */
    private static long lastMilestoneSent;

    /**
     * Category from the last sendSelectedBrowseCategoryEvent call; sendAppliedFilterEvent reports
     * it and it may still be null.
     */
    private static String browseCategory;
    /**
     * Starts at -1, and any value below 1 is reported as the n/a tag by the swimlane events.
     */
    private static int lastSwimlanePosition = -1;
    private static String lastSwimlaneHeader;
    /**
     * Headers already reported as scrolled on the current screen; sendViewedScreenEvent empties it
     * on each screen change.
     */
    private static List<String> engagedSwimlanes = new ArrayList<>();

    /**
     * Defaults to the device auth method tag; setLoginAuthMethod replaces it and sendLoggedInEvent
     * reports it. Being static, it keeps its value until replaced.
     */
    private static String loginAuthMethod = EventStreamProperty.auth_method_device.getTag();

    // Timer events
    private final List<TrackableEvent> timedEvent = new ArrayList<>();
    private final List<TrackableEvent> timedEventPostponed = new ArrayList<>();

    public String getCurrentPage() {
        return currentPage;
    }

    public static int getLastSwimlanePosition() {
        return lastSwimlanePosition;
    }

    public static String getLastSwimlaneHeader() {
        return lastSwimlaneHeader;
    }

    public static void setLastSwimlaneHeader(String lastSwimlaneHeader) {
        BaseEventStream.lastSwimlaneHeader = lastSwimlaneHeader;
    }

    public static void setLastSwimlanePosition(int lastSwimlanePosition) {
        BaseEventStream.lastSwimlanePosition = lastSwimlanePosition;
    }

    /**
     * Sends a scroll event at most once per header per screen. Example: with header "Top" the
     * first call sends and records it, and later calls send nothing until a screen change clears
     * the list. It goes through getInstance, so initialize must have run.
     */
    public static void engageWithLastSwimlane() {
        if (getLastSwimlaneHeader() != null && !getLastSwimlaneHeader().isEmpty()) {
            if (!engagedSwimlanes.contains(getLastSwimlaneHeader())) {
                getInstance().sendScrolledSwimlaneEvent();
                engagedSwimlanes.add(getLastSwimlaneHeader());
            }
        }
    }

    /**
     * Screen shown before currentPage, moved here by sendViewedScreenEvent; it is null until the
     * second distinct screen is viewed.
     */
    private String referringPage = null;
    /**
     * Last page reported as exited, used to send at most one exit event per page.
     */
    private String exitedPage;
    /**
     * Last keyword reported by sendSearchedEvent, compared without regard to case.
     */
    private String currentSearch;

    public String getReferringPage() {
        return referringPage;
    }

    /**
     * Setting true makes the next event that passes sendEvent's checks carry the account email, if
     * one is cached.
     */
    public static void setSendEmailNext(boolean sendEmailNext) {
        BaseEventStream.sendEmailNext = sendEmailNext;
    }

    public static void setLoginAuthMethod(String loginAuthMethod) {
        BaseEventStream.loginAuthMethod = loginAuthMethod;
    }

    public boolean isLoggedIn() {
        return AuthManager.getInstance().isAuthenticated();
    }

    public boolean isNotAuthorized() {
        return !AuthManager.getInstance().isAuthorized();
    }

    /**
     * Returns NO_AFFILIATE when there is no cached user, no metrics config, or a null code.
     */
    public String getAffiliate() {
        String affiliateCode = NO_AFFILIATE;
        UserInfo user = UserCache.getInstance().userInfo.getData();
        if (user != null) {
            AffiliateInfo metricsConfig = user.metricsConfig;
            if (metricsConfig != null && metricsConfig.code != null) {
                affiliateCode = metricsConfig.code;
            }
        }

        return affiliateCode;
    }

    /**
     * Until the app configuration has loaded, falls back to the device id held by AppConfig,
     * computed from the context; afterwards it returns the analytics uid from that configuration,
     * so the id reported can change once configuration arrives.
     */
    public String getDeviceId() {
        if (AppConfig.getInstance().configuration.getData() == null)
            return AppConfig.getInstance().deviceId.getData().getDeviceId(appContext);

        return AppConfig.getInstance().configuration.getData().analyticsConfig.uid;
    }

    /**
     * Checks run in order and the first match wins, so a device flagged as both Fire TV and TV
     * reports Fire TV, and tablet detection applies only when none of the TV or VR flags are set.
     */
    public String getDeviceType() {
        if (AppUtils.isFireTv) {
            return DEVICE_FIRE_TV;
        } else if (AppUtils.isTv) {
            return AppUtils.isFacebookDevice() ? DEVICE_PORTAL_TV : DEVICE_ANDROID_TV;
        } else if (AppUtils.isVr) {
            return DEVICE_VR;
        } else if (AppUtils.isTabletDevice(appContext)) {
            return DEVICE_ANDROID_TABLET;
        }
        return DEVICE_ANDROID_MOBILE;
    }

    /**
     * Does nothing when api is null. The trace event is submitted straight to the queue's executor
     * as a RequestTask instead of going through dispatch, and the id is also stored in the visitor
     * data values under the trace id tag.
     */
    public void joinTrace(String traceId) {
        TrackingInstance api = this.api;
        if (api != null) {
            RequestDispatcher dispatcher = api.dispatcher;
            TraceEvent traceEvent = new TraceEvent(traceId, false);
            RequestQueue queue = (RequestQueue) dispatcher;
            queue.executor.submit(new RequestQueue.RequestTask(queue, traceEvent));
            this.api.visitorData.values.put(EventStreamProperty.tealium_trace_id.getTag(), traceId);
        }
    }

    /**
     * Dispatches a trace event with a null id through the queue; does nothing when api is null.
     */
    public void leaveTrace() {
        TrackingInstance api = this.api;
        if (api != null) {
            RequestDispatcher dispatcher = api.dispatcher;
            TraceEvent traceEvent = new TraceEvent(null, false);
            ((RequestQueue) dispatcher).dispatch(traceEvent);
        }
    }

    /**
     * Adds the current session token from AuthManager to the default properties.
     */
    public void sendActivatedFullscreenEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        sendEvent(EventStreamEvent.ACTIVATED_FULLSCREEN, props);
    }

    public void sendAddedProfileEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.ADDED_PROFILE, props);
    }

    /**
     * The show value depends on type: an Episode reports its series name, a SeriesSeasoned item
     * its own title, and anything else the n/a tag. from_home reflects the last navigation.
     */
    public void sendAddedToMyListEvent(CatalogContent itemItem) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.content_id, itemItem.id)
                .addProperty(EventStreamProperty.referring_page, referringPage)
                .addProperty(EventStreamProperty.stz_content_type, itemItem.contentType.toString())
                .addProperty(EventStreamProperty.video_title, itemItem.title)
                .addProperty(EventStreamProperty.screen_name, currentPage);
        if (itemItem.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.show, itemItem.seriesName);
        } else if (itemItem.contentType == ContentType.SeriesSeasoned) {
            props.addProperty(EventStreamProperty.show, itemItem.title);
        } else {
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
        sendEvent(EventStreamEvent.ADDED_TO_MY_LIST, props);
    }

    /**
     * Each filter is compared without regard to case with the last stored value, and the stored
     * value changes only on a difference. Example: stored content type "all" and argument "ALL"
     * gives updated "false" and no change; "movies" gives updated "true" and stores "movies". A
     * null argument throws NullPointerException, since equalsIgnoreCase is called on it.
     */
    public void sendAppliedFilterEvent(String content_type_filter, String release_year_filter, String run_time_filter) {
        // screen_name is fixed to the filter drawer, and browse_category is whatever the last
        // category selection stored.
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, EventStreamScreen.view_all_filter_drawer.getTag())
                .addProperty(EventStreamProperty.browse_category, browseCategory);

        boolean updated_content_type_filter = !content_type_filter.equalsIgnoreCase(lastContentTypeFilter);
        if (updated_content_type_filter) {
            lastContentTypeFilter = content_type_filter;
        }
        boolean updated_release_year_filter = !release_year_filter.equalsIgnoreCase(lastReleaseYearFilter);
        if (updated_release_year_filter) {
            lastReleaseYearFilter = release_year_filter;
        }
        boolean updated_run_time_filter = !run_time_filter.equalsIgnoreCase(lastRuntimeFilter);
        if (updated_run_time_filter) {
            lastRuntimeFilter = run_time_filter;
        }
        props.addProperty(EventStreamProperty.updated_content_type_filter, Boolean.toString(updated_content_type_filter))
                .addProperty(EventStreamProperty.content_type_filter, content_type_filter)
                .addProperty(EventStreamProperty.updated_release_year_filter, Boolean.toString(updated_release_year_filter))
                .addProperty(EventStreamProperty.release_year_filter, release_year_filter)
                .addProperty(EventStreamProperty.updated_run_time_filter, Boolean.toString(updated_run_time_filter))
                .addProperty(EventStreamProperty.run_time_filter, run_time_filter);
        sendEvent(EventStreamEvent.APPLIED_FILTER, props);
    }

    /**
     * Reports the codec's display name, or the n/a tag when the codec is null or UNKNOWN.
     */
    public void sendChangedAudioLanguageEvent(CodecName codec) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        String languageCode = EventStreamProperty.n_a.getTag();
        if (codec != null && codec != CodecName.UNKNOWN) {
            languageCode = codec.getDisplayName();
        }
        props.addProperty(EventStreamProperty.audio_language, languageCode);
        sendEvent(EventStreamEvent.CHANGED_AUDIO_LANGUAGE, props);
    }

    /**
     * Reports "off" when the codec is null or UNKNOWN, otherwise the display name lowercased with
     * the default locale.
     */
    public void sendChangedSubtitleEvent(CodecName codec) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        String languageCode = "off";
        if (codec != null && codec != CodecName.UNKNOWN) {
            languageCode = codec.getDisplayName().toLowerCase();
        }
        props.addProperty(EventStreamProperty.subtitle, languageCode);
        sendEvent(EventStreamEvent.CHANGED_SUBTITLE, props);
    }

    /**
     * max_volume_level is always "100". Content fields are added only when contentItem is not
     * null, and top_content_id carries a real id only for episodes.
     */
    public void sendChangedVolumeEvent(int newVolumeLevel, long currentVideoPosition, CatalogContent contentItem, String videoCodec, String outputDevice) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.max_volume_level, Integer.toString(100))
                .addProperty(EventStreamProperty.new_volume_level, Integer.toString(newVolumeLevel))
                .addProperty(EventStreamProperty.position_milliseconds, Long.toString(currentVideoPosition))
                .addProperty(EventStreamProperty.codec, videoCodec)
                .addProperty(EventStreamProperty.output_device, outputDevice);
        if (contentItem != null) {
            props.addProperty(EventStreamProperty.content_id, contentItem.id);
            if (contentItem.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, contentItem.topId);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
            }
        }
        sendEvent(EventStreamEvent.CHANGED_VOLUME, props);
    }

    /**
     * Sends with screen_name fixed to the filter drawer; the filter values stored by
     * sendAppliedFilterEvent are left as they are.
     */
    public void sendClearedFiltersEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, EventStreamScreen.view_all_filter_drawer.getTag());
        sendEvent(EventStreamEvent.CLEARED_FILTERS, props);
    }

    /**
     * contentItem must not be null. Episodes report their top id, show, season number and episode
     * title; other types report the n/a tag for all four.
     */
    public void sendCompletedDownloadEvent(CatalogContent contentItem, boolean success, String downloadTime, String size, int attempt, int maxAttempts, String type) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.referring_page, referringPage)
                .addProperty(EventStreamProperty.stz_content_type, contentItem.contentType.toString())
                .addProperty(EventStreamProperty.video_title, contentItem.title)
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.content_id, contentItem.id);
        if (contentItem.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, contentItem.topId)
                    .addProperty(EventStreamProperty.show, contentItem.seriesName)
                    .addProperty(EventStreamProperty.season, Integer.toString(contentItem.getSeasonNumber()))
                    .addProperty(EventStreamProperty.episode, contentItem.episodeTitle);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.success, Boolean.toString(success))
                .addProperty(EventStreamProperty.download_time, downloadTime)
                .addProperty(EventStreamProperty.size, size)
                .addProperty(EventStreamProperty.attempt, Integer.toString(attempt))
                .addProperty(EventStreamProperty.max_attempts, Integer.toString(maxAttempts))
                .addProperty(EventStreamProperty.download_type, type);
        sendEvent(EventStreamEvent.COMPLETED_DOWNLOAD, props);
    }

    /**
     * renew is sent as the string "true" or "false", alongside the tracked referringPage.
     */
    public void sendCompletedPaymentEvent(String paymentMethod, boolean renew) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.payment_method, paymentMethod)
                .addProperty(EventStreamProperty.referring_page, referringPage)
                .addProperty(EventStreamProperty.renew, Boolean.toString(renew));
        sendEvent(EventStreamEvent.COMPLETED_PAYMENT, props);
    }

    /**
     * position is the end time in milliseconds, sent as a decimal string.
     */
    public void sendCompletedPlaybackEvent(long position) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.end_time_milliseconds, Long.toString(position));
        sendEvent(EventStreamEvent.COMPLETED_PLAYBACK, props);
    }

    public void sendCompletedSeekEvent(long position) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.end_position_milliseconds, Long.toString(position));
        sendEvent(EventStreamEvent.COMPLETED_SEEK, props);
    }

    /**
     * itemItem must not be null; the properties are built inline and passed straight to sendEvent.
     */
    public void sendCompletedShareEvent(CatalogContent itemItem, String shareType) {
        sendEvent(EventStreamEvent.COMPLETED_SHARE,
                defaultProperties()
                        .addProperty(EventStreamProperty.screen_name, currentPage)
                        .addProperty(EventStreamProperty.share_type, shareType)
                        .addProperty(EventStreamProperty.video_title, itemItem.title)
                        .addProperty(EventStreamProperty.stz_content_type, itemItem.contentType.toString())
        );
    }

    /**
     * referring_page is fixed to the plan selection screen instead of the tracked referringPage.
     * With no cached account, auth_method is stored as null and no email is added.
     */
    public void sendCreatedAccountEvent() {
        PropertyBuilder props = defaultProperties();
        UserAccount account = UserCache.getInstance().accountDetails.getData();
        String email = account != null ? account.getEmail() : null;
        String authMethod = account != null ? account.getAuthMethodTag(false) : null;
        props.addProperty(EventStreamProperty.referring_page, EventStreamScreen.plan_selection.getTag())
                .addProperty(EventStreamProperty.auth_method, authMethod);
        if (email != null) {
            props.addProperty(EventStreamProperty.email_address, email);
        }
        sendEvent(EventStreamEvent.CREATED_ACCOUNT, props);
    }

    public void sendDeletedProfileEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.DELETED_PROFILE, props);
    }

    /**
     * Counts arrive already as strings and are sent unchanged.
     */
    public void sendEditedMyListEvent(String deletedDownloadsNumber, String deletedPlaylistCount, String deletedLikesCount) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.deleted_downloads, deletedDownloadsNumber)
                .addProperty(EventStreamProperty.deleted_playlist_items, deletedPlaylistCount)
                .addProperty(EventStreamProperty.deleted_favorites, deletedLikesCount);
        sendEvent(EventStreamEvent.EDITED_MY_LIST, props);
    }

    public void sendEditedParentalControlsEvent(String movieRating, String tvRating) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.movie_max_rating, movieRating)
                .addProperty(EventStreamProperty.tv_max_rating, tvRating);
        sendEvent(EventStreamEvent.EDITED_PARENTAL_CONTROLS, props);
    }

    public void sendEditedProfileEvent(boolean updatedIcon, boolean updatedName) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.updated_profile_avatar, Boolean.toString(updatedIcon))
                .addProperty(EventStreamProperty.updated_profile_name, Boolean.toString(updatedName));
        sendEvent(EventStreamEvent.EDITED_PROFILE, props);
    }

    /**
     * The action's tag becomes the landing CTA value; featuredItem and action must both be
     * non-null.
     */
    public void sendEngagedWithEdCollectionEvent(CatalogContent featuredItem, EventStreamProperty action) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.ed_collection_landing_cta, action.getTag())
                .addProperty(EventStreamProperty.stz_content_type, featuredItem.contentType.toString())
                .addProperty(EventStreamProperty.video_title, featuredItem.title);
        sendEvent(EventStreamEvent.ENGAGED_WITH_ED_COLLECTION_LANDING, props);
    }

    /**
     * coming_soon is sent as "true" or "false" from the item's flag.
     */
    public void sendEngagedWithFeatureBannerEvent(CatalogContent featuredItem, EventStreamProperty action) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.stz_content_type, featuredItem.contentType.toString())
                .addProperty(EventStreamProperty.coming_soon, Boolean.toString(featuredItem.isComingSoon))
                .addProperty(EventStreamProperty.featured_cta, action.getTag())
                .addProperty(EventStreamProperty.video_title, featuredItem.title);
        sendEvent(EventStreamEvent.ENGAGED_WITH_FEATURE_BANNER, props);
    }

    /**
     * recognized_email reports whether an account was found; status carries the given property's
     * tag.
     */
    public void sendEnteredAccountEmailEvent(boolean isAccountFound, EventStreamProperty status) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.recognized_email, Boolean.toString(isAccountFound))
                .addProperty(EventStreamProperty.status, status.getTag());
        sendEvent(EventStreamEvent.ENTERED_ACCOUNT_EMAIL, props);
    }

    public void sendEnteredAccountPinEvent(EventStreamProperty status) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.status, status.getTag());
        sendEvent(EventStreamEvent.ENTERED_ACCOUNT_PIN, props);
    }

    /**
     * deepLinkAction is lowercased with the default locale and must not be null. A null or empty
     * campaignContent is reported as the n/a tag.
     */
    public void sendEnteredFromDeeplinkEvent(String deepLinkAction, String campaignId, String campaignContent) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.deep_link_action, deepLinkAction.toLowerCase())
                .addProperty(EventStreamProperty.deep_link_campaign_id, campaignId);
        if (campaignContent == null || campaignContent.isEmpty()) {
            props.addProperty(EventStreamProperty.deep_link_content_id, EventStreamProperty.n_a.getTag());
        } else {
            props.addProperty(EventStreamProperty.deep_link_content_id, campaignContent);
        }
        sendEvent(EventStreamEvent.ENTERED_FROM_DEEP_LINK, props);
    }

    /**
     * error_level is left out when null rather than sent empty.
     */
    public void sendErrorEvent(String errorCode, String errorLevel) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.error_code, errorCode);
        if (errorLevel != null) {
            props.addProperty(EventStreamProperty.error_level, errorLevel);
        }
        sendEvent(EventStreamEvent.ERROR, props);
    }

    public void sendExitedFullscreenEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        sendEvent(EventStreamEvent.EXITED_FULLSCREEN, props);
    }

    /**
     * Sends at most one exit per page: a repeat call for the same page, compared without regard to
     * case, sends nothing until currentPage changes. Nothing is sent while currentPage is null.
     */
    public void sendExitedViewEvent() {
        if (currentPage != null && (exitedPage == null || !exitedPage.equalsIgnoreCase(currentPage))) {
            exitedPage = currentPage;
            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.screen_name, exitedPage);
            sendEvent(EventStreamEvent.EXITED_VIEW, props);
        }
    }

    /**
     * A null artist is reported as the literal "n/a", not the n/a tag.
     */
    public void sendFavoritedCastEvent(Artist artist) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.cast_crew_name, artist != null ? artist.name : "n/a");
        sendEvent(EventStreamEvent.FAVORITED_CAST, props);
    }

    public void sendForgotPasswordEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.CLICKED_FORGOT_PASSWORD, props);
    }

    /**
     * Resetting the milestone marker to 0 lets the new playback's first milestone above 5000 ms be
     * sent. downloaded and offline are always sent as "false".
     */
    public void sendInitiatedPlaybackEvent(CatalogContent contentItem) {
        lastMilestoneSent = 0;

        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.coming_soon, Boolean.toString(contentItem.isComingSoon))
                .addProperty(EventStreamProperty.content_id, contentItem.id)
                .addProperty(EventStreamProperty.downloaded, Boolean.toString(false))
                .addProperty(EventStreamProperty.free, Boolean.toString(contentItem.isFree))
                .addProperty(EventStreamProperty.offline, Boolean.toString(false))
                .addProperty(EventStreamProperty.referring_page, getReferringPage())
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.video_title, contentItem.title)
                .addProperty(EventStreamProperty.stz_content_type, contentItem.contentType.toString());
        if (contentItem.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, contentItem.topId);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
        sendEvent(EventStreamEvent.INITIATED_PLAYBACK, props);
    }

    /**
     * Uses getCurrentPage, which returns the same currentPage field as the other events.
     */
    public void sendInteractedWithAlexaEvent(String alexaAction) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.alexa_action, alexaAction)
                .addProperty(EventStreamProperty.screen_name, getCurrentPage());
        sendEvent(EventStreamEvent.INTERACTED_WITH_ALEXA, props);
    }

    public void sendLoadedSourceEvent(String sourceUrl) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.source_url, sourceUrl);
        sendEvent(EventStreamEvent.LOADED_SOURCE, props);
    }

    /**
     * login_method is the static value from setLoginAuthMethod, or the device tag by default;
     * email is added only when an account with an email is cached.
     */
    public void sendLoggedInEvent(boolean restore) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.login_method, loginAuthMethod)
                .addProperty(EventStreamProperty.restore, Boolean.toString(restore));

        UserAccount account = UserCache.getInstance().accountDetails.getData();
        String email = account != null ? account.getEmail() : null;
        if (email != null) {
            props.addProperty(EventStreamProperty.email_address, email);
        }
        sendEvent(EventStreamEvent.LOGGED_IN, props);
    }

    public void sendMutedEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        sendEvent(EventStreamEvent.MUTED, props);
    }

    /**
     * Sends only when a screen has been viewed and the item differs from the last one sent.
     * Example: a first home navigation sets fromHome true and is sent, a second home navigation
     * sends nothing, and navigating elsewhere then sets fromHome false.
     */
    public void sendNavigatedEvent(EventStreamProperty navigationItem) {
        if (currentPage != null && (navigated == null || !navigated.equalsIgnoreCase(navigationItem.getTag()))) {
            fromHome = navigationItem.getTag().equalsIgnoreCase(EventStreamProperty.navigation_item_home.getTag());
            navigated = navigationItem.getTag();
            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.screen_name, currentPage)
                    .addProperty(EventStreamProperty.navigation_item, navigationItem.getTag());
            sendEvent(EventStreamEvent.NAVIGATED, props);
        }
    }

    /**
     * Same once-per-change rule as sendNavigatedEvent, but it keeps its own last item and never
     * touches fromHome.
     */
    public void sendNavigatedSettingsEvent(EventStreamProperty navigationItem) {
        if (currentPage != null && (navigatedSettings == null || !navigatedSettings.equalsIgnoreCase(navigationItem.getTag()))) {
            navigatedSettings = navigationItem.getTag();
            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.screen_name, currentPage)
                    .addProperty(EventStreamProperty.settings_navigation_item, navigationItem.getTag());
            sendEvent(EventStreamEvent.NAVIGATED_SETTINGS, props);
        }
    }

    /**
     * Sends the paused position in milliseconds with the current session token.
     */
    public void sendPausedPlaybackEvent(long position) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.paused_position_milliseconds, Long.toString(position));
        sendEvent(EventStreamEvent.PAUSED_PLAYBACK, props);
    }

    /**
     * Sends only when the milestone exceeds the last one sent by more than 5000 ms. Example: with
     * the marker at 0, 5000 is skipped and 5001 is sent, after which the next one must be above
     * 10001.
     */
    public void sendReachedPlaybackMilestoneEvent(long milestone) {
        if (milestone > lastMilestoneSent + 5000) {
            lastMilestoneSent = milestone;

            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                    .addProperty(EventStreamProperty.position_milliseconds, Long.toString(milestone));
            sendEvent(EventStreamEvent.REACHED_PLAYBACK_MILESTONE, props);
        }
    }

    public void sendResumedPlaybackEvent(long position) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.resumed_position_milliseconds, Long.toString(position));
        sendEvent(EventStreamEvent.RESUMED_PLAYBACK, props);
    }

    /**
     * A position below 1, including the initial -1, and a null or empty header are each reported
     * as the n/a tag.
     */
    public void sendScrolledSwimlaneEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);

        int position = getLastSwimlanePosition();
        if (position > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(position));
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }
        String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }
        sendEvent(EventStreamEvent.SCROLLED_SWIMLANE, props);
    }

    /**
     * Sends only when the keyword has at least two characters and differs, ignoring case, from the
     * last one sent. Example: "a" is ignored, and after "Ab" is sent a following "ab" sends
     * nothing; the replaced keyword moves to previousSearch.
     */
    public void sendSearchedEvent(String keyword) {
        if (keyword != null && keyword.length() >= 2 && (currentSearch == null || !currentSearch.equalsIgnoreCase(keyword))) {
            previousSearch = currentSearch;
            currentSearch = keyword;

            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.keyword, keyword);
            sendEvent(EventStreamEvent.SEARCHED, props);
        }
    }

    /**
     * Sends with default properties only.
     */
    public void sendSearchedProvidersEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SEARCHED_PROVIDERS, props);
    }

    /**
     * A null category becomes the view-all tag with position "0". The chosen category is stored
     * for sendAppliedFilterEvent before sending.
     */
    public void sendSelectedBrowseCategoryEvent(String category, String position) {
        if (category == null) {
            category = EventStreamProperty.browse_category_view_all.getTag();
            position = "0";
        }
        browseCategory = category;
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.browse_category, category)
                .addProperty(EventStreamProperty.browse_category_position, position);
        sendEvent(EventStreamEvent.SELECTED_BROWSE_CATEGORY, props);
    }

    /**
     * Reads the selection through either a Promotion or a ContentItem; any other model type sends
     * only the carousel version and default properties.
     */
    public void sendSelectedCarouselItemEvent(CachedModel carouselItem) {
        PropertyBuilder props = defaultProperties();

        boolean isPromo = carouselItem instanceof Promotion;
        CatalogContent itemItem = null;

        // Promotions report version a and every other model reports version b, chosen before the
        // type-specific branch.
        EventStreamProperty carouselVersion = isPromo ? EventStreamProperty.carousel_version_a : EventStreamProperty.carousel_version_b;
        props.addProperty(EventStreamProperty.carousel_version, carouselVersion.getTag());

        // Promotions take their main content, their order as the position and a fixed "HOME"
        // carousel type.
        if (isPromo) {
            Promotion promo = (Promotion) carouselItem;
            itemItem = promo.mainContent;
            props.addProperty(EventStreamProperty.carousel_item_position, Long.toString(promo.order));
            props.addProperty(EventStreamProperty.carousel_type, "HOME");
        } else if (carouselItem instanceof ContentItem) {
            ContentItem carousel = (ContentItem) carouselItem;
            itemItem = carousel.findItemOfType(CatalogContent.class);
            props.addProperty(EventStreamProperty.carousel_item_position, Long.toString(carousel.order));
            props.addProperty(EventStreamProperty.carousel_type, carouselItem != null && !TextUtils.isEmpty(carousel.carouselType) ? carousel.carouselType : "n/a");
        }

        // Content fields are added only when an item was found; episodes report top id, show,
        // season and episode, and other types report the n/a tag for each.
        if (itemItem != null) {
            props.addProperty(EventStreamProperty.content_id, itemItem.id)
                    .addProperty(EventStreamProperty.stz_content_type, itemItem.contentType.toString())
                    .addProperty(EventStreamProperty.video_title, itemItem.title);
            if (itemItem.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, itemItem.topId)
                        .addProperty(EventStreamProperty.show, itemItem.seriesName)
                        .addProperty(EventStreamProperty.season, Integer.toString(itemItem.getSeasonNumber()))
                        .addProperty(EventStreamProperty.episode, itemItem.episodeTitle);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
            }
        }
        sendEvent(EventStreamEvent.SELECTED_CAROUSEL_ITEM, props);
    }

    /**
     * Sends the current page as screen_name; the next two methods follow the same pattern.
     */
    public void sendSelectedEpisodesEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_EPISODES, props);
    }

    public void sendSelectedExtrasEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_EXTRAS, props);
    }

    public void sendSelectedInfoEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_INFO, props);
    }

    /**
     * Sends the given login type's tag.
     */
    public void sendSelectedLoginTypeEvent(EventStreamProperty loginType) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.login_type, loginType.getTag());
        sendEvent(EventStreamEvent.SELECTED_LOGIN_TYPE, props);
    }

    public void sendSelectedManageSubscriptionEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SELECTED_MANAGE_SUBSCRIPTION, props);
    }

    /**
     * Sends the tag of the given payment method.
     */
    public void sendSelectedPaymentMethodEvent(EventStreamProperty paymentMethod) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.payment_method, paymentMethod.getTag());
        sendEvent(EventStreamEvent.SELECTED_PAYMENT_METHOD, props);
    }

    /**
     * provider is sent as given, alongside the current page.
     */
    public void sendSelectedProviderEvent(String provider) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.provider, provider);
        sendEvent(EventStreamEvent.SELECTED_PROVIDER, props);
    }

    /**
     * rating is sent as given, with no screen name.
     */
    public void sendSelectedRatingEvent(String rating) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.rating, rating);
        sendEvent(EventStreamEvent.SELECTED_RATING, props);
    }

    /**
     * itemItem must not be null; position is the item's place in the result list. The show is the
     * series name only for episodes, otherwise the n/a tag.
     */
    public void sendSelectedSearchItemEvent(String position, CatalogContent itemItem) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.swimlane_item_position, position)
                .addProperty(EventStreamProperty.video_title, itemItem.title)
                .addProperty(EventStreamProperty.stz_content_type, itemItem.contentType.toString())
                .addProperty(EventStreamProperty.content_id, itemItem.id);
        if (itemItem.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.show, itemItem.seriesName);
        } else {
            props.addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag());
        }
        sendEvent(EventStreamEvent.SELECTED_SEARCH_ITEM, props);
    }

    public void sendSelectedSeeAllProvidersEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SELECTED_SEE_ALL_PROVIDERS, props);
    }

    /**
     * The header and position of the last swimlane fall back to the n/a tag when the header is
     * empty or the position is below 1.
     */
    public void sendSelectedSwimlaneHeaderEvent(String swimlaneType) {
        PropertyBuilder props = defaultProperties();
        String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }
        int position = getLastSwimlanePosition();
        if (position > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(position));
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.swimlane_type, swimlaneType);
        sendEvent(EventStreamEvent.SELECTED_SWIMLANE_HEADER, props);
    }

    /**
     * Uses the same swimlane fallbacks as sendSelectedSwimlaneHeaderEvent. A null item reports the
     * title "n/a" and no content ids; cast_crew_name is added only for a non-null artist.
     */
    public void sendSelectedSwimlaneItemEvent(CatalogContent itemItem, String position, String swimlaneType, Artist artist) {
        PropertyBuilder props = defaultProperties();
        String header = getLastSwimlaneHeader();
        if (header != null && !header.isEmpty()) {
            props.addProperty(EventStreamProperty.swimlane_header, header);
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_header, EventStreamProperty.n_a.getTag());
        }
        int swimlanePos = getLastSwimlanePosition();
        if (swimlanePos > 0) {
            props.addProperty(EventStreamProperty.swimlane_position, Integer.toString(swimlanePos));
        }
        else {
            props.addProperty(EventStreamProperty.swimlane_position, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.swimlane_item_position, position)
                .addProperty(EventStreamProperty.screen_name, currentPage);
        if (itemItem == null) {
            props.addProperty(EventStreamProperty.video_title, "n/a");
        } else {
            props.addProperty(EventStreamProperty.video_title, itemItem.title)
                    .addProperty(EventStreamProperty.content_id, itemItem.id);
            if (itemItem.contentType == ContentType.Episode) {
                props.addProperty(EventStreamProperty.top_content_id, itemItem.topId)
                        .addProperty(EventStreamProperty.show, itemItem.seriesName)
                        .addProperty(EventStreamProperty.season, Integer.toString(itemItem.getSeasonNumber()))
                        .addProperty(EventStreamProperty.episode, itemItem.episodeTitle);
            } else {
                props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag())
                        .addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
            }
        }
        props.addProperty(EventStreamProperty.swimlane_type, swimlaneType);
        if (artist != null) {
            props.addProperty(EventStreamProperty.cast_crew_name, artist.name);
        }
        sendEvent(EventStreamEvent.SELECTED_SWIMLANE_ITEM, props);
    }

    /**
     * Sends with default properties only.
     */
    public void sendSkippedPrerollEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SKIPPED_PREROLL, props);
    }

    /**
     * Does nothing for a null item. A Preview item is swapped for its top content, so the title is
     * that of the main content, while stz_content_type is always reported as Preview.
     */
    public void sendStartedAutoplayTrailerEvent(CatalogContent itemItem) {
        if (itemItem != null) {
            PropertyBuilder props = defaultProperties();
            itemItem = (itemItem.contentType == ContentType.Preview) ? itemItem.getTopContent() : itemItem;
            props.addProperty(EventStreamProperty.screen_name, currentPage)
                    .addProperty(EventStreamProperty.stz_content_type, ContentType.Preview.toString())
                    .addProperty(EventStreamProperty.video_title, itemItem.title);

            sendEvent(EventStreamEvent.STARTED_AUTOPLAY_TRAILER, props);
        }
    }

    /**
     * contentItem must not be null. Episode fields follow the same rule as in
     * sendCompletedDownloadEvent, and the quality targets are sent as given.
     */
    public void sendStartedDownloadEvent(CatalogContent contentItem, String contentQuality, String resolution, String bitrate) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.referring_page, referringPage)
                .addProperty(EventStreamProperty.stz_content_type, contentItem.contentType.toString())
                .addProperty(EventStreamProperty.video_title, contentItem.title)
                .addProperty(EventStreamProperty.screen_name, currentPage);
        if (contentItem.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, contentItem.topId)
                    .addProperty(EventStreamProperty.show, contentItem.seriesName)
                    .addProperty(EventStreamProperty.season, Integer.toString(contentItem.getSeasonNumber()))
                    .addProperty(EventStreamProperty.episode, contentItem.episodeTitle);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.show, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.season, EventStreamProperty.n_a.getTag())
                    .addProperty(EventStreamProperty.episode, EventStreamProperty.n_a.getTag());
        }

        props.addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.content_id, contentItem.id)
                .addProperty(EventStreamProperty.content_quality, contentQuality)
                .addProperty(EventStreamProperty.target_quality_resolution, resolution)
                .addProperty(EventStreamProperty.target_quality_bitrate, bitrate);

        sendEvent(EventStreamEvent.STARTED_DOWNLOAD, props);
    }

    /**
     * Only in debug builds: if a trace id is saved under KEY_TEALIUM_TRACE_ID, shows a short toast
     * and rejoins that trace. No analytics event is sent here.
     */
    public void sendStartedExperienceEvent() {
        if (AppUtils.isDebug) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

            String traceId = pref.getString(KEY_TEALIUM_TRACE_ID, "");
            if (!traceId.isEmpty()) {
                Toast.makeText(app, "Re-Joining Tealium Trace with ID: " + traceId, Toast.LENGTH_SHORT).show();
                getInstance().joinTrace(traceId);
            }
        }
    }

    /**
     * login_cta names which control started the login.
     */
    public void sendStartedLoginEvent(String loginCta) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.login_cta, loginCta);
        sendEvent(EventStreamEvent.STARTED_LOGIN, props);
    }

    /**
     * contentInfo must not be null. content_source is added only for a non-null override, and the
     * preroll flags are sent as "true" or "false" strings.
     */
    public void sendStartedPlaybackEvent(long startupTime, String affiliateCode, CatalogContent contentInfo, String autoplay_override, boolean isAd, boolean skippable, String playerDialog) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.startup_time_milliseconds, Long.toString(startupTime))
                .addProperty(EventStreamProperty.affiliate_name, affiliateCode)
                .addProperty(EventStreamProperty.content_id, contentInfo.id);
        if (autoplay_override != null) {
            props.addProperty(EventStreamProperty.content_source, autoplay_override);
        }
        props.addProperty(EventStreamProperty.preroll, Boolean.toString(isAd));
        props.addProperty(EventStreamProperty.preroll_skipped, Boolean.toString(skippable));

        props.addProperty(EventStreamProperty.player_dialog, playerDialog);

        if (contentInfo.contentType == ContentType.Episode) {
            props.addProperty(EventStreamProperty.top_content_id, contentInfo.topId);
        } else {
            props.addProperty(EventStreamProperty.top_content_id, EventStreamProperty.n_a.getTag());
        }
        props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
        sendEvent(EventStreamEvent.STARTED_PLAYBACK, props);
    }

    /**
     * Sends the seek start position in milliseconds with the current session token.
     */
    public void sendStartedSeekEvent(long position) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken())
                .addProperty(EventStreamProperty.start_position_milliseconds, Long.toString(position));
        sendEvent(EventStreamEvent.STARTED_SEEK, props);
    }

    /**
     * itemItem must not be null; like sendCompletedShareEvent, the properties are built inline.
     */
    public void sendStartedShareEvent(CatalogContent itemItem) {
        sendEvent(EventStreamEvent.STARTED_SHARE,
                defaultProperties()
                        .addProperty(EventStreamProperty.screen_name, currentPage)
                        .addProperty(EventStreamProperty.video_title, itemItem.title)
                        .addProperty(EventStreamProperty.stz_content_type, itemItem.contentType.toString())
        );
    }

    /**
     * screen_name is fixed to the free trial screen rather than the tracked currentPage.
     */
    public void sendStartedSubscriptionEvent(String trialCta) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, EventStreamScreen.start_free_trial.getTag())
                .addProperty(EventStreamProperty.trial_cta, trialCta);
        sendEvent(EventStreamEvent.STARTED_SUBSCRIPTION, props);
    }

    /**
     * Same item swap as sendStartedAutoplayTrailerEvent, plus the position at which the trailer
     * stopped.
     */
    public void sendStoppedAutoplayTrailerEvent(CatalogContent itemItem, long currentVideoPosition) {
        if (itemItem != null) {
            PropertyBuilder props = defaultProperties();
            itemItem = (itemItem.contentType == ContentType.Preview) ? itemItem.getTopContent() : itemItem;
            props.addProperty(EventStreamProperty.screen_name, currentPage)
                    .addProperty(EventStreamProperty.stz_content_type, ContentType.Preview.toString())
                    .addProperty(EventStreamProperty.video_title, itemItem.title)
                    .addProperty(EventStreamProperty.position_milliseconds, Long.toString(currentVideoPosition));

            sendEvent(EventStreamEvent.STOPPED_AUTOPLAY_TRAILER, props);
        }
    }

    /**
     * Sends with default properties only.
     */
    public void sendSwitchedPlanEvent() {
        PropertyBuilder props = defaultProperties();
        sendEvent(EventStreamEvent.SWITCHED_PLAN, props);
    }

    public void sendSwitchedProfileEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.SWITCHED_PROFILE, props);
    }

    /**
     * Sends the tag of the chosen results order.
     */
    public void sendSwitchedResultsOrderEvent(EventStreamProperty results_order) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.results_order, results_order.getTag());
        sendEvent(EventStreamEvent.SWITCHED_RESULTS_ORDER, props);
    }

    /**
     * Sends the tag of the chosen results view.
     */
    public void sendSwitchedResultsViewEvent(EventStreamProperty results_view) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.results_view, results_view.getTag());
        sendEvent(EventStreamEvent.SWITCHED_RESULTS_VIEW, props);
    }

    public void sendToggledPasswordViewEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage);
        sendEvent(EventStreamEvent.TOGGLED_PASSWORD_VIEW, props);
    }

    /**
     * Sends the tag of the ratings tab that was toggled.
     */
    public void sendToggledRatingsViewEvent(EventStreamProperty rating_tab) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.rating_tab, rating_tab.getTag());
        sendEvent(EventStreamEvent.TOGGLED_RATINGS_VIEW, props);
    }

    public void sendUnmutedEvent() {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.session_id, AuthManager.getInstance().getSessionToken());
        sendEvent(EventStreamEvent.UNMUTED, props);
    }

    /**
     * legal_document_type is the tag of the given property.
     */
    public void sendViewedLegalDocsEvent(EventStreamProperty property) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.legal_document_type, property.getTag());
        sendEvent(EventStreamEvent.VIEWED_LEGAL_DOCS, props);
    }

    /**
     * Reports a screen without content or cast details.
     */
    public void sendViewedScreenEvent(EventStreamScreen viewedScreen) {
        sendViewedScreenEvent(viewedScreen, null, null);
    }

    /**
     * Sends only when the screen differs, ignoring case, from currentPage, so repeated views of
     * one screen send a single event. Example: viewing "home" and then "details" makes
     * referringPage "home" and currentPage "details"; viewing "Details" next sends nothing.
     */
    public void sendViewedScreenEvent(EventStreamScreen viewedScreen, CatalogContent itemItem, Artist artist) {
        String viewedPage = viewedScreen.getTag();

        if (viewedPage != null && (currentPage == null || !currentPage.equalsIgnoreCase(viewedPage))) {
            // Clearing the engaged list lets each swimlane header be reported again on the new
            // screen.
            engagedSwimlanes.clear();
            referringPage = currentPage;
            currentPage = viewedPage;

            PropertyBuilder props = defaultProperties()
                    .addProperty(EventStreamProperty.screen_name, viewedPage);


            // Content type and title are added only when an item is given, so a screen view
            // without content leaves both out.
            String stz_content_type = null;
            String video_title = null;

            if (itemItem != null) {
                stz_content_type = itemItem.contentType.toString();
                video_title = itemItem.title;
            }
            if (stz_content_type != null) {
                props.addProperty(EventStreamProperty.stz_content_type, stz_content_type);
            }
            if (video_title != null) {
                props.addProperty(EventStreamProperty.video_title, video_title);
            }
            if (artist != null) {
                props.addProperty(EventStreamProperty.cast_crew_name, artist.name);
            }

            props.addProperty(EventStreamProperty.from_home, Boolean.toString(fromHome));
            sendEvent(EventStreamEvent.VIEWED_SCREEN, props);
        }
    }

    /**
     * Sends the position and title as given, with no n/a fallback, and leaves the engaged swimlane
     * list untouched.
     */
    public void sendScrolledSwimlaneEvent(int position, String swimlaneTitle) {
        PropertyBuilder props = defaultProperties()
                .addProperty(EventStreamProperty.screen_name, currentPage)
                .addProperty(EventStreamProperty.swimlane_position, Integer.toString(position))
                .addProperty(EventStreamProperty.swimlane_header, swimlaneTitle);
        sendEvent(EventStreamEvent.SCROLLED_SWIMLANE, props);
    }

    /**
     * Property tags for device, error and stats data; getTag returns the text given to each
     * constant.
     */
    public enum InternalProperty implements TrackableProperty {
        // Device information.
        DRM_Security_Level("DRM_Security_Level"),
        DRM_WM("DRM_WM"),
        DRM_Playready("DRM_PR"),


        // Errors
        error_type("ErrorType"),
        error_text("ErrorText"),

        // Stats
        retry_count("Count"),
        device_state("Device State"),
        app_state("App State");

        private final String tag;

        InternalProperty(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }

        /**
         * Returns false for every constant.
         */
        public boolean isPeopleProperty() {
            return false;
        }
    }

    /**
     * Event tags for playback retries and errors; getTag supplies the event name used by
     * sendEvent.
     */
    public enum InternalEvent implements TrackableEvent {
        playBackRetryBefore("Retry Playback Before Render"),
        playBackRetryAfter("Retry Playback After Render"),
        error("Error");

        private final String tag;

        InternalEvent(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }

        /**
         * Returns false for every constant.
         */
        public boolean isTimedEvent() {
            return false;
        }
    }

    /**
     * The tag is the key under which PropertyBuilder stores a value; a null or empty tag makes
     * addProperty skip the value.
     */
    public interface TrackableProperty {
        String getTag();
    }

    /**
     * The tag becomes the event name in the payload; an empty tag makes sendEvent drop the event.
     */
    public interface TrackableEvent {
        String getTag();
    }
}
