package app.ui;

import android.view.View;
import android.view.animation.Animation;

import com.alroto.handheld.ui.VideoPlayerFragment;

import app.update.PausableExecutor;

/**
 * Animation listener that queues work on the player handler once the animation ends.
 */
public class AnimationEndListener implements Animation.AnimationListener {
	public final VideoPlayerFragment host;

	public AnimationEndListener(VideoPlayerFragment vpf) {
		host = vpf;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Hiding the ratings view is queued on the player handler instead of done inside the
		// animation callback.
		PausableExecutor handler = host.playerHandler;
		handler.dispatch(() -> {

			View view = host.videoRatings;
			// The view is read when the task runs, which may be after it was cleared.
			if (view == null) {
				return;
			}
			view.setVisibility(View.GONE);

		}, handler.owner, false, -1L);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
