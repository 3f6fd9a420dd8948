/*
 * Card model for a page block shown as content inside a swimlane, which DefaultCardFactory builds
 * for Content-type blocks; it is focusable but not selectable.
 */
package app.ui.model;

import android.content.res.Resources;

import app.account.PageBlock;
import app.filterdrawer.CardImageSizing;

public class ContentRow extends app.cards.CardPresenter<PageBlock> {
    public ContentRow(PageBlock content, PageBlock parent, CardImageSizing.CardImageType imageType, Resources r,
                      int availableWidth, int spacing, boolean recyclable, boolean hasSelectables,
                      app.cards.CardPresenter.TextProvider notificationListener) {

        // availableWidth serves as both size arguments, and the notification listener is handed on
        // as the text provider.
        super(content, parent, imageType, r, null, availableWidth, availableWidth, spacing, recyclable, hasSelectables,
                false, false, false, notificationListener);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }}
