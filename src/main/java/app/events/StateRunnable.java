package app.events;

import player.CastManager;

/**
 * Tells the cast manager's listeners about a change, selected by kind: 3 when the cast content and
 * its parent are loaded, 6 when the cast session starts (TRUE), stops (FALSE) or reports a new
 * status (null).
 */
public final class StateRunnable implements Runnable {
    public static final int KIND_CONTENT_CHANGED = 3;
    public static final int KIND_SESSION_STATE = 6;

    public final CastManager manager;
    public final Boolean started;
    public final int kind;

    public StateRunnable(CastManager manager, Boolean started, int kind) {
        this.manager = manager;
        this.started = started;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (this.manager.listeners) {
            // Listeners that are gone are dropped first, as the other notifications do.
            CastManager.removeListener(null);
            for (CastManager.SafeListener listener : this.manager.listeners) {
                if (!listener.isSafe()) {
                    continue;
                }
                if (this.kind == KIND_CONTENT_CHANGED) {
                    if (listener instanceof CastManager.ContentChangeListener) {
                        ((CastManager.ContentChangeListener) listener).onContentChanged(this.manager.currentContent, this.manager.currentContentId);
                    }
                } else if (this.kind == KIND_SESSION_STATE) {
                    if (this.started == null) {
                        if (listener instanceof CastManager.PlaybackListener) {
                            ((CastManager.PlaybackListener) listener).onStatusUpdated();
                        }
                    } else if (listener instanceof CastManager.SessionListener) {
                        if (this.started) {
                            ((CastManager.SessionListener) listener).onSessionStarted();
                        } else {
                            ((CastManager.SessionListener) listener).onSessionStopped();
                            if (listener instanceof CastManager.ExtendedSessionListener) {
                                ((CastManager.ExtendedSessionListener) listener).onSessionEnded();
                            }
                        }
                    }
                }
            }
        }
    }
}
