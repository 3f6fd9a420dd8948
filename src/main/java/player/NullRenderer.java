/*
 * Placeholder renderer, built with track type -1, that returns 0 from supportsFormat for every
 * format and renders nothing.
 */
package player;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;

public final class NullRenderer extends BaseRenderer {
    public NullRenderer() {
        super(-1);
    }

    @Override
    public String getName() {
        return "null-Dummy";
    }

    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
        return 0;
    }

    @Override
    public boolean isReady() {
        // Always ready and never ended, so playback neither waits on it nor finishes because of
        // it.
        return true;
    }

    @Override
    public boolean isEnded() {
        return false;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    }
}
