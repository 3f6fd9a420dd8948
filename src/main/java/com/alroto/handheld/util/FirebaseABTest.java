/*
 * Exposes A/B test and feature values from a RemoteConfig seeded with local defaults, as typed
 * getters. A single instance is created by initialize() and returned by getInstance(), which
 * yields null before that call. init() seeds the defaults, claims the config's owner slot and
 * starts a fetch, either directly when a token is already present or after an installation-token
 * request handled by ConfigListener. The outcome arrives in onFirebaseRemoteConfig, which sets
 * isSuccess; the purchase-flow methods trust remote values only once a fetch has succeeded, and in
 * debug builds a local override is checked first.
 */
package com.alroto.handheld.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;

import remoteconfig.RemoteConfig;

import remoteconfig.RemoteConfig.ConfigListener;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;

import app.config.AppConfig;

import app.filterdrawer.AbTestManager;

import com.alroto.android.starzcommon.util.AppUtils;

/**
 * Firebase remote Config (ABTesting) implementation.
 */
public class FirebaseABTest implements RemoteConfig.Taggable {
    private static final String TAG = FirebaseABTest.class.getSimpleName();
    private static final String PROP_TEST_CAMPAIGN = "testCampaign";
    private static final String PROP_TEST_EXPERIMENT = "testExperiment";
    private static final String PROP_TEST_VARIANT = "testVariant";
    private static final String PROP_PURCHASE_FLOW_TYPE = "purchase_flow_type";
    /**
     * Has no entry in the defaults map; isShowPurchaseSelector reads it only after a successful
     * fetch and ignores it when empty.
     */
    private static final String PROP_SHOW_PURCHASE_SELECTOR = "purchase_flow_show_selector";
    private static final String PROP_SKU_SELECTOR_LAYOUT_TYPE = "skuSelectorLayout";
    private static final String PROP_USE_STREAMING_POSSIBILITIES_ICONS = "useStreamingPossibilitiesIcons";
    private static final String PROP_EMAIL_SCREEN_CTA_TEXT = "emailScreenCTAText";
    private static final String PROP_EMAIL_SCREEN_HEADER_TEXT = "emailScreenHeaderText";
    private static final String PROP_EMAIL_SCREEN_CTA_TYPE = "emailScreenCTAType";
    private static final String PROP_EMAIL_SCREEN_RIBBON_TEXT = "emailScreenRibbonText";
    private static final String PROP_EMAIL_SCREEN_TOP_TEXT = "emailScreenTopText";
    private static final String PROP_EMAIL_SCREEN_SIMPLIFIED = "emailScreenSimplified";
    private static final String PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED = "emailScreenButtonRepositioned";
    private static final String PROP_CAROUSEL_SINGLE_ITEM = "carouselSingleItem";
    private static final String PROP_CAROUSEL_TAIL_SWIMLANE = "carouselTailSwimlane";
    private static final String PROP_CAROUSEL_SWIMLANE_ONLY = "carouselSwimlaneOnly";
    private static final String PROP_CAROUSEL_TRACK_FIRST_ONLY = "carouselTrackFirstOnly";
    private static final String PROP_ANDROID_CTA_SELECTOR = "AndroidCTASelector";
    private static final String PROP_HOME_CTA_TEXT_SELECTOR = "homeCtaTextSelector";
    private static final String PROP_HOME_RIBBON_TEXT_SELECTOR = "homeRibbonTextSelector";
    private static final String PROP_HOME_RIBBON_VISIBILITY_SELECTOR = "homeRibbonVisibilitySelector";

    /**
     * Each key is the same string that CTAAnimationVariantMap maps to the constant, so the remote
     * value for PROP_ANDROID_CTA_SELECTOR selects a variant by exact text.
     */
    public enum CtaAnimationVariant {
        BASELINE ("baseline"),
        VARIANT_1 ("variant_1"),
        VARIANT_2 ("variant_2"),
        VARIANT_3 ("variant_3"),
        VARIANT_4 ("variant_4");

        public final String key;

        CtaAnimationVariant(String key) {
            this.key = key;
        }
    }

    /**
     * Null until initialize() runs, so callers of getInstance() such as AnimatableCtaPicker depend
     * on that order.
     */
    private static FirebaseABTest instance = null;

