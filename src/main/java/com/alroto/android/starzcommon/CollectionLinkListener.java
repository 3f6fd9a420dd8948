package com.alroto.android.starzcommon;

import java.util.List;

import app.account.PageBlock;

/** Resumes a collection link once its page block has been fetched. */
public class CollectionLinkListener extends LinkRequestListener<List<PageBlock>> {
    public CollectionLinkListener(IntegrationActivity.CampaignData link, BaseApplication app) {
        super(link, app);
    }
}
