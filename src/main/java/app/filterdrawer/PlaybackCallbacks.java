/*
 * Forwards the two outcomes of the download-bump dialog to the playback operation: a dismissal
 * cancels the operation's state, and a selected candidate drives a state transition. Both
 * callbacks resolve the owner the same way, preferring the parent fragment over the activity. They
 * use that owner both to find the operation and as the argument to the state call.
 */
package app.filterdrawer;

import app.dialog.BaseMessageDialog;
import app.dialog2.DownloadBumpFragment;

import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

import java.util.Objects;

/**
 * Sends choices made in the download-bump dialog to the OperationPlayback found through mDialog.getParentFragment(),
 * or through mDialog.getActivity() when getParentFragment() is null.
 */
public class PlaybackCallbacks implements DownloadBumpFragment.DownloadBumpCallback {
    @Override
    public void onDismissed(DownloadBumpFragment dialog) {
        DownloadBumpFragment mDialog = (DownloadBumpFragment) dialog;
        OperationPlayback operationPlayback = (OperationPlayback) OperationViewModel.getOperation(mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity(), OperationPlayback.class);
        com.alroto.android.starzcommon.util.LogHelper.Tag tag = PlaybackLog.tag;
        Objects.toString(operationPlayback);
        Objects.toString(mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity());

        // With no playback operation registered for the owner there is nothing to cancel, so the
        // dismissal is silently ignored.
        if (operationPlayback != null) {
            operationPlayback.state.cancel(mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity());
        }

    }

    @Override
    public void onCandidateSelected(DownloadBumpFragment fragment, DownloadCodedError.Candidate candidate) {

        DownloadBumpFragment mDialog = (DownloadBumpFragment) fragment;

        OperationPlayback operationPlayback = (OperationPlayback) OperationViewModel.getOperation(mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity(), OperationPlayback.class);
        com.alroto.android.starzcommon.util.LogHelper.Tag tag = PlaybackLog.tag;
        Objects.toString(operationPlayback);
        Objects.toString(mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity());
        Objects.toString(candidate);

        // The owner is resolved again here rather than stored, so the transition gets the same
        // parent-fragment-or-activity object the lookup used; a missing operation drops the
        // selection.
        if (operationPlayback != null) {
            operationPlayback.state.transition(Boolean.TRUE, candidate, mDialog.getParentFragment() != null ? mDialog.getParentFragment() : mDialog.getActivity(), true);
        }

    }
}
