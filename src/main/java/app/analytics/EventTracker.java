package app.analytics;

import reporting.ErrorReporter;

/**
 * Reports device facts that matter for playback support to the crash reporter.
 */
public class EventTracker {
    public static final EventTracker instance = new EventTracker();

    /**
     * A device without the required DRM scheme. Each value may be paired with a detail (or null).
     */
    public void reportDrmUnsupported(String manufacturer, String manufacturerDetail, String model, String modelDetail,
                                     String osVersion, String osDetail) {
        StringBuilder msg = new StringBuilder("DRM unsupported: ").append(manufacturer);
        if (manufacturerDetail != null) msg.append(" (").append(manufacturerDetail).append(')');
        msg.append(", ").append(model);
        if (modelDetail != null) msg.append(" (").append(modelDetail).append(')');
        msg.append(", OS ").append(osVersion);
        if (osDetail != null) msg.append(" (").append(osDetail).append(')');
        ErrorReporter.getInstance().report(new UnsupportedOperationException(msg.toString()));
    }
}
