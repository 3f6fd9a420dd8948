package app.ui;

import com.alroto.handheld.AuthenticationActivity;

import app.dialog.BaseMessageDialog;
import app.dialog2.EmailEntryDialog;

public final class AuthRetryListener implements EmailEntryDialog.EmailEntryListener {
    public final BaseAffiliateFragment owner;

    public AuthRetryListener(BaseAffiliateFragment baseAffiliateFragment) {
        this.owner = baseAffiliateFragment;
    }

    @Override
    public final void onDialogAction(BaseMessageDialog baseMessageDialog) {
        // The cast requires the returned object to be an AuthenticationActivity; any other type
        // throws ClassCastException.
        BaseAffiliateFragment baseAffiliateFragment = this.owner;
        ((AuthenticationActivity) baseAffiliateFragment.j1()).handleFlowResult(false, baseAffiliateFragment, false);
    }
}
