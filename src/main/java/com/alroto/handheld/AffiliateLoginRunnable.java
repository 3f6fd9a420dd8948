package com.alroto.handheld;

import app.config.AuthManager;

public class AffiliateLoginRunnable implements Runnable
{
    public final AffiliateLoginActivity.LoginListener owner;

    public AffiliateLoginRunnable(AffiliateLoginActivity.LoginListener listener)
    {
        owner = listener;
    }

    @Override
    public void run()
    {
        // Runs the subscription against owner.activity, so that activity and its loginObserver
        // must be set by the time this runs.
        AuthManager.getInstance().activationState.observe(owner.activity.loginObserver, owner.activity, true);
    }
}
