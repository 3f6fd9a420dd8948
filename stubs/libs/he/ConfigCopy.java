// Stand-in for the Tealium library's frozen configuration (com.tealium:library, not served), under the name the app's code uses.
package he;

/** A copy of a configuration, taken when the tracker is built. */
public class ConfigCopy extends TrackingInstance.Config {
    public ConfigCopy(TrackingInstance.Config source) {
        super(source.application, source.account, source.profile, source.environment);
        dataSourceId = source.dataSourceId;
        logLevel = source.logLevel;
        logger = source.logger;
        unsupportedFeatureEnabled = source.unsupportedFeatureEnabled;
        eventListeners.addAll(source.eventListeners);
    }
}
