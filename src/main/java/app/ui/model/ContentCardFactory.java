/*
 * Card factory that turns each model into a ContentCardPresenter and forwards only the sizing,
 * spacing, recycling and selection arguments.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.PageBlock;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import com.alroto.handheld.ui.view.BaseCardView;

public class ContentCardFactory implements CardRows.CardFactory {
    @Override
    public WidgetSpec create(
            Resources resources,
            Activity activity,
            CachedModel item,
            PageBlock parent,
            CardImageSizing.CardImageType imageType,
            Class<? extends BaseCardView> cardViewClass,
            int availableWidth, int spacing, boolean recyclable,
            boolean hasSelectables,
            app.cards.CardPresenter.TextProvider provider,
            boolean showRightMargin,
            boolean copyTitleToItem,
            boolean noRightMarginIfImage,
            boolean useLeftIcon,
            boolean opaqueTextBg) {

        // The cast requires every model to be a ContentItem; any other type throws
        // ClassCastException. The text provider is not forwarded, so the card gets null, and the
        // title, margin, icon and background flags are not used.
        return new ContentCardPresenter((ContentItem) item, parent, imageType, resources,
                cardViewClass, availableWidth, spacing, recyclable, hasSelectables, null);
    }
}
