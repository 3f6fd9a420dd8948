// Stand-in for the Tealium library's start-up task (com.tealium:library, not served), under the name the app's code uses.
package he;

/** Registers the tracker under its name once the queue runs. */
public class InitializationTask implements Runnable {
    private final TrackingInstance instance;
    private final TrackingInstance.Config config;
    private final String name;

    public InitializationTask(TrackingInstance instance, TrackingInstance.Config config, String name) {
        this.instance = instance;
        this.config = config;
        this.name = name;
    }

    @Override
    public void run() {
        synchronized (TrackingInstance.instances) {
            TrackingInstance.instances.put(name, instance);
        }
    }
}
