/*
 * Waits on the offered products' load state, then resumes the parked product or offer link through
 * the application, only while that link is still the pending one.
 */
package com.alroto.android.starzcommon;

import androidx.lifecycle.Observer;

import app.config.ContentState;

/** Resumes a product or offer link once the offered products have loaded. */
public class OfferLinkListener implements Observer<ContentState.Result> {
    public final BaseApplication app;
    public final IntegrationActivity.CampaignData link;

    public OfferLinkListener(BaseApplication app, IntegrationActivity.CampaignData link) {
        this.app = app;
        this.link = link;
    }

    @Override
    public void onChanged(ContentState.Result result) {
        // Loading results are skipped; compared by identity, so a replaced link is dropped, and
        // clearing pendingLink first keeps a second result from handling it twice.
        if (result.isLoading() || IntegrationActivity.pendingLink != link) {
            return;
        }
        IntegrationActivity.pendingLink = null;
        app.handleDeepLink(link, false);
    }
}
