/*
 * Card model for one catalog content item inside a parent block, which DefaultCardFactory builds
 * for CatalogContent models; it is focusable but not selectable.
 */
package app.ui.model;

import android.content.res.Resources;

import app.account.CatalogContent;
import app.account.PageBlock;
import app.filterdrawer.CardImageSizing;

public class EpisodeRow extends app.cards.CardPresenter<CatalogContent> {
    public EpisodeRow(CatalogContent content, PageBlock block, CardImageSizing.CardImageType imageType, Resources r,
                      int width, int spacing, boolean recyclable, boolean showLoading, boolean showRightMargin,
                      boolean showTitles, boolean noRightMarginIfImage, boolean useLeftIcon, boolean opaqueTextBg,
                      TextProvider provider) {
        // width fills both size arguments. opaqueTextBg and useLeftIcon go to the superclass in
        // that order, unlike this constructor's parameter order, so any change to either must
        // follow the superclass positions.
        super(content, block, imageType, r, null, width, width, spacing, recyclable, showLoading,
                showRightMargin, showTitles, noRightMarginIfImage, opaqueTextBg, useLeftIcon, provider);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
