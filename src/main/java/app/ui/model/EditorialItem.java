/*
 * Row model for an editorial block. It computes a banner height and a resized background URL from
 * the block's attributes, then fills itself with card rows built from the block's children. The
 * banner height must be computed before the background URL, because the resize step uses it.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.EditorialView;

import app.account.PageBlock;
import app.cards.CardPresenter;
import app.cards.PresenterRow;
import app.filterdrawer.CardImageSizing;

public class EditorialItem extends PresenterRow {
    public final String backgroundUrl;
    public final int bannerHeight;

    public EditorialItem(PageBlock block, Resources resources, Activity activity, int rowWidth, CardPresenter.TextProvider textProvider) {
        super(
                false,
                EditorialView.class,
                block, null, block.type.name(),
                -1, -1, -1,
                CardRows.paddingRect(false, 0, CardRows.spacingFor(0, resources, activity), resources, activity),
                false
        );

        // Tablets use a fixed dimension; phones use the 16:9 height for the window width, so a
        // 1280-pixel-wide window gives a 720-pixel banner.
        if (AppUtils.hasTabletFlag(resources)) {
            bannerHeight = resources.getDimensionPixelSize(R.dimen.editorial_banner_image_height);
        } else {
            bannerHeight = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth(AppUtils.getWindowSize(activity).x);
        }

        // background image, falling back to the other device type's attribute
        String url2 = block.getAttributeValue(AppUtils.hasTabletFlag(resources) ? "EDITORIAL_BG" : "EDITORIAL_BG_MOBILE");
        if (TextUtils.isEmpty(url2)) {
            url2 = block.getAttributeValue(AppUtils.hasTabletFlag(resources) ? "EDITORIAL_BG_MOBILE" : "EDITORIAL_BG");
        }
        backgroundUrl = ImageHelper.buildResizedUrl(url2, bannerHeight);

        // Children become swimlane cards laid out across rowWidth with the same spacing used for
        // the row padding; only the rows list of the result is kept.
        setPresenters(CardRows.buildRows(
                block.getAllChildren(),
                block,
                resources,
                activity,
                null,
                CardImageSizing.CardImageType.Swimlane,
                null,
                rowWidth,
                CardRows.spacingFor(0, resources, activity),
                -1,
                textProvider,
                false,
                false,
                false,
                false,
                false,
                false,
                false
        ).rows);
    }

    @Override
    public Class<? extends WidgetCardView> getViewClass() {
        return EditorialView.class;
    }

    /**
     * Produces the upper-cased string form of the inherited content.
     */
    @Override
    public String toString() {
        return content.toString().toUpperCase();
    }
}
