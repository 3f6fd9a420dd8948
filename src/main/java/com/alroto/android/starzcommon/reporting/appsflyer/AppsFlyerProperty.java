package com.alroto.android.starzcommon.reporting.appsflyer;

import com.appsflyer.AFInAppEventParameterName;

/**
 * The event parameters sent to AppsFlyer. getTag is the name sent: AppsFlyer's own parameter
 * names where one fits, else the constant name.
 */
public enum AppsFlyerProperty implements AppsFlyerTracker.PropertyKey {
    customer_user_id(AFInAppEventParameterName.CUSTOMER_USER_ID),
    param_1(AFInAppEventParameterName.PARAM_1),
    renew,
    sni,
    sku;

    private final String key;

    AppsFlyerProperty() {
        this.key = name();
    }

    AppsFlyerProperty(String key) {
        this.key = key;
    }

    @Override
    public String getTag() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
