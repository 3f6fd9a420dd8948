/*
 * Each constant's own identifier is the string reported, because getTag returns name(); renaming a
 * constant changes the reported value, and adding one adds a reportable screen.
 */
package com.alroto.android.starzcommon.reporting.tealium;

/**
 * The screens reported to the event stream as screen_name. A screen's tag is its name, as the
 * property keys of EventStreamProperty are, e.g. movie_detail.
 */
public enum EventStreamScreen implements BaseEventStream.TrackableProperty {

    /**
     * Constants are in ASCII order of their names; getTag ignores that order, but ordinal() and
     * values() follow it.
     */
    account,
    actor_details,
    add_profile_avatar,
    add_profile_name,
    application_preferences,
    autoroll,
    cancelled_lapsed_modal,
    chromecast_casting,
    connect_your_account,
    create_account,
    delete_profile_modal,
    downloads,
    downloads_delete,
    downloads_episodes,
    downloads_expired,
    downloads_no_space,
    edit_profile,
    editorial_collection_landing,
    enter_email_iap,
    enter_password_iap,
    enter_password_login,
    episode_details,
    extra_details,
    faq,
    featured,
    feedback,
    forgot_password,
    home,
    image_editor,
    login_starz_guest,
    login_starz_streaming,
    manage_profiles,
    mobile_menu,
    movie_detail,
    movies,
    my_list,
    no_pay_modal,
    offline_downloads,
    parental_controls,
    personalize_profile,
    plan_selection,
    playback_authentication_prompt,
    player,
    search,
    search_providers,
    series,
    series_details,
    series_extras,
    series_info,
    settings_menu,
    share_screen,
    spool_up,
    start_free_trial,
    subscription,
    subscription_incomplete_message,
    tv_providers,
    view_all,
    view_all_filter_drawer,
    welcome_and_personalize,
    whos_watching;

    /** The reported screen name. */
    @Override
    public String getTag() {
        // name() gives the declared spelling exactly, so whos_watching is reported as
        // "whos_watching".
        return name();
    }
}
