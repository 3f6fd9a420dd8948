package com.alroto.android.starzcommon;

import com.android.volley.VolleyError;

import app.api.BaseApiRequest;
import app.api.ResponseListener;

/**
 * Base of the listeners that load what a deep link needs (IntegrationActivity.isLinkValid) and
 * then hand the link to the application again. A failed load is handed on too, with the error set
 * on the link, so the application can report it.
 */
public abstract class LinkRequestListener<T> implements ResponseListener<T> {
    public final IntegrationActivity.CampaignData link;
    public final BaseApplication app;

    protected LinkRequestListener(IntegrationActivity.CampaignData link, BaseApplication app) {
        this.link = link;
        this.app = app;
    }

    /** Hands the link to the application, if it is still the pending one. */
    public final void resume(VolleyError error) {
        if (IntegrationActivity.pendingLink != link) {
            return;
        }
        IntegrationActivity.pendingLink = null;
        link.error = error;
        app.handleDeepLink(link, false);
    }

    @Override
    public boolean accept(boolean found) {
        return true;
    }

    @Override
    public void onResult(T response, boolean found, BaseApiRequest.RequestParams params) {
    }

    @Override
    public void onSuccess(T response, boolean found, BaseApiRequest.RequestParams params) {
        resume(null);
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
        resume(error);
    }
}
