/*
 * Presents the user's downloads as cards, with a selection mode for checking cards. libraryLoader
 * starts from the download manager's grouped downloads for show, which may be null, and merges in
 * the individual downloads. It also registers this model as a listener, so download changes clear
 * the data or drop removed items. createItems turns the loaded list, minus the selected items,
 * into sized DownloadPresenter cards, and adds the select-all row when it applies. Each card's
 * checked state lives in its cachedFlag, which getCheckedRows reads and setSelectionMode resets.
 * selectedItems and libraryItems are each guarded by their own lock.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper.AspectRatio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.TimestampComparator;
import app.cards.CardPresenter;
import app.config.ContentLoaders;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;
import app.download.BaseDownloadManager;
import app.ui.model.DownloadPresenter;
import app.ui.model.FindMoreButtonItem;

/**
 * Lists downloaded items, optionally limited to one show, with a selection mode.
 */
public class LibrarySection extends BaseViewModel implements BaseDownloadManager.DownloadsChangedListener {

    /**
     * Passed to the download manager when grouping. A null value also changes the merge rule in
     * libraryLoader.
     */
    public CatalogContent show = null;
    /**
     * Holds every individual download as last loaded, and loses removed items on each change. It
     * is locked on itself.
     */
    public final List<DownloadItem> libraryItems = new ArrayList<>();
    public final BaseViewModel.DataSource2<DownloadItem> libraryLoader = new BaseViewModel.DataSource2<DownloadItem>() {
        @Override
        public List<DownloadItem> load() throws Exception {
            List<DownloadItem> downloaded = null;
            // Registers for download changes on every load. onCleared removes the listener.
            BaseDownloadManager.instance.addListener(LibrarySection.this, null);
            if (AppUtils.isOfflineMode()) {
                downloaded = BaseDownloadManager.instance.getGroupedDownloads(show);
                BaseDownloadManager.instance.pruneEmptyDownloads(downloaded);
            } else {
                downloaded = BaseDownloadManager.instance.getGroupedDownloads(show);
            }
            synchronized (libraryItems) {
                libraryItems.clear();
                libraryItems.addAll(BaseDownloadManager.instance.loadAllDownloads());
                if (!libraryItems.isEmpty()) {
                    if (AppUtils.isOfflineMode()) {
                        // Offline, individual downloads are removed from the grouped list rather
                        // than merged into it.
                        downloaded.removeAll(libraryItems);
                    } else {
                        for (DownloadItem indiv : libraryItems) {
                            if (!downloaded.contains(indiv)) {
                                boolean hasItem = false;
                                // Without a show, an individual download is left out when a
                                // grouped entry is its top content, compared by identity.
                                // Otherwise any download not already in the list is appended.
                                if (show == null) {
                                    for (final DownloadItem mItem : downloaded) {
                                        if (indiv.getContentMetadata() != null
                                                && mItem.getContentMetadata() == indiv.getContentMetadata().getTopContent()) {
                                            hasItem = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasItem) {
                                    downloaded.add(indiv);
                                }
                            }
                        }
                    }
                }
            }
            // Sorted by queue time, then reversed: the latest queued first.
            Collections.sort(downloaded, TimestampComparator.INSTANCE);
            Collections.reverse(downloaded);
            return downloaded;
        }
    };

    @Override
    public void onDownloadsChanged(List<DownloadItem> removedItems, List<DownloadItem> allItems) {
        // When every download is gone and the page is observed, the cached data is dropped and
        // reloaded. Removed items leave libraryItems in either case.
        if (state.hasActiveObservers() && allItems.isEmpty()) {
            libraryLoader.data = null;
            requestReload(null);
        }
        synchronized (libraryItems) {
            libraryItems.removeAll(removedItems);
        }
    }

    /**
     * While true, cards carry a non-null cachedFlag, and the select-all row and refresh are turned
     * off.
     */
    public boolean selectionMode;

    public final FindMoreButtonItem selectAllRow = new FindMoreButtonItem();

    public final List<DownloadItem> selectedItems = new ArrayList<>();

    /**
     * A null item adds every checked row's item. Outside selection mode getCheckedRows returns
     * null, so nothing is added. Checked rows are gathered before selectedItems is locked.
     */
    public final void addSelected(DownloadItem item, boolean doReload) {
        List<DownloadPresenter> visible = (item == null) ? getCheckedRows() : null;
        synchronized (selectedItems) {
            if (item != null) {
                selectedItems.add(item);
            } else if (visible != null) {
                for (DownloadPresenter b : visible) {
                    // Each checked presenter's item must be a DownloadItem, or the cast throws.
                    selectedItems.add((DownloadItem) b.item);
                }
            }
        }
        if (doReload) {
            refreshPresenters();
        }
    }

    public final void updateSelectAll(List<WidgetSpec> presenters) {
        // The row is shown only for a show on the top list, with cards present, outside selection
        // mode and online. The contains test keeps it from being added twice.
        if (show != null && presenters.size() > 0 && !selectionMode && !AppUtils.isOfflineMode() && ContentLoaders.instance.thinTopLoader.getData().contains(show)) {
            if (!presenters.contains(selectAllRow)) {
                presenters.add(selectAllRow);
            }
        } else {
            presenters.remove(selectAllRow);
        }
        // A list holding only the select-all row loses it, so the row never appears alone.
        if (presenters.size() == 1 && presenters.contains(selectAllRow)) {
            presenters.remove(selectAllRow);
        }
    }

    public void clearSelection() {
        synchronized (selectedItems) {
            selectedItems.clear();
        }
        // Dropping the data forces a reload, because createItems removed the selected items from
        // the cached list.
        libraryLoader.data = null;
        requestReload(null);
    }

    public boolean hasShow() {
        return show != null;
    }

    public List<DownloadPresenter> getCheckedRows() {
        if (selectionMode) {
            ArrayList<DownloadPresenter> visible = new ArrayList<>();
            synchronized (items) {
                for (WidgetSpec mPresenter : items) {
                    if (mPresenter instanceof DownloadPresenter) {
                        DownloadPresenter p = (DownloadPresenter) mPresenter;
                        // Only cards whose flag is TRUE count as checked; null and FALSE do not.
                        if (p.cachedFlag != null && p.cachedFlag) {
                            visible.add(p);
                        }
                    }
                }
            }
            return visible;
        }
        return null;
    }

    /**
     * A null argument counts the current selection. Each item counts as its number of sub-items,
     * or as 1 if it has none: items with 3 and 0 sub-items give 4. The selection lock is taken
     * even when another list is passed.
     */
    public int countItems(List<DownloadItem> items) {
        int numChildren = 0;
        if (items == null) {
            items = selectedItems;
        }
        synchronized (selectedItems) {
            for (DownloadItem di : items) {
                if (di.subItems.size() > 0) {
                    numChildren += di.subItems.size();
                } else {
                    numChildren += 1;
                }
            }
        }
        return numChildren;
    }

    public boolean isSelectionEmpty() {
        synchronized (selectedItems) {
            return selectedItems.isEmpty();
        }
    }

    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
        synchronized (items) {
            // Entering selection mode removes the select-all row.
            updateSelectAll(items);
            for (WidgetSpec item : items) {
                // Cards start unchecked (FALSE) in selection mode and lose the flag (null) when it
                // ends.
                if (item instanceof CardPresenter) {
                    ((CardPresenter) item).cachedFlag = mode ? Boolean.FALSE : null;
                }
            }
        }
    }

    @Override
    public void onCleared() {
        BaseDownloadManager.instance.removeListener(this);
        // From here on, isSafe reports false and the response gate of the request listener closes.
        needsRefresh = true;
    }

    @Override
    public boolean isSafe() {
        return !needsRefresh;
    }

    @Override
    public List<DataSource2<?>> getDataSources() {
        return Arrays.asList(new BaseViewModel.DataSource2<?>[]{libraryLoader});
    }

    @Override
    public boolean supportsRefresh() {
        return !selectionMode;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources r, boolean refresh) {
        // Checked rows are read before the list is rebuilt. A new card is marked checked when
        // checked contains it by equals.
        final List<DownloadPresenter> checked = getCheckedRows();
        ArrayList<WidgetSpec> sections = new ArrayList<>();

        // automatically choose a good size for each card.
        int containerWidth = (int) Math.ceil(AppUtils.getWindowSize(activity).x);
        int cardHeight = AspectRatio.Landscape_16_9.heightForWidth(containerWidth);

        // Example: a window width of 1080 and a margin of 32 give cardWidth 1048, dx -32 and gx/2
        // 16. So the height is taken for width 1016.
        int cardWidth = (int) Math.ceil((AppUtils.getWindowSize(activity).x - r.getDimensionPixelSize(R.dimen.grid_left_right)) / 1);
        int dx = (cardWidth - containerWidth);
        int gx = r.getDimensionPixelSize(R.dimen.grid_left_right);
        if (dx < (gx / 2)) {
            cardHeight = AspectRatio.Landscape_16_9.heightForWidth(cardWidth - gx);
        }

        List<DownloadItem> items = libraryLoader.data;
        if (items != null) {
            synchronized (selectedItems) {
                // Removes the selected items from the loader's own list, so they stay gone until
                // the data is reloaded.
                items.removeAll(selectedItems);
            }
            for (DownloadItem i : items) {
                // Tablets use a fixed height of 150 dp instead of the computed one.
                final DownloadPresenter card = new DownloadPresenter(i, activity, r, AppUtils.hasTabletFlag(r) ? Math.round(150 * r.getDisplayMetrics().density) : cardHeight, 0, false, false);
                sections.add(card);
                // Outside selection mode checked is null, so the flag stays null.
                card.cachedFlag = (checked == null) ? null : Boolean.valueOf(checked.contains(card));
            }
        }
        updateSelectAll(sections);
        return sections;
    }
}
