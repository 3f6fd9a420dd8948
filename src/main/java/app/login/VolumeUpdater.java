/*
 * Runnable that moves the Cast expanded screen's volume seek bar to a given volume.
 */
package app.login;

import android.widget.SeekBar;

import com.lionsgate.norvefen.R;
import com.alroto.handheld.CastExpandedActivity;

public  final class VolumeUpdater implements Runnable
{
    public final CastExpandedActivity activity;
    public final double volume;

    public VolumeUpdater(final CastExpandedActivity activity, final double volume) {
        this.activity = activity;
        this.volume = volume;
    }

    @Override
    public final void run() {
        final CastExpandedActivity activity = this.activity;
        // The volume is scaled by 10 and truncated, so 0.57 becomes 5.7 and sets progress 5.
        final double volume = this.volume;
        ((SeekBar)activity.findViewById(R.id.volumeSeek)).setProgress((int)(volume * 10.0));
    }
}
