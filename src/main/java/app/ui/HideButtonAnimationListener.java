/*
 * Animation listener that, when a hide animation ends, sets the given VideoPlayerFragment's
 * ratings view to GONE and clears its ratingsShown flag, keeping the two in step.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.alroto.handheld.ui.VideoPlayerFragment;

public class HideButtonAnimationListener implements Animation.AnimationListener {

    public final VideoPlayerFragment button;

    public HideButtonAnimationListener(VideoPlayerFragment imageView) {
        this.button = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        button.videoRatings.setVisibility(View.GONE);
        button.ratingsShown = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
