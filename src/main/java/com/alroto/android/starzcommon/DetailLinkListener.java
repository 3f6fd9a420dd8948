package com.alroto.android.starzcommon;

import java.util.List;

import app.account.ContentItem2;

/** Resumes a detail link once its content has been fetched. */
public class DetailLinkListener extends LinkRequestListener<List<ContentItem2>> {
    public DetailLinkListener(IntegrationActivity.CampaignData link, BaseApplication app) {
        super(link, app);
    }
}
