/*
 * Helpers that turn lists of cached models into row widgets for a recycler list and keep those
 * rows in step with the list. buildSwimlane works out spacing and padding, then has buildRows ask
 * a CardFactory for one widget per model up to a cap, and wraps the result in a PresenterRow.
 * replaceRow later swaps a block's row inside the shared adapter list and reuses the on-screen
 * view when it finds one. findRowIndex links the two by finding a block's row through reference
 * equality.
 */
package app.ui.model;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.PageBlock;
import app.cards.ItemPresenter;
import app.cards.PresenterRow;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;
import app.filterdrawer.CardImageSizing;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ui.view.BaseCardView;
import com.alroto.handheld.ui.view.BaseRowView;
import com.alroto.handheld.ui.view.RowView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CardRows {
    public static final int NO_INDEX = 0;

    /**
     * Scans every row and records each position whose PresenterRow or EditorialItem content, or
     * BannerRow block, is the very same object as b; an equal but distinct block does not match. A
     * position is returned only when exactly one row matches. For rows [A, B] with b == B the
     * result is 1, while no match and two matches both give -1.
     */
    public static int findRowIndex(PageBlock b, List<WidgetSpec> adapterRows) {
        ArrayList<Integer> found = new ArrayList<>();
        for (int i = 0; i < adapterRows.size(); i++) {
            if (adapterRows.get(i) instanceof PresenterRow &&
                    ((PresenterRow) adapterRows.get(i)).content == b) {
                found.add(i);
            } else if (adapterRows.get(i) instanceof EditorialItem && ((EditorialItem) adapterRows.get(i)).content == b) {
                found.add(i);
            } else if (adapterRows.get(i) instanceof BannerRow && ((BannerRow) adapterRows.get(i)).block == b) {
                found.add(i);
            }
        }
        if (found.size() != 1) {
            Objects.toString(b);
            found.toString();
        }
        return found.size() == 1 ? found.get(0) : -1;
    }

    /**
     * Returns half the default horizontal card spacing when windowWidth is narrower than the
     * current window, and 0 when it is as wide or wider. With a 24 px dimension and a 1080 px
     * window, a windowWidth of 0 or 600 gives 12 and 1080 gives 0. The int cast truncates, so a 25
     * px dimension gives 12.
     */
    public static int spacingFor(int windowWidth, Resources r, Activity activity) {
        return (int) ((windowWidth >= AppUtils.getWindowSize(activity).x ? 0 :
                    r.getDimensionPixelSize(R.dimen.default_card_spacing_horizontal))/2.0F);
    }

    /**
     * Only left and right are ever set; top and bottom stay 0. A negative spacing is first
     * replaced by spacingFor. A windowWidth of 0 or less keeps the resource paddings, with left
     * forced to 0 for a full-bleed spacer.
     */
    public static Rect paddingRect(boolean isFullBleedSpacer, int windowWidth, int spacing, Resources r, Activity activity) {
        int paddingLeft = isFullBleedSpacer ? 0 : r.getDimensionPixelSize(R.dimen.default_carousel_row_left_padding);
        int paddingRight = r.getDimensionPixelSize(R.dimen.default_carousel_row_right_padding);
        boolean hasRightMargin = false;
        Rect padding = new Rect();
        if (spacing < 0) {
            spacing = spacingFor(windowWidth, r, activity);
        }
        if (windowWidth > 0) {
            Point size = AppUtils.getWindowSize(activity);
            // Positive spacing with a window wider than windowWidth centres the content: each side
            // gets half the leftover width minus the spacing. For example, window 1080,
            // windowWidth 600 and spacing 8 give (1080 - 600) / 2 - 8 = 232 on each side. If
            // either test fails, hasRightMargin stays false and all four edges are zero.
            if (spacing > 0 && size.x > windowWidth) {
                paddingLeft = paddingRight = (int) ((size.x - windowWidth) / 2.0f - spacing);
                hasRightMargin = true;
            }
        } else {
            hasRightMargin = true;
        }
        if (hasRightMargin) {
            padding.left = paddingLeft;
            padding.right = paddingRight;
        } else {
            padding.bottom = 0;
            padding.top = 0;
            padding.right = 0;
            padding.left = 0;
        }
        return padding;
    }

    /**
     * Locks the shared adapter list so the lookup, removal and insertion happen as one step for
     * any other code that synchronizes on it. When exactly one row belongs to the block, its
     * position overrides spaceIndex, so the new row lands where the old one was. Otherwise nothing
     * is removed and the new row goes in at spaceIndex, clamped to the list size. A null row only
     * removes.
     */
    public static void replaceRow(List<WidgetSpec> adapterRows, RecyclerView list, PageBlock block, RowAdapter rowAdapter, int spaceIndex, PresenterRow row, boolean resetToFirst) {
        synchronized (adapterRows) {
            // Replace the existing row of this block in place, or insert the new row at the given index
            int rowIndex = findRowIndex(block, adapterRows);
            BaseRowView rowView = null;
            WidgetSpec oldRow;
            if (rowIndex >= 0) {
                // The matching row, a PresenterRow, an EditorialItem or a BannerRow, is replaced.
                oldRow = adapterRows.remove(rowIndex);

                // Looks among the attached children for the RowView bound to the removed row, so
                // that view can be updated in place.
                for (int j = 0; j < list.getChildCount(); ++j) {
                    View view = list.getChildAt(j);
                    if ((view instanceof RowView) && ((RowView) view).getModel() == oldRow) {
                        rowView = (RowView) view;
                        break;
                    }
                }
                spaceIndex = rowIndex;
            } else {
                oldRow = null;
            }
            if (row != null) {
                if (spaceIndex > adapterRows.size()) {
                    spaceIndex = adapterRows.size();
                }
                adapterRows.add(spaceIndex, row);
                if (rowView != null) {
                    rowView.update(row);
                    if (resetToFirst) {
                        rowView.resetToFirstPosition();
                    }
                }
            }
            // The adapter is told about the change every time, even when both rows are null. The
            // last argument is true when no visible view was reused, because none was found or no
            // new row was given.
            rowAdapter.replaceItem(spaceIndex, oldRow, row, rowView == null || row == null);
        }
    }

    /**
     * Pairs the built rows with whether items remain after the last visited index. That index is
     * i, or -1 once every item was visited. With 5 items, i = 2 gives true, while i = 4 or -1
     * gives false.
     */
    public static class RowSlice {
        public final List<WidgetSpec> rows;
        public final boolean hasMore;
        public RowSlice(List<WidgetSpec> rows, List<? extends CachedModel> items, int i) {
            this.rows = rows;
            this.hasMore = i >= 0 && i < items.size() - 1;
        }
    }

    /**
     * Builds one widget from a model and picks the widget type for it; buildRows skips a null
     * result.
     */
    public interface CardFactory {
        WidgetSpec create(
                Resources resources,
                Activity activity,
                CachedModel item,
                PageBlock parent,
                CardImageSizing.CardImageType imageType,
                Class<? extends BaseCardView> cardViewClass,
                int availableWidth,
                int spacing,
                boolean recyclable,
                boolean hasSelectables,
                app.cards.CardPresenter.TextProvider provider,
                boolean showRightMargin,
                boolean showTitles,
                boolean noRightMarginIfImage,
                boolean useLeftIcon,
                boolean opaqueTextBg);
    }

    /**
     * The checks run in order: CatalogContent becomes EpisodeRow, a Content-type PageBlock becomes
     * ContentRow, then ContentItem becomes CardPresenter, else null. A model matching several
     * types takes the first. The constructor argument is ignored.
     */
    public static class DefaultCardFactory implements CardFactory {
        public DefaultCardFactory(ItemFactory cellFactory) {
        }

        @Override
        public WidgetSpec create(
                Resources resources,
                Activity activity,
                CachedModel item,
                PageBlock parent,
                CardImageSizing.CardImageType imageType,
                Class<? extends BaseCardView> cardViewClass,
                int availableWidth,
                int spacing,
                boolean recyclable,
                boolean hasSelectables,
                app.cards.CardPresenter.TextProvider provider,
                boolean showRightMargin,
                boolean showTitles,
                boolean noRightMarginIfImage,
                boolean useLeftIcon,
                boolean opaqueTextBg) {
            // showTitles is forced off for content that is coming soon in its season.
            if (item instanceof CatalogContent) {
                return new EpisodeRow(
                        (CatalogContent) item, parent, imageType, resources,
                        availableWidth, spacing, recyclable, hasSelectables,
                        showRightMargin, !((CatalogContent) item).isComingSoonInSeason() && showTitles,
                        noRightMarginIfImage, useLeftIcon, opaqueTextBg, provider);
            }
            if (item instanceof PageBlock) {
                if (((PageBlock) item).type == PageBlock.BlockType.Content) {
                    return new ContentRow((PageBlock) item, parent, imageType, resources,
                            availableWidth, spacing, recyclable, hasSelectables, provider);
                }
            }
            if (item instanceof ContentItem) {
                return new ContentCardPresenter((ContentItem) item, parent, imageType, resources,
                        cardViewClass, availableWidth, spacing, recyclable, hasSelectables, provider);
            }
            return null;
        }
    }

    public interface RowCallback {
    }

    /**
     * Returns null without building when the activity or resources are missing, or when there are
     * no items and itemCount is not positive; a positive itemCount lets an empty row be built.
     * When showRightMarginIfImage is set, the first item's aspect ratio turns availableWidth into
     * a height, for example 320 at ratio 0.5625 gives 180. That height is what spacingFor and
     * paddingRect receive as their windowWidth; otherwise 0 is passed.
     */
    @SuppressWarnings("SameParameterValue")
    public static PresenterRow buildSwimlane(List<? extends CachedModel> items, PageBlock parent, CardFactory cellFactory,
                                             String title, RowCallback callback, String endBlockId, CardImageSizing.CardImageType imageType, Class<? extends BaseCardView> cardViewClass,
                                             Class<? extends BaseRowView> rowViewClass,
                                             int itemCount,
                                             boolean isFullBleedSpacer,
                                             boolean showRightMarginIfImage,
                                             boolean showRightMargin,
                                             boolean showTitles,
                                             boolean noRightMarginIfImage,
                                             boolean useLeftIcon,
                                             boolean opaqueTextBg, int availableWidth,
                                             app.cards.CardPresenter.TextProvider textProvider,
                                             Activity activity, Resources resources,
                                             int maxRows, ItemPresenter itemPresenter,
                                             boolean useSpacer, boolean showGreyedContentPaywalls,
                                             PageBlock pageBlock) {
        if (activity == null || resources == null) {
            return null;
        }
        if (items.isEmpty() && itemCount <= 0) {
            return null;
        }

        int aspectRatioHeight = 0;
        if (showRightMarginIfImage && !items.isEmpty()) {
            aspectRatioHeight = (int) (availableWidth * ImageHelper.getAspectRatio(items.get(0), imageType, resources).ratio);
        }

        int spacing = spacingFor(aspectRatioHeight, resources, activity);
        RowSlice rows = buildRows(items, parent, resources, activity, cellFactory, imageType, cardViewClass,
                availableWidth, spacing, maxRows, textProvider,
                showRightMargin, showTitles, noRightMarginIfImage, useLeftIcon,
                opaqueTextBg, showGreyedContentPaywalls, showRightMarginIfImage);

        if (rows.rows.isEmpty() && itemCount <= 0) {
            return null;
        }

        // An end block needs a non-null pageBlock and a non-empty slice, and then either items
        // left beyond the cap or no spacer.
        boolean addEndBlock = pageBlock != null && (!rows.rows.isEmpty()) && (rows.hasMore || !useSpacer);
        PresenterRow row = new PresenterRow(showRightMarginIfImage, rowViewClass, pageBlock, title, endBlockId, itemCount, resources.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin),
                resources.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin), paddingRect(isFullBleedSpacer, aspectRatioHeight, spacing, resources, activity), false);
        row.setPresenters(rows.rows);
        if (addEndBlock && row.content != null) {
            row.expanded = true;
        }
        // When the caller's ItemPresenter is the same object as the last widget built, it gets a
        // copy of all the items, this row and the spacing as its cursor.
        if (itemPresenter != null && !rows.rows.isEmpty() && rows.rows.get(rows.rows.size() - 1) == itemPresenter) {
            itemPresenter.items = new ArrayList<>(items);
            itemPresenter.row = row; itemPresenter.cursor = spacing;
        }
        return row;
    }

    /**
     * Uses fixed defaults: Swimlane images, RowView rows and the default card factory, which
     * buildRows picks for a null factory. With no image-based margin, spacing and padding get a
     * windowWidth of 0, and itemCount -1 makes an empty list return null. useSpacer is true, so an
     * end block appears only when items remain beyond maxRows.
     */
    @SuppressWarnings("SameParameterValue")
    public static PresenterRow buildSimpleSwimlane(List<? extends CachedModel> items, String title, String endBlockId,
                                                   boolean isFullBleedSpacer, int availableWidth,
                                                   app.cards.CardPresenter.TextProvider textProvider,
                                                   Activity activity, Resources resources,
                                                   int maxRows, ItemPresenter itemPresenter, PageBlock pageBlock) {
        return buildSwimlane(items, pageBlock, null, title, null, endBlockId,
                CardImageSizing.CardImageType.Swimlane, null,
                RowView.class, -1,
                isFullBleedSpacer, false, false, false, false, false,
                false, availableWidth,
                textProvider, activity, resources, maxRows, itemPresenter,
                true, false, pageBlock);
    }

    /**
     * Walks the items in order and asks the factory for one widget per kept model. When max is
     * positive it stops after max widgets; 0 or less means no cap. With 5 items, max 3 and none
     * skipped, it stops at index 2, so hasMore is true. With 3 items and max 3 it also stops at
     * index 2, the last one, so hasMore is false.
     */
    public static RowSlice buildRows(List<? extends CachedModel> items, PageBlock parent, Resources r, Activity activity,
                                     CardFactory cellFactory, CardImageSizing.CardImageType imageType, Class<? extends BaseCardView> cardViewClass, int availableWidth,
                                     int spacing, int max, app.cards.CardPresenter.TextProvider textProvider, boolean showRightMargin, boolean showTitles,
                                     boolean noRightMarginIfImage, boolean useLeftIcon, boolean opaqueTextBg, boolean showGreyedTiles,
                                     boolean showRightMarginIfImage) {
        ArrayList<WidgetSpec> rows = new ArrayList<>();
        boolean hasSpacing = spacing > 0;
        int minHeight = Integer.MAX_VALUE;
        if (cellFactory == null) {
            cellFactory = new DefaultCardFactory(null);
        }
        int rowIndex = 0;
        while (true) {
            if (rowIndex >= items.size()) {
                // -1 marks that every item was visited
                rowIndex = -1;
                break;
            }

            CachedModel model = items.get(rowIndex);
            // skip paywall-restricted content unless greyed tiles are shown
            if (showGreyedTiles || EntityHelper.toEntity(model) == null
                    || !EntityHelper.isMoviePlexBlocked(activity)) {
                int height = (int) (availableWidth * ImageHelper.getAspectRatio(model, imageType, r).ratio);
                if (height < minHeight) {
                    minHeight = height;
                }

                // recyclable needs positive spacing and, for the item at index 0,
                // showRightMarginIfImage as well. The index also counts skipped items.
                WidgetSpec row = cellFactory.create(r, activity, model, parent, imageType, cardViewClass, availableWidth, spacing,
                        spacing > 0 && (rowIndex != 0 || showRightMarginIfImage), hasSpacing,
                        textProvider, showRightMargin,
                        showTitles, noRightMarginIfImage, useLeftIcon, opaqueTextBg);
                if (row != null) {
                    rows.add(row);
                }
                // Breaking here leaves rowIndex on the item just added rather than past it, which
                // is the index RowSlice compares against the item count.
                if (max > 0 && rows.size() > max - 1) {
                    break;
                }
            }
            rowIndex++;
        }

        return new RowSlice(rows, items, rowIndex);
    }
}
