package k3;

import android.view.View;

import com.alroto.handheld.LandingActivity;

/**
 * Shrinker-made lambda class: end action of LandingActivity's affiliate logo slide (kind 4), which
 * takes the slid-out logo off screen until a tab change shows it again.
 */
public final class f_2 implements Runnable {
    public final Object target;
    public final int kind;

    public f_2(LandingActivity activity, int kind) {
        this.target = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                LandingActivity activity = (LandingActivity) target;
                if (activity.affiliateLogo != null) {
                    activity.affiliateLogo.setVisibility(View.GONE);
                }
                break;
            }
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
