// Stand-in for the Tealium library's configuration builder (com.tealium:library, not served), under the name the app's code uses.
package he;

import android.app.Application;

public class ApplicationConfig extends TrackingInstance.Config {
    public ApplicationConfig(Application application, String account, String profile, String environment) {
        super(application, account, profile, environment);
    }
}