    public static FirebaseABTest getInstance() {
        return instance;
    }

    /**
     * Calling this again replaces the instance and builds a fresh RemoteConfig, so references
     * taken earlier keep the old one.
     */
    public static void initialize() {
        instance = new FirebaseABTest();
        instance.init();
    }

    private RemoteConfig remoteConfig;
    /**
     * Three states: null while no result has come back, then true or false from the last
     * onFirebaseRemoteConfig call.
     */
    private Boolean isSuccess = null;

    private void init() {
        Map<String, Object> configDefaultsMap = new HashMap<String, Object>();
        configDefaultsMap.put(PROP_TEST_CAMPAIGN, ""); //$NON-NLS
        configDefaultsMap.put(PROP_TEST_EXPERIMENT, ""); //$NON-NLS
        configDefaultsMap.put(PROP_TEST_VARIANT, ""); //$NON-NLS
        // Needs AppUtils.appContext set before initialize(), because this default is read from app
        // resources.
        configDefaultsMap.put(PROP_PURCHASE_FLOW_TYPE, getGlobalAppContext().getResources().getString(R.string.purchase_flow)); //$NON-NLS
        configDefaultsMap.put(PROP_SKU_SELECTOR_LAYOUT_TYPE, "horizontal"); //$NON-NLS
        configDefaultsMap.put(PROP_USE_STREAMING_POSSIBILITIES_ICONS, false); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_SIMPLIFIED, false); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED, false); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_CTA_TEXT, ""); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_HEADER_TEXT, ""); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_CTA_TYPE, ""); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_RIBBON_TEXT, ""); //$NON-NLS
        configDefaultsMap.put(PROP_EMAIL_SCREEN_TOP_TEXT, ""); //$NON-NLS
        configDefaultsMap.put(PROP_CAROUSEL_SINGLE_ITEM, false); //$NON-NLS
        configDefaultsMap.put(PROP_CAROUSEL_TAIL_SWIMLANE, false); //$NON-NLS
        configDefaultsMap.put(PROP_CAROUSEL_SWIMLANE_ONLY, false); //$NON-NLS
        configDefaultsMap.put(PROP_CAROUSEL_TRACK_FIRST_ONLY, false); //$NON-NLS
        configDefaultsMap.put(PROP_HOME_CTA_TEXT_SELECTOR, ""); //$NON-NLS
        configDefaultsMap.put(PROP_HOME_RIBBON_TEXT_SELECTOR, ""); //$NON-NLS
        configDefaultsMap.put(PROP_HOME_RIBBON_VISIBILITY_SELECTOR, false); //$NON-NLS
        // Maps to BASELINE in getCTAAnimationVariant, the same choice made for unknown values.
        configDefaultsMap.put(PROP_ANDROID_CTA_SELECTOR, "baseline"); //$NON-NLS

        RemoteConfig config = new RemoteConfig(configDefaultsMap);
        remoteConfig = config;

        // Register as owner; only the first registration starts a fetch.
        synchronized (config) {
            boolean hadOwner;
            synchronized (config) {
                hadOwner = config.owner != null;
            }
            // The owner is replaced with this instance even on the early-return path.
            config.owner = this;
            if (hadOwner) {
                return;
            }
        }

        // With a token already held, the fetch starts at once; otherwise it waits for the token
        // task.
        if (!TextUtils.isEmpty(config.token)) {
            config.fetch(null);
        } else {
            // Request a token first; the listener continues the fetch.
            Task<InstallationTokenResult> tokenTask = FirebaseInstallations.getInstance(FirebaseApp.getInstance()).getToken(true);
            tokenTask.addOnCompleteListener(new ConfigListener(config));
        }
    }

    /**
     * Reports a snapshot of 20 tracked properties, all read with getString so booleans travel as
     * text too; PROP_PURCHASE_FLOW_TYPE and PROP_SHOW_PURCHASE_SELECTOR are not included, and the
     * HashMap keeps no order.
     */
    @Override
    public Map<String, String> getConcerns() {
        String[] props = new String[]{
                PROP_TEST_CAMPAIGN,
                PROP_TEST_EXPERIMENT,
                PROP_TEST_VARIANT,
                PROP_SKU_SELECTOR_LAYOUT_TYPE,
                PROP_USE_STREAMING_POSSIBILITIES_ICONS,
                PROP_EMAIL_SCREEN_SIMPLIFIED,
                PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED,
                PROP_CAROUSEL_SINGLE_ITEM,
                PROP_CAROUSEL_TAIL_SWIMLANE,
                PROP_CAROUSEL_SWIMLANE_ONLY,
                PROP_CAROUSEL_TRACK_FIRST_ONLY,
                PROP_EMAIL_SCREEN_CTA_TEXT,
                PROP_EMAIL_SCREEN_HEADER_TEXT,
                PROP_EMAIL_SCREEN_CTA_TYPE,
                PROP_EMAIL_SCREEN_RIBBON_TEXT,
                PROP_EMAIL_SCREEN_TOP_TEXT,
                PROP_ANDROID_CTA_SELECTOR,
                PROP_HOME_CTA_TEXT_SELECTOR,
                PROP_HOME_RIBBON_TEXT_SELECTOR,
                PROP_HOME_RIBBON_VISIBILITY_SELECTOR
        };

        HashMap<String, String> concerns = new HashMap<>();
        for (String prop : props) {
            concerns.put(prop, remoteConfig.getString(prop));
        }
        return concerns;
    }

    /**
     * This and the other plain getters return the current remote value or its seeded default and,
     * unlike the purchase-flow methods, do not check isReliable.
     */
    public String getTestCampaign() {
        return remoteConfig.getString(PROP_TEST_CAMPAIGN);
    }

    public String getTestExperiment() {
        return remoteConfig.getString(PROP_TEST_EXPERIMENT);
    }

    public String getTestVariant() {
        return remoteConfig.getString(PROP_TEST_VARIANT);
    }

    public boolean shouldUseStreamingPossibilitiesIcons() {
        return remoteConfig.getBoolean(PROP_USE_STREAMING_POSSIBILITIES_ICONS);
    }

    public String getEmailScreenCtaText() {
        return remoteConfig.getString(PROP_EMAIL_SCREEN_CTA_TEXT);
    }

    public String getEmailScreenCtaType() {
        return remoteConfig.getString(PROP_EMAIL_SCREEN_CTA_TYPE);
    }

    public String getEmailScreenHeaderText() {
        return remoteConfig.getString(PROP_EMAIL_SCREEN_HEADER_TEXT);
    }

    public String getEmailScreenRibbonText() {
        return remoteConfig.getString(PROP_EMAIL_SCREEN_RIBBON_TEXT);
    }

    public String getEmailScreenTopText() {
        return remoteConfig.getString(PROP_EMAIL_SCREEN_TOP_TEXT);
    }

    public boolean shouldShowEmailScreenSimplified() {
        return remoteConfig.getBoolean(PROP_EMAIL_SCREEN_SIMPLIFIED);
    }

    public boolean shouldRepositionEmailScreenButton() {
        return remoteConfig.getBoolean(PROP_EMAIL_SCREEN_BUTTON_REPOSITIONED);
    }

    public boolean isCarouselSingleItem() {
        return remoteConfig.getBoolean(PROP_CAROUSEL_SINGLE_ITEM);
    }

    public boolean isCarouselTailSwimlane() {
        return remoteConfig.getBoolean(PROP_CAROUSEL_TAIL_SWIMLANE);
    }

    public boolean isCarouselSwimlaneOnly() {
        return remoteConfig.getBoolean(PROP_CAROUSEL_SWIMLANE_ONLY);
    }

    public boolean isCarouselTrackFirstOnly() {
        return remoteConfig.getBoolean(PROP_CAROUSEL_TRACK_FIRST_ONLY);
    }

    /**
     * Exact, case-sensitive lookup: "variant_2" yields VARIANT_2, while "Variant_2", "variant_5"
     * or an empty string fall back to BASELINE.
     */
    public CtaAnimationVariant getCTAAnimationVariant() {
        String animationKey = remoteConfig.getString(PROP_ANDROID_CTA_SELECTOR);
        if (CTAAnimationVariantMap.containsKey(animationKey)) {
            return CTAAnimationVariantMap.get(animationKey);
        }
        return CtaAnimationVariant.BASELINE;
    }

    /**
     * Instance field filled by the initializer block of an anonymous HashMap subclass; it is built
     * during construction, before init() runs.
     */
    final public Map<String, CtaAnimationVariant> CTAAnimationVariantMap = new HashMap<String, CtaAnimationVariant>() {
        {
            put("baseline", CtaAnimationVariant.BASELINE);
            put("variant_1", CtaAnimationVariant.VARIANT_1);
            put("variant_2", CtaAnimationVariant.VARIANT_2);
            put("variant_3", CtaAnimationVariant.VARIANT_3);
            put("variant_4", CtaAnimationVariant.VARIANT_4);
        }
    };

    /**
     * Only the exact text "vertical" gives true; the seeded "horizontal" or any other value gives
     * false.
     */
    public boolean shouldUseVerticalLayout() {
        String localVal = remoteConfig.getString(PROP_SKU_SELECTOR_LAYOUT_TYPE);
        if (localVal.equals("vertical")) {
            return true;
        }

        return false;
    }

    /**
     * True until onFirebaseRemoteConfig sets isSuccess, whatever the fetch outcome.
     */
    public boolean isFetchInProgress() {
        return isSuccess == null;
    }

    public boolean isReliable() {
        // The in-progress check runs first so a null isSuccess is never unboxed; the result is
        // true only after a successful fetch.
        return !isFetchInProgress() && isSuccess;
    }

    /**
     * Falls back to the subscription state from AppConfig when no remote value applies.
     */
    public boolean isShowPurchaseSelector() {
        return isShowPurchaseSelector(AppConfig.getInstance().isSubscribed());
    }

    /**
     * Order of decision: in debug builds an override of 1 returns false and 2 returns true, other
     * values fall through; then a non-empty remote value after a successful fetch is parsed with
     * Boolean.valueOf, else default_value stands. Parsing ignores case, so "TRUE" gives true and
     * "yes" gives false.
     */
    public boolean isShowPurchaseSelector(boolean default_value) {
        boolean meta = default_value;

        if (AppUtils.isDebug) {
            int override = AbTestManager.getFlowOverride(getGlobalAppContext());
            if (override == 1) return false;
            if (override == 2) return true;
        }

        String value;
        if (isReliable() && !TextUtils.isEmpty(value = remoteConfig.getString(PROP_SHOW_PURCHASE_SELECTOR))) {
            meta = Boolean.valueOf(value);
        }

        return meta;
    }

    public String getHomeCtaText() {
        return remoteConfig.getString(PROP_HOME_CTA_TEXT_SELECTOR);
    }

    public String getHomeRibbonText() {
        return remoteConfig.getString(PROP_HOME_RIBBON_TEXT_SELECTOR);
    }

    public boolean getHomeRibbonVisibility() {
        return remoteConfig.getBoolean(PROP_HOME_RIBBON_VISIBILITY_SELECTOR);
    }

    /**
     * Same debug override as isShowPurchaseSelector, then true only when a fetch succeeded and the
     * flow type equals "B" ignoring case: "b" gives true, "A" gives false, and before a successful
     * fetch the answer is false even if the resource default is "B".
     */
    public boolean isPurchaseAfterCreate() {
        boolean meta = false;

        if (AppUtils.isDebug) {
            int override = AbTestManager.getFlowOverride(getGlobalAppContext());
            if (override == 1) return false;
            if (override == 2) return true;
        }

        if (isReliable() && "B".equalsIgnoreCase(remoteConfig.getString(PROP_PURCHASE_FLOW_TYPE))) {
            meta = true;
        }

        return meta;
    }

    public Handler getGlobalHandler() {
        return AppUtils.mainHandler;
    }

    public Context getGlobalAppContext() {
        return AppUtils.appContext;
    }

    @Override
    public void onFirebaseRemoteConfig(boolean failed, RemoteConfig firebaseConfig, Exception exception) {
        // Any callback, failed or not, ends the in-progress state; a failure leaves isReliable
        // false so the purchase-flow methods keep their fallbacks.
        this.isSuccess = !failed;

        isReliable();
        isShowPurchaseSelector();
        isPurchaseAfterCreate();

        //Now refresh the partner properties.
        AppConfig.getInstance().partnerProperties.refresh();

    }
}
