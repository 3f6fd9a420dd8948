// Stand-in for play-services-cast-framework's Session: the real one is backed by Play services' cast module; this keeps its id, category and connection state.
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class Session {
    static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, ENDED = 3;
    private final String category;
    private final String sessionId;
    int state = CONNECTING;

    protected Session(Context context, String category, String sessionId) {
        this.category = category;
        this.sessionId = sessionId;
    }

    public final String getCategory() {
        return category;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isDisconnected() {
        return state == ENDED || state == IDLE;
    }

    protected abstract void end(boolean stopCasting);
}
