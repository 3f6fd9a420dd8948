package analytics;

import org.json.JSONObject;

/**
 * Implementations are called while the tracker holds the listeners lock, and the boolean they
 * return is ignored.
 */
public interface AnalyticsEventListener {

    /**
     * Called when an analytics event is fired.
     */
    boolean onEvent(JSONObject event);

}
