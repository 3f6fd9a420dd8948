/*
 * Grid card presenter for catalog content that hands its arguments to GridCardPresenter, using the
 * one width for both size arguments. showTitle also picks the image sizing: portrait grid images
 * when titles show and landscape grid images when they do not, so a titled card always requests
 * portrait art.
 */
package app.ui.model;

import android.content.res.Resources;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CachedModel;
import app.account.CatalogContent;
import app.cards.CardPresenter;
import app.cards.GridCardPresenter;
import app.filterdrawer.CardImageSizing;

public class GridCardItem extends GridCardPresenter<CatalogContent> {

    public GridCardItem(CatalogContent data, CachedModel block, Resources r, Class<? extends WidgetCardView> cardView, int width, boolean showTitle, int portraitOrLandscape, int itemSpacing, int spacingHoriz, int createdImageWidthHeight, boolean left, CardPresenter.TextProvider titleProvider) {
        super(
                data,
                block,
                r,
                cardView,
                width,
                width,
                showTitle
                ? CardImageSizing.CardImageType.Grid_Port
                : CardImageSizing.CardImageType.Grid_Land,
                portraitOrLandscape,
                itemSpacing,
                spacingHoriz,
                createdImageWidthHeight,
                left,
                titleProvider
        );
    }
}
