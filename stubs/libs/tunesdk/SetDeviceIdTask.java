// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served.
package tunesdk;

public class SetDeviceIdTask implements Runnable {
    public final TuneEventQueue queue;
    public final String deviceId;

    public SetDeviceIdTask(TuneEventQueue queue, String deviceId) {
        this.queue = queue;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        synchronized (queue) {
            queue.deviceId = deviceId;
        }
    }
}
