package app.login;

import android.view.View;

import app.dialog2.AlertDialogFragment;
import app.dialog2.MissingPinDialog;
import app.dialog2.WebDialog;
import app.filterdrawer.ToolbarHelper;
import app.ui.DebugFragment;
import app.ui.MainBottomNavController;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.handheld.ProfileActivity;

/**
 * Shared click listener for profile and dialog-close buttons. action selects the branch, and
 * target must be of the type that branch casts to.
 */
public final class ProfileClick implements View.OnClickListener {
    public final int action;

    public final Object target;

    public ProfileClick(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 1: {
                MissingPinDialog dialog = (MissingPinDialog) target;
                dialog.dismiss();
                return;
            }

            case 2: {
                WebDialog dialog = (WebDialog) target;
                dialog.dismiss();
                return;
            }

            case 3: {
                // Signed-out banner: sign-up flow
                MainBottomNavController controller = (MainBottomNavController) target;
                AuthFlowLauncher.startFlow(controller.activity, 1);
                return;
            }

            case 4: {
                // Debug "delete me": asks first; the answer comes back to the DebugFragment.
                DebugFragment fragment = (DebugFragment) target;
                AlertDialogFragment.show("Clear All User Data", "Are you sure you want to do this?  It is a severe and drastic action!",
                        fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel), fragment, false);
                return;
            }

            default: {
                // Toolbar profile button: profile picker
                ToolbarHelper helper = (ToolbarHelper) target;
                ProfileActivity.launch(helper.activity, 7,
                        helper.activity instanceof BaseStarzActivity ? ((BaseStarzActivity) helper.activity).navigator : null,
                        null, false, -1);
                return;
            }
        } // switch
    } // onClick()
} // class ProfileClick
