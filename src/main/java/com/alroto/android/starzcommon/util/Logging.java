package com.alroto.android.starzcommon.util;

/**
 * Log channels the app's messages are grouped under.
 */
public final class Logging {
    public enum Channel {
        UI,
        NETWORK,
        PLAYBACK
    }
}
