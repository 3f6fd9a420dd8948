package tasks;

import player.BasePlayer;

/**
 * A player action posted to the main thread, selected by kind.
 */
public final class PlayerTask implements Runnable {
    /**
     * Kind 6: the first media transfer of a fast start (one that did not wait for the surface) has
     * begun, so the owner is told it can start rendering.
     */
    public static final int KIND_FIRST_TRANSFER = 6;

    public final BasePlayer player;
    public final int kind;

    public PlayerTask(BasePlayer player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == KIND_FIRST_TRANSFER) {
            final BasePlayer.PlayerCallback owner = this.player.notifiableOwner;
            if (owner != null && !this.player.isReleased()) {
                owner.notifyPlayerShouldStartRender(this.player.sourceUrl, this.player.getMediaDuration());
            }
        }
    }
}
