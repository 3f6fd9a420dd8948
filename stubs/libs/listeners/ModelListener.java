// Stand-in for a Tealium library listener interface (com.tealium:library, not served), under the name the app's code uses.
package listeners;

import java.util.EventListener;

public interface ModelListener extends EventListener {
    void onModel(de.DispatchData payload);
}
