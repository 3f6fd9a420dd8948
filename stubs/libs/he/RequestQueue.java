// Stand-in for the Tealium library's event queue (com.tealium:library, not served), under the name the app's code uses.
package he;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ae.Logger;
import ae.RequestDispatcher;
import events.BaseEvent;

/**
 * Delivers each event, on its own thread, to the registered listeners of the event's listener
 * type. Nothing is sent anywhere: there is no collection server here.
 */
public class RequestQueue implements RequestDispatcher {

    public final Logger logger;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public RequestQueue(Logger logger) {
        this.logger = logger;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatch(BaseEvent<?> event) {
        executor.submit(new RequestTask(this, event));
    }

    public void enqueueEvent(BaseEvent<?> event) {
        dispatch(event);
    }

    public void enqueueCall(Runnable call) {
        executor.submit(call);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void deliver(BaseEvent event) {
        for (EventListener listener : listeners) {
            if (event.listenerType.isInstance(listener)) {
                event.dispatch(listener);
            }
        }
    }

    /** Delivers one event to the queue's listeners. */
    public static class RequestTask implements Runnable {
        private final RequestQueue queue;
        private final BaseEvent<?> event;

        public RequestTask(RequestQueue queue, BaseEvent<?> event) {
            this.queue = queue;
            this.event = event;
        }

        @Override
        public void run() {
            queue.deliver(event);
        }
    }
}
