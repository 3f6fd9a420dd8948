/*
 * Forwards each connection-state change to the owner's Handler as message code 1, with the boolean
 * boxed as the message object, so the change is handled on that handler's thread.
 */
package signin.internal;

import android.os.Handler;

public final class ConnectionStateListener implements EventTracker.EventBuilder {
    public final ModalInfo owner;

    @Override
    public final void onStateChanged(boolean state) {
        Handler handler = owner.handler;
        handler.sendMessage(handler.obtainMessage(1, Boolean.valueOf(state)));
    }

    public ConnectionStateListener(ModalInfo owner) {
        this.owner = owner;
    }
}
