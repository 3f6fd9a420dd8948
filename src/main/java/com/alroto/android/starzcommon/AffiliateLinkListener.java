/*
 * Waits on the affiliates' load state: the first result that is not loading hands the parked link
 * back to the application, with appStart false, but only while it is still
 * IntegrationActivity.pendingLink.
 */
package com.alroto.android.starzcommon;

import androidx.lifecycle.Observer;

import app.config.ContentState;

/** Resumes an affiliate login link once the affiliates have loaded. */
public class AffiliateLinkListener implements Observer<ContentState.Result> {
    public final IntegrationActivity.CampaignData link;
    public final BaseApplication app;

    public AffiliateLinkListener(IntegrationActivity.CampaignData link, BaseApplication app) {
        this.link = link;
        this.app = app;
    }

    @Override
    public void onChanged(ContentState.Result result) {
        // Identity check, so a newer pending link makes this one stale; clearing the field first
        // stops a later result from resuming it again.
        if (result.isLoading() || IntegrationActivity.pendingLink != link) {
            return;
        }
        IntegrationActivity.pendingLink = null;
        app.handleDeepLink(link, false);
    }
}
