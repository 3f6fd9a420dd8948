/*
 * Wraps the AppsFlyer SDK behind one process-wide tracker. A subclass supplies the data source id,
 * the user id, the default properties and most event senders. initialize builds the subclass by
 * reflection, and prepare creates the SDK client only when the Ads cookie category is accepted.
 * finishPrepare then applies anonymization, starts or stops tracking, and subscribes to deep
 * links. The api client, the trackingStarted flag and the cached device id are shared by these
 * steps, and sendEvent drops every event until enableTracking has started the SDK. Deep links from
 * the conversion callback and from the deep link subscription both go to
 * IntegrationActivity.handleAppsFlyerLink.
 */
package com.alroto.android.starzcommon.reporting.appsflyer;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;

import app.account.Artist;
import app.account.CatalogContent;
import app.account.AppConfig.CookiesCategory;
import app.account.Subscription;

import app.config.AppConfig;
import app.update.AppPrefs;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class AppsFlyerTracker {

    public static final String TAG = "a";

    /**
     * The single instance, set once by initialize; getInstance returns null before that.
     */
    private static AppsFlyerTracker helper;

    /**
     * Keys read from the conversion data map: the first-launch flag and the deferred deep link
     * value.
     */
    private static final String IS_FIRST_LAUNCH = "is_first_launch";
    private static final String DEEPLINK = "af_dp";

    public final Context appContext;
    public final Application app;
    /**
     * Device id added to each sent event. It is set only to a non-empty value, so a later empty
     * lookup keeps the old one.
     */
    private String deviceId;

    public AppsFlyerLib api;
    /**
     * Mirrors whether start has been called on the SDK; sendEvent checks it and enableTracking
     * flips it.
     */
    private boolean trackingStarted = false;
    public String apiKey;

    public AppsFlyerTracker(final Application app) {
        this.app = app;
        appContext = app.getApplicationContext();
    }

    public AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            // Only a first launch that carries a deep link value is routed; later launches and
            // maps missing either key are ignored.
            if (conversionData.containsKey(IS_FIRST_LAUNCH)) {
                boolean firstLaunch = (Boolean) conversionData.get(IS_FIRST_LAUNCH);
                if (firstLaunch && conversionData.containsKey(DEEPLINK)) {
                    String deepLinkUrl = (String) conversionData.get(DEEPLINK);
                    IntegrationActivity.handleAppsFlyerLink(deepLinkUrl, app);
                }
            }
        }

        @Override
        public void onConversionDataFail(String s) {
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {
        }

        @Override
        public void onAttributionFailure(String s) {
        }
    };

    /**
     * Sets the SDK's anonymization and records the choice under the gdpr key in the app
     * preferences.
     */
    private void anonymizeData(boolean isAnonymously) {
        api.anonymizeUser(isAnonymously);
        AppPrefs.putBool(appContext, null, "gdpr.anonymize.data", isAnonymously);
    }

    public synchronized static AppsFlyerTracker getInstance() {
        return helper;
    }

    /**
     * Returns early once an instance exists, so later calls with another class are ignored.
     * helperClass needs a public constructor taking an Application, and any reflection or prepare
     * failure is rethrown as an unchecked exception.
     */
    public static <T extends AppsFlyerTracker> void initialize(Application app, Class<T> helperClass) {
        if (AppsFlyerTracker.getInstance() != null) {
            return;
        }

        try {
            Constructor<T> constructor = helperClass.getConstructor(Application.class);
            // helper must be assigned before prepare runs, because prepare reads the data source
            // id through the static field.
            helper = constructor.newInstance(app);
            helper.prepare();
        } catch (Exception e) {
            throw new RuntimeException("DEV ERROR", e);
        }
    }

    private void onDeepLinkResult(DeepLinkResult deepLinkResult) {
        DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();

        // Only a FOUND status with a non-empty deep link value is handled; every other status is
        // dropped.
        if (dlStatus == DeepLinkResult.Status.FOUND) {
            DeepLink deepLinkObj = deepLinkResult.getDeepLink();
            if (deepLinkObj != null) {
                String deepLinkValue = deepLinkObj.getDeepLinkValue();
                if (!TextUtils.isEmpty(deepLinkValue)) {
                    IntegrationActivity.handleAppsFlyerLink(deepLinkValue, app);
                }
            }
        }
    }

    private synchronized void prepare() {

        // Without Ads consent no SDK client is created, and every later method that checks api
        // then does nothing.
        if (!CookiesCategory.Ads.accepted) {
            return;
        }

        // The client is initialised once, so a repeated call only refreshes the device id. An
        // empty data source id leaves api null.
        if (api == null) {

            String dataSourceId = helper.getDataSourceId();
            if (TextUtils.isEmpty(dataSourceId)) {
                return;
            }

            api = AppsFlyerLib.getInstance().init(dataSourceId, conversionListener, appContext);
        }

        if (api != null) {
            ensureDeviceId(null);
        }
    }

    public void enableTracking(final boolean enable) {
        enableTracking(enable, false);
    }

    /**
     * An empty argument falls back to the configured device id lookup. The field is overwritten
     * only with a non-empty result.
     */
    public void ensureDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = AppConfig.getInstance().deviceId.getData().getDeviceId(app);
        }

        if (!TextUtils.isEmpty(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    public void finishPrepare() {

        if (api == null) {
            return;
        }

        // In homescreen-only mode, data is anonymized when Ads is declined. It is also anonymized
        // when Ads is accepted but the stored flag says so, and that flag defaults to true when
        // absent.
        if (AppConfig.getInstance().isOnlyHomescreen()) {
            if (CookiesCategory.Ads.accepted) {
                final boolean isAnalyticanonym = PreferenceManager.getDefaultSharedPreferences(appContext)
                        .getBoolean("gdpr.anonymize.data", true);
                if (isAnalyticanonym) {
                    anonymizeData(true);
                }
            } else {
                anonymizeData(true);
            }
        }

        // Starts or stops the SDK according to current Ads consent. If tracking has already
        // started, an enabling call changes nothing.
        enableTracking(CookiesCategory.Ads.accepted);
        ensureDeviceId(null);

        // Deep links arriving after this subscription go through onDeepLinkResult.
        api.subscribeForDeepLink(this::onDeepLinkResult);
    }

    public abstract String getDataSourceId();

    public String getAppsFlyerID() {
        // Returns an empty string, not null, while the SDK client is absent.
        String appsFlyerUID = (api != null) ? api.getAppsFlyerUID(appContext) : "";

        return appsFlyerUID;
    }

    public abstract String getUserID();

    public void setUserID() {
        if (api != null) {
            String userID = getUserID();
            // Empty ids are skipped, so a customer id set earlier stays in place.
            if (!TextUtils.isEmpty(userID)) {
                api.setCustomerUserId(userID);
            }
        }
    }

    /**
     * Must return a non-null builder, because the checkout and purchase senders add properties to
     * it directly.
     */
    public abstract PropertyBuilder defaultProperties();

    public abstract void sendAppStartEvent();

    public abstract void sendAppStartAndroidVersionReportEvent();

    public abstract void sendSubscriptionAccountCreationFailedEvent();

    public abstract void sendSubscriptionAccountCreatedEvent();

    public abstract void sendSubscriptionAccountExistsEvent();

    public abstract void sendCompleteRegistrationEvent(boolean isAnonymousEvent);

    public abstract void sendLoginSuccessEvent (String email);

    public abstract void sendSubscriptionRestoreFailedEvent();

    public abstract void sendSubscriptionRestoreStartedEvent();

    public abstract void sendSubscriptionRestoreSucceededEvent();

    public abstract void sendSubscriptionPurchaseFailedEvent();

    public abstract void sendSubscriptionPurchaseStartedEvent();

    public abstract void sendSubscriptionPurchaseSucceededEvent();

    public abstract void sendFreeTrialStarzEvent();

    public abstract void sendGatewayEvent();

    public abstract void sendHaveStarzEvent();

    public abstract void sendLoginEvent();

    public abstract void sendRenewButtonEvent();

    public abstract void sendTrialStartEvent(Subscription availableSubscription, boolean isAnonymousEvent);

    public void sendAddToCartEvent() {
        sendAddToCartEvent(false);
    }

    public void sendAddToCartEvent(final boolean isSNI) {
        PropertyBuilder builder = new PropertyBuilder();
        // The sni value is sent as the string true or false.
        builder.addProperty(AppsFlyerProperty.sni, Boolean.toString(isSNI).toLowerCase());
        sendEvent(AppsFlyerEvent.ADD_TO_CART, builder);
    }

    public abstract void sendContentViewEvent(final EventStreamScreen origin, CatalogContent item);

    public abstract void sendContentViewEvent(CatalogContent item);

    public void sendAuthenticatedAddToCartEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_ADD_TO_CART, null);
    }

    public void sendRenewAddToCartEvent() {
        sendEvent(AppsFlyerEvent.RENEW_ADD_TO_CART, null);
    }

    public abstract void sendAddToFavoritesEvent(Artist artist);

    public abstract void sendAddToPlaylistEvent(CatalogContent item);

    public void sendAuthenticatedSigninEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_SIGNIN, null);
    }

    public void sendAuthenticatedSourceEvent() {
        sendEvent(AppsFlyerEvent.AUTHENTICATED_SOURCE, null);
    }

    public void sendEvent(AppsFlyerEvent trackingEvent, PropertyBuilder props) {
        // Events are silently dropped before tracking starts, when there is no client, or for a
        // null event.
        if (!trackingStarted || api == null || trackingEvent == null) {
            return;
        }

        // The device id is added to the caller's own builder, and a builder is created when none
        // was passed. Without a device id, a null builder sends no values.
        if (deviceId != null) {
            if (props == null) {
                props = new PropertyBuilder();
            }
            props.addProperty(AppsFlyerProperty.param_1, deviceId);
        }

        api.logEvent(
                appContext,
                trackingEvent.getTag(),
                (props != null) ? props.data : null
        );
    }

    public void sendInitiatedCheckoutEvent(final boolean isRenewal, final boolean isSni) {
        PropertyBuilder eventInfo = defaultProperties();
        eventInfo.addProperty(AppsFlyerProperty.renew, Boolean.toString(isRenewal).toLowerCase());
        eventInfo.addProperty(AppsFlyerProperty.sni, Boolean.toString(isSni).toLowerCase());
        sendEvent(AppsFlyerEvent.INITIATED_CHECKOUT, eventInfo);
    }

    public void sendPurchaseEvent(final Subscription subscription, final boolean isRenewal, final boolean isSni) {
        PropertyBuilder eventInfo = defaultProperties();
        eventInfo.addProperty(AppsFlyerProperty.renew, Boolean.toString(isRenewal).toLowerCase());
        eventInfo.addProperty(AppsFlyerProperty.sni, Boolean.toString(isSni).toLowerCase());
        // subscription must be non-null. A missing product id is sent as an empty sku; otherwise
        // the id is lower-cased.
        eventInfo.addProperty(AppsFlyerProperty.sku, (subscription.productId != null) ? subscription.productId.toLowerCase() : "");
        sendEvent(AppsFlyerEvent.PURCHASE, eventInfo);
    }

    public void sendRenewPurchaseEvent() {
        sendEvent(AppsFlyerEvent.RENEW_PURCHASE, null);
    }

    public void sendRenewInitiatedCheckoutEvent() {
        sendEvent(AppsFlyerEvent.RENEW_INITIATED_CHECKOUT, null);
    }

    public abstract void sendProfileEvent();

    /**
     * Tracking stops only in homescreen-only mode with enable false; in any other mode a false
     * enable still starts it. Example: with isOnlyHomescreen false, enable false, tracking not
     * started and a data source id set, the else branch stops and then starts the SDK.
     */
    public void enableTracking(final boolean enable, final boolean checkAnonymousEnable) {
        if (api == null) return;
        final String apiId = helper.getDataSourceId();
        if (checkAnonymousEnable) {
            // Anonymizes exactly when this call is about to stop tracking; in every other case
            // anonymization is cleared.
            anonymizeData(AppConfig.getInstance().isOnlyHomescreen() && !enable);
        }

        if (AppConfig.getInstance().isOnlyHomescreen() && !enable) {
            if (trackingStarted) {
                trackingStarted = false;
                api.stop(true, appContext);
            }
        } else if (!trackingStarted && apiId != null) {
            // stop(false) lifts any earlier stop before start is called.
            api.stop(false, appContext);
            api.start(app, apiId);
            // The flag is set before the two start events because sendEvent would otherwise drop
            // them.
            trackingStarted = true;

            getInstance().sendAppStartEvent();
            getInstance().sendAppStartAndroidVersionReportEvent();
        }
    }

    /**
     * Supplies the map key that a property is stored under in PropertyBuilder.
     */
    public interface PropertyKey {
        public String getTag();
    }

    /**
     * An inner class, so each builder needs an enclosing tracker instance. Its map is passed
     * straight to logEvent.
     */
    public class PropertyBuilder {
        public Map<String, Object> data = new HashMap<String, Object>(1);

        public PropertyBuilder addProperty(PropertyKey prop, String value) {
            // Null keys and empty tags are skipped. A repeated tag replaces the earlier value, and
            // a null value is stored as is.
            if (prop != null && !TextUtils.isEmpty(prop.getTag())) {
                data.put(prop.getTag(), value);
            }
            return this;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("PropertyBuilder{");
            sb.append("data=").append(data);
            sb.append('}');
            return sb.toString();
        }
    }
}
