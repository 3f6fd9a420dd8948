// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served: events are dropped.
package tunesdk;

public class TuneImpl implements TuneClient {
    public final TuneEventQueue queue = new TuneEventQueue();

    public void send(TuneEvent event) {
    }
}
