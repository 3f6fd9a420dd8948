package app.torlevo;

import app.core.CoreApp;
import app.perflog.PerfLogger;
import app.startup.StartupMonitor;

/**
 * Triggers the creation of the {@link AnalyticsHelper} instance through the app's component container.
 */
public final class TorleVoInitializer implements StartupMonitor.StartupCallback {

    @Override
    public void initialize()
    {
        // Reading the static logger makes sure AnalyticsHelper is initialized first
        PerfLogger logger = AnalyticsHelper.logger;
        CoreApp component = CoreApp.getInstance();
        component.ensureActive();
        // Looking up AnalyticsHelper in the container creates it on first use; the returned helper
        // itself is not kept.
        AnalyticsHelper helper = (AnalyticsHelper) component.components.get(AnalyticsHelper.class);
    }
}
