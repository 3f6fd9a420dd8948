package app.filterdrawer;

import androidx.fragment.app.Fragment;

import app.dialog2.DrawableDialog;
import app.download.BaseDownloadManager;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Closing the "DeferredDownload" (no space) message records it as dismissed. Once every shown
 * download dialog is dismissed, the pending content goes to startOperation, which then only marks
 * it deferred.
 */
public class DeferredDownloadListener implements DrawableDialog.DrawableDialogListener {
    @Override
    public void onDismissed(DrawableDialog dialog) {
        BaseDownloadManager manager = BaseDownloadManager.instance;
        manager.dismissedDialogs.add("DeferredDownload");
        Fragment host = dialog.getParentFragment();
        if (host != null && manager.allDialogsDismissed() && manager.selectedContent != null) {
            manager.startOperation(host, manager.selectedContent,
                    OperationViewModel.getStateLiveData(host, OperationPlayback.class, "download"));
        }
    }
}
