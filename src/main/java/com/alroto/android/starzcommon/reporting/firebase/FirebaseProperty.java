/*
 * Property keys attached to analytics events, each exposing its reported key through the Taggable
 * contract. A constant given no string uses its constant name, so content_id reports content_id,
 * while error_cannot_proceed reports Cannot Proceed.
 */
package com.alroto.android.starzcommon.reporting.firebase;

public enum FirebaseProperty implements FirebaseTracker.Taggable {
    test_campaign,
    test_experiment,
    test_variant,
    test_purchase_flow_type,
    selected_sku,
    content_id,
    content_title,
    position,
    direct_play,
    carousel_type,
    carousel_type_full,
    carousel_type_single_item,
    carousel_type_tail_swimlane,
    carousel_type_full_swimlane,
    carousel_first_only,
    playback_trigger,
    all_content,
    network_connected,
    redownload,
    delete_reason,
    delete_reason_user_action,
    delete_reason_device_bump,
    delete_reason_download_process_fail("delete_reason_process_fail"),
    delete_reason_login_change,
    error,
    error_cannot_proceed("Cannot Proceed"),
    error_not_enough_space("Not Enough Space"),
    downloader,
    downloader_exoplayer("exoplayer"),
    expired_reason,
    expired_mild;

    private final String key;
    private final boolean isPeopleProperty;

    FirebaseProperty() {
        this(null, false);
    }

    @Override
    public String getTag() {
        return key;
    }

    FirebaseProperty(String tag) {
        this(tag, false);
    }

    public boolean isPeopleProperty() {
        return isPeopleProperty;
    }

    /**
     * Every constant is built through the no-argument or the one-string constructor, and both pass
     * false, so isPeopleProperty is false for all of them.
     */
    FirebaseProperty(String tag, boolean isPeopleProperty) {
        key = (tag != null) ? tag : name();
        this.isPeopleProperty = isPeopleProperty;
    }
}
