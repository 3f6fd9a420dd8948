/*
 * A timer task that calls sendUpdate on its PlaybackSessionUpdater each time it fires.
 */
package app.api;

import java.util.TimerTask;

public class UpdateTask extends TimerTask {
    public final PlaybackSessionUpdater ctx;

    public UpdateTask(final PlaybackSessionUpdater ctx) {
        this.ctx = ctx;
    }

    @Override
    public void run() {
        this.ctx.sendUpdate();
    }
}
