package runnables;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.VideoPlayerFragment;

/**
 * A deferred player task, selected by kind. Kind 6: playback is over, so the player screen's
 * activity finishes while it is still alive.
 */
public final class FinishPlaybackTask implements Runnable {
    public final VideoPlayerFragment fragment;
    public final int kind;

    public FinishPlaybackTask(VideoPlayerFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 6) {
            final FragmentActivity activity = fragment.getActivity();
            if (AppUtils.isFragmentHostAlive(activity)) {
                activity.finish();
            }
        }
    }
}
