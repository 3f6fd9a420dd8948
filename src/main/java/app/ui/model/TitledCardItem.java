/*
 * Grid card presenter for content items in a page block whose view class follows the device:
 * tablets get the landscape titled card view and other devices the portrait one. The width fills
 * both size arguments, and showTitle picks portrait grid images when true and landscape ones when
 * false. The left flag passed to GridCardPresenter is always false.
 */
package app.ui.model;

import android.content.res.Resources;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.ui.view.TitledCardView_Land;
import com.alroto.handheld.ui.view.TitledCardView_Port;

import app.account.ContentItem;
import app.account.PageBlock;
import app.cards.CardPresenter;
import app.cards.GridCardPresenter;
import app.filterdrawer.CardImageSizing;

public class TitledCardItem extends GridCardPresenter<ContentItem> {

    public TitledCardItem(ContentItem data, PageBlock block, Resources r, int width, boolean showTitle, int portraitOrLandscape, int itemSpacing, int spacingHoriz, int createdImageWidthHeight, CardPresenter.TextProvider titleProvider) {
        super(
                data,
                block,
                r,
                AppUtils.hasTabletFlag(r) ? TitledCardView_Land.class : TitledCardView_Port.class,
                width,
                width,
                showTitle
                ? CardImageSizing.CardImageType.Grid_Port
                : CardImageSizing.CardImageType.Grid_Land,
                portraitOrLandscape,
                itemSpacing,
                spacingHoriz,
                createdImageWidthHeight,
                false,
                titleProvider
        );
    }
}
