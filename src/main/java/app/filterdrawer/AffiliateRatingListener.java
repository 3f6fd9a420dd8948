package app.filterdrawer;

import androidx.lifecycle.LifecycleOwner;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Answers of the affiliate parental rating prompt ("Operation_PLAY_AFFILIATE_RATING"): the
 * buttons give the running playback operation a true or false answer, a dismissal cancels it.
 */
public class AffiliateRatingListener implements AlertDialogFragment.AlertCallback {
    @Override
    public void onPositive(ConfirmDialog dialog) {
        AgeCheckListener.answer(dialog, Boolean.TRUE);
    }

    @Override
    public void onNegative(ConfirmDialog dialog) {
        AgeCheckListener.answer(dialog, Boolean.FALSE);
    }

    @Override
    public void onDismissed(BaseMessageDialog dialog) {
        LifecycleOwner host = AgeCheckListener.hostOf((ConfirmDialog) dialog);
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            operation.state.cancel(host);
        }
    }
}
