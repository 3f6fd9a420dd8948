/*
 * Builds the model for a banner widget, which BannerView renders. It is built from a page block
 * and fixes three things at construction: the image height, the image URL requested at that
 * height, and whether the block's resolved content is paywall-blocked.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;

import app.account.EntityHelper;
import app.account.PageBlock;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.ui.view.BannerView;

public class BannerRow extends WidgetSpec {
    public final PageBlock block;
    public final int imageHeight;
    public final String imageUrl;
    public final boolean paywallBlocked;


    public BannerRow(PageBlock block, Resources r, Activity activity) {
        this.block = block;
        // The tablet check chooses between a dimension resource and a height derived from the
        // current window width. The fields are final, so a row keeps the height it had when it was
        // built.
        if (AppUtils.hasTabletFlag(r)) {
            // Tablets use a fixed banner height
            imageHeight = r.getDimensionPixelSize(R.dimen.feature_banner_image_height);
        } else {
            // Phones derive the height from the window width
            imageHeight =
                    ImageHelper.AspectRatio.Landscape_16_9.heightForWidth(
                            AppUtils.getWindowSize(activity).x);
        }
        imageUrl = ImageHelper.getImageUrl(block, imageHeight, CardImageSizing.CardImageType.FeaturedBanner, r);
        paywallBlocked = EntityHelper.isPaywallBlocked(block.resolveContent());
    }

    @Override public Class<? extends WidgetCardView> getViewClass() {
        return BannerView.class;
    }

    @Override public String toString() {
        // The text form is the block's own toString in upper case.
        return block.toString().toUpperCase();
    }
}
