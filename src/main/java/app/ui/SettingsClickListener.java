/*
 * Routes a DebugFragment button click by action number. 0 asks for confirmation before clearing
 * all user data, 1 opens the GTM preview with true, and any other value clears the persisted offer
 * and confirms with a snackbar.
 */
package app.ui;

import android.view.View;

import app.dialog2.AlertDialogFragment;

import com.alroto.android.starzcommon.IntegrationActivity;

public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final DebugFragment fragment;

    public SettingsClickListener(DebugFragment debugFragment, int i) {
        this.action = i;
        this.fragment = debugFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DebugFragment debugFragment = this.fragment;
                // The fragment is passed as the alert callback, so it receives the user's answer;
                // nothing is cleared in this branch.
                AlertDialogFragment.show("Clear All User Data", "Are you sure you want to do this?  It is a severe and drastic action!", debugFragment.getString(android.R.string.ok), debugFragment.getString(android.R.string.cancel), debugFragment, false);
                return;
            case 1:
                this.fragment.openGtmPreview(true);
                return;
            default:
                IntegrationActivity.clearOffer(this.fragment.getActivity());
                this.fragment.showSnackbar("Persisting Offer Cleared", false, false);
                return;
        }
    }
}
