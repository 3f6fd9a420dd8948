/*
 * Maps each analytics event to the string name it is logged under, and toString returns that name,
 * so an event joined into a string or passed where text is expected yields the logged name rather
 * than the constant name.
 */
package app.analytics;

public enum AnalyticsEvent {
    APP_INITIALIZED("app_initialized_ga"),
    APP_RESUMED("app_resumed_ga"),
    SCREENVIEW("screenview_ga"),
    MODAL("modal_ga"),
    ACCOUNT_CREATED("account_created_ga"),
    LOGIN("login_ga"),
    ENTERED_EMAIL("email_entered_ga"),
    ECOMMERCE_PURCHASE("ecommerce_purchase"),
    DEEP_LINK_OPEN("deep_link_open_ga"),
    CONTENT_HEARTBEAT("content_heartbeat_ga"),
    VIDEO_PLAYBACK("content_playback_ga"),
    VIDEO_TERMINATED("content_terminated_ga"),
    VIDEO_COMPLETE("content_complete_ga"),
    SWIMLANE_END("swimlane_end_ga"),
    CONTENT_DISCOVERY_CLICK("content_discovery_click_ga"),
    /**
     * The logged name does not follow the constant name here: search clicks are logged under the
     * carousel click name.
     */
    SEARCH_CLICK("carousel_click_ga"),
    CTA_CLICK("cta_click_ga"),
    SUBSCRIPTION_ATTEMPT("subscription_ga"),
    SUBSCRIPTION_CHANGE("subscription_change_ga"),
    ADD_TO_PLAYLIST("add_to_playlist_ga"),
    ADD_PROFILE("add_profile_ga"),
    APP_LAUNCH_SNI("app_launch_sni"),
    EXIT_WITHOUT_ACCOUNT("exit_without_account");

    public String eventName;

    AnalyticsEvent(String eventName) {
        this.eventName = null;
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
 }
