package com.alroto.android.starzcommon;

/**
 * The application as the source of the analytics keys that the trackers report under.
 */
public interface EventTracker {
    String getAnalyticsKey();

    String getAnalyticsToken();

    /**
     * Builds the event fields that name the app build.
     */
    interface EventBuilder {
        String getVariantName(int variant);

        String getBrandCode();
    }
}
