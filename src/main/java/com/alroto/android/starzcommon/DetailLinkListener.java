package com.alroto.android.starzcommon;

import java.util.List;

import app.account.CatalogContent;

/** Resumes a detail link once its content has been fetched. */
public class DetailLinkListener extends LinkRequestListener<List<CatalogContent>> {
    public DetailLinkListener(IntegrationActivity.CampaignData link, BaseApplication app) {
        super(link, app);
    }
}
