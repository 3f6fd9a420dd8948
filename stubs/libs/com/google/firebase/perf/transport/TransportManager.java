// Stand-in for com.google.firebase:firebase-perf (not served): TransportManager. Nothing is sent; metrics are dropped.
package com.google.firebase.perf.transport;

import com.google.firebase.perf.logging.AndroidLogger;

public class TransportManager {
    public static final AndroidLogger logger = AndroidLogger.getInstance();

    /** The real one sends the metric; this stand-in has no transport. */
    public void syncLog(Object perfMetricBuilder, Object appState) {
    }
}
