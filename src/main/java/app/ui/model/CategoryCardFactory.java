/*
 * Turns each cached model handed to the card-row builder into a category swimlane row, passing the
 * image type, resources, widths, subtitle flag and text provider straight through; only the title
 * flag is adjusted, by the compact setting fixed at construction.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;

import com.alroto.handheld.ui.view.BaseCardView;

import app.account.CachedModel;
import app.account.PageBlock;
import app.cards.CardPresenter;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;

public class CategoryCardFactory implements CardRows.CardFactory {
    /**
     * When true, every row this factory builds has its title hidden, so one instance lays out all
     * its rows alike.
     */
    public final boolean compact;

    public CategoryCardFactory(boolean compact) {
        this.compact = compact;
    }

    @Override
    public WidgetSpec create(Resources r, Activity a, CachedModel model, PageBlock block, CardImageSizing.CardImageType imageType, Class<? extends BaseCardView> viewClass, int width, int imageWidth, boolean hasTitle, boolean hasSubtitle, CardPresenter.TextProvider textProvider, boolean hasTitleText, boolean hasSubtitleText, boolean forceContentSportSquare, boolean isRecentItem, boolean isResumeItem) {
        // Every model becomes a CategorySwimlaneRow. The cast means a non-PageBlock model throws
        // ClassCastException. compact hides the title whatever hasTitle says.
        return new CategorySwimlaneRow((PageBlock) model, imageType, r, width, imageWidth, hasTitle && !compact, hasSubtitle, textProvider);
    }
}
