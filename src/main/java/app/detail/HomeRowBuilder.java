/*
 * Builds the rows of a home or browse screen from the child blocks of the page block that matches
 * the screen's page name. createItems walks those children in order, skips types outside
 * getAllowedTypes, and turns each block into one or more WidgetSpec items. The row builders take
 * their data from shared singletons (UserCache, ContentLoaders, AppConfig, A/B test flags) and
 * hand it to CardRows. Card sizes come from resources, window size and the padding and column
 * hooks that subclasses override. After the first build, needsReload and refreshRows rebuild the
 * Personalized, Preview and Banner rows in place inside the inherited items list, always holding
 * that list's lock, and updatePlaylistGrid swaps the playlist row the same way.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.ui.view.CardViewEditMode_Land;
import com.alroto.handheld.ui.view.CardViewEditMode_Port;
import com.alroto.handheld.ui.view.CardView_Land;
import com.alroto.handheld.ui.view.CardView_Port;
import com.alroto.handheld.ui.view.CategoryCardView;
import com.alroto.handheld.ui.view.HomeCardView;
import com.alroto.handheld.ui.view.PreviewCardView;
import com.alroto.handheld.ui.view.RowView;
import com.alroto.handheld.ui.view.RowViewHome;
import com.alroto.handheld.ui.view.RowViewPreview;
import com.alroto.handheld.ui.view.ShowAllTextCardView;
import com.alroto.handheld.util.FirebaseABTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.dialog.BrowseScreen;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.UserCache;

import app.update.AppPrefs;

import app.cards.CardPresenter;
import app.cards.GridCardPresenter;
import app.cards.ItemPresenter;
import app.cards.PresenterRow;

import app.account.CachedModel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.EntityHelper;
import app.account.OrderedItem;
import app.account.PageBlock;
import app.account.WatchProgress;

import app.norvefen.catalog.ItemKind;

import app.ui.model.BannerRow;
import app.ui.model.CardRows;
import app.ui.model.CategoryCardFactory;
import app.ui.model.CategoryRow;
import app.ui.model.CategorySwimlaneRow;
import app.ui.model.ContentCardFactory;
import app.ui.model.EditorialItem;
import app.ui.model.GridCardItem;
import app.ui.model.HomeNavItem;
import app.ui.model.LabelItem;
import app.ui.model.PosterCardFactory;
import app.ui.model.RecentSearchItem;
import app.ui.model.ShowCardFactory;
import app.ui.model.StubItem;
import app.ui.model.TextLabelItem;

import app.filterdrawer.CardImageSizing;

public abstract class HomeRowBuilder extends BrowseScreen {
    /**
     * Shared text provider for category rows and category grids. It supplies only secondary text,
     * taken from the PageBlock behind each card.
     */
    public CardPresenter.TextProvider cardTextProvider = new PageBlockTextProvider();
    @Override
    public boolean needsReload(androidx.lifecycle.LifecycleOwner fragment) {
        // Uses |= rather than || so that all three refreshRows calls run even after an earlier one
        // has already reported a change; a short-circuit would leave Preview or Banner rows stale.
        boolean update = false;
        update |= refreshRows(PageBlock.BlockType.Personalized, fragment);
        update |= refreshRows(PageBlock.BlockType.Preview, fragment);
        update |= refreshRows(PageBlock.BlockType.Banner, fragment);
        return update;
    }

    @Override
    public PageBlock getPageRow() {
        // Looks up the page block whose title matches getPageName. createItems treats a null
        // result as an empty screen.
        return PageBlock.BlockType.Page.findChildByTitle(getPageName());
    }

    /**
     * Returns the display height that the app's usable metrics leave out, as the real height minus
     * the reported height. For example, a real height of 2400 and a usable height of 2280 give
     * 120. getPreviewCardHeight and buildRecommenderRow subtract it so that cards fit above the
     * system bar.
     */
    public int getNavigationBarHeight(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        return realHeight - displayMetrics.heightPixels;
    }

    /**
     * Reads text straight from PageBlock fields. The cast means it may only be given PageBlock
     * models; any other CachedModel throws ClassCastException.
     */
    private class PageBlockTextProvider implements CardPresenter.TextProvider{
        public PageBlockTextProvider() {
        }

        @Override
        public boolean hasFallbackTitle() {
            return false;
        }

        @Override
        public CharSequence getSecondaryTitle(CachedModel cachedModel, Resources m) {
            // Category swimlane blocks show their subtitle, and every other block type shows its
            // description.
            PageBlock block = (PageBlock) cachedModel;
            return (block.type == PageBlock.BlockType.Category_Swimlane ? block.subtitle : block.description);
        }

        @Override
        public CharSequence getPrimaryTitle(CachedModel cachedModel, Resources m) {
            // No primary title, and hasFallbackTitle returns false, so cards drawn with this
            // provider carry only the secondary line.
            return null;
        }
    }

    /**
     * Gives the card size used by the grids (PlaylistGrid and Search_Results). Tablets take the
     * landscape-height formula and phones the portrait one, each from the spacing, the padding
     * hooks and the column count.
     */
    public int getCardWidth(int spacing, Activity activity, Resources m) {
        if (AppUtils.hasTabletFlag(m))
            return GridCardPresenter.landscapeHeight(spacing, activity, getEndPadding(m),
                    getStartPadding(m), getColumnCount(m));
        else
            return GridCardPresenter.portraitHeight(spacing, activity, getEndPadding(m),
                    getStartPadding(m), getColumnCount(m));
    }

    public int getSwimlaneCardHeight(Resources m) {
        // Fixed swimlane card height from resources, shared by continue watching, playlist,
        // popular, recommended and non-tall swimlane rows.
        return m.getDimensionPixelSize(R.dimen.card_height_home_swimlane);
    }

    /**
     * Tablet case: start from the 16:9 height of a card that is three quarters of the window
     * width. A 1600 px window gives 1200 px, which gives 675 px. Landscape tablets then cap this
     * at a fraction of the height left over. Phones use the 16:9 height of a resource-defined
     * fraction of the window width.
     */
    public int getPreviewCardHeight(Activity activity, Resources m) {
        Point windowSize = AppUtils.getWindowSize(activity);
        if (AppUtils.hasTabletFlag(m)){
            int height = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth((int)((windowSize.x*3)/4f));
            if (AppUtils.isActivityLandscape(activity)) {
                int maxHeight = m.getDimensionPixelSize(R.dimen.height_top_toolbar);
                int padding = m.getDimensionPixelSize(R.dimen.row_list_top_padding);
                int bottomBarHeight = m.getDimensionPixelSize(R.dimen.height_bottom_nav);
                // Subtracts the toolbar, list padding, bottom navigation and system navigation
                // bar. With a 1200 px window and 300 px of deductions, 900 px remain to take the
                // fraction of.
                int maxScreenHeight = windowSize.y - maxHeight - padding - bottomBarHeight - getNavigationBarHeight(activity);
                // getFraction scales maxScreenHeight by the resource fraction, and Math.min keeps
                // whichever is smaller, the width-derived or the height-derived value, so the
                // carousel never overflows a short landscape screen.
                height = Math.min((int)m.getFraction(R.fraction.card_height_perc_tablet_home_top_preview, maxScreenHeight, 1), height);
            }
            return height;
        }

        return ImageHelper.AspectRatio.Landscape_16_9.heightForWidth((int) m.getFraction(R.fraction.card_width_perc_tablet_home_top_preview, windowSize.x, 1));
    }

    /**
     * Empty means no filter. Subclasses return a non-empty list to restrict createItems to those
     * block types; it also changes how the recommender builders drop items that lack detail.
     */
    public List<PageBlock.BlockType> getAllowedTypes() {
        return Collections.emptyList();
    }

    /**
     * True when the screen builds every block type, that is when getAllowedTypes sets no filter.
     */
    public boolean includeAll() {
        return getAllowedTypes().isEmpty();
    }

    /**
     * If the page has a PlaylistGrid block, only a full reload is requested. Otherwise, when a
     * Playlist block exists, its row is rebuilt from the current queue and swapped into the
     * adapter.
     */
    public void updatePlaylistGrid(Fragment fragment, RecyclerView view) {
        PageBlock playlistGrid = findSingleRow(PageBlock.BlockType.PlaylistGrid);
        PageBlock playlist = findSingleRow(PageBlock.BlockType.Playlist);
        Objects.toString(playlistGrid);
        Objects.toString(playlist);
        if (playlistGrid != null) {
            requestReload(true);
        }
        else if (playlist != null) {
            Resources m = fragment.getResources();
            Activity activity = fragment.getActivity();
            playlist = findSingleRow(PageBlock.BlockType.Playlist);
            if (playlist != null) {
                // Stops when the activity or fragment is no longer alive or resources are missing,
                // so that no row is built against a dead context.
                if (!AppUtils.isContextAlive(activity) || !AppUtils.isFragmentAlive(fragment) || m == null)
                    return;
                PresenterRow row = buildPlaylistRow(m, activity, playlist);
                synchronized (items) {
                    // The block's order is treated as a 1-based position in the row list, so order
                    // 3 replaces index 2. The swap holds the items lock so that it cannot
                    // interleave with refreshRows.
                    CardRows.replaceRow(items, view, playlist, (RowAdapter) view.getAdapter(), playlist.order - 1, row, true);
                }
            }
        }
    }

    /**
     * Returns null for signed-out users. Otherwise it lists each distinct CatalogContent found in
     * the continue-watching cache that passes the block's type filter. Here an empty contentTypes
     * means every type is accepted.
     */
    public PresenterRow buildContinueWatchingRow(Resources m, Activity activity, PageBlock childRow) {
        if (!AuthManager.getInstance().isAuthenticated()) return null;

        List<CatalogContent> displayList = new ArrayList<CatalogContent>();

        Collection<WatchProgress> progress = UserCache.getInstance().continueWatching.getData();

        for (WatchProgress p : progress) {
            CatalogContent item = p.getContentInfo();
            if (item != null) {
                // check if block user types matches
                if (childRow.contentTypes.isEmpty() || (childRow.contentTypes.contains(item.contentType)))
                    if (!displayList.contains(item))
                        displayList.add(item);
            }
        }

        // Builds a RowView swimlane with Recent-style images and the shared swimlane height. The
        // delete button setting comes from AppConfig. The many positional flags are passed
        // straight to CardRows.buildSwimlane.
        PresenterRow row = CardRows.buildSwimlane(displayList, childRow, null, childRow.getName(), null, PageBlock.BlockType.ContinueWatching.name(),
                CardImageSizing.CardImageType.Recent, null, RowView.class, -1, shouldShowTitles(), false, true, true, false,
                AppConfig.getInstance().shouldShowContinueWatchingDeleteButton(), true, getSwimlaneCardHeight(m), titleProvider, activity, m, -1, null, true, false, childRow);

        // Placeholder rows count as no row, so callers only ever add real rows.
        return row != null && !row.isPlaceholder() ? row : null;
    }

    /**
     * Builds the Personalized recommender swimlane from a copy of the home recommender data, so
     * the filtering never changes the loader's own list. It returns null when that data is absent
     * or the result is a placeholder.
     */
    public PresenterRow buildRecommenderRow(Resources m, Activity activity, PageBlock childRow) {
        List<ContentItem> recommendations = ContentLoaders.instance.homeRecommenderLoader.getData();
        boolean includeAll = includeAll();

        PresenterRow row = null;
        if (recommendations != null) {
            List<ContentItem> list = new ArrayList<ContentItem>(recommendations);
            List<ContentItem> withoutDetail = new ArrayList<>();
            // Drops items that carry no CatalogContent detail when includeAll is set or the item
            // kind is ContentItem. Other detail-less kinds stay when includeAll is false.
            // removeAll matches by equals, so every equal entry is removed too.
            for (ContentItem item : list) {
                CatalogContent detail = item.findItemOfType(CatalogContent.class);
                if (detail == null && (includeAll || item.contentType == ItemKind.ContentItem))
                        withoutDetail.add(item);
            }
            list.removeAll(withoutDetail);

            // Yields the row type string "Personalizedrecommender", which keeps this row apart
            // from other Personalized rows.
            String typeString = PageBlock.BlockType.Personalized.name() + "recommender";
            boolean showTitle = shouldShowTitles();
            int cardHeight;
            Point windowSize = AppUtils.getWindowSize(activity);
            // Landscape tablets size cards to a fraction of the height left after the toolbar,
            // bottom navigation and system navigation bar. Every other device sizes them as 16:9
            // of a fraction of the window width.
            if (AppUtils.hasTabletFlag(m) && AppUtils.isActivityLandscape(activity)) {
                int maxHeight = m.getDimensionPixelSize(R.dimen.height_top_toolbar);
                int bottomBarHeight = m.getDimensionPixelSize(R.dimen.height_bottom_nav);
                int maxScreenHeight = windowSize.y - maxHeight - bottomBarHeight - getNavigationBarHeight(activity);
                cardHeight = (int) m.getFraction(R.fraction.card_height_perc_tablet_home_top, maxScreenHeight, 1);
            }
            else {
                cardHeight = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth((int) m.getFraction(R.fraction.card_width_perc_tablet_home_top, windowSize.x, 1));
            }

            // Uses ContentCardFactory with HomeCardView cards inside a RowViewHome row and
            // Top-style images, with the height computed above.
            row = CardRows.buildSwimlane(list, childRow, new ContentCardFactory(), null, null, typeString, CardImageSizing.CardImageType.Top, HomeCardView.class, RowViewHome.class,
                    -1, showTitle, true, false, false, false, false, false, cardHeight,
                    null, activity, m, -1, null, false, true, childRow);
        }
        return row != null && !row.isPlaceholder() ? row : null;
    }

    /**
     * Returns null for signed-out users. Otherwise it collects the distinct contents of the user
     * queue that pass the block's type filter, where an empty filter accepts all. A null queue
     * yields an empty list and leaves the outcome to buildSwimlane's placeholder handling.
     */
    public PresenterRow buildPlaylistRow(Resources m, Activity activity, PageBlock childRow) {
        if (!AuthManager.getInstance().isAuthenticated()) return null;

        List<CatalogContent> displayList = new ArrayList<CatalogContent>();

        List<OrderedItem> queue = UserCache.getInstance().queue.getData();

        if (queue != null)
        for (OrderedItem orderItem : queue) {
            CatalogContent item = orderItem.getContent();
            // check if block user types matches
            if (item != null && (childRow.contentTypes.isEmpty() || (childRow.contentTypes.contains(item.contentType)))) {
                if (!displayList.contains(item))
                    displayList.add(item);
            }
            else {
                // Queue entries with no content, or of a filtered-out type, are skipped.
                orderItem.toString();
            }
        }

        String title = m.getString(R.string.playlist);

        // The row is titled from the playlist string resource rather than the block name, uses
        // landscape grid images, is capped at the configured swimlane length, and uses the plain
        // title provider on tablets.
        PresenterRow row = CardRows.buildSwimlane(displayList, childRow, null, title, null, PageBlock.BlockType.Playlist.name(),
                CardImageSizing.CardImageType.Grid_Land, null, RowView.class, -1, shouldShowTitles(), false,
                false, true, false, false, false, getSwimlaneCardHeight(m),
                (AppUtils.hasTabletFlag(m) ? plainTitleProvider : titleProvider), activity, m, AppConfig.getInstance().getSwimlaneLength(), null, true, false, childRow);

        return row != null && !row.isPlaceholder() ? row : null;
    }

    /**
     * Builds the preview carousel from the block's child blocks. Under either the single-item or
     * the tail-swimlane carousel test, only the first child becomes a carousel card, and an empty
     * child list stays empty.
     */
    public PresenterRow buildPreviewRow(Resources m, Activity activity, PageBlock childRow) {
        List<PageBlock> children = childRow.getAllChildren();
        List<PageBlock> carouselBlocks = children;
        if (FirebaseABTest.getInstance().isCarouselSingleItem() || FirebaseABTest.getInstance().isCarouselTailSwimlane()) {
            carouselBlocks = children.subList(0, Math.min(1, children.size()));
        }

        String typeString = PageBlock.BlockType.Preview.name() + "blocks";
        boolean showTitle = shouldShowTitles();

        PresenterRow row;
        List<WidgetSpec> presenters = new ArrayList<WidgetSpec>();

        int cardHeight = getPreviewCardHeight(activity, m);

        // Each child becomes a PosterCardFactory card with TopPreview images at the preview
        // height. The resulting card rows become the presenters of a single RowViewPreview row.
        CardRows.RowSlice tuple = CardRows.buildRows(carouselBlocks, childRow, m, activity, new PosterCardFactory(), CardImageSizing.CardImageType.TopPreview, PreviewCardView.class,
                cardHeight, 0, -1, null, false, false, false, false, false, false, false);

        presenters.addAll(tuple.rows);

        row = new PresenterRow(true, RowViewPreview.class, childRow, null, typeString, -1,
                m.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin),
                m.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin),
                CardRows.paddingRect(showTitle, AppUtils.getWindowSize(activity).x, 0, m, activity), false);
        row.setPresenters(presenters);
        return row != null && !row.isPlaceholder() ? row : null;
    }


    /**
     * Same carousel layout as buildPreviewRow, but its cards come from the home recommender data
     * through ShowCardFactory. It returns null when the loader has no data.
     */
    public PresenterRow buildPreviewRecommenderRow(Resources m, Activity activity, PageBlock childRow) {
        List<ContentItem> recommendations = ContentLoaders.instance.homeRecommenderLoader.getData();
        boolean includeAll = includeAll();
        if (recommendations != null) {
            List<ContentItem> list = new ArrayList<ContentItem>(recommendations);
            // Under either carousel test, carouselItems is a subList view holding at most the first item.
            // The removeAll below then also removes from list, which backs that view. If that one
            // item is filtered out, the carousel gets no cards.
            List<ContentItem> carouselItems = list;
            if (FirebaseABTest.getInstance().isCarouselSingleItem() || FirebaseABTest.getInstance().isCarouselTailSwimlane()) {
                carouselItems = list.subList(0, Math.min(1, list.size()));
            }
            // Same detail filter as buildRecommenderRow, but it runs only over the carousel items,
            // so under the tests it inspects at most one item.
            List<ContentItem> withoutDetail = new ArrayList<>();
            for (ContentItem item : carouselItems) {
                CatalogContent detail = item.findItemOfType(CatalogContent.class);
                if (detail == null && (includeAll || item.contentType == ItemKind.ContentItem))
                    withoutDetail.add(item);
            }
            carouselItems.removeAll(withoutDetail);

            // Row type string "Previewrecommender" keeps this carousel apart from block-driven
            // preview rows.
            String typeString = PageBlock.BlockType.Preview.name() + "recommender";
            boolean showTitle = shouldShowTitles();

            PresenterRow row;
            List<WidgetSpec> presenters = new ArrayList<WidgetSpec>();

            int cardHeight = getPreviewCardHeight(activity, m);
            CardRows.RowSlice tuple = CardRows.buildRows(carouselItems, childRow, m, activity, new ShowCardFactory(), CardImageSizing.CardImageType.TopPreview, PreviewCardView.class,
                    cardHeight, 0, -1, null, false, false, false, false, false, false, false);

            presenters.addAll(tuple.rows);

            row = new PresenterRow(true, RowViewPreview.class, childRow, null, typeString, -1,
                    m.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin),
                    m.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin),
                    CardRows.paddingRect(showTitle, AppUtils.getWindowSize(activity).x, 0, m, activity), false);
            row.setPresenters(presenters);
            return row != null && !row.isPlaceholder() ? row : null;
        }
        return null;
    }

    /**
     * Appends a Recommended-type simple swimlane to list after filtering uList in place. Nothing
     * is appended if the result is a placeholder.
     */
    public void addRecommendedRow(Resources m, Activity activity, PageBlock pageBlock, List<WidgetSpec> list, List<ContentItem> uList) {
        int size = uList.size();
        int cardHeight;
        boolean showTitle;
        String titleString;
        String typeString;
        CardPresenter.TextProvider provider;
        // Walks backwards so that removing by index does not shift items still to be visited.
        // Keeps only items whose CatalogContent type is listed in the block's contentTypes. Null
        // items and items without detail are dropped, and an empty contentTypes drops every item.
        // The caller's list is changed in place, so callers pass a fresh copy.
        while (--size >= 0)
        {
            ContentItem contentItem = uList.get(size);
            if (contentItem != null){
                CatalogContent detail = contentItem.findItemOfType(CatalogContent.class);
                if (detail != null && pageBlock.contentTypes.contains(detail.contentType)) {
                    continue;
                }
            }
            uList.remove(size);
        }
        int queuelen;
        // Title comes from the block name. Cards use the shared swimlane height and the plain
        // title provider, and the row is capped at the configured swimlane length.
        titleString = pageBlock.getName();
        typeString = PageBlock.BlockType.Recommended.name();
        showTitle = shouldShowTitles();
        cardHeight = getSwimlaneCardHeight( m );
        provider = (plainTitleProvider);

        queuelen = AppConfig.getInstance().getSwimlaneLength();

        // The ItemPresenter's label counts the items left after filtering: 12 given items with 3
        // removed read "9 Titles". It is drawn with ShowAllTextCardView at a 3:4 aspect.
        ItemPresenter presenter = new ItemPresenter(pageBlock, getSwimlaneCardHeight( m ), ImageHelper.AspectRatio.Portrait_3_4, uList.size() + " Titles", ShowAllTextCardView.class);
        PresenterRow row = CardRows.buildSimpleSwimlane(uList, titleString, typeString, showTitle, cardHeight, provider, activity, m, queuelen, presenter, pageBlock);
        if (row != null && !row.isPlaceholder()) {
            list.add(row);
        }
    }

    /**
     * Tall blocks become a Tall-image swimlane at the original home card height, with a 9:16 count
     * card and no text provider. All other blocks become a simple 3:4 swimlane at the shared
     * height. tall is a Boolean, so null counts as not tall.
     */
    public void addTallRow(Resources m, Activity activity, PageBlock pageBlock, List<WidgetSpec> list, List<PageBlock> uList) {

        PresenterRow row = null;
        if (pageBlock.tall != null && pageBlock.tall) {
            String typeString = pageBlock.getName();
            String typeString2 = pageBlock.type.name();
            boolean showTitle = shouldShowTitles();
            int cardHeight = m.getDimensionPixelSize( R.dimen.card_height_home_original );
            int queuelen;
            queuelen = AppConfig.getInstance().getSwimlaneLength();

            ItemPresenter presenter = new ItemPresenter(pageBlock, m.getDimensionPixelSize( R.dimen.card_height_home_original ), ImageHelper.AspectRatio.Portrait_9_16, uList.size() + " Titles", ShowAllTextCardView.class);

            row = CardRows.buildSwimlane(uList, pageBlock, null, typeString, null, typeString2, CardImageSizing.CardImageType.Tall, null, RowView.class, -1, showTitle, false, false, false, false, false, false, cardHeight,
                    null, activity, m, queuelen, presenter, true, false, pageBlock);
        }
        else {
            String typeString = pageBlock.getName();
            String typeString2 = pageBlock.type.name();
            boolean showTitle = shouldShowTitles();
            int cardHeight = getSwimlaneCardHeight( m );
            CardPresenter.TextProvider provider = null;
            int queuelen = AppConfig.getInstance().getSwimlaneLength();

            ItemPresenter presenter = new ItemPresenter(pageBlock, getSwimlaneCardHeight( m ), ImageHelper.AspectRatio.Portrait_3_4, uList.size() + " Titles", ShowAllTextCardView.class);

            // Only tablets get the plain title provider. On phones the provider stays null.
            if (AppUtils.hasTabletFlag(m))
                provider = plainTitleProvider;
            row = CardRows.buildSimpleSwimlane(uList, typeString, typeString2, showTitle, cardHeight, provider, activity, m, queuelen, presenter, pageBlock);
        }
        if (row != null && !row.isPlaceholder()) {
            list.add(row);
        }
    }

    /**
     * Rebuilds every block of blockType that already has a row in items and returns true if at
     * least one row was replaced. Blocks with no current row are skipped, so this never adds rows,
     * only swaps existing ones.
     */
    public final boolean refreshRows(final PageBlock.BlockType blockType, androidx.lifecycle.LifecycleOwner fragment) {

        boolean update = false;
        WidgetSpec row;
        for (final PageBlock pageBlock : findRowsByType(blockType)) {
            int pos;
            // The index is read under the rows lock. The row is then built without holding that
            // lock, and the index is looked up again for the swap below.
            synchronized (items) {
                // findRowIndex is matched against the block, so a negative index means this block
                // was filtered out or dropped when items was built.
                pos = CardRows.findRowIndex(pageBlock, items);
                if (pos < 0) {
                    continue;
                }
            }
            row = null;
            // Personalized blocks are rebuilt only for the recommender populator. Any other
            // Personalized block leaves row null and keeps its old row.
            if (blockType == PageBlock.BlockType.Personalized) {
                if ("recommender".equalsIgnoreCase(pageBlock.populator)) {
                    row = buildRecommenderRow(AppUtils.getResourcesFor(fragment), AppUtils.getFragmentHost(fragment), pageBlock);
                }
            }
            else if (blockType == PageBlock.BlockType.Preview) {
                if ("recommender".equalsIgnoreCase(pageBlock.populator)) {
                    row = buildPreviewRecommenderRow(AppUtils.getResourcesFor(fragment), AppUtils.getFragmentHost(fragment), pageBlock);
                }
                else {
                    row = buildPreviewRow(AppUtils.getResourcesFor(fragment), AppUtils.getFragmentHost(fragment), pageBlock);
                }
            }
            else if (blockType == PageBlock.BlockType.Banner) {
                // Banners are rebuilt unconditionally here. createItems, by contrast, adds a
                // banner only when the block holds a CatalogContent.
                row = new BannerRow(pageBlock, AppUtils.getResourcesFor(fragment), AppUtils.getFragmentHost(fragment));
            }

            Objects.toString(blockType);
            Objects.toString(row);

            if (row != null) {
                synchronized (items) {
                    // The index is looked up again because items may have changed while the row
                    // was being built. If the old row is gone, the new row is discarded.
                    pos = CardRows.findRowIndex(pageBlock, items);
                    if (pos >= 0) {
                        items.remove(pos);
                        items.add(pos, row);
                        update = true;
                    }
                }
            }
        }
        return update;
    }

    @Override
    public boolean supportsRefresh() {
        // True only when the page holds none of the three block types that refreshRows rebuilds.
        return !hasRowsOfType(PageBlock.BlockType.Personalized) &&
                !hasRowsOfType(PageBlock.BlockType.Preview) &&
                !hasRowsOfType(PageBlock.BlockType.Banner);
    }

    /**
     * Default hooks: no start or end padding and a single column. Subclasses override them to
     * shape grids; the grid code divides by the column count in modulo checks, so it must not be
     * zero.
     */
    public int getStartPadding(Resources m) {
        return 0;
    }

    public int getEndPadding(Resources m) {
        return 0;
    }

    /**
     * Search text shown in the results header. The default is null.
     */
    public String getSearchQuery() {
        return null;
    }

    public int getColumnCount(Resources m) {
        return 1;
    }

    /**
     * Controls whether rows built here show their titles; passed to every row builder.
     */
    public abstract boolean shouldShowTitles();

    /**
     * Returns the full row list for the current page, built child block by child block in page
     * order. Builds that are abandoned return an empty immutable list, not a partial one.
     */
    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources m, boolean hidePlaceholder) {
        // create rows
        List<WidgetSpec> items = new ArrayList<WidgetSpec>();

        final PageBlock page = getPageRow();
        if (page == null) {
            Objects.toString(page);
            return Collections.emptyList();
        }

        for (PageBlock childRow : page.getAllChildren()) {
            // When a subclass sets allowed types, every other block type is skipped.
            if (!getAllowedTypes().isEmpty() && !getAllowedTypes().contains(childRow.type))
                continue;

            // A pending refresh or an interrupt stops the build at once and throws away the rows
            // built so far, so a stale list is never returned. isInterrupted does not clear the
            // interrupt flag.
            if (needsRefresh || Thread.currentThread().isInterrupted()) {
                Objects.toString(childRow);
                Thread.currentThread().isInterrupted();
                return Collections.emptyList();
            }

            PresenterRow row = null;
            // Both swimlane kinds go through addTallRow, with the block's children as cards.
            if (childRow.type == PageBlock.BlockType.Swimlane || childRow.type == PageBlock.BlockType.Category_Driven_Swimlane ) {
                addTallRow(m, activity, childRow, items, childRow.getAllChildren());
            }
            else if (childRow.type == PageBlock.BlockType.Editorial) {
                boolean isEmpty = false;
                // The lock on nestedBlocks guards the check of all three child lists. The
                // editorial item is added only when at least one of them has entries.
                synchronized (childRow.nestedBlocks) {
                    isEmpty = childRow.nestedBlocks.isEmpty() &&
                            childRow.leadingBlocks.isEmpty() && childRow.trailingBlocks.isEmpty();
                }
                if (!isEmpty) {
                    items.add(new EditorialItem(childRow, m, activity, getSwimlaneCardHeight(m), plainTitleProvider));
                }
            }
            else if (childRow.type == PageBlock.BlockType.ContinueWatching) {
                row = buildContinueWatchingRow(m, activity, childRow);
                if (row != null) {
                    items.add(row);
                }
            }
            else if (childRow.type == PageBlock.BlockType.Playlist) {
                row = buildPlaylistRow(m, activity, childRow);
                if (row != null) {
                    items.add(row);
                }
            }
            else if (childRow.type == PageBlock.BlockType.Popular) {
                // Works on a copy of the popular loader data. Unlike continue watching and
                // playlist, an empty contentTypes here removes every item, which leaves an empty
                // list for buildSimpleSwimlane.
                List<CatalogContent> list = new ArrayList<>(ContentLoaders.instance.thinTopLoader.getData());
                int size = list.size();
                while (--size >= 0) {
                    CatalogContent contentItem2 = list.get(size);
                    if (contentItem2 == null || !childRow.contentTypes.contains(contentItem2.contentType)) {
                        list.remove(size);
                    }
                }
                String titleString = childRow.getName();
                String typeString = PageBlock.BlockType.Popular.name();
                boolean showTitle = shouldShowTitles();
                int cardHeight = getSwimlaneCardHeight(m);
                CardPresenter.TextProvider provider = plainTitleProvider;
                int queuelen = AppConfig.getInstance().getSwimlaneLength();

                ItemPresenter presenter = new ItemPresenter(childRow, getSwimlaneCardHeight( m ), ImageHelper.AspectRatio.Portrait_3_4, list.size() + " Titles", ShowAllTextCardView.class);

                row = CardRows.buildSimpleSwimlane(list, titleString, typeString, showTitle, cardHeight, provider, activity, m, queuelen, presenter, childRow);
                if (row != null && !row.isPlaceholder()) {
                    items.add(row);
                }
            }
            else if (childRow.type == PageBlock.BlockType.Recommended || childRow.type == PageBlock.BlockType.RecommendedGrid) {
                // A fresh copy, because addRecommendedRow removes entries from the list it is
                // given.
                List<ContentItem> uList = new ArrayList<>(ContentLoaders.instance.userRecommendationLoader.getData());
                addRecommendedRow(m, activity, childRow, items, uList);
            }
            else if (childRow.type == PageBlock.BlockType.Banner && childRow.findItemOfType(CatalogContent.class) != null) {
                // A banner is added only when its block carries a CatalogContent.
                items.add(new BannerRow(childRow, m, activity));
            }
            else if (childRow.type == PageBlock.BlockType.Personalized) {
                if ("recommender".equalsIgnoreCase(childRow.populator)) {
                    row = buildRecommenderRow(m, activity, childRow);
                    if (row != null) {
                        items.add(row);
                    }
                }
            }
            else if (childRow.type == PageBlock.BlockType.Preview) {
                if ("recommender".equalsIgnoreCase(childRow.populator)) {
                    // For the first preview block under the swimlane-only test there is no
                    // carousel; the whole recommender list becomes a recommended swimlane instead.
                    if (childRow.order == 1 && FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                        List<ContentItem> recommendationList = ContentLoaders.instance.homeRecommenderLoader.getData();
                        if (recommendationList != null)
                            addRecommendedRow(m, activity, childRow, items, new ArrayList<>(recommendationList));
                    }
                    else {
                        row = buildPreviewRecommenderRow(m, activity, childRow);
                        if (row != null) {
                            items.add(row);
                        }
                        // For the first preview block, a recommended swimlane can follow the
                        // carousel. Under the tail test the first item is dropped because the
                        // carousel already shows it: 10 recommendations put item 1 in the carousel
                        // and the other 9, before type filtering, in the swimlane.
                        if (childRow.order == 1) {
                            List<ContentItem> recommendationList = ContentLoaders.instance.homeRecommenderLoader.getData();
                            List<ContentItem> uList = recommendationList != null ? new ArrayList<>(recommendationList) : new ArrayList<ContentItem>();
                            if (uList.size() > 0) {
                                if (FirebaseABTest.getInstance().isCarouselTailSwimlane() || FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                                    if (FirebaseABTest.getInstance().isCarouselTailSwimlane())
                                        uList.remove(0);

                                    addRecommendedRow(m, activity, childRow, items, uList);
                                }
                            }
                        }
                    }
                }
                else {
                    // Block-driven version of the same layout choice. Under swimlane-only, the
                    // first block's children become a swimlane. Otherwise a carousel is built, and
                    // under the tail test it is followed by a swimlane of the remaining children.
                    if (childRow.order == 1 && FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                        addTallRow(m, activity, childRow, items, childRow.getAllChildren());
                    }
                    else {
                        row = buildPreviewRow(m, activity, childRow);
                        if (row != null) {
                            items.add(row);
                        }
                        if (childRow.order == 1) {
                            List<PageBlock> uList = childRow.getAllChildren();
                            if (uList.size() > 0) {
                                if (FirebaseABTest.getInstance().isCarouselTailSwimlane() || FirebaseABTest.getInstance().isCarouselSwimlaneOnly()) {
                                    if (FirebaseABTest.getInstance().isCarouselTailSwimlane())
                                        uList.remove(0);

                                    addTallRow(m, activity, childRow, items, uList);
                                }
                            }
                        }
                    }
                }
            }
            else if (childRow.type == PageBlock.BlockType.OnboardingConfig) {
                // An onboarding block adds a navigation item and carries no data of its own.
                items.add(new HomeNavItem());
            }
            else if (childRow.type == PageBlock.BlockType.PlaylistGrid) {

                // For signed-in users, each queue entry with content becomes an edit-mode grid
                // card numbered from 1. Landscape views are used on tablets and portrait views
                // with badges on phones. Signed-out users get nothing for this block.
                int num = 0;
                if (AuthManager.getInstance().isAuthenticated()) {
                    List<OrderedItem> queue = UserCache.getInstance().queue.getData();

                    int colCount = getColumnCount(m);

                    if (queue != null) {
                        int count = 1;
                        for (OrderedItem orderItem : queue) {
                            CatalogContent item = orderItem.getContent();
                            if (item == null) {
                                orderItem.toString();
                                continue;
                            }

                            int spacing = m.getDimensionPixelSize(R.dimen.playlist_grid_margin);

                            // The spare width is passed as both side margins of each card, and the
                            // same value is recomputed for every entry.
                            int margin = GridCardPresenter.spareWidth(spacing, activity, getEndPadding(m), getStartPadding(m), colCount);
                            int cardHeight = getCardWidth(spacing, activity, m);

                            final Class viewType = (AppUtils.hasTabletFlag(m) ? CardViewEditMode_Land.class : CardViewEditMode_Port.class);
                            boolean renderBadge = !AppUtils.hasTabletFlag(m);
                            items.add(new GridCardItem(item, childRow, m, viewType, cardHeight, renderBadge, count, colCount,
                                    margin, margin, false, null));

                            count++;
                            num++;
                        }
                    }

                    // fill up remaining slots so full scrolling is available
                    int idx = num % colCount;
                    if (idx > 0) {
                        int remaining = colCount - idx;
                        items.add(new LabelItem(remaining));
                    }
                }

            }
            else if (childRow.type == PageBlock.BlockType.Category_Row) {
                // Builds one horizontal row of category cards, each spaced by half the horizontal
                // spacing (24 px gives 12 px per side). A view-all card comes first when the block
                // allows view-all and has a description.
                int cardHeight = m.getDimensionPixelSize(R.dimen.card_height_category_swimlane);
                CardPresenter.TextProvider provider = cardTextProvider;
                boolean showTitle = shouldShowTitles();

                List<WidgetSpec> rows = new ArrayList<WidgetSpec>();

                List<PageBlock> children = childRow.getAllChildren();
                boolean addLabel = childRow.isShowViewAll() && !TextUtils.isEmpty(childRow.description);
                int space = m.getDimensionPixelSize(R.dimen.card_spacing_horizontal_category_swimlane);
                int margin = (int)(space / 2f);
                CardRows.RowSlice result = CardRows.buildRows(children, childRow, m, activity, new CategoryCardFactory(addLabel), CardImageSizing.CardImageType.Category, CategoryCardView.class,
                        cardHeight, margin, -1, provider, false, false, false, false, false, false, false);

                if (addLabel){
                    rows.add(new CategorySwimlaneRow(childRow, CardImageSizing.CardImageType.Category, m, cardHeight, margin, true, true, provider));
                }
                rows.addAll(result.rows);

                Class rowClass = RowView.class;

                // The block subtitle becomes the row title, and the row is added only if CardRows
                // produced a non-placeholder result.
                PresenterRow presenterRow = new PresenterRow(false, rowClass, childRow, childRow.subtitle, childRow.type.name(), -1,
                        m.getDimensionPixelSize(R.dimen.default_carousel_row_bottom_margin),
                        m.getDimensionPixelSize(R.dimen.default_carousel_row_title_bottom_margin),
                        CardRows.paddingRect(showTitle, 0, margin, m, activity), false);
                presenterRow.setPresenters(rows);

                if (!presenterRow.isPlaceholder()) {
                    items.add(presenterRow);
                }
            }
            else if (childRow.type == PageBlock.BlockType.Category_Grid) {
                // Lays out a category grid with a header label, an optional view-all card, then
                // one CategoryRow per child, each holding a grid position in count.
                int columnCount = getColumnCount(m);
                int margin = m.getDimensionPixelSize(R.dimen.default_margin);
                int margin2 = margin / 2;

                int bottomPadding = m.getDimensionPixelSize(R.dimen.view_all_bottom_margin);

                int cardHeight = GridCardPresenter.landscapeHeight(margin, activity, getEndPadding(m), getStartPadding(m), columnCount);
                int spareWidth = GridCardPresenter.spareWidth(margin, activity, getEndPadding(m), getStartPadding(m), columnCount);

                int labelMargin = m.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);

                // Tablets put the label before the view-all card and phones after it. The phone
                // branch also resets count to 0, so phone children are numbered 1..n and tablet
                // children 2..n+1.
                if (AppUtils.hasTabletFlag(m)) {
                    String label = childRow.subtitle.toUpperCase();
                    items.add(new TextLabelItem(label, labelMargin - margin2));
                }

                // A zero bottom padding resource falls back to half the margin.
                bottomPadding = bottomPadding == 0 ? margin2 : bottomPadding;

                if (childRow.isShowViewAll() && !TextUtils.isEmpty(childRow.description)) {
                    CardPresenter.TextProvider provider = cardTextProvider;
                    items.add(new CategoryRow(childRow, m, cardHeight, bottomPadding, 1, columnCount, spareWidth, provider));
                }

                int count = 1;
                if (!AppUtils.hasTabletFlag(m)) {
                    String label = childRow.subtitle.toUpperCase();
                    items.add(new TextLabelItem(label, labelMargin - margin2));
                    count = 0;
                }

                List<PageBlock> children = childRow.getAllChildren();
                for (PageBlock playlistRow : children) {
                    count++;

                    CardPresenter.TextProvider provider = cardTextProvider;
                    items.add(new CategoryRow(playlistRow, m, cardHeight, margin2, count, columnCount, spareWidth, provider));
                }

                // fill up remaining slots so full scrolling is available
                int idx = count % columnCount;
                if (idx > 0) {
                    int remaining = columnCount - idx;
                    items.add(new LabelItem(remaining));
                }

                children.size();
                childRow.isShowViewAll();
            }
            else if (childRow.type == PageBlock.BlockType.Search_Results) {
                List<CatalogContent> results;
                // Copies the results under the pageItems lock so that the layout works on a stable
                // snapshot.
                synchronized (pageItems) {
                    results = new ArrayList<CatalogContent>(pageItems);
                }

                int count;
                List<WidgetSpec> items2 = new ArrayList<WidgetSpec>();

                int spacing = m.getDimensionPixelSize(R.dimen.default_margin);
                int margin = spacing / 2;
                int cardHeight, margin2;

                cardHeight = getCardWidth(spacing, activity, m);
                margin2 = margin;


                int spareWidth = GridCardPresenter.spareWidth(spacing, activity, getEndPadding(m), getStartPadding(m), getColumnCount(m));

                int idx;
                if (!results.isEmpty()) {
                    // feature item: the first displayable result
                    for (idx = 0; idx < results.size(); idx++) {
                        CatalogContent item = results.get(idx);
                        if (item == null || EntityHelper.isMoviePlexBlocked(activity))
                            continue;

                        final Class viewType = (AppUtils.hasTabletFlag(m) ? CardView_Land.class : null);

                        int cardHeight2 = cardHeight;
                        if (!AppUtils.hasTabletFlag(m)) {
                            Point windowSize = AppUtils.getWindowSize(activity);
                            cardHeight2 = ImageHelper.AspectRatio.Landscape_16_9.heightForWidth((windowSize.x - getEndPadding(m) - getStartPadding(m)));
                        }

                        items2.add(new GridCardItem(item, childRow, m, viewType, cardHeight2, false, 1, getColumnCount(m),
                                spareWidth, margin2, false, null));
                        break;
                    }
                }
                else {
                    // With no results, idx starts at 0 so the loop below, after its increment,
                    // does not run.
                    idx = 0;
                }

                // On tablets the feature card takes grid slot 1, so the other cards count from 2.
                // On phones it stands alone and grid cards count from 1.
                count = AppUtils.hasTabletFlag(m) ? 1 : 0;

                // The pre-increment starts just past the feature card's index, so the feature item
                // is never repeated in the grid.
                for (idx++; idx < results.size(); idx++) {
                    CatalogContent item = results.get(idx);

                    if (item == null || EntityHelper.isMoviePlexBlocked(activity))
                        continue;
                    count++;

                    final Class viewType = (AppUtils.hasTabletFlag(m) ? CardView_Land.class : CardView_Port.class);
                    boolean renderBadge = !AppUtils.hasTabletFlag(m);
                    items2.add(new GridCardItem(item, childRow, m, viewType, cardHeight, renderBadge, count, getColumnCount(m),
                            spareWidth, margin2, false, null));
                }

                getSearchQuery();
                results.size();
                items2.size();
                if (results.isEmpty()) {
                    // An empty snapshot shows the empty-search layout and no header.
                    items.add(new StubItem(R.layout.empty_search));
                }
                else {
                    int labelMargin = m.getDimensionPixelSize(R.dimen.label_margin_grid_searchbrowse);
                    // The header's count includes the feature card, and the plural form is chosen
                    // from that count.
                    String name = m.getQuantityString(R.plurals.results_for, items2.size(), items2.size(), getSearchQuery());
                    items.add(new TextLabelItem(name, labelMargin - margin2));
                    items.addAll(items2);

                    // Pads the last grid row: a tablet with 3 columns and a feature plus 4 cards
                    // ends at count 5, 5 % 3 = 2, so a LabelItem of 1 is added.
                    if (count % getColumnCount(m) > 0) {
                        // pad out row so we can scroll past last item
                        int padding = ((getColumnCount(m) - count % getColumnCount(m)));
                        items.add(new LabelItem(padding));
                    }

                    int position = results.size();
                    position = results.size();
                }
            }
            else if (childRow.type == PageBlock.BlockType.RecentSearch_list) {

                    // Reads the recent queries stored under a per-user key, with each query
                    // becoming one item in stored order.
                    List<String> recentSearch = AppPrefs.getStringList(activity, AppPrefs.buildUserKey("search.recent.list"), null, null);

                    // The subtitle header appears only when there is at least one query, so an
                    // empty history adds nothing for this block.
                    if (!recentSearch.isEmpty()) {
                        String name = childRow.subtitle;
                        int indentSize = 0;
                        items.add(new TextLabelItem(name, indentSize));
                    }
                    for (String query : recentSearch) {
                        items.add(new RecentSearchItem(query));
                    }
            }
        }

        // Rows in page order. The caller is responsible for placing this list into the screen's
        // items.
        return items;
    }

}
