/*
 * Runnable carrying a dispatcher, a key and an event id. run notifies that key's listeners while
 * holding the lock on the dispatcher's listenersByKey map, so code that also locks that map cannot
 * change it mid-notification.
 */
package app.analytics2;

import k1.j_2;

public final class DispatchTask implements Runnable {
    public final EventDispatcher dispatcher;
    public final j_2 key;
    public final int eventId;

    @Override
    public final void run() {

        EventDispatcher dispatcher = this.dispatcher;
        j_2 key = this.key;
        int eventId = this.eventId;
        synchronized (dispatcher.listenersByKey) {
           dispatcher.notifyListeners(key, eventId);
        }

    }

    public DispatchTask(EventDispatcher eventDispatcher, j_2 key, int eventId) {
        this.dispatcher = eventDispatcher;
        this.key = key;
        this.eventId = eventId;
    }
}
