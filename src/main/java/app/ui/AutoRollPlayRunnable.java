/*
 * Posted task that starts auto-roll playback at once. It clears the pending flag, stops the shared
 * player with a click event, and sets activity result 1002 carrying the current content.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.VideoPlayerFragment;

import player.BasePlayer;

public class AutoRollPlayRunnable implements Runnable {
    public final VideoPlayerFragment autorollParent;

    public AutoRollPlayRunnable(VideoPlayerFragment videoplayerfragment) {
        autorollParent = videoplayerfragment;
    }

    @Override
    public void run() {
        // A posted runnable can run after its fragment is gone, so nothing is touched unless the
        // fragment is still alive.
        if (!AppUtils.isFragmentAlive(autorollParent))
            return;
        autorollParent.autorollPending = false;
        autorollParent.prerollPlaying = true;
        BasePlayer.getInstance().stopWithEvent("buttonAutoRollPlayNow.click", 10);
        Intent res = new Intent();
        res.putExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content", autorollParent.currentContent);
        Activity activity = autorollParent.getActivity();
        // The code stored on the fragment and the one passed to setResult are both 1002 and must
        // stay equal.
        autorollParent.activityResultCode = 1002;
        activity.setResult(1002, res);
        // Controls are shown only when there is no play session, and are posted to the fragment's
        // handler rather than run inline.
        if (!autorollParent.hasPlaySession())
            autorollParent.playerHandler.post(autorollParent.showControlsRunnable);
    }
}
