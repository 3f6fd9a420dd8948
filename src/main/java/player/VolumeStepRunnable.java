package player;

/**
 * One step of the media session's relative volume control, applied to the cast device. The
 * control has 10 steps, so each step is a tenth of the range.
 */
public final class VolumeStepRunnable implements Runnable {
    public final int delta;

    public VolumeStepRunnable(int delta) {
        this.delta = delta;
    }

    @Override
    public void run() {
        final double volume = CastManager.getRemoteVolume() + this.delta / 10.0;
        CastManager.setVolume(Math.max(0.0, Math.min(1.0, volume)));
    }
}
