/*
 * Lays out the playlist page as a titled card grid built from the playlist block loader and the
 * user's queue. selectedItems holds the block types that getAllowedTypes returns: setSelectedItems
 * replaces them, getAllowedTypes hands out a copy, and updatePlaylistGrid empties them before the
 * grid is updated. Every access to the selection takes the list's own lock. tryLoadSync ties both
 * loaders to liveDataObserver before deferring to HomeRowBuilder. addRecommendedRow turns each
 * block's items into a header, up to 15 cards and a filler for a short last row.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.List;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.PageBlock;
import app.cards.GridCardPresenter;
import app.config.ContentLoaders;
import app.config.UserCache;
import app.dialog.WidgetSpec;
import app.ui.model.LabelItem;
import app.ui.model.TextLabelItem;
import app.ui.model.TitledCardItem;

import com.alroto.android.starzcommon.util.AppUtils;

public class PlaylistGridFragment extends HomeRowBuilder {

    public final List<PageBlock.BlockType> selectedItems = new ArrayList<>();

    @Override
    public int getStartPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public int getEndPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public int getColumnCount(Resources resources) {
        // Tablets show 4 columns in landscape and 3 in portrait; other devices show 2.
        return AppUtils.hasTabletFlag(resources) ? ((AppUtils.isLandscape(resources)) ? 4 : 3) : 2;
    }

    @Override
    public boolean shouldShowTitles() {
        return true;
    }

    @Override
    public boolean needsReload(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        return false;
    }

    @Override
    public void updatePlaylistGrid(Fragment container, RecyclerView view) {
        synchronized (selectedItems) {
            selectedItems.clear();
        }
        // After this, getAllowedTypes returns an empty list until setSelectedItems supplies types
        // again.
        super.updatePlaylistGrid(container, view);
    }

    @Override
    public void addRecommendedRow(Resources resources, Activity activity, PageBlock pageBlock, List<WidgetSpec> newItems, List<ContentItem> recommended) {
        // Walks backwards so remove(i) never shifts an entry that is still to be checked. This
        // mutates the caller's list: null items and items without a CatalogContent are removed.
        for (int i = recommended.size() - 1; i >= 0; i--) {
            ContentItem item = recommended.get(i);
            CatalogContent entity = null;

            if (item == null || (entity = item.findItemOfType(CatalogContent.class)) == null) {
                recommended.remove(i);
            }
        }

        List<TitledCardItem> cards = new ArrayList<>();

        // margin2 is the full grid gap; half of it goes to each card and is subtracted from the
        // header offset. spare is the width GridCardPresenter computes as left over for this
        // padding and column count.
        int margin2 = resources.getDimensionPixelSize(R.dimen.playlist_grid_margin);
        int margin = margin2 / 2;

        int cardWidth = getCardWidth(margin2, activity, resources);
        int itemPos = 0;
        int spare = GridCardPresenter.spareWidth(margin2, activity, getEndPadding(resources), getStartPadding(resources), getColumnCount(resources));
        final int itemsPerPage = 15;
        // Only the first 15 entries of the filtered list are considered. The block check is given
        // the activity, not the item. itemPos counts only the cards added, starting at 1, and
        // gives each card its grid position.
        for (int i = 0; i < recommended.size() && i < itemsPerPage; i++) {
            ContentItem contentItem = recommended.get(i);
            if (contentItem != null) {
                EntityHelper.toEntity(contentItem);
                if (!EntityHelper.isMoviePlexBlocked(activity)) {
                    itemPos++;
                    cards.add(new TitledCardItem(contentItem, pageBlock, resources, cardWidth, !(AppUtils.hasTabletFlag(resources)), itemPos, getColumnCount(resources), spare, margin, plainTitleProvider));
                }
            }
        }

        int sumMargin = resources.getDimensionPixelSize(R.dimen.label_margin_grid_mylist);

        if (!cards.isEmpty()) {
            // The header shows the upper-cased block name, shifted by the label margin minus half
            // the grid gap, with a height of 25dp converted to pixels and rounded.
            newItems.add(new TextLabelItem(pageBlock.getName().toUpperCase(), -margin + sumMargin, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.getDisplayMetrics()))));
            newItems.addAll(cards);
            // Pads an incomplete last row: on a tablet in portrait (3 columns), 7 cards leave 7 %
            // 3 = 1, so a LabelItem of 2 is added; 6 cards add none.
            if ((itemPos % getColumnCount(resources)) > 0) {
                int leftover = itemPos % getColumnCount(resources);
                newItems.add(new LabelItem(getColumnCount(resources) - leftover));
            }
        }
    }


    @Override
    public List<PageBlock.BlockType> getAllowedTypes() {
        synchronized (selectedItems) {
            return new ArrayList<PageBlock.BlockType>(selectedItems);
        }
    }

    /**
     * A null list just clears the selection. refreshPresenters runs outside the lock, and only
     * when loadNow is set.
     */
    public void setSelectedItems(List<PageBlock.BlockType> playlistItems, boolean loadNow) {
        synchronized (selectedItems) {
            selectedItems.clear();
            if (playlistItems != null) {
                selectedItems.addAll(playlistItems);
            }
        }

        if (loadNow) {
            refreshPresenters();
        }
    }

    @Override
    public boolean tryLoadSync(boolean onClear, boolean isRequested) {
        // With onClear, both loaders are loaded with liveDataObserver, and the base class decides
        // from isRequested alone.
        if (onClear) {
            ContentLoaders.instance.playlistBlockLoader.load(liveDataObserver, null, false);
            UserCache.getInstance().queue.load(liveDataObserver, null, false);

            return super.tryLoadSync(onClear, isRequested);
        }

        // Each loader gets liveDataObserver and counts as requested when it is pending and
        // containsLoader does not already report it. The flags chain, so either loader or
        // isRequested reaches the base as true.
        ContentLoaders.instance.playlistBlockLoader.addObserver(liveDataObserver);
        boolean isBlockRequested = (!containsLoader(ContentLoaders.instance.playlistBlockLoader) && ContentLoaders.instance.playlistBlockLoader.isPending()) || isRequested;

        UserCache.getInstance().queue.addObserver(liveDataObserver);
        boolean isQueuePending = (!containsLoader(UserCache.getInstance().queue) && UserCache.getInstance().queue.isPending()) || isBlockRequested;

        return super.tryLoadSync(onClear, isQueuePending);
    }

    @Override
    public boolean supportsRefresh() {
        return false;
    }

    @Override
    public String getPageName() {
        return "playlist";
    }

}
