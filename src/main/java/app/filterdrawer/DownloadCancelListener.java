package app.filterdrawer;

import androidx.lifecycle.LifecycleOwner;

import app.dialog2.DrawableDialog;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Closing the operation error message ("Operation_ERROR_DLG") cancels the playback operation
 * that waits on it, if one is running.
 */
public class DownloadCancelListener implements DrawableDialog.DrawableDialogListener {
    @Override
    public void onDismissed(DrawableDialog dialog) {
        LifecycleOwner host = dialog.getParentFragment() != null ? dialog.getParentFragment() : dialog.getActivity();
        OperationPlayback operation = (OperationPlayback) OperationViewModel.getOperation(host, OperationPlayback.class);
        if (operation != null) {
            operation.state.cancel(host);
        }
    }
}
