// Stand-in for com.google.firebase:firebase-perf (not served): FirebasePerfUrlConnection.instrument.
package com.google.firebase.perf.network;

import java.net.URLConnection;

/**
 * Without performance monitoring the connection is handed back unchanged, as the real call does
 * when monitoring is off.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
