/*
 * Runs as the step after a profile save in full-name mode. It hides the panel, reads the full-name
 * field and launches AccountSyncOperation with it; the fragment's onChanged then handles that
 * operation's idle state.
 */
package app.ui;

import com.alroto.android.starzcommon.operationhelper.AccountSyncOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;

import app.dialog.PanelVisibilityListener;
import user.UserAccountRequest;

/**
 * Sends the entered full name to the account once the profile operation has succeeded.
 */
public class ProfileNameUpdater implements Runnable {
    public final EditProfileFragment fragment;

    public ProfileNameUpdater(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // hide the panel
        PanelVisibilityListener listener = (PanelVisibilityListener) fragment.getActivity();
        listener.onHidden();

        // The field is read when this runs, not when it is queued, so edits made in between are
        // sent.
        String fullName = fragment.fullNameField.getText().toString();
        UserAccountRequest.AccountParams request = new UserAccountRequest.AccountParams(
                1,
                null,
                null,
                fullName,
                null,
                null
        );
        OperationViewModel.launchWithParam(fragment, fragment, AccountSyncOperation.class, request);
    }
}
