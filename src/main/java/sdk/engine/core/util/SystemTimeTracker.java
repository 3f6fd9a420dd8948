package sdk.engine.core.util;

/**
 * The engine's clock for license and expiry checks, in seconds. The clock counts as valid while
 * the wall clock has not gone back since the last reading.
 */
public final class SystemTimeTracker {
    private static final SystemTimeTracker instance = new SystemTimeTracker();

    private long lastSeen = 0;
    private long current = 0;
    private boolean valid = true;

    public static SystemTimeTracker getInstance() {
        return instance;
    }

    public synchronized void refresh() {
        long now = System.currentTimeMillis() / 1000L;
        valid = now >= lastSeen;
        current = now;
        if (now > lastSeen) lastSeen = now;
    }

    public synchronized boolean isTimeValid() {
        return valid;
    }

    public synchronized long getCurrentTime() {
        return current;
    }

    private SystemTimeTracker() {
    }
}
