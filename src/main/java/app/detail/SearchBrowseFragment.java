/*
 * Drives one grid page that switches between browse, search and search results through browseMode,
 * while spanMode picks the column count. setMode, setModeKeepQuery and applyMode change the mode
 * and query and may refresh at once. createItems then copies browseMode into spanMode before the
 * base class builds the rows. tryLoadSync ties the browse, search and search results block loaders
 * to liveDataObserver. addRecommendedRow turns each block into a header, up to 15 cards and a
 * filler for a short last row.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.List;

import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.PageBlock;
import app.cards.GridCardPresenter;
import app.config.ContentLoaders;
import app.dialog.WidgetSpec;
import app.ui.model.LabelItem;
import app.ui.model.TextLabelItem;
import app.ui.model.TitledCardItem;

import com.alroto.android.starzcommon.util.AppUtils;

public class SearchBrowseFragment extends HomeRowBuilder {

    public int browseMode = 0;
    public int spanMode = 0;
    public String searchQuery = null;

    @Override
    public String getPageName() {
        // Mode -1 is browse, 0 is search, and 1 and 2 are search results. Any other value throws,
        // so browseMode must stay within -1..2 whenever the page name is read.
        switch (browseMode) {
            case -1:
                return "browse";
            case 0:
                return "search";
            case 1:
            case 2:
                return "search results";
            default:
                throw new RuntimeException("DEV ERROR");
        }
    }

    @Override
    public boolean shouldShowTitles() {
        return true;
    }

    @Override
    public int getStartPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public int getEndPadding(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.default_margin);
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    public int getColumnCount(Resources resources) {
        // Modes -1, 0 and 2 use the category span and mode 1 the search span; any other spanMode
        // yields -1 columns.
        switch (spanMode) {
            case -1:
            case 0:
            case 2:
                return resources.getInteger(R.integer.grid_category_col_span);
            case 1:
                return resources.getInteger(R.integer.grid_search_col_span);
            default:
                return -1;
        }
    }

    @Override
    public void addRecommendedRow(Resources resources, Activity activity, PageBlock pageBlock, List<WidgetSpec> newItems, List<ContentItem> recommended) {
        // Iterates from the end so each removal leaves the entries still to be checked in place.
        // The caller's list loses null items and items lacking a CatalogContent.
        for (int i = recommended.size() - 1; i >= 0; i--) {
            ContentItem item = recommended.get(i);
            CatalogContent entity = null;

            if (item == null || (entity = item.findItemOfType(CatalogContent.class)) == null) {
                recommended.remove(i);
            }
        }

        List<TitledCardItem> cards = new ArrayList<>();

        // The default margin serves as the grid gap here. colCount is read once, so every card and
        // the filler use the same value.
        int margin2 = resources.getDimensionPixelSize(R.dimen.default_margin);
        int margin = margin2 / 2;

        final int colCount = getColumnCount(resources);
        int cardWidth = getCardWidth(margin2, activity, resources);
        int itemPos = 0;
        int spare = GridCardPresenter.spareWidth(margin2, activity, getEndPadding(resources), getStartPadding(resources), colCount);
        final int itemsPerPage = 15;
        // Up to 15 entries are considered, and itemPos numbers only the cards added, starting at
        // 1.
        for (int i = 0; i < recommended.size() && i < itemsPerPage; i++) {
            ContentItem contentItem = recommended.get(i);
            if (contentItem != null) {
                EntityHelper.toEntity(contentItem);
                if (!EntityHelper.isMoviePlexBlocked(activity)) {
                    itemPos++;
                    cards.add(new TitledCardItem(contentItem, pageBlock, resources, cardWidth, !(AppUtils.hasTabletFlag(resources)), itemPos, colCount, spare, margin, plainTitleProvider));
                }
            }
        }

        int sumMargin = resources.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);

        if (!cards.isEmpty()) {
            newItems.add(new TextLabelItem(pageBlock.getName().toUpperCase(), -margin + sumMargin, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.getDisplayMetrics()))));
            newItems.addAll(cards);
            // Example with 4 columns: 10 cards leave 10 % 4 = 2, so a LabelItem of 2 fills the
            // row.
            if ((itemPos % colCount) > 0) {
                int leftOver = itemPos % colCount;
                newItems.add(new LabelItem(colCount - leftOver));
            }
        }
    }

    public boolean setMode(int mode, String query, boolean refreshNow) {
        return applyMode(mode, query, refreshNow, false);
    }

    /**
     * With refreshNow, it returns the result of refreshPresenters and leaves spanMode alone.
     * Otherwise spanMode follows the new mode unless keepSpanning is set, and false is returned.
     */
    public boolean applyMode(int mode, String query, boolean refreshNow, boolean keepSpanning) {
        boolean refreshed = false;

        browseMode = mode;

        // the marker literal is compared by reference and keeps the current query
        if (query != "KeepQueryMarker") {
            // Any other value, null included, replaces the stored query.
            searchQuery = query;
        }

        if (refreshNow) {
            refreshed = refreshPresenters();
        } else if (!keepSpanning) {
            spanMode = mode;
        }

        return refreshed;
    }


    /**
     * Passes the same string literal that applyMode checks; Java interns both literals, so the
     * reference comparison matches and the current query stays.
     */
    public boolean setModeKeepQuery(int mode, boolean refreshNow) {
        return applyMode(mode, "KeepQueryMarker", refreshNow, false);
    }

    @Override
    public boolean needsReload(androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        return false;
    }

    @Override
    public boolean tryLoadSync(boolean onClear, boolean isRequested) {
        // With onClear, all three loaders are loaded with liveDataObserver, and the base class
        // decides from isRequested alone.
        if (onClear) {
            ContentLoaders.instance.browseBlockLoader.load(liveDataObserver, null, false);
            ContentLoaders.instance.searchBlockLoader.load(liveDataObserver, null, false);
            ContentLoaders.instance.searchResultsBlockLoader.load(liveDataObserver, null, false);
            return super.tryLoadSync(onClear, isRequested);
        }

        // Each loader gets liveDataObserver and counts as requested when it is pending and
        // containsLoader does not already report it. The flags chain, so any one loader or
        // isRequested reaches the base as true.
        ContentLoaders.instance.browseBlockLoader.addObserver(liveDataObserver);
        boolean isBrowseRequested = (!containsLoader(ContentLoaders.instance.browseBlockLoader) && ContentLoaders.instance.browseBlockLoader.isPending()) || isRequested;

        ContentLoaders.instance.searchBlockLoader.addObserver(liveDataObserver);
        boolean isSearchRequested = (!containsLoader(ContentLoaders.instance.searchBlockLoader) && ContentLoaders.instance.searchBlockLoader.isPending()) || isBrowseRequested;

        ContentLoaders.instance.searchResultsBlockLoader.addObserver(liveDataObserver);
        boolean isSearchResultsRequested = (!containsLoader(ContentLoaders.instance.searchResultsBlockLoader) && ContentLoaders.instance.searchResultsBlockLoader.isPending()) || isSearchRequested;


        return super.tryLoadSync(onClear, isSearchResultsRequested);
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources resources, boolean fresh) {
        // Setting spanMode here makes the column count match the mode of the rows being built.
        spanMode = browseMode;

        return super.createItems(activity, resources, fresh);
    }

    @Override
    public boolean supportsRefresh() {
        return false;
    }


}
