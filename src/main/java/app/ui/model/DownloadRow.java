/*
 * Card model for downloaded catalog content. It is first set up from explicit image options and
 * sizes like any other card. Then, in offline mode only, its image URL is pointed at the locally
 * cached file for the content's download, and a report is sent when no such file exists. It is
 * focusable but not selectable.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.download.BaseDownloadManager;
import app.download.JsonCache;
import reporting.ErrorReporter;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import java.io.File;

public class DownloadRow extends app.cards.CardPresenter<CatalogContent> {
    public DownloadRow(
            CatalogContent content, ImageHelper.ImageOptions imageOptions, Activity activity, Resources r,
            Class<? extends WidgetCardView> viewClass, int width, int height, int spacing,
            boolean useLeftIcon, boolean showLoading, boolean showRightMargin,
            boolean showTitles, boolean noRightMarginIfImage, boolean useRightIcon,
            TextProvider textProvider) {
        // No parent block is passed, and the sizing comes from the caller's image options instead
        // of an image type.
        super(content, null, imageOptions, r, viewClass, width, height, spacing,
                useLeftIcon, showLoading, showRightMargin, showTitles, noRightMarginIfImage,
                useRightIcon,
                false, textProvider);

        if (AppUtils.isOfflineMode()) {
            // The shared download manager may be null. Without it, or without a download record
            // for the content, the image URL set by the superclass stays.
            BaseDownloadManager manager = BaseDownloadManager.instance;
            if (manager != null) {
                DownloadItem cacheByEntity = manager.getDownloadItem(content);
                if (cacheByEntity != null) {
                    File cachedFile = JsonCache.findCachedFile(activity, cacheByEntity);
                    if (cachedFile != null) {
                        // A file URI replaces the URL so that the image loads from local storage
                        // while offline.
                        imageUrl = Uri.fromFile(cachedFile).toString();
                    } else {
                        // A download record with no cached file is reported rather than thrown,
                        // and the card keeps its earlier image URL.
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior(className, "DownloadPresenter NO IMAGE FOR " + content));
                    }
                }
            }
        }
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
