// Stand-in for the Xiaomi GetApps install-referrer listener (com.miui.referrer, not served), which the AppsFlyer SDK
// names; the JVM's verifier needs the type. Its client class is absent, so AppsFlyer skips that store as on other devices.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int state);

    void onGetAppsServiceDisconnected();
}
