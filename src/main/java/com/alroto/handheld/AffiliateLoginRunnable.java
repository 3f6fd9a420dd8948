package com.alroto.handheld;

import app.config.AuthManager;

public class AffiliateLoginRunnable implements Runnable
{
    public final AffiliateLoginActivity owner;

    public AffiliateLoginRunnable(AffiliateLoginActivity activity)
    {
        owner = activity;
    }

    @Override
    public void run()
    {
        // Requests the final activation again for owner, reporting to its loadListener, so that
        // activity and its loadListener must be set by the time this runs.
        AuthManager.getInstance().affiliateFinal.refresh(owner.loadListener, owner, true);
    }
}
