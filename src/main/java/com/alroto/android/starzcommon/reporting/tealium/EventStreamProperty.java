/*
 * Defines the fixed set of analytics property keys and predefined property values for the Tealium
 * reporting code. Each constant carries the text returned by getTag and a flag read through
 * isPeopleProperty. Every constant ends up in the two-argument constructor: the no-argument form
 * passes a null key, which is replaced by the constant's own name, and the one-argument form sets
 * the flag to false. Constants serve two roles, as property names such as content_quality and as
 * ready-made values such as content_quality_high, and the tag strings are not unique across
 * constants.
 */
package com.alroto.android.starzcommon.reporting.tealium;

/**
 * Each constant is a BaseEventStream.TrackableProperty, so any of them can be passed wherever that
 * interface is expected and its text read through getTag; property-name constants and value
 * constants are not told apart by type.
 */
public enum EventStreamProperty implements BaseEventStream.TrackableProperty {

    /**
     * For the constants in this block the tag spells the constant name exactly, so
     * affiliate_name.getTag() returns "affiliate_name"; later constants break that pattern, so
     * read the tag from the argument rather than inferring it from the name.
     */
    affiliate_name("affiliate_name"),
    alexa_action("alexa_action"),
    arrow_direction("arrow_direction"),
    attempt("attempt"),
    audio_language("audio_language"),
    auth_method("auth_method"),
    browse_category("browse_category"),
    browse_category_position("browse_category_position"),
    carousel_item_position("carousel_item_position"),
    carousel_type("carousel_type"),
    carousel_version("carousel_version"),
    cast_crew_name("cast_crew_name"),
    codec("codec"),
    coming_soon("coming_soon"),
    content_id("content_id"),
    content_source("content_source"),
    content_quality("content_quality"),
    content_type_filter("content_type_filter"),
    days_advanced("days_advanced"),
    deep_link_action("deep_link_action"),
    deep_link_content_id("deep_link_content_id"),
    deep_link_campaign_id("deep_link_campaign_id"),
    deleted_downloads("deleted_downloads"),
    deleted_favorites("deleted_favorites"),
    deleted_playlist_items("deleted_playlist_items"),
    discount_offer("discount_offer"),

    downloaded("downloaded"),
    download_time("download_time"),
    download_type("download_type"),

    ed_collection_landing_cta("ed_collection_landing_cta"),
    email_address("email_address"),
    end_position_milliseconds("end_position_milliseconds"),
    end_time_milliseconds("end_time_milliseconds"),

    episode("episode"),
    error_code("error_code"),
    error_level("error_level"),
    exit_method("exit_method"),

    footer_link("footer_link"),
    featured_cta("featured_cta"),
    free("free"),
    from_home("from_home"),

    gateway_cta("gateway_cta"),

    home_tab("home_tab"),
    http_status("http_status"),

    keyword("keyword"),

    legal_document_type("legal_document_type"),
    login_cta("login_cta"),
    login_method("login_method"),
    login_type("login_type"),

    max_attempts("max_attempts"),
    max_volume_level("max_volume_level"),
    movie_max_rating("movie_max_rating"),

    navigation_item("navigation_item"),
    new_visitor("new_visitor"),
    new_volume_level("new_volume_level"),

    offline("offline"),
    output_device("output_device"),

    paused_position_milliseconds("paused_position_milliseconds"),
    payment_method("payment_method"),
    player_dialog("player_dialog"),
    position_milliseconds("position_milliseconds"),
    preroll("preroll"),
    preroll_skipped("preroll_skipped"),
    provider("provider"),

    rating("rating"),
    /**
     * rating_new carries the same tag, "rating", as rating above, so both constants emit an
     * identical key and their getTag results cannot tell them apart.
     */
    rating_new("rating"),           //new ratings value
    rating_tab("rating_tab"),
    reason("reason"),
    recognized_email("recognized_email"),
    referring_page("referring_page"),
    release_year_filter("release_year_filter"),
    renew("renew"),
    restore("restore"),
    results_order("results_order"),
    results_view("results_view"),
    resumed_position_milliseconds("resumed_position_milliseconds"),
    run_time_filter("run_time_filter"),

