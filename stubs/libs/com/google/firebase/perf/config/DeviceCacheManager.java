// Stand-in for com.google.firebase:firebase-perf (not served): DeviceCacheManager, the holder of the perf preferences.
package com.google.firebase.perf.config;

import android.content.SharedPreferences;

public class DeviceCacheManager {

    /** The "FirebasePerfSharedPrefs" preferences, set once a context is known. */
    public volatile SharedPreferences sharedPref;
}
