package app.dialog2;

import android.view.View;

import app.ui.MainBottomNavController;

import com.alroto.android.starzcommon.AuthFlowLauncher;

/**
 * Click listener of the bottom-nav banners. action selects the branch, and target must be of the
 * type that branch casts to.
 */
public final class BannerActionListener implements View.OnClickListener {
    public final int action;

    public final Object target;

    public BannerActionListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default: {
                // Signed-in user without an active plan: renewal flow
                MainBottomNavController controller = (MainBottomNavController) target;
                AuthFlowLauncher.startFlow(controller.activity, 3);
                return;
            }
        } // switch
    } // onClick()
} // class BannerActionListener
