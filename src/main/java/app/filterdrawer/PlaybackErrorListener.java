package app.filterdrawer;

import androidx.lifecycle.LifecycleOwner;

import app.dialog2.PlaybackNetworkDialog;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Answers of the cellular network prompt of a running playback operation: positive and negative
 * go to the operation as true and false, a dismissal as no answer (null).
 */
public class PlaybackErrorListener implements PlaybackNetworkDialog.PlaybackNetworkListener {
    @Override
    public void onPositiveClick(PlaybackNetworkDialog dialog) {
        answer(dialog, Boolean.TRUE);
    }

    @Override
    public void onNegativeClick(PlaybackNetworkDialog dialog) {
        answer(dialog, Boolean.FALSE);
    }

    @Override
    public void onDismissed(PlaybackNetworkDialog dialog) {
        answer(dialog, null);
    }

    public static void answer(PlaybackNetworkDialog dialog, Boolean answer) {
        LifecycleOwner host = dialog.getParentFragment() != null ? dialog.getParentFragment() : dialog.getActivity();
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            operation.state.transition(answer, null, host, true);
        }
    }
}
