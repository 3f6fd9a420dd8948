package app.filterdrawer;

import androidx.fragment.app.Fragment;

import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;
import app.download.BaseDownloadManager;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Answers of the "DeviceDisabled" alert: the positive button goes on with the pending download,
 * the negative button and a dismissal drop it. The host is the fragment that showed the alert;
 * its "download" observer of OperationPlayback receives the download operation.
 */
public class DownloadDialogListener implements AlertDialogFragment.AlertCallback {
    @Override
    public void onPositive(ConfirmDialog dialog) {
        answer(dialog, true);
    }

    @Override
    public void onNegative(ConfirmDialog dialog) {
        answer(dialog, false);
    }

    @Override
    public void onDismissed(BaseMessageDialog dialog) {
        answer((ConfirmDialog) dialog, false);
    }

    public static void answer(ConfirmDialog dialog, boolean download) {
        Fragment host = dialog.getParentFragment();
        BaseDownloadManager.instance.showDownloadDialog(host,
                host == null ? null : OperationViewModel.getStateLiveData(host, OperationPlayback.class, "download"), download);
    }
}
