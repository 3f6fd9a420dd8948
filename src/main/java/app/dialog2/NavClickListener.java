/*
 * Dispatches a click by the action code fixed at construction, casting target to the type that
 * code expects. Code 0 opens a screen from a MissingPinDialog and dismisses it, 1 dismisses a
 * WebDialog, and 2 shows a WebDialog with the configured impressum URL over a settings fragment's
 * activity. Code 3 forwards the click to a HomeNavView's login listener, and any other code
 * performs back navigation for a ToolbarHelper's activity.
 */
package app.dialog2;

import android.view.View;

import app.config.AppConfig;
import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;
import app.ui.SettingsListFragment;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ui.view.HomeNavView;

public final class NavClickListener implements View.OnClickListener {
    public final int action;

    public final Object target;

    public NavClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                MissingPinDialog dialog = (MissingPinDialog) target;
                // Requires getActivity() to return a BaseStarzActivity, or the cast throws.
                MiscActivity.launch(110, ((BaseStarzActivity) dialog.getActivity()).navigator, dialog.getActivity());
                dialog.dismiss();
                return;
            }

            case 1: {
                WebDialog dialog = (WebDialog) target;
                dialog.dismiss();
                return;
            }

            case 2: {
                SettingsListFragment fragment = (SettingsListFragment) target;
                WebDialog.show(AppConfig.getInstance().getImpressumUrl(), fragment.getActivity());
                return;
            }

            case 3:
                ((HomeNavView) target).loginClickListener.onClick(view);
                return;

            default: {
                ToolbarHelper helper = (ToolbarHelper) target;
                // onBackPressed runs only when AppUtils.isActivityAlive accepts the helper's
                // activity.
                if (AppUtils.isActivityAlive(helper.activity, false)) {
                    helper.activity.onBackPressed();
                }
                return;
            }
        } // switch
    } // onClick()
} // class NavClickListener