    schedule_month("schedule_month"),
    screen_name("screen_name"),
    season("season"),
    session_id("session_id"),
    settings_navigation_item("settings_navigation_item"),
    share_type("share_type"),
    show("show"),
    size("size"),
    source_url("source_url"),
    start_position_milliseconds("start_position_milliseconds"),
    startup_time_milliseconds("startup_time_milliseconds"),
    status("status"),
    store("store"),
    stz_content_type("stz_content_type"),
    selected_subscription_type("selected_subscription_type"),
    subtitle("subtitle"),
    subtitle_setting("subtitle_setting"),
    success("success"),
    swimlane_header("swimlane_header"),
    swimlane_item_position("swimlane_item_position"),
    swimlane_position("swimlane_position"),
    swimlane_type("swimlane_type"),

    updated_content_type_filter("updated_content_type_filter"),
    updated_profile_avatar("updated_profile_avatar"),
    updated_profile_name("updated_profile_name"),
    updated_release_year_filter("updated_release_year_filter"),
    updated_run_time_filter("updated_run_time_filter"),

    target_quality_bitrate("target_quality_bitrate"),
    target_quality_resolution("target_quality_resolution"),
    top_content_id("top_content_id"),
    trial_cta("trial_cta"),
    tv_max_rating("tv_max_rating"),

    video_title("video_title"),
    video_type("video_type"),

    tealium_trace_id("tealium_trace_id"),

    // PEOPLE PROPERTIES
    affiliate("affiliate"),
    annual_subscription_purchased_enabled("annual_subscription_purchased_enabled"),
    annual_subscription_upgrade_enabled("annual_subscription_upgrade_enabled"),
    authenticated("authenticated"),
    /**
     * authorized is the only constant in this group constructed with true for the people-property
     * flag; the others in the group use the one-argument constructor and report false from
     * isPeopleProperty.
     */
    authorized("authorized", true),
    day("day"),
    device_advertising_enabled("device_advertising_enabled"),
    device_advertising_id("device_advertising_id"),
    device_casting("device_casting"),
    device_category("device_category"),
    device_language("device_language"),
    device_uid("device_uid"),
    primary_profile_active("primary_profile_active"),
    storefront("storefront"),
    sub_plan_type("sub_plan_type"),
    test_group("test_group"),
    timestamp("timestamp"),
    total_profile_count("total_profile_count"),
    user_id("user_id"),

    // device properties
    brand("brand"),
    manufacturer("manufacturer"),
    model_name("model_name"),
    screen_dpi("screen_dpi"),
    screen_height("screen_height"),
    screen_width("screen_width"),
    google_play_services("google_play_services"),

    // property DEFINED VALUES
    // device_categories
    android_tablet("Android Tablet"),
    /**
     * From the section above onward the constants stand for values rather than keys: getTag on
     * android_handset returns "Android Handset". The same text can sit under several constants,
     * for example "home" for navigation_item_home and login_cta_home, and "affiliate" for
     * affiliate and auth_method_affiliate.
     */
    android_handset("Android Handset"),

    //arrow directions
    arrow_direction_right("right"),
    arrow_direction_left("left"),

    //browse category
    browse_category_view_all("View All"),

    //content qualities
    content_quality_low("low"),
    content_quality_medium("medium"),
    content_quality_high("high"),

    //content type filter
    content_type_filter_all("all"),
    content_type_filter_movies("movies"),
    content_type_filter_series("series"),

    //release year filter
    release_year_filter_lt1960("<1960's"),
    /**
     * Filter values keep spaces, apostrophes and comparison signs verbatim, so
     * release_year_filter_lt1960 yields "<1960's" and run_time_filter_gt60 yields "> 60 mins";
     * editing one of these strings changes the reported value itself.
     */
    release_year_filter_1960("1960's"),
    release_year_filter_1970("1970's"),
    release_year_filter_1980("1980's"),
    release_year_filter_1990("1990's"),
    release_year_filter_2000("2000's"),
    release_year_filter_2010("2010's"),
    release_year_filter_2020("2020's"),

