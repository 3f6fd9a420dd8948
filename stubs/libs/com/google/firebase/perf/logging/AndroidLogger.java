// Stand-in for com.google.firebase:firebase-perf (not served): AndroidLogger.
package com.google.firebase.perf.logging;

public class AndroidLogger {
    private static final AndroidLogger instance = new AndroidLogger();

    public static AndroidLogger getInstance() {
        return instance;
    }
}
