package anim;

import android.view.View;
import android.view.animation.Animation;

import com.alroto.handheld.ui.view.PlayerToolbar;

/**
 * Ends PlayerToolbar.fadeOut: once the 500 ms fade has run, the faded view is taken out of the
 * toolbar's layout, so it does not reappear at full alpha when the animation clears.
 */
public final class AppRegistry implements Animation.AnimationListener {
    public final PlayerToolbar toolbar;
    public final View view;

    public AppRegistry(PlayerToolbar toolbar, View view) {
        this.toolbar = toolbar;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
