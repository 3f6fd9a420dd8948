// Stand-in for the Tealium library's shared scheduler holder (com.tealium:library, not served), under the name the app's code uses.
package he;

import java.util.concurrent.ScheduledExecutorService;

public class DispatchExecutor {
    public static ScheduledExecutorService scheduler;
}
