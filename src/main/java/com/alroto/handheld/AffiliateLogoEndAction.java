package com.alroto.handheld;

import android.view.View;

/**
 * End action of LandingActivity's affiliate logo slide (kind 4), which
 * takes the slid-out logo off screen until a tab change shows it again.
 */
public final class AffiliateLogoEndAction implements Runnable {
    public final Object target;
    public final int kind;

    public AffiliateLogoEndAction(LandingActivity activity, int kind) {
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
