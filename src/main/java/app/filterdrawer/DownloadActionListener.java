/*
 * Forwards the download quality dialog's result to the shared BaseDownloadManager.instance: the
 * chosen tier on selection, and null on cancel or dismissal.
 */
package app.filterdrawer;

import androidx.fragment.app.Fragment;

import app.account.DownloadItem;
import app.dialog2.DownloadQualityDialog;
import app.download.BaseDownloadManager;

import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

/**
 * Answers of the "ChooseDownloadTier" dialog go to BaseDownloadManager.onTierSelected; cancel and
 * dismissal pass a null tier, which drops the pending download.
 */
public class DownloadActionListener implements DownloadQualityDialog.DownloadQualityListener {
    @Override
    public void onQualitySelected(DownloadQualityDialog dialog, DownloadItem.DownloadTier tier) {
        select(dialog, tier);
    }

    @Override
    public void onCancel(DownloadQualityDialog dialog) {
        select(dialog, null);
    }

    @Override
    public void onDismissed(DownloadQualityDialog dialog) {
        select(dialog, null);
    }

    public static void select(DownloadQualityDialog dialog, DownloadItem.DownloadTier tier) {
        // Only the parent fragment is used, never the activity as in the playback prompts.
        Fragment host = dialog.getParentFragment();
        // With no parent fragment, both the host and the state LiveData passed on are null, so
        // onTierSelected gets two nulls. "download" is the key of the OperationPlayback state
        // whose observer receives the operation.
        BaseDownloadManager.instance.onTierSelected(host,
                host == null ? null : OperationViewModel.getStateLiveData(host, OperationPlayback.class, "download"), tier);
    }
}
