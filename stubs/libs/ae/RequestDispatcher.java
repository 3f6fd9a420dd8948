// Stand-in for the Tealium library's internal event dispatcher (com.tealium:library, not served), under the name the app's code uses.
package ae;

import events.BaseEvent;

public interface RequestDispatcher {
    void dispatch(BaseEvent<?> event);
}
