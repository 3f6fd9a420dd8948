/*
 * Each marketing event carries a fixed event string, set in its constructor and returned unchanged
 * by getTag.
 */
package com.alroto.android.starzcommon.reporting.tune;

/**
 * Marketing events reported to TUNE; the tag is the event name sent.
 */
public enum TuneMarketingEvent {
    ADD_TO_FAVOURITES("add_to_favourites"),
    ADD_TO_PLAY_LIST("add_to_playlist"),
    APP_START_ANDROID_VERSION_REPORT("app_start_android_version"),
    APP_STARTED("app_started"),
    CONTENT_VIEW("content_view"),
    FREE_TRIAL_STARZ("free_trial"),
    HAVE_STARZ("have_subscription"),
    LOGIN_SUCCESS_EVENT("login_success"),
    RENEW_BUTTON("renew_button"),
    SUBSCRIPTION_ACCOUNT_CREATED("subscription_account_created"),
    SUBSCRIPTION_ACCOUNT_CREATION_FAILED("subscription_account_creation_failed"),
    SUBSCRIPTION_ACCOUNT_EXISTS("subscription_account_exists"),
    SUBSCRIPTION_PURCHASE_FAILED("subscription_purchase_failed"),
    SUBSCRIPTION_PURCHASE_STARTED("subscription_purchase_started"),
    SUBSCRIPTION_PURCHASE_SUCCEEDED("subscription_purchase_succeeded"),
    SUBSCRIPTION_RESTORE_FAILED("subscription_restore_failed"),
    SUBSCRIPTION_RESTORE_STARTED("subscription_restore_started"),
    SUBSCRIPTION_RESTORE_SUCCEEDED("subscription_restore_succeeded");

    /**
     * The tag often differs from the constant's name (HAVE_STARZ sends "have_subscription",
     * FREE_TRIAL_STARZ sends "free_trial"), so search by tag when matching reported data; renaming
     * a constant does not change what is sent.
     */
    private final String tag;

    TuneMarketingEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
