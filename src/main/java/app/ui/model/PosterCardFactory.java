/*
 * Card factory that wraps every model in a PreviewCardPresenter, whatever the model's type.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;

import app.account.CachedModel;
import app.account.PageBlock;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import com.alroto.handheld.ui.view.BaseCardView;

public class PosterCardFactory implements CardRows.CardFactory {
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
            boolean checkAvailable) {

        // Only the sizing, spacing, recycling and selection arguments reach the card. The text
        // provider and the title, margin, icon and last flags are not passed.
        return new PreviewCardPresenter(
                item, parent, imageType, resources,
                cardViewClass, availableWidth, spacing, recyclable, hasSelectables);
    }
}
