// Stand-in for com.google.firebase:firebase-perf (not served): PendingPerfEvent, a metric queued until transport is ready.
package com.google.firebase.perf.transport;

public class PendingPerfEvent {
    public final Object perfMetricBuilder;
    public final Object appState;

    public PendingPerfEvent(Object perfMetricBuilder, Object appState) {
        this.perfMetricBuilder = perfMetricBuilder;
        this.appState = appState;
    }
}
