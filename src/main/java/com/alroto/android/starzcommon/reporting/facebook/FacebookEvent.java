/*
 * Maps each event constant to the string reported for it. getTag and toString both return that
 * string, which falls back to the constant name when none is given.
 */
package com.alroto.android.starzcommon.reporting.facebook;

public enum FacebookEvent {
    IN_APP_PURCHASE_COMPLETED("In App Purchase Completed"),
    HAVE_STARZ("Have Starz"),
    START_FREE_TRIAL("Start Free Trial"),
    RENEW_SUBSCRIPTION("renewSubscription");

    private String key = null;

    FacebookEvent() {
        this.key = name();
    }

    FacebookEvent(String s) {
        this.key = s;
    }

    public String getTag() {
        return this.key;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
