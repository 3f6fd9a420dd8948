// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served: keeps the device id, sends nothing.
package tunesdk;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TuneEventQueue {
    public String deviceId;
    public final Executor executor = Executors.newSingleThreadExecutor();

    public synchronized String getDeviceId() {
        return deviceId;
    }
}
