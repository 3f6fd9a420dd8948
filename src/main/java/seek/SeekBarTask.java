package seek;

import android.widget.SeekBar;

import player.CastManager;

/**
 * Shrinker-made lambda class queued by the cast screen's volume bar when a drag by the user ends
 * (kind 3): the volume at the bar's final position is sent to the cast device.
 */
public final class SeekBarTask implements Runnable {
    public final SeekBar.OnSeekBarChangeListener listener;
    public final SeekBar seekBar;
    public final int kind;

    public SeekBarTask(SeekBar.OnSeekBarChangeListener listener, SeekBar seekBar, int kind) {
        this.listener = listener;
        this.seekBar = seekBar;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                // The bar holds tenths of the full volume, so progress 5 is volume 0.5.
                CastManager.setVolume(seekBar.getProgress() / 10.0d);
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
