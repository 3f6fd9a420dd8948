/*
 * Coordinates the data for a content detail page: shared loaders (user info, top list, continue
 * watching, queue, movie block, recommendations) plus four requests of its own for detail,
 * category items, similar titles and watch history. tryLoadSync(true) registers the observer with
 * the shared loaders, then re-enters with false. That call reports whether any shared loader is
 * still pending and starts the item's own requests only when none is. Each own request keeps its
 * loader field non-null while in flight and has a failure flag. The callbacks clear the loader,
 * set the flag on error and call refreshState. Every accept rejects responses once onCleared has
 * set needsRefresh.
 */
package app.dialog;

import app.account.BaseModel;
import app.account.RecommenderCarousel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.WatchProgress;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import app.config.AuthManager;
import app.config.ContentLoaders;
import app.config.ContentState;
import app.config.UserCache;
import app.content.ContentRequest;
import app.content.RecommenderRequest;
import errors.ErrorDescriber;
import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;
import models.MediaGroup;
import user.UserHistoryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class DetailPresenter extends BaseViewModel {
    /**
     * Set elsewhere. tryLoadSync removes it from the queue loader and replaces it with observer.
     */
    public androidx.lifecycle.Observer<ContentState.Result> itemObserver= null;
    public ContentRequest detailLoader= null;
    public ContentRequest itemsLoader= null;
    public UserHistoryRequest seriesLoader= null;
    public RecommenderRequest moreLikeLoader = null;
    public boolean seriesFailed= false;
    public boolean moreLikeFailed= false;
    public boolean seasonsFailed= false;
    public boolean itemsFailed= false;
    /**
     * Holds shared loaders whose errors came with nothing loaded, as recorded by ResultObserver.
     * tryLoadSync skips these when checking for pending work, so a failed loader stops blocking
     * the item's own loads. The list is cleared whenever tryLoadSync finds nothing outstanding.
     */
    public final List<ContentState> pendingItems= new ArrayList<>();
    /**
     * A single observer instance is registered with every shared loader, so onCleared can remove
     * it by reference.
     */
    public androidx.lifecycle.Observer<ContentState.Result> observer = new ResultObserver(this);
    public CatalogContent item;

    public boolean isPending(ContentState contentState) {
        return this.pendingItems.contains(contentState);
    }

    public ResponseListener<List<CatalogContent>> detailCallback= new ResponseListener(){

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            // A failure is recorded only for an item that has not expired. For an expired item the
            // state moves to populatePresentersNeeded instead of refreshing, and seasonsFailed
            // stays false.
            DetailPresenter.this.seasonsFailed = !DetailPresenter.this.item.isExpired();
            Objects.toString(requestParams);
            DetailPresenter.this.detailLoader = null;
            if (DetailPresenter.this.seasonsFailed) {
                DetailPresenter.this.refreshState(false);
                return;
            }
            DetailPresenter.this.state.transition(null, DetailPresenter.this.state.populatePresentersNeeded, false);
        }

        @Override
        public boolean accept(boolean found) {
            // After onCleared sets needsRefresh, responses are refused; the other three callbacks
            // behave the same way.
            return !DetailPresenter.this.needsRefresh;
        }

        @Override
        public void onResult(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<CatalogContent> list = (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
            DetailPresenter.this.detailLoader = null;
            // After the detail arrives, the category items are fetched untracked, so itemsLoader
            // stays null and itemsCallback is not involved. refreshState then runs.
            DetailPresenter.this.loadItems(true);
            DetailPresenter.this.refreshState(false);
        }

        @Override
        public void onSuccess(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<CatalogContent> list = (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
        }
    };

    public ResponseListener<List<CatalogContent>> itemsCallback= new ResponseListener(){

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            DetailPresenter.this.itemsFailed= true;
            Objects.toString(requestParams);
            DetailPresenter.this.itemsLoader= null;
            DetailPresenter.this.refreshState(false);
        }

        @Override // app.api.ResponseListener
        public boolean accept(boolean found) {
            return !DetailPresenter.this.needsRefresh;
        }

        @Override // app.api.ResponseListener
        public void onResult(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<CatalogContent> list= (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
            // Items are placed into the item's categories before the loader is cleared and the
            // state refreshed, so the refresh sees the filled categories.
            MediaGroup.distributeItems(list, DetailPresenter.this.item.getStuntCategories());
            DetailPresenter.this.itemsLoader= null;
            DetailPresenter.this.refreshState(false);
        }

        @Override // app.api.ResponseListener
        public void onSuccess(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<CatalogContent> list= (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
        }
    };

    public ResponseListener<List<ContentItem>> moreLikeCallback= new ResponseListener(){

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            Objects.toString(requestParams);
            DetailPresenter.this.moreLikeLoader= null;
            // The flag keeps tryLoadSync from retrying the similar-titles request until the flags
            // are reset.
            DetailPresenter.this.moreLikeFailed= true;
            DetailPresenter.this.refreshState(false);
        }

        @Override // app.api.ResponseListener
        public boolean accept(boolean found) {
            return !DetailPresenter.this.needsRefresh;
        }

        @Override // app.api.ResponseListener
        public void onResult(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<ContentItem> list = (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
            DetailPresenter.this.moreLikeLoader= null;
            DetailPresenter.this.refreshState(false);
        }

        @Override // app.api.ResponseListener
        public void onSuccess(Object response, boolean found, BaseApiRequest.RequestParams requestParams) {
            List<ContentItem> list= (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
        }
    };

    public ResponseListener<List<WatchProgress>> seriesCallback= new ResponseListener(){

        public void onSuccess(Object response, boolean isCached, BaseApiRequest.RequestParams requestParams) {
            List<WatchProgress> list= (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
        }

        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            Objects.toString(requestParams);
            DetailPresenter.this.seriesLoader = null;
            DetailPresenter.this.seriesFailed = true;
            // A network error goes to requestAuth and skips any state change. Otherwise, a special
            // refresh in progress is marked as needed again; in any other state refreshState runs.
            if (ErrorDescriber.isNetworkError(volleyError)) {
                DetailPresenter.this.requestAuth();
            } else if (DetailPresenter.this.state.getValue() == DetailPresenter.this.state.specialRefreshOngoing) {
                DetailPresenter.this.state.transition(null, DetailPresenter.this.state.specialRefreshNeeded, false);
            } else {
                DetailPresenter.this.refreshState(false);
            }
        }

        public boolean accept(boolean isCached) {
            return !DetailPresenter.this.needsRefresh;
        }

        public void onResult(Object response, boolean isCached, BaseApiRequest.RequestParams requestParams) {
            List<WatchProgress> list= (List)response;
            Objects.toString(requestParams);
            Objects.toString(list);
            // The type is read from the request's own content, not from this.item. Only the two
            // series types deactivate historyMiv in UserCache.
            ContentType contentType= ((UserHistoryRequest.HistoryParams)requestParams).content.contentType;
            if (contentType == ContentType.SeriesSeasoned || contentType == ContentType.Series) {
                UserCache.getInstance().historyMiv.setActive(false);
            }
            DetailPresenter.this.seriesLoader= null;
            // Mirrors the error path: during specialRefreshOngoing the result re-arms
            // specialRefreshNeeded rather than calling refreshState.
            if (DetailPresenter.this.state.getValue() == DetailPresenter.this.state.specialRefreshOngoing) {
                DetailPresenter.this.state.transition(null, DetailPresenter.this.state.specialRefreshNeeded, false);
            } else {
                DetailPresenter.this.refreshState(false);
            }
        }
    };


    /**
     * Returns true for a non-trackable type. Otherwise it returns true only when the series cache
     * is valid for maxAgeMs milliseconds. Callers pass 600000 ms (10 minutes) and load history only when
     * this returns false.
     */
    public final boolean isStale(CatalogContent content, long maxAgeMs) {
        if (content != null) {
            ContentType contentType = content.contentType;
            if (contentType != null && !contentType.trackable) {
                return true;
            }
        }
        return content.getSeries() != null && content.getSeries().isCacheValid(maxAgeMs);
    }

    /**
     * With untracked true, the items are fetched untracked and distributed on arrival. With untracked false, a
     * tracked request goes through itemsCallback. Returns true when a request starts. Only
     * categories with no items for the item's type are queried, so with none left, nothing is
     * sent.
     */
    public final boolean loadItems(boolean untracked) {
        // A recorded failure or an in-flight tracked request skips straight to the final return.
        // There, a tracked call with a request running returns true, and an untracked call returns
        // false.
        if (!this.itemsFailed && this.itemsLoader == null) {
            final List<MediaGroup> stuntCategories = this.item.getStuntCategories();
            if (!stuntCategories.isEmpty()) {
                ContentRequest.QueryParams queryParams= new ContentRequest.QueryParams();
                ContentType contentType = this.item.contentType;
                for (MediaGroup mediaGroup : stuntCategories) {
                    // Only groups lacking items for the item's content type are queried. A group
                    // that already has them adds nothing.
                    if (mediaGroup.hasNoItems(contentType)) {
                        queryParams.addParam(ContentRequest.QueryKey.categoryKey, mediaGroup, false);
                    }
                }
                // No category key means every group was already filled, so the includes entries
                // are never added and no request is made.
                if (queryParams.hasParam(ContentRequest.QueryKey.categoryKey)) {
                    queryParams.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.Category, false);
                    queryParams.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.StuntCategory, false);
                    queryParams.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.ID, false);
                    Objects.toString(this.item);
                    queryParams.toString();
                    if (untracked) {
                        // The untracked request is not kept in itemsLoader. So onCleared does not
                        // cancel it, its failures do not set itemsFailed, and its results go into
                        // the captured stuntCategories list.
                        ContentRequest.parseContentsWithCallback(queryParams, this.tag+"-Category", AppUtils.appContext, new ContentRequest.ContentListCallback() {
                            @Override
                            public void onList(List<CatalogContent> list) {
                                MediaGroup.distributeItems(list, stuntCategories);
                            }
                        });
                    } else {
                        // Storing the tracked request lets onCleared cancel it and lets
                        // tryLoadSync treat it as running.
                        this.itemsLoader= new ContentRequest(AppUtils.appContext, this.itemsCallback, queryParams);
                        RequestManager.instance.add(this.itemsLoader);
                    }
                    return true;
                }
                Objects.toString(this.item);
                return false;
            }
            Objects.toString(this.item);
            return false;
        }
        Objects.toString(this.itemsLoader);
        Objects.toString(this.item);
        return !untracked && !this.itemsFailed;
    }

    @Override
    public void onCleared() {
        // Set first so that any response arriving during or after teardown is rejected by the
        // callbacks' accept.
        this.needsRefresh= true;
        UserCache.getInstance().observeAll(this.observer);
        ContentLoaders.instance.thinTopLoader.removeObserver(this.observer);
        ContentLoaders.instance.moviesBlockLoader.removeObserver(this.observer);
        ContentLoaders.instance.userRecommendationLoader.removeObserver(this.observer);
        // Only requests still held in their fields are cancelled; a finished callback has already
        // set its field to null.
        if (this.detailLoader != null) {
            this.detailLoader.cancel();
        }
        if (this.itemsLoader != null) {
            this.itemsLoader.cancel();
        }
        if (this.seriesLoader != null) {
            this.seriesLoader.cancel();
        }
        if (this.moreLikeLoader != null) {
            this.moreLikeLoader.cancel();
        }
    }

    @Override
    public Boolean checkReloadNeeded() {
        // While a detail or history request is in flight, no reload is reported.
        if (this.detailLoader == null && this.seriesLoader == null) {
            // When the item and its top content (or a missing topId) are timed out, a reload is
            // reported only if the user is authenticated and the history condition used by
            // tryLoadSync holds. Otherwise any idle presenter reports TRUE.
            if (this.item.isTimedOut()) {
                if (this.item.topId == null || (this.item.getTopContent() != null && this.item.getTopContent().isTimedOut())) {
                    if (AuthManager.getInstance().isAuthenticated() && (!isStale(this.item, 600000L) || (this.item.getTopContent() != null && !isStale(this.item.getTopContent(), 600000L)))) {
                        return Boolean.TRUE;
                    }
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * With refresh true, the observer is registered with the shared loaders for this content type and
     * true is returned. With refresh false, this returns whether any work is still outstanding. On
     * false, the failure flags and pendingItems are reset.
     */
    @Override
    public boolean tryLoadSync(boolean refresh, boolean user) {
        boolean outstanding;
        if (refresh) {
            // The extra queue observer is dropped before reloading, so only observer remains
            // attached.
            if (this.itemObserver != null) {
                UserCache.getInstance().queue.removeObserver(this.itemObserver);
                this.itemObserver= null;
            }
            UserCache.getInstance().userInfo.load(this.observer, null, false);
            ContentLoaders.instance.thinTopLoader.load(this.observer, null, false);
            UserCache.getInstance().continueWatching.load(this.observer, null, false);
            // Shared loaders are chosen by type: the queue for movies and series, the movie block
            // for movies only, and recommendations for series off TV. The pending checks below
            // follow the same choices.
            if (this.item.contentType == ContentType.Movie || this.item.contentType == ContentType.SeriesSeasoned || this.item.contentType == ContentType.Series) {
                UserCache.getInstance().queue.load(this.observer, null, false);
            }
            if (this.item.contentType == ContentType.Movie) {
                ContentLoaders.instance.moviesBlockLoader.load(this.observer, null, false);
            }
            if ((this.item.contentType == ContentType.SeriesSeasoned || this.item.contentType == ContentType.Series) && !AppUtils.isTv) {
                ContentLoaders.instance.userRecommendationLoader.load(this.observer, null, false);
            }
            // loaders already loaded answer at once, while the page is still starting (their answer is dropped): check them now
            return tryLoadSync(false, user);
        } else {
            // Each flag ORs its loader's "still loading and not failed" with the previous flag. So
            // one loader still loading, or a user action (user), makes outstanding true and defers this item's own loads.
            boolean userInfoWaiting = (!isPending(UserCache.getInstance().userInfo) && UserCache.getInstance().userInfo.isPending()) || user;
            boolean topWaiting = (!isPending(ContentLoaders.instance.thinTopLoader) && ContentLoaders.instance.thinTopLoader.isPending()) || userInfoWaiting;
            boolean listsWaiting = (!isPending(UserCache.getInstance().continueWatching) && UserCache.getInstance().continueWatching.isPending()) || topWaiting;
            // For movies the list flag is rebuilt to include the movie block, keeping any earlier
            // waiting state.
            if (this.item.contentType == ContentType.Movie) {
                if ((!isPending(ContentLoaders.instance.moviesBlockLoader) && ContentLoaders.instance.moviesBlockLoader.isPending()) || listsWaiting) {
                    listsWaiting = true;
                } else {
                    listsWaiting = false;
                }
            }
            if ((this.item.contentType == ContentType.SeriesSeasoned || this.item.contentType == ContentType.Series) && !AppUtils.isTv) {
                outstanding = (!isPending(ContentLoaders.instance.userRecommendationLoader) && ContentLoaders.instance.userRecommendationLoader.isPending()) || listsWaiting;
            } else {
                outstanding = listsWaiting;
            }
            if (this.item.contentType == ContentType.Movie || this.item.contentType == ContentType.SeriesSeasoned || this.item.contentType == ContentType.Series) {
                // itemObserver is swapped for the presenter's observer only once outstanding is true.
                if (this.itemObserver == null) {
                    UserCache.getInstance().queue.addObserver(this.observer);
                } else if (outstanding) {
                    Objects.toString(UserCache.getInstance().queue);
                    UserCache.getInstance().queue.removeObserver(this.itemObserver);
                    UserCache.getInstance().queue.addObserver(this.observer);
                }
                // The queue's pending state is folded in only after its observer has been set up.
                outstanding = (!isPending(UserCache.getInstance().queue) && UserCache.getInstance().queue.isPending()) || outstanding;
            }
            // nothing is waiting on the shared loaders, so start the loads of this item's own data
            if (!outstanding) {
                boolean ownLoadsRunning;
                if (this.detailLoader == null) {
                    if (!this.seasonsFailed) {
                        // This is the same timed-out condition checkReloadNeeded uses. In that
                        // case no detail request is made and it does not count as running.
                        if (this.item.isTimedOut() && (this.item.topId == null || (this.item.getTopContent() != null && this.item.getTopContent().isTimedOut()))) {
                            ownLoadsRunning = false;
                        } else {
                            if (this.detailLoader != null) {
                                Objects.toString(this.item);
                                String topId = this.item.topId;
                                Objects.toString(this.detailLoader);
                                toString();
                            } else {
                                Objects.toString(this.item);
                                String topId = this.item.topId;
                                Objects.toString(this.detailLoader);
                                toString();
                                ContentRequest.QueryParams queryParams= ContentRequest.withDefaults(new ContentRequest.QueryParams());
                                ContentRequest.QueryKey queryKey= ContentRequest.QueryKey.idKey;
                                String topId1 = this.item.topId;
                                // The query uses the top content's id when one is set, otherwise
                                // the item's own id. For example, a null topId and id "42" query
                                // id 42. The id must parse as a long or parseLong throws.
                                if (topId1 == null) {
                                    topId1 = this.item.id;
                                }
                                queryParams.addParam(queryKey, Long.parseLong(topId1), false);
                                queryParams.addParam(ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.StuntCategory, false);
                                this.detailLoader= new ContentRequest(AppUtils.appContext, this.detailCallback, queryParams);
                                RequestManager.instance.enqueue(null, this.detailLoader);
                            }
                            ownLoadsRunning = true;
                        }
                    } else {
                        ownLoadsRunning = false;
                    }
                } else {
                    ownLoadsRunning = true;
                }
                if (this.itemsLoader == null) {
                    if (!this.itemsFailed) {
                        // loadItems is called first, so it still runs when ownLoadsRunning is already true.
                        ownLoadsRunning = loadItems(false) || ownLoadsRunning;
                    }
                } else {
                    ownLoadsRunning = true;
                }
                if (this.moreLikeLoader == null) {
                    RecommenderCarousel.CarouselType carouselType= RecommenderCarousel.CarouselType.MoreLike;
                    BaseModel baseModel= carouselType.getOrCreate(this.item, null);
                    // The similar-titles request starts only when not previously failed and when
                    // the MoreLike carousel model for this item reports it is not timed out.
                    if (!this.moreLikeFailed && !baseModel.isTimedOut()) {
                        if (this.moreLikeLoader != null) {
                            Objects.toString(this.item);
                            Objects.toString(this.moreLikeLoader);
                            toString();
                        } else {
                            Objects.toString(this.item);
                            Objects.toString(this.moreLikeLoader);
                            toString();
                            this.moreLikeLoader= new RecommenderRequest(AppUtils.appContext, this.moreLikeCallback, new RecommenderRequest.RecommenderKey(carouselType, this.item, null));
                            RequestManager.instance.enqueue(null, this.moreLikeLoader);
                        }
                        ownLoadsRunning = true;
                    }
                } else {
                    ownLoadsRunning = true;
                }
                // Starts true, so a history request already in flight, or one just started, keeps
                // outstanding true. The one exception is when the state is checkStaleData, no own
                // loads run and items exist. Then the state moves to specialRefreshOngoing and
                // this returns false.
                boolean anyRunning = true;
                if (this.seriesLoader == null) {
                    if (!this.seriesFailed && AuthManager.getInstance().isAuthenticated() && (!isStale(this.item, 600000L) || (this.item.getTopContent() != null && !isStale(this.item.getTopContent(), 600000L)))) {
                        if (this.seriesLoader != null) {
                            Objects.toString(this.item);
                            String topId1 = this.item.topId;
                            Objects.toString(this.detailLoader);
                            toString();
                        }
                        Objects.toString(this.item);
                        String topId = this.item.topId;
                        Objects.toString(this.detailLoader);
                        toString();
                        // The history request targets this.item; seriesCallback later reads the
                        // content back from these params.
                        this.seriesLoader= new UserHistoryRequest(AppUtils.appContext, this.seriesCallback, new UserHistoryRequest.HistoryParams(null, this.item, false, 2));
                        RequestManager.instance.enqueue(null, this.seriesLoader);
                        if (this.state.getValue() == this.state.checkStaleData && !ownLoadsRunning && !hasNoItems()) {
                            this.state.setState(null, this.state.specialRefreshOngoing);
                            anyRunning = false;
                        }
                    } else {
                        // When no history load is needed, only the other own requests decide the
                        // result.
                        anyRunning = ownLoadsRunning;
                    }
                }
                Objects.toString(this.detailLoader);
                Objects.toString(this.itemsLoader);
                Objects.toString(this.moreLikeLoader);
                Objects.toString(this.seriesLoader);
                outstanding = anyRunning;
            }
            // Resetting the flags lets the next cycle retry requests that previously failed.
            if (!outstanding) {
                this.moreLikeFailed= false;
                this.seriesFailed= false;
                this.seasonsFailed= false;
                this.itemsFailed= false;
                this.pendingItems.clear();
            }
            return outstanding;
        }
    }
}
