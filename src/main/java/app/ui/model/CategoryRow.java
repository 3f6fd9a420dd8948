/*
 * Grid card model for a category page block, using the block's parent as the card's parent and
 * Category images. The view it reports depends on the block type, and its name falls back to empty
 * text.
 */
package app.ui.model;

import android.content.res.Resources;

import app.account.PageBlock;
import app.cards.GridCardPresenter;
import app.filterdrawer.CardImageSizing;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.ShowAllCategoryView;

public class CategoryRow extends GridCardPresenter<PageBlock> {
    public CategoryRow(PageBlock pageBlock, Resources r, int availableWidth, int spacing, int spacingBottom, int paddingLeft, int paddingRight,
                       app.cards.CardPresenter.TextProvider textProvider) {
        super(pageBlock, pageBlock.parent, r, null, availableWidth, availableWidth,
                CardImageSizing.CardImageType.Category, spacingBottom, paddingLeft, paddingRight, spacing, false, textProvider);
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        // Only Category_Swimlane blocks get CategoryCardView; every other block type shows
        // ShowAllCategoryView.
        return ((PageBlock) item).type == PageBlock.BlockType.Category_Swimlane ? CategoryCardView.class : ShowAllCategoryView.class;
    }

    @Override
    public String getItemName() {
        // A missing primaryTitle gives an empty name, never null.
        return primaryTitle == null ? "" : primaryTitle.toString();
    }
}