    //run time filter
    run_time_filter_lt20("under 20 mins"),
    run_time_filter_2040("20 to 40 mins"),
    run_time_filter_4060("40 to 60 mins"),
    run_time_filter_gt60("> 60 mins"),

    /**
     * These two constants hold the "open" and "play" texts; "play" is also the tag of
     * ed_collection_landing_cta_play, so the text alone does not show which constant produced it.
     */
    deep_link_action_open("open"),
    deep_link_action_play("play"),

    //ed_collection_landing_cta properties
    ed_collection_landing_cta_play("play"),
    ed_collection_landing_cta_info("info"),
    ed_collection_landing_cta_playlist("playlist"),

    //exit method
    exit_method_closed_browser("closed browser"),
    exit_method_keep_subscription("keep subscription"),
    exit_method_feedback_form("feedback form"),

    //navigation_item properties
    navigation_item_home("home"),
    navigation_item_series("series"),
    navigation_item_movies("movies"),
    navigation_item_search("search"),
    navigation_item_featured("featured"),
    navigation_item_more("more"),
    navigation_item_my_list("my_list"),
    navigation_item_downloads("downloads"),
    navigation_item_resume("resume"),
    navigation_item_settings("settings"),
    navigation_item_profiles("profiles"),

    // video_type properties
    video_type_trailer("Trailer"),
    video_type_extra("Extra"),
    video_type_full_length("Full Length"),
    video_type_free_full_length("Free Full Length"),
    video_type_free_extra("Free Extra"),
    video_type_pre_roll("Pre-Roll"),
    video_type_download("Download"),

    //auth_method defined values
    auth_method_affiliate("affiliate"),
    auth_method_email("email"),
    auth_method_device("device"),
    auth_method_server("server"),

    //carousel versions
    carousel_version_a("A"),
    carousel_version_b("B"),

    //login_cta properties
    login_cta_gateway("gateway"),
    login_cta_account_management("account_management"),
    login_cta_navigation("navigation"),
    login_cta_footer("footer"),
    login_cta_create_account_page("create_account_page"),
    login_cta_playback_prompt("playback_prompt"),
    login_cta_home("home"),
    login_cta_have_starz("have_starz"),
    login_cta_settings("settings"),

    //login_method properties
    login_method_device("device"),
    login_method_server("server"),

    //login_type defined values
    login_type_starz("starz"),
    login_type_provider("provider"),

    //legal document type values
    legal_document_type_terms("terms of use"),
    legal_document_type_privacy("privacy policy"),

    //trial_cta properties
    trial_cta_carousel("carousel"),
    trial_cta_nav("nav"),
    trial_cta_settings("settings"),
    trial_cta_playback_prompt("playback_prompt"),
    trial_cta_home("home"),
    trial_cta_footer("footer"),
    trial_cta_auth_prompt("auth prompt"),
    trial_cta_login("login"),
    trial_cta_ana_prompt("ana prompt"),
    trial_cta_banner("banner"),
    trial_cta_10_ft_login_screen("10 ft login screen"),
    trial_cta_free_trial_button("free_trial_button"),
    trial_cta_inline_get_started_cta("inline_get_started_cta"),
    trial_cta_purchase_prompt_banner("purchase_prompt_banner"),

    //device_casting property values
    device_casting_chromecast("chromecast"),
    device_casting_none("no cast detected"),

    /**
     * Payment method values are capitalized ("Google", "Amazon") while most other values here are
     * lower case, and getTag returns them exactly as written.
     */
    payment_method_google("Google"),
    payment_method_amazon("Amazon"),

