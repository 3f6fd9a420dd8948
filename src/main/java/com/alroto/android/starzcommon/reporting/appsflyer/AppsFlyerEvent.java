package com.alroto.android.starzcommon.reporting.appsflyer;

import com.appsflyer.AFInAppEventType;

import java.util.Locale;

/**
 * The events sent to AppsFlyer. getTag is the name sent: AppsFlyer's own event names where one
 * fits, else the lower-case constant name.
 */
public enum AppsFlyerEvent {
    ADD_TO_CART(AFInAppEventType.ADD_TO_CART),
    AUTHENTICATED_ADD_TO_CART,
    RENEW_ADD_TO_CART,
    AUTHENTICATED_SIGNIN,
    AUTHENTICATED_SOURCE,
    COMPLETE_REGISTRATION(AFInAppEventType.COMPLETE_REGISTRATION),
    LOGIN(AFInAppEventType.LOGIN),
    INITIATED_CHECKOUT(AFInAppEventType.INITIATED_CHECKOUT),
    RENEW_INITIATED_CHECKOUT,
    PURCHASE(AFInAppEventType.PURCHASE),
    RENEW_PURCHASE,
    TRIAL_START(AFInAppEventType.START_TRIAL);

    private final String key;

    AppsFlyerEvent() {
        this.key = name().toLowerCase(Locale.ROOT);
    }

    AppsFlyerEvent(String key) {
        this.key = key;
    }

    public String getTag() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
