package com.alroto.android.starzcommon;

import android.util.Log;

/**
 * The application as shared code sees it for reporting: the API key the backend calls are signed
 * with, and where a reporting failure is noted.
 */
public interface CommonApp {
    String getApiKey();

    /** Called when an analytics event could not be queued (no analytics client). */
    default void logError() {
        Log.e("CommonApp", "analytics client not available, event dropped");
    }
}