    //featured_cta property values
    featured_cta_watch("watch"),
    featured_cta_trailer("trailer"),
    featured_cta_download("download"),
    featured_cta_info("info"),
    featured_cta_playlist("playlist"),
    featured_cta_title("title"),

    //player_dialog property values
    player_dialog_pin("pin"),
    player_dialog_resume("resume"),
    player_dialog_agegate("agegate"),

    //rating property values -- Movie and TV
    rating_g("g"),
    /**
     * Rating values are lower case and hyphenated, with movie ratings such as "pg-13" and TV
     * ratings such as "tv-ma" in one list.
     */
    rating_pg("pg"),
    rating_pg_13("pg-13"),
    rating_r("r"),
    rating_nc_17("nc-17"),
    rating_tv_y("tv-y"),
    rating_tv_y7("tv-y7"),
    rating_tv_g("tv-g"),
    rating_tv_pg("tv-pg"),
    rating_tv_14("tv-14"),
    rating_tv_ma("tv-ma"),

    rating_tab_movies("movies"),
    rating_tab_tv("tv"),

    results_order_a_z("a_z"),
    results_order_popular("popular"),
    results_order_release_year("release_year"),

    results_view_tile("tile"),
    results_view_list("list"),

    // settings_navigation_item values
    settings_navigation_item_account_information("account_information"),
    settings_navigation_item_subscription_details("subscription_details"),
    settings_navigation_item_faq("faq"),
    settings_navigation_item_contact_us("contact_us"),
    settings_navigation_item_application_preferences("application_preferences"),
    settings_navigation_item_terms_of_use("terms_of_use"),
    settings_navigation_item_privacy_policy("privacy_policy"),
    settings_navigation_item_parental_controls("parental_controls"),
    settings_navigation_item_redeem_gift_card("redeem_gift_card"),
    settings_navigation_item_supported_devices("supported_devices"),
    settings_navigation_item_language_settings("language_settings"),

    // status values
    status_success("success"),
    status_failure("failure"),

    // swimlane_type values
    swimlane_type_standard("standard"),
    swimlane_type_continue_watching("continue_watching"),
    swimlane_type_editorial("editorial"),
    swimlane_type_series_season("series_season"),
    swimlane_type_series_extras_season("series_extras_season"),
    swimlane_type_cast_crew("cast_crew"),
    swimlane_type_playlist("playlist"),
    swimlane_type_favorites("favorites"),
    swimlane_type_resume("resume"),
    swimlane_type_downloads("downloads"),

    // default for missing values
    n_a("n/a"),

    /**
     * From here camel-case names map to tags that differ from the name: accountId emits "user_id",
     * the same tag as user_id, but unlike user_id it is flagged as a people property, so the two
     * send the same key while isPeopleProperty answers differently.
     */
    accountId("user_id", true),
    deviceId("auth_device_id"),
    distinct_id("distinct_id"),
    deviceOrientation("device_orientation"),
    /**
     * deviceType likewise shares "device_category" with device_category and is flagged true, while
     * contentId, title and videoType below repeat the tags of content_id, video_title and
     * video_type without the flag.
     */
    deviceType("device_category", true),
    contentId("content_id"),
    contentType("content_type"),
    title("video_title"),
    scheduledItemID("schedule_id"),
    accessType("access_type"),
    videoType("video_type"),
    /**
     * carousel_is_personalized emits "carousel_version", the same key as carousel_version; the two
     * carousel_item constants after it map to keys ("carousel_content_id", "carousel_sort_order")
     * that no earlier constant uses.
     */
    carousel_is_personalized("carousel_version"),
    carousel_item_id("carousel_content_id"),
    carousel_item_order("carousel_sort_order"),
    firebase_instance_id("firebase_id"),

    artistId("artist_id"),
    artistName("artist_name"),
    /**
     * Tags in this stretch are Title Case phrases with spaces, for example selectedFromRow emits
     * "Selected From Row", a different naming scheme from the snake_case keys above.
     */
    selectedFrom("Selected From"),
    selectedFromRow("Selected From Row"),
    landingTab("Landing Tab"),
    genre("Genre"),

