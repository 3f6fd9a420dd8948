/*
 * Card presenter for one content item inside a page block that passes its arguments straight to
 * CardPresenter, with fixed values for the last three flags. These cards take focus but report
 * themselves as not selectable.
 */
package app.ui.model;

import android.content.res.Resources;

import com.alroto.handheld.ui.view.BaseCardView;

import app.account.ContentItem;
import app.account.PageBlock;
import app.cards.CardPresenter;
import app.filterdrawer.CardImageSizing;

public class ContentCardPresenter extends CardPresenter<ContentItem> {
    public ContentCardPresenter(ContentItem data, PageBlock block, CardImageSizing.CardImageType imageSizeType, Resources r, Class<? extends BaseCardView> viewClass, int width, int leftMargin, boolean showTitle, boolean showSubtitle, CardPresenter.TextProvider titleProvider) {
        // The one width value fills both size arguments, so the card gets equal first and second
        // widths.
        super(
                data,
                block,
                imageSizeType,
                r,
                viewClass,
                width,
                width,
                leftMargin,
                showTitle,
                showSubtitle,
                false,
                false,
                false,
                titleProvider
        );
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        return true;
    }
}
