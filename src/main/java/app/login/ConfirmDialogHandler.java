/*
 * When the confirmation dialog is dismissed, sets a cancelled result if the activity was started
 * for a result, then ends the activity through finishWithResult(false).
 */
package app.login;

import android.app.Activity;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;

import app.dialog.BaseMessageDialog;
import app.dialog2.DrawableDialog;

public final class ConfirmDialogHandler implements DrawableDialog.DrawableDialogListener {
    public final AuthenticationActivity activity;

    public ConfirmDialogHandler(AuthenticationActivity authenticationActivity) {
        activity = authenticationActivity;
    }

    @Override
    public final void onDismissed(DrawableDialog dialog) {
        // Only setResult is guarded by the alive and caller checks; finishWithResult runs in every
        // case.
        if (AppUtils.isFragmentHostAlive(activity) && activity.getCallingActivity() != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.finishWithResult(false);
    }
}
