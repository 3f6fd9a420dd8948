/*
 * Routes the playback age check dialog's answers to the OperationPlayback running in the dialog's
 * host. The buttons call transitionWithFlag with TRUE or FALSE, and a dismissal calls cancel. The
 * static answer and hostOf methods are shared with AffiliateRatingListener, so changing them
 * changes both prompts.
 */
package app.filterdrawer;

import androidx.lifecycle.LifecycleOwner;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Answers of the playback age check ("Operation_PLAY_AGE_CHECK"): the buttons give the running
 * playback operation a true or false answer, a dismissal cancels it.
 */
public class AgeCheckListener implements AlertDialogFragment.AlertCallback {
    @Override
    public void onPositive(ConfirmDialog dialog) {
        answer(dialog, Boolean.TRUE);
    }

    @Override
    public void onNegative(ConfirmDialog dialog) {
        answer(dialog, Boolean.FALSE);
    }

    @Override
    public void onDismissed(BaseMessageDialog dialog) {
        LifecycleOwner host = hostOf((ConfirmDialog) dialog);
        // getOperation gives null when the host has no playback operation, and the dismissal then
        // does nothing.
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            operation.state.cancel(host);
        }
    }

    public static void answer(ConfirmDialog dialog, Boolean answer) {
        LifecycleOwner host = hostOf(dialog);
        // A null operation means the answer is dropped without any error.
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            operation.state.transitionWithFlag(answer, host);
        }
    }

    public static LifecycleOwner hostOf(ConfirmDialog dialog) {
        // A dialog nested in a fragment resolves to that fragment, and otherwise to its activity;
        // the operation is looked up in that scope only.
        return dialog.getParentFragment() != null ? dialog.getParentFragment() : dialog.getActivity();
    }
}
