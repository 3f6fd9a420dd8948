// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "UserData{" + userId + ", " + marketplace + "}";
    }
}
