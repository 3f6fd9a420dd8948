/*
 * Runnable whose kind picks one of three jobs. Kind 1 clears a player's session state, tells its
 * listeners the session ended and finishes the disconnect. Kind 0 stops the notification service
 * for a start id. Any other kind dispatches the id to sign-in callbacks. target must have the type
 * that kind expects, or the cast throws.
 */
package app.cast.media;

import com.google.android.gms.cast.framework.media.MediaNotificationService;

import java.util.Iterator;

import app.cast.core.MediaPlayer;
import app.cast.core.ResourceProvider;
import app.cast.core.RoleEntry;
import signin.internal.SignInCallbacks;

public final class NotificationTask implements Runnable 
{
    public final int kind;
    public final Object target;
    public final int startId;

    /**
     * Argument order (target, startId, kind) differs from the field order.
     */
    public NotificationTask(Object target, int startId, int kind) {
        this.kind = kind;
        this.target = target;
        this.startId = startId;
    }

    public final void run() {
        switch (this.kind) {
            case 1: {
                final RoleEntry entry = (RoleEntry)this.target;
                // For kind 1, startId is the reason passed to each listener.
                final int reason = this.startId;
                final MediaPlayer player = entry.player;
                // State is cleared and connectionState set to 1 before any listener runs, so every
                // listener sees the reset player.
                player.inputState = -1;
                player.standbyState = -1;
                player.metadata = null;
                player.statusText = null;
                player.volume = 0.0;
                player.resetRequests();
                player.muted = false;
                player.sessionId = null;
                final MediaPlayer statePlayer = entry.player;
                statePlayer.connectionState = 1;
                // Listeners are iterated while holding the lock of the same listeners collection,
                // and each one gets the same reason.
                synchronized (statePlayer.listeners) {
                    final Iterator iterator = entry.player.listeners.iterator();
                    while (iterator.hasNext()) {
                        final ResourceProvider listener = (ResourceProvider)iterator.next();
                        listener.onSessionEnded(reason);
                    }
                }
                // cleanup runs only after all listeners are told. finishDisconnect then receives
                // the player's own lastReason, not startId.
                entry.player.cleanup();
                final MediaPlayer finishingPlayer = entry.player;
                finishingPlayer.finishDisconnect(finishingPlayer.lastReason);
                return;
            }
            
            case 0: {
                ((MediaNotificationService)this.target).stopSelf(this.startId);
                return;
            }
            
            default: {
                ((SignInCallbacks)this.target).dispatch(this.startId);
            }
        }
    }
}
