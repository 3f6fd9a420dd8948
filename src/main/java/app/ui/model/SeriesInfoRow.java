/*
 * Model for the series info header. It records the window width at construction and picks an image
 * size and URL for that width. Tablets and phones use different size rules and different grayed
 * detail image types.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;

import app.account.CatalogContent;
import app.filterdrawer.CardImageSizing;
import app.dialog.WidgetSpec;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.SeriesInfoView;

public class SeriesInfoRow extends WidgetSpec {
    public final CatalogContent item;
    public final int screenWidth;
    public final int imageSize;
    public final String imageUrl;
    public final app.cards.CardPresenter.TextProvider listener;

    public SeriesInfoRow(CatalogContent item, Activity activity, Resources r,
                         app.cards.CardPresenter.TextProvider listener) {
        this.item = item;
        // The width is read once, so this row keeps the window size it was built for.
        this.screenWidth = AppUtils.getWindowSize(activity).x;
        this.listener = listener;

        if (AppUtils.hasTabletFlag(r)) {
            // Tablet
            imageSize = ImageHelper.AspectRatio.divideDimension(screenWidth, 2.7234042f);
            imageUrl = ImageHelper.resolveImageUrl(item, imageSize, CardImageSizing.CardImageType.Detail_Big_Grayed, r, screenWidth);
        } else {
            // Phone
            imageSize = ImageHelper.AspectRatio.Portrait_3_4.heightForWidth(screenWidth);
            imageUrl = ImageHelper.resolveImageUrl(item, imageSize, CardImageSizing.CardImageType.Detail_Cropped_Grayed, r, screenWidth);
        }
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        return SeriesInfoView.class;
    }
}
