/*
 * Swimlane card model for a category page block. It picks its view the same way CategoryRow does
 * but is built on CardPresenter, with right-margin flags set by the caller. It takes focus but
 * never reports itself as selectable.
 */
package app.ui.model;

import android.content.res.Resources;

import app.account.PageBlock;
import app.filterdrawer.CardImageSizing;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.ShowAllCategoryView;

public class CategorySwimlaneRow extends app.cards.CardPresenter<PageBlock> {
    public CategorySwimlaneRow(PageBlock pageBlock, CardImageSizing.CardImageType cardImageType, Resources r,
                               int availableWidth, int spacing, boolean noRightMargin, boolean showRightMargin,
                               app.cards.CardPresenter.TextProvider textProvider) {
        // availableWidth fills both size arguments, and the three false flags after
        // showRightMargin are fixed for category cards.
        super(pageBlock, pageBlock.parent, cardImageType, r, null, availableWidth, availableWidth, spacing,
                noRightMargin, showRightMargin, false, false, false, textProvider);
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        // Only Category_Swimlane blocks get CategoryCardView; any other type shows
        // ShowAllCategoryView.
        return ((PageBlock) item).type == PageBlock.BlockType.Category_Swimlane ? CategoryCardView.class : ShowAllCategoryView.class;
    }

    @Override
    public String getItemName() {
        // A missing primaryTitle gives an empty name rather than null.
        return primaryTitle == null ? "" : primaryTitle.toString();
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
