/*
 * When the email entry dialog is dismissed, reports the flow as finished with false flags to the
 * hosting AuthenticationActivity.
 */
package app.ui;

import com.alroto.handheld.AuthenticationActivity;

import app.dialog2.EmailEntryDialog;

public final class AuthRetryListener implements EmailEntryDialog.EmailEntryListener {
    public final BaseAffiliateFragment owner;

    public AuthRetryListener(BaseAffiliateFragment baseAffiliateFragment) {
        this.owner = baseAffiliateFragment;
    }

    @Override
    public final void onDismissed(EmailEntryDialog emailEntryDialog) {
        // The owning fragment's activity must be an AuthenticationActivity, or the cast throws.
        BaseAffiliateFragment baseAffiliateFragment = this.owner;
        ((AuthenticationActivity) baseAffiliateFragment.getActivity()).handleFlowResult(false, baseAffiliateFragment, false);
    }
}