    sortOption("Sort Type"),
    socialType("Social Type"),
    recency("Recency"),

    notice_type("Notice Type"),
    notice_text("Notice Text"),
    searchTerm("Search Term"),
    searchResultCount("Search Result Count"),

    faq_Topic("FAQ Topic"),
    faq_Question("FAQ Question"),

    setting_topic("Setting Topic"),

    /**
     * connectionType and playerVersion pass no key, so the no-argument constructor leads to name()
     * being used and their tags are "connectionType" and "playerVersion"; renaming either constant
     * changes the emitted key.
     */
    connectionType,
    playerVersion,
    fieldName("Field Name"),
    feedbackCategory("Feedback Category"),
    feedbackText("Feedback Text"),

    prerollName("Preroll Name"),

    fromTime("From Time"),
    toTime("To Time"),

    autoRoll_count("Auto-Roll Count"),
    autoRoll_title("Auto-Roll Content Title"),
    previous_title("Previous Title"),

    audio_type("Audio Type"),
    bitrate("Bit Rate"),

    /**
     * These five constants also take their tag from the constant name, so episodeNumber reports
     * "episodeNumber" and a rename changes what is sent.
     */
    seriesName,
    episodeName,
    episodeNumber,
    isPromo,
    carrier,

    buildNumber("buildNumber"),
    userVersion("userVersion"),
    token("Token"),

    videoStartUpTime("videoStartUpTime"),

    connectedUsers("Connected Users"),
    conviva_session_id("Conviva Session ID"),
    play_type("Play Type"),
    play_miv("Is MIV"),
    channel_count("Channels"),
    purchase_response_code("Purchase Response Code"),
    purchase_vendor_package("Purchase Vendor Package"),

    app_crash_activity("Application Crash Sent At"),

    spoolup_type("SpoolUp Type"),
    spoolup_autoplay("SpoolUp AutoPlay"),
    spoolup_count("SpoolUp Recommendation Count"),
    spoolup_id_list("SpoolUp Recommendation IDs"),
    spoolup_first_id("SpoolUp First Recommendation ID"),
    spoolup_playing_id("SpoolUp Recommended For ID"),
    spoolup_selected_id("SpoolUp Play ID"),
    /**
     * The semicolon closes the constant list; declaration order fixes ordinal() and values()
     * order, so inserting a constant shifts the ordinal of every one declared after it.
     */
    spoolup_selected_position("SpoolUp Play Position");

    /**
     * Text returned by getTag; the constructor replaces a null argument with name(), so this field
     * is never null for any constant.
     */
    private final String key;
    /**
     * True only for the three constants constructed with true (authorized, accountId and
     * deviceType); every other constant gets false.
     */
    private final boolean isPeopleProperty;

    /**
     * Passes null because instance methods such as name() cannot be called in the arguments of
     * this(...); the two-argument constructor makes the substitution once the instance exists.
     */
    EventStreamProperty() {
        this(null, false);
    }

    /**
     * Returns the key chosen at construction, the same string whether the constant names a
     * property or stands for a value.
     */
    @Override
    public String getTag()
    {
        return key;
    }

    /**
     * Reports the flag fixed at construction; it is independent of the tag, so constants sharing a
     * tag, such as user_id and accountId, can return different answers.
     */
    public boolean isPeopleProperty()
    {
        return isPeopleProperty;
    }

    /**
     * Used by constants given only a key; the people-property flag defaults to false.
     */
    EventStreamProperty(String keyValue) {
        this(keyValue, false);
    }

    EventStreamProperty(String keyValue, boolean isPeopleProperty) {
        // name() is already set here because Enum's own constructor stores it before this body
        // runs, so a null key falls back to the declared constant name, e.g. seriesName gives
        // "seriesName".
        this.key = keyValue == null ? name() : keyValue;
        this.isPeopleProperty = isPeopleProperty;
    }

}
