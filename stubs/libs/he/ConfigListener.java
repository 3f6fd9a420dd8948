// Stand-in for the Tealium library's configuration listener (com.tealium:library, not served), under the name the app's code uses.
package he;

import de.DispatchData;

import ae.RequestDispatcher;

/** Receives the tracking calls (ConfigEvent) of a tracker; with no collection server they end here. */
public class ConfigListener implements listeners.ConfigListener {
    /** Every tracking call received, in order: the stand-in's record of what the app sent. */
    public static final java.util.List<DispatchData> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public final TrackingInstance.Config config;
    public final RequestDispatcher dispatcher;

    public ConfigListener(TrackingInstance.Config config, RequestDispatcher dispatcher) {
        this.config = config;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onConfig(DispatchData data) {
        received.add(data);
        if (config.logger.level <= 2) {
            android.util.Log.d("EventStream", String.valueOf(data));
        }
    }
}
