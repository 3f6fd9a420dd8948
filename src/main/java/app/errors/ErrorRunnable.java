/*
 * Hands one cast command failure, with its Status and command name, to the CastManager's listeners
 * when run; any kind other than KIND_COMMAND_ERROR returns without doing anything.
 */
package app.errors;

import com.google.android.gms.common.api.Status;

import player.CastManager;

/**
 * Reports a failed cast command to the cast manager's command error listeners (kind 2).
 */
public final class ErrorRunnable implements Runnable {
    public static final int KIND_COMMAND_ERROR = 2;

    public final CastManager manager;
    public final Status status;
    public final String command;
    public final int kind;

    public ErrorRunnable(CastManager manager, Status status, String command, int kind) {
        this.manager = manager;
        this.status = status;
        this.command = command;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind != KIND_COMMAND_ERROR) {
            return;
        }
        // The list is iterated directly while its lock is held, with no copy as the download
        // runnables make, so every onCommandError callback runs with the manager's listeners lock
        // taken.
        synchronized (this.manager.listeners) {
            CastManager.removeListener(null);
            for (CastManager.SafeListener listener : this.manager.listeners) {
                // Listeners whose isSafe() is false are skipped, not removed.
                if (listener instanceof CastManager.CommandErrorListener && listener.isSafe()) {
                    ((CastManager.CommandErrorListener) listener).onCommandError(this.status, this.command);
                }
            }
        }
    }
}
