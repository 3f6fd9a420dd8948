// Stand-in for com.google.firebase:firebase-perf (not served): RemoteConfigManager. No remote config is fetched here.
package com.google.firebase.perf.config;

public class RemoteConfigManager {

    /** The real one copies the fetched remote values after a successful fetch-and-activate; nothing is fetched here. */
    public void syncConfigValues(Boolean activated) {
    }
}
