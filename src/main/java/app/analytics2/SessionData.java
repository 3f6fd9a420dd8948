/*
 * Mutable holder of analytics session fields. The static start time is read once at class load and
 * copied into each new instance's startTime.
 */
package app.analytics2;

import app.cast.TaggedLogger;

public final class SessionData {
    public static final TaggedLogger LOG = new TaggedLogger("ApplicationAnalyticsSession");
    public static long sessionStartMillis = System.currentTimeMillis();
    public String appId;
    public String deviceModel;
    public int eventCount;
    public int pid;
    public String userId;
    public String sessionId;
    public int sequence = 1;
    public long startTime = sessionStartMillis;
}
