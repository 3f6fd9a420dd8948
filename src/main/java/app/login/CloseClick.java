package app.login;

import android.view.View;

import app.config.AppConfig;
import app.dialog2.ExpiredDialog;
import app.dialog2.OfflineDialogFragment;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.ui.AddToListFragment;
import app.ui.CreateAccountBaseFragment;
import app.ui.MoreFragment;
import app.ui.SubscriptionResumeFragment;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.WelcomeActivity;
import com.alroto.handheld.ui.VideoPlayerFragment;
import com.alroto.handheld.ui.view.PlayerToolbar;

/**
 * Shared click listener for the login links and close/skip buttons. action selects the branch,
 * and target must be of the type that branch casts to.
 */
public final class CloseClick implements View.OnClickListener {
    public final int action;

    public final Object target;

    public CloseClick(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Welcome screen login link: sign-in flow
                WelcomeActivity activity = (WelcomeActivity) target;
                AuthFlowLauncher.startFlow(activity, 2);
                return;
            }

            case 1: {
                ExpiredDialog dialog = (ExpiredDialog) target;
                dialog.dismiss();
                return;
            }

            case 2: {
                // Imprint link in the offline dialog
                OfflineDialogFragment dialog = (OfflineDialogFragment) target;
                UiHelpers.openUrl(dialog.getContext(), AppConfig.getInstance().getImpressumUrl());
                return;
            }

            case 3: {
                AddToListFragment fragment = (AddToListFragment) target;
                fragment.loadSelectedItems();
                return;
            }

            case 4: {
                CreateAccountBaseFragment fragment = (CreateAccountBaseFragment) target;
                AuthFlowLauncher.startFlow(fragment.getActivity(), 2);
                return;
            }

            case 5: {
                MoreFragment fragment = (MoreFragment) target;
                AuthFlowLauncher.startFlow(fragment.getActivity(), 2);
                return;
            }

            case 6: {
                SubscriptionResumeFragment fragment = (SubscriptionResumeFragment) target;
                UiHelpers.openManageSubscription(fragment.getContext());
                return;
            }

            case 7: {
                // Player toolbar skip: the toolbar listener is the VideoPlayerFragment. A null
                // listener makes the click a no-op.
                PlayerToolbar.ToolbarListener listener = ((PlayerToolbar.Builder) target).toolbar.listener;
                if (listener != null) {
                    ((VideoPlayerFragment) listener).skipPreroll();
                }
                return;
            }

            default: {
                // Toolbar close button: the screen is finished while its activity is still valid.
                ToolbarHelper helper = (ToolbarHelper) target;
                if (AppUtils.isActivityAlive(helper.activity, false)) {
                    helper.activity.finish();
                }
                return;
            }
        } // switch
    } // onClick()
} // class CloseClick
