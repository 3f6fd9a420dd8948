/*
 * Base view model for catalog pages that decides, from the rows a page is configured with, which
 * content loaders must report before the page can proceed. tryLoadSync starts the main loaders on
 * initial setup. On later calls it finds the page's rows through findRowsByType and subscribes
 * liveDataObserver to the loaders those rows need, returning true while any counted loader is
 * still pending. liveDataObserver records loaders that failed but still hold data in loadingTasks,
 * marks hasPendingUpdate on successes that did not come from cache, and calls refreshState.
 * resultCallback replaces pageItems with deduplicated search results, and onCleared sets
 * needsRefresh so later results are refused and cancels pendingRequest.
 */
package app.dialog;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.account.CatalogContent;
import app.account.PageBlock;

import app.api.BaseApiRequest;
import app.api.ResponseListener;

import app.norvefen.catalog.ContentType;

import app.config.ContentLoaders;
import app.config.ContentState;
import app.config.UserCache;

import app.content.ContentRequest;

import app.update.AppPrefs;

import com.alroto.android.starzcommon.util.AppUtils;

import errors.ErrorDescriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public abstract class BrowseScreen extends BaseViewModel {
    /**
     * When set, tryLoadSync detaches these observers from their UserCache loaders on initial
     * setup, or swaps them for liveDataObserver while something is still pending.
     */
    public Observer<ContentState.Result> continueWatchingLiveData = null;
    public Observer<ContentState.Result> playlistLiveData = null;

    /**
     * Cancelled in onCleared when set.
     */
    public ContentRequest pendingRequest = null;

    public abstract String getPageName();

    /**
     * Looks up the page block whose title equals getPageName; null when nothing matches, which
     * makes findRowsByType return an empty list.
     */
    public PageBlock getPageRow() {

        return PageBlock.BlockType.Page.findChildByTitle(getPageName());
    }

    /**
     * Matches are collected from nested, then leading, then trailing blocks, in that order. The
     * lock on nestedBlocks covers all three loops. With no page the result is an immutable empty
     * list, so callers must not add to it.
     */
    public List<PageBlock> findRowsByType(PageBlock.BlockType type) {

        PageBlock page = getPageRow();
        if (page == null) {

            return Collections.emptyList();
        }
        List<PageBlock> result = new ArrayList<>();
        synchronized (page.nestedBlocks) {

            for (PageBlock row : page.nestedBlocks) {

                if (row.type == type) {

                    result.add(row);
                }
            }
            for (PageBlock row : page.leadingBlocks) {

                if (row.type == type) {

                    result.add(row);
                }
            }
            for (PageBlock row : page.trailingBlocks) {

                if (row.type == type) {

                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * Returns a row only when exactly one matches: no match and duplicates both give null. With
     * two Playlist rows, for example, the playlist loader is not subscribed.
     */
    public PageBlock findSingleRow(PageBlock.BlockType type) {

        List<PageBlock> blocks = findRowsByType(type);
        if (blocks.size() != 1) {

            Objects.toString(type);
            blocks.toString();
        }
        PageBlock result = null;
        if (blocks.size() == 1) {

            result = blocks.get(0);
        }
        return result;
    }

    /**
     * Replaced as a whole by resultCallback inside a synchronized block on this list.
     */
    public final List<CatalogContent> pageItems = new ArrayList<>();
    /**
     * Holds loaders that failed while still holding earlier data; tryLoadSync leaves these out of
     * its pending check until it clears the list.
     */
    public final List<ContentState> loadingTasks = new ArrayList<>();
    public boolean hasPendingUpdate = false;

    /**
     * Resets the sticky update flag that shouldStayIdle reads.
     */
    public void onPreLoad() {

        hasPendingUpdate = false;
    }

    /**
     * Failures are handled in order. A connectivity error triggers requestAuth. A loader that
     * failed but still holds unfinished data is recorded in loadingTasks and the page refreshes. A
     * failing recommendation loader also just refreshes. Any other failure goes to onError. The
     * same loader can be recorded more than once.
     */
    public Observer<ContentState.Result> liveDataObserver = new Observer() {
        @Override
        public void onChanged(Object o) {

            ContentState.Result result = (ContentState.Result) o;
            Objects.toString(result);
            VolleyError error = result.error;
            if (result.isFailed()) {
                if (ErrorDescriber.isConnectivityError(result.error)) {

                    requestAuth();
                }
                else {

                    if (result.state.getData() != null && !result.state.isLoaded()) {

                        loadingTasks.add(result.state);
                        refreshState(false);
                    }
                    else if (result.state == ContentLoaders.instance.userRecommendationLoader || result.state == ContentLoaders.instance.homeRecommenderLoader) {
                        // Recommendation is an optional feature
                        refreshState(false);
                    }
                    else {

                        onError(result.error);
                    }
                }
            }
            else if (result.isSuccess()) {
                // The flag is sticky until onPreLoad resets it. It is set by any loading update
                // that did not come from the cache.
                hasPendingUpdate = hasPendingUpdate || !result.fromCache;
                refreshState(false);
            }
        }
    };

    /**
     * onResult clears pageItems and refills it under its lock, then requests a reload. With the
     * free-only preference on, collectAvailableTitles replaces the dedup loop.
     */
    public ResponseListener<List<CatalogContent>> resultCallback = new ResponseListener<List<CatalogContent>>() {
        @Override
        public void onResult(List<CatalogContent> result, boolean pagingEnabled, BaseApiRequest.RequestParams params) {

            String firstTitle = getFirstIdFromResult((ContentRequest.QueryParams) params);
            result.size();
            synchronized (pageItems) {

                pageItems.clear();
                // Remove duplicates from the result
                List<CatalogContent> filteredList = new ArrayList<>();
                if (AppPrefs.isRestrictFreeOnly(AppUtils.appContext)) {

                    filteredList = AppUtils.collectAvailableTitles(result);
                }
                else {

                    // Each item is replaced by its top content when it has one, and duplicates are
                    // dropped by equals while the first occurrence keeps its place: two items
                    // sharing top content S yield just [S]. contains makes this quadratic in the
                    // result size.
                    for (int i = 0; i < result.size(); i++) {

                        CatalogContent item = result.get(i);
                        CatalogContent top = item.getTopContent();
                        if (top != null) {

                            if (!filteredList.contains(top)) {

                                filteredList.add(top);
                            }
                        }
                        else if (!filteredList.contains(item)) {

                            filteredList.add(item);
                        }
                    }
                }
                pageItems.addAll(filteredList);
            }
            requestReload(true);
        }

        // Results are accepted only while needsRefresh is false; onCleared sets it to true.
        @Override
        public boolean accept(boolean pagingEnabled) {

            return !needsRefresh;
        }

        @Override
        public void onSuccess(List<CatalogContent> results, boolean pagingEnabled, BaseApiRequest.RequestParams params) {

            String firstTitle = getFirstIdFromResult((ContentRequest.QueryParams) params);
            results.size();
        }

        // Shows a short toast and still requests a reload, so the page redraws with whatever
        // pageItems already holds.
        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {

            getFirstIdFromResult((ContentRequest.QueryParams) params);
            Toast.makeText(AppUtils.appContext, "Error Search", Toast.LENGTH_SHORT).show();
            requestReload(true);
        }
    };

    /**
     * Returns the first search value, or null when the key is missing or empty. Callers cast their
     * params to QueryParams, so any other params type throws ClassCastException.
     */
    public final String getFirstIdFromResult(ContentRequest.QueryParams params) {

        String result = null;
        List<String> searches = params.getParam(ContentRequest.QueryKey.searchKey);
        if (searches != null && searches.size() > 0) {

            result = searches.get(0);
        }
        return result;
    }

    public boolean hasRowsOfType(PageBlock.BlockType type) {

        return !findRowsByType(type).isEmpty();
    }

    @Override
    public void onCleared() {

        Objects.toString(continueWatchingLiveData);
        Objects.toString(playlistLiveData);
        needsRefresh = true;
        UserCache.getInstance().observeAll(liveDataObserver);
        ContentLoaders.instance.unobserve(liveDataObserver);
        if (pendingRequest != null) {

            pendingRequest.cancel();
        }
    }

    public boolean containsLoader(ContentState state) {

        return loadingTasks.contains(state);
    }

    /**
     * Matches only these exact lowercase page names.
     */
    public boolean isSearchOrBrowsePage() {

        String pageName = getPageName();
        return "search".equals(pageName) || "browse".equals(pageName) || "search results".equals(pageName);
    }

    /**
     * Returns false unless the previous state was checkStaleData. In that case the page stays idle
     * only when no non-cached update has arrived since onPreLoad.
     */
    @Override
    public boolean shouldStayIdle() {

        boolean staleData = hasPendingUpdate;
        if (state.previousState == state.checkStaleData) {
            return !staleData;
        }
        return false;
    }

    @Override
    public boolean tryLoadSync(boolean initialSetup, boolean isSavedStateSetup) {

        // Initial setup detaches any stored observers, starts the four main loads with
        // liveDataObserver and returns true so the page waits.
        if (initialSetup) {

            if (continueWatchingLiveData != null) {

                UserCache.getInstance().continueWatching.removeObserver(continueWatchingLiveData);
                continueWatchingLiveData = null;
            }
            if (playlistLiveData != null) {

                UserCache.getInstance().queue.removeObserver(playlistLiveData);
                playlistLiveData = null;
            }
            ContentLoaders.instance.thinTopLoader.load(liveDataObserver, null, false);
            UserCache.getInstance().userInfo.load(liveDataObserver, null, false);
            UserCache.getInstance().queue.load(liveDataObserver, null, false);
            UserCache.getInstance().continueWatching.load(liveDataObserver, null, false);
            return true;
        }
        // A loader recorded in loadingTasks (failed, holding a value) does not count as still
        // loading. A saved-state setup counts as still loading.
        boolean thinLoaded = (!containsLoader(ContentLoaders.instance.thinTopLoader) && ContentLoaders.instance.thinTopLoader.isPending())
                || isSavedStateSetup;
        boolean hasAllMainContent = (!containsLoader(UserCache.getInstance().userInfo) && UserCache.getInstance().userInfo.isPending())
                || thinLoaded;
        // The row-specific loaders are subscribed only once the main content is in, and each one
        // still loading keeps the page waiting.
        if (!hasAllMainContent) {

            // findSingleRow yields null for a missing or duplicated row type, so the loaders for
            // that row are not subscribed.
            PageBlock continueWatching = findSingleRow(PageBlock.BlockType.ContinueWatching);
            PageBlock playlist = findSingleRow(PageBlock.BlockType.Playlist);
            PageBlock recommendations = findSingleRow(PageBlock.BlockType.Recommended);
            PageBlock recommendedGrid = findSingleRow(PageBlock.BlockType.RecommendedGrid);
            List<PageBlock> previewsRows = findRowsByType(PageBlock.BlockType.Preview);
            PageBlock personalized = findSingleRow(PageBlock.BlockType.Personalized);
            PageBlock recommender = null;
            // Takes the first Preview row whose populator is "recommender", ignoring case.
            for (PageBlock row : previewsRows) {
                if ("recommender".equalsIgnoreCase(row.populator)) {
                    recommender = row;
                    break;
                }
            }

            // The union of content types from the personalized and recommender rows decides
            // whether season data is needed as well.
            boolean needsRecommender = (personalized != null || recommender != null);
            HashSet<ContentType> types = new HashSet<>();
            if (personalized != null) {

                types.addAll(personalized.contentTypes);
            }
            if (recommender != null) {
                types.addAll(recommender.contentTypes);
            }
            // Each subscribed loader ORs its pending state into the flag, so any single pending
            // loader that is not recorded in loadingTasks keeps the result true.
            if ((recommendations != null || recommendedGrid != null) && !ContentLoaders.instance.userRecommendationLoader.isLoading()) {

                ContentLoaders.instance.userRecommendationLoader.addObserver(liveDataObserver);
                hasAllMainContent = (!containsLoader(ContentLoaders.instance.userRecommendationLoader) && ContentLoaders.instance.userRecommendationLoader.isPending())
                        || hasAllMainContent;
            }
            if (needsRecommender && !ContentLoaders.instance.homeRecommenderLoader.isLoading()) {

                // Rows that include episodes or seasoned series also need the season loader.
                if (types.contains(ContentType.Episode) || types.contains(ContentType.SeriesSeasoned)) {

                    ContentLoaders.instance.thinSeasonLoader.addObserver(liveDataObserver);
                    hasAllMainContent = (!containsLoader(ContentLoaders.instance.thinSeasonLoader) && ContentLoaders.instance.thinSeasonLoader.isPending())
                            || hasAllMainContent;
                }
                ContentLoaders.instance.homeRecommenderLoader.addObserver(liveDataObserver);
                hasAllMainContent = (!containsLoader(ContentLoaders.instance.homeRecommenderLoader) && ContentLoaders.instance.homeRecommenderLoader.isPending())
                        || hasAllMainContent;
            }
            if (continueWatching != null || playlist != null) {
                // Only the continue-watching row's content types can add the season loader here;
                // the playlist row's types are not checked.
                if ((continueWatching != null && continueWatching.contentTypes.contains(ContentType.Episode))
                        || (continueWatching != null && continueWatching.contentTypes.contains(ContentType.SeriesSeasoned))) {

                    ContentLoaders.instance.thinSeasonLoader.addObserver(liveDataObserver);
                    hasAllMainContent = (!containsLoader(ContentLoaders.instance.thinSeasonLoader) && ContentLoaders.instance.thinSeasonLoader.isPending())
                            || hasAllMainContent;
                }
                if (playlist != null) {

                    // With no stored observer, liveDataObserver is subscribed. A stored observer
                    // is swapped out only while something is pending; otherwise it stays attached.
                    if (playlistLiveData == null) {

                        UserCache.getInstance().queue.addObserver(liveDataObserver);
                    }
                    else if (hasAllMainContent) {

                        Objects.toString(UserCache.getInstance().queue);
                        UserCache.getInstance().queue.removeObserver(playlistLiveData);
                        UserCache.getInstance().queue.addObserver(liveDataObserver);
                    }
                    hasAllMainContent = (!containsLoader(UserCache.getInstance().queue) && UserCache.getInstance().queue.isPending())
                            || hasAllMainContent;
                }
                if (continueWatching != null) {

                    // Same swap rule as for the playlist row: subscribe when nothing is stored,
                    // and replace the stored observer only while something is pending.
                    if (continueWatchingLiveData == null) {

                        UserCache.getInstance().continueWatching.addObserver(liveDataObserver);
                    }
                    else if (hasAllMainContent) {

                        Objects.toString(UserCache.getInstance().continueWatching);
                        UserCache.getInstance().continueWatching.removeObserver(continueWatchingLiveData);
                        UserCache.getInstance().continueWatching.addObserver(liveDataObserver);
                    }
                    hasAllMainContent = (!containsLoader(UserCache.getInstance().continueWatching) && UserCache.getInstance().continueWatching.isPending())
                            || hasAllMainContent;
                }
            }
        }
        // Once nothing is pending, the recorded failures are forgotten, so the next call counts
        // those loaders again.
        if (!hasAllMainContent) {

            UserCache.getInstance().historyMiv.isLoaded();
            loadingTasks.clear();
        }
        State previous = state.previousState;
        Objects.toString(describeState(""));
        return hasAllMainContent;
    }
}
