// Stand-in for the Tealium library's tracking instance (com.tealium:library, not served), under the name the app's code uses.
package he;

import android.app.Application;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ae.Logger;
import ae.RequestDispatcher;

/** One named tracker: its account, profile, visitor and the queue its events go to. */
public class TrackingInstance {

    /** Trackers by instance name. */
    public static final Map<String, TrackingInstance> instances = new HashMap<>();

    public static class Config {
        public final Application application;
        public final String account;
        public final String profile;
        public final String environment;
        public String dataSourceId;
        public String logLevel;
        public Logger logger = new Logger();
        /** Never set here: the features it stands for are not part of this stand-in. */
        public boolean unsupportedFeatureEnabled;
        public final List<EventListener> eventListeners = new ArrayList<>();

        public Config(Application application, String account, String profile, String environment) {
            this.application = application;
            this.account = account;
            this.profile = profile;
            this.environment = environment;
        }
    }

    /** The visitor the events are sent for, and values added to each of its events. */
    public static class VisitorData {
        public final String visitorId = UUID.randomUUID().toString().replace("-", "");
        public final Map<String, String> values = new HashMap<>();
    }

    public final Config config;
    public final RequestDispatcher dispatcher;
    public final String account;
    public final String profile;
    public final VisitorData visitorData = new VisitorData();

    public TrackingInstance(Config config, RequestDispatcher dispatcher) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.account = config.account;
        this.profile = config.profile;
    }
}
