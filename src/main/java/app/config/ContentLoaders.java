/*
 * Declares one ContentState loader per kind of remote content: genres, categories, three
 * recommender carousels, eight page-block layouts, two thin catalog lists, terms of service, FAQ
 * and privacy policy. Each anonymous subclass decides how its request is built, whether its result
 * is retained or persistent, and, for some, how getData rebuilds the list from shared static
 * stores. Most loaders offer two createRequest overloads: one that delivers the result to a
 * ResponseListener, and one that fills a Volley RequestFuture so a caller can block on the
 * response. setActive, setActiveBlocks, observe and unobserve apply one call to a fixed group of
 * these loaders. A concrete subclass supplies the refresh hooks, and homeRecommenderLoader calls
 * refreshHome after a network load.
 */
package app.config;

import android.text.format.DateUtils;

import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import java.util.Collections;
import java.util.List;

import app.account.RecommenderCarousel;
import app.account.ContentItem;
import app.account.CatalogContent;
import app.account.PageBlock;
import app.account.Questionnaire;
import app.api.BaseApiRequest.RequestParams;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import app.content.BlockRequest;
import app.content.CategoryRequest;
import app.content.FaqRequest;
import app.content.GenreRequest;
import app.content.PrivacyPolicyRequest;
import app.content.RecommenderRequest;
import app.content.TermsOfServiceRequest;
import app.download.BaseDownloadManager;
import models.DescribedItem;
import models.MediaGroup;
import app.content.PrivacyPolicy;
import reporting.ErrorReporter;
import com.android.volley.toolbox.RequestFuture;
import app.content.TermsOfService;

public abstract class ContentLoaders {

    /**
     * Genre list loader; it is not persistent and ignores params and prev. getData returns the
     * static DescribedItem.instances list itself, with no copy step of the kind categoryLoader
     * uses.
     */
    public final ContentState<List<DescribedItem>, GenreRequest> genreLoader
            = new ContentState<List<DescribedItem>, GenreRequest>("GenreList") {
        @Override
        public List<DescribedItem> getData() {
            return DescribedItem.instances;
        }
        @Override
        public ContentRequest createRequest(ResponseListener<List<DescribedItem>> responseListener, RequestParams params
                , ContentRequest<List<DescribedItem>> prev
        ) {
            return new GenreRequest(AppUtils.appContext, responseListener);
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

    };

    /**
     * Category loader; it is retained but not persistent, and getData takes its list from
     * MediaGroup.copyInstances rather than handing out the static store directly.
     */
    public final ContentState<List<MediaGroup>, CategoryRequest> categoryLoader
            = new ContentState<List<MediaGroup>, CategoryRequest>("CategoryList") {
        @Override
        public List<MediaGroup> getData() {
            return MediaGroup.copyInstances();
        }
        @Override
        public boolean isRetained() {
            return true;
        }
        @Override
        public boolean isPersistent() {
            return false;
        }
        @Override
        public ContentRequest createRequest(ResponseListener<List<MediaGroup>> responseListener, RequestParams params
                , ContentRequest<List<MediaGroup>> prev
        ) {
            return new CategoryRequest(AppUtils.appContext, responseListener);
        }

    };

    /**
     * Home carousel loader. After a failure, canLoad and canRefresh both return false, so no load
     * or refresh is allowed while isFailed() stays true. Only loads that come from the network
     * trigger refreshHome.
     */
    public final ContentState<List<ContentItem>, RecommenderRequest> homeRecommenderLoader
            = new ContentState<List<ContentItem>, RecommenderRequest>("Home-Recommender") {
        @Override
        public void onLoaded(Object data, Object result, RequestParams requestParams, boolean fromCache) {
            // A load served from cache skips refreshHome, so the home screen is refreshed only
            // when new network data arrives.
            if (!fromCache) {
                refreshHome();
            }
        }

        @Override
        public boolean canLoad() {
            // The failed check comes before the base checks, so the base class cannot allow a load
            // once this loader has failed.
            if (isFailed()) {
                return false;
            }
            return super.canLoad();
        }

        @Override
        public List<ContentItem> getData() {
            RecommenderCarousel.CarouselType type = RecommenderCarousel.CarouselType.Carousel;
            List<ContentItem> list;
            // When the Carousel type yields no carousel, the gap is sent to ErrorReporter together
            // with the failed flag, and an immutable empty list is returned, so callers get an
            // empty result instead of null.
            if (type.create() == null) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, "homeListRecommender.getData DEFAULT EMPTY LIST isFailed:" + isFailed() + " , data : " + type.create()));
                list = Collections.emptyList();
            } else {
                // create() is called again here rather than reused from the check above, so the
                // list comes from whatever that call returns at this moment.
                list = type.create().getItemsCopy();
            }
            return list;
        }

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<ContentItem>> responseListener, RequestParams params
                , ContentRequest<List<ContentItem>> prev
        ) {
            // Listener variant. The key names the Carousel type, with null for both the second and
            // the third arguments, so no order is passed, unlike screenSaverLoader.
            return new RecommenderRequest(AppUtils.appContext, responseListener,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Carousel, null, null));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            // RequestFuture variant with the same key, so blocking loads and listener loads ask
            // for the same carousel.
            return new RecommenderRequest(AppUtils.appContext, builder,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Carousel, null, null));
        }

        @Override
        public boolean canRefresh() {
            if (isFailed()) {
                return false;
            }
            return super.canRefresh();
        }

    };

    /**
     * Screen-saver carousel loader. It uses the same Carousel type as homeRecommenderLoader but
     * with order 20, and it has the same rule that blocks loads and refreshes after a failure. It
     * is not switched by setActive and not registered by observe.
     */
    public final ContentState<List<ContentItem>, RecommenderRequest> screenSaverLoader
            = new ContentState<List<ContentItem>, RecommenderRequest>("ScreenSaver-Recommender") {
        @Override
        public void onLoaded(Object data, Object result, RequestParams requestParams, boolean fromCache) {
            // no follow-up after loading
        }

        @Override
        public boolean canLoad() {
            if (isFailed()) {
                return false;
            }
            return super.canLoad();
        }

        @Override
        public List<ContentItem> getData() {
            RecommenderCarousel.CarouselType type = RecommenderCarousel.CarouselType.Carousel;
            // The same 20 is passed as the third RecommenderKey argument in both createRequest
            // overloads below, so getData reads the carousel for the order those requests ask for.
            Integer order = 20;
            List<ContentItem> list;
            // With order 20 the lookup works as in homeRecommenderLoader: a null result is
            // reported to ErrorReporter and replaced by an immutable empty list.
            if (type.createWithOrder(order) == null) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, "homeListRecommender.getData DEFAULT EMPTY LIST isFailed:" + isFailed() + " , data : " + type.createWithOrder(order)));
                list = Collections.emptyList();
            } else {
                list = type.createWithOrder(order).getItemsCopy();
            }
            return list;
        }

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<ContentItem>> responseListener, RequestParams params
                , ContentRequest<List<ContentItem>> prev
        ) {
            return new RecommenderRequest(AppUtils.appContext, responseListener,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Carousel, null, 20));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new RecommenderRequest(AppUtils.appContext, builder,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Carousel, null, 20));
        }

        @Override
        public boolean canRefresh() {
            if (isFailed()) {
                return false;
            }
            return super.canRefresh();
        }

    };

    /**
     * Personal recommendation loader. It has no failed-state rule and no onLoaded override, so
     * loading, refreshing and post-load behaviour all come from the ContentState base class.
     */
    public final ContentState<List<ContentItem>, RecommenderRequest> userRecommendationLoader
            = new ContentState<List<ContentItem>, RecommenderRequest>("User-Recommendation") {
        @Override
        public List<ContentItem> getData() {
            RecommenderCarousel.CarouselType type = RecommenderCarousel.CarouselType.Recommendation;
            List<ContentItem> list;
            if (type.create() == null) {
                // A missing Recommendation carousel is reported with this loader's tag and turns
                // into an immutable empty list rather than null.
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior(tag, "userRecommendation.getData DEFAULT EMPTY LIST isFailed:" + isFailed() + " , data : " + type.create()));
                list = Collections.emptyList();
            } else {
                list = type.create().getItemsCopy();
            }
            return list;
        }

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<ContentItem>> responseListener, RequestParams params
                , ContentRequest<List<ContentItem>> prev
        ) {
            return new RecommenderRequest(AppUtils.appContext, responseListener,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Recommendation, null, null));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new RecommenderRequest(AppUtils.appContext, builder,
                    new RecommenderRequest.RecommenderKey(RecommenderCarousel.CarouselType.Recommendation, null, null));
        }

    };


    /**
     * The page-block loaders from here on differ only in tag and in the page name passed to
     * BlockRequestParams.fromPage; each one is persistent, and every one except
     * playlistBlockLoader also overrides isRetained to true.
     */
    public final ContentState<List<PageBlock>, BlockRequest> featuredBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-featured") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            // Both overloads must use the same page name, or blocking loads and listener loads
            // would fetch different layouts.
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("featured"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("featured"));
        }

    };

    public final ContentState<List<PageBlock>, BlockRequest> seriesBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-series") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("series"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("series"));
        }


    };

    public final ContentState<List<PageBlock>, BlockRequest> moviesBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-movies") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("movies"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("movies"));
        }


    };

    public final ContentState<List<PageBlock>, BlockRequest> homeBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-home") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("home"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("home"));
        }


    };

    /**
     * Unlike the other block loaders, this one leaves isRetained to the base class default.
     */
    public final ContentState<List<PageBlock>, BlockRequest> playlistBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-playlist") {

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("playlist"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("playlist"));
        }


    };

    public final ContentState<List<PageBlock>, BlockRequest> browseBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-browse") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("browse"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("browse"));
        }


    };

    public final ContentState<List<PageBlock>, BlockRequest> searchBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-search") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("search"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("search"));
        }


    };

    /**
     * The page name here includes a space ("search results"), and it is passed to fromPage as
     * written.
     */
    public final ContentState<List<PageBlock>, BlockRequest> searchResultsBlockLoader
            = new ContentState<List<PageBlock>, BlockRequest>("Block-search results") {

        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<PageBlock>> responseListener, RequestParams params
                , ContentRequest<List<PageBlock>> prev
        ) {
            return new BlockRequest(AppUtils.appContext, responseListener, BlockRequest.BlockRequestParams.fromPage("search results"));
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder, RequestParams params) {
            return new BlockRequest(AppUtils.appContext, builder, BlockRequest.BlockRequestParams.fromPage("search results"));
        }


    };

    /**
     * Top-level catalog list for movies and series, requested with a reduced field set and kept
     * both retained and persistent.
     */
    public final ContentState<List<CatalogContent>, app.content.ContentRequest> thinTopLoader
            = new ContentState<List<CatalogContent>, app.content.ContentRequest>("Thin-Top") {

        // The cast assumes the loaded data is a List<CatalogContent>. The list is sorted with
        // popularityComparator after each load, from cache or network.
        @Override
        public void onLoaded(Object data, Object result, RequestParams requestParams, boolean fromCache) {
            List<CatalogContent> topItems = (List<CatalogContent>)data;
            final long start = System.currentTimeMillis();
            // sortSafely is given popularityComparator, so the list passed in as data is sorted
            // after every load.
            AppUtils.sortSafely(topItems, CatalogContent.popularityComparator);
            DateUtils.formatElapsedTime((System.currentTimeMillis() - start) / 1000);
        }
        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<CatalogContent>> responseListener, RequestParams params
                , ContentRequest<List<CatalogContent>> prev
        ) {
            app.content.ContentRequest.QueryParams p = new app.content.ContentRequest.QueryParams();
            app.content.ContentRequest.QueryParams original = app.content.ContentRequest.fullQuery;
            // Starts the include list from the fields that summaryQuery carries for includesKey;
            // the EndDate field below is added on top of that set.
            if (!p.hasParam(app.content.ContentRequest.QueryKey.includesKey)) {
                app.content.ContentRequest.QueryParams.copyParam(app.content.ContentRequest.summaryQuery,
                        app.content.ContentRequest.QueryKey.includesKey, p);
            }
            p.resetLang();
            // types
            p.addParam(app.content.ContentRequest.QueryKey.typeKey, ContentType.Movie, false);
            p.addParam(app.content.ContentRequest.QueryKey.typeKey, ContentType.Series, false);
            p.addParam(app.content.ContentRequest.QueryKey.typeKey, ContentType.SeriesSeasoned, false);
            // EndDate is only requested when a BaseDownloadManager instance exists.
            if (BaseDownloadManager.instance != null) {
                p.addParam(app.content.ContentRequest.QueryKey.includesKey, CatalogContent.ContentField.EndDate, false);
            }
            return new app.content.ContentRequest(AppUtils.appContext, responseListener, p);
        }
    };

    /**
     * Season list loader; it is retained but not persistent. It asks only for the ID, TopID, Type
     * and IsComingSoon fields of Season items, which keeps each response small.
     */
    public final ContentState<List<CatalogContent>, app.content.ContentRequest> thinSeasonLoader
            = new ContentState<List<CatalogContent>, app.content.ContentRequest>("Thin-Season") {
        @Override
        public boolean isRetained() {
            return true;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<CatalogContent>> responseListener, RequestParams params
                , ContentRequest<List<CatalogContent>> prev
        ) {
            app.content.ContentRequest.QueryParams original = app.content.ContentRequest.fullQuery;
            app.content.ContentRequest.QueryParams p = new app.content.ContentRequest.QueryParams();
            p.addParam(app.content.ContentRequest.QueryKey.includesKey,
                    CatalogContent.ContentField.ID, false);
            p.addParam(app.content.ContentRequest.QueryKey.includesKey,
                    CatalogContent.ContentField.TopID, false);
            p.addParam(app.content.ContentRequest.QueryKey.includesKey,
                    CatalogContent.ContentField.Type, false);
            p.addParam(app.content.ContentRequest.QueryKey.includesKey,
                    CatalogContent.ContentField.IsComingSoon, false);
            p.addParam(app.content.ContentRequest.QueryKey.typeKey, ContentType.Season, false);
            return new app.content.ContentRequest(AppUtils.appContext, responseListener, p);
        }

    };

    /**
     * Terms-of-service loader. It is persistent and keeps the base class default for retention,
     * and its request takes no parameters.
     */
    public final ContentState<TermsOfService, TermsOfServiceRequest> termsOfServiceLoader
            = new ContentState<TermsOfService, TermsOfServiceRequest>("TermsOfService") {

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<TermsOfService> responseListener, RequestParams params
                , ContentRequest<TermsOfService> prev
        ) {
            return new TermsOfServiceRequest(AppUtils.appContext, responseListener);
        }

    };

    /**
     * FAQ loader; it is set up the same way as the terms-of-service loader, with a persistent
     * result and a request that takes no parameters.
     */
    public final ContentState<List<Questionnaire>, FaqRequest> faqLoader
            = new ContentState<List<Questionnaire>, FaqRequest>("FAQ") {

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<Questionnaire>> responseListener, RequestParams params
                , ContentRequest<List<Questionnaire>> prev
        ) {
            return new FaqRequest(AppUtils.appContext, responseListener);
        }

    };

    /**
     * Privacy-policy loader; it is persistent, and it has no RequestFuture overload, so only
     * listener-based loading is defined here.
     */
    public final ContentState<PrivacyPolicy, PrivacyPolicyRequest> privacyPolicyLoader
            = new ContentState<PrivacyPolicy, PrivacyPolicyRequest>("PrivacyPolicy") {

        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public ContentRequest createRequest(ResponseListener<PrivacyPolicy> responseListener, RequestParams params
                , ContentRequest<PrivacyPolicy> prev
        ) {
            return new PrivacyPolicyRequest(AppUtils.appContext, responseListener);
        }

    };

    /**
     * Switches the genre, category, both thin lists, all block loaders, the home and user
     * recommenders, and the three text loaders; screenSaverLoader is not switched here.
     */
    public void setActive(boolean active) {
        genreLoader.setActive(active);
        categoryLoader.setActive(active);
        thinTopLoader.setActive(active);
        thinSeasonLoader.setActive(active);
        // Block loaders are switched through setActiveBlocks, so a caller can also toggle all
        // eight of them alone without touching the other loaders.
        setActiveBlocks(active);
        homeRecommenderLoader.setActive(active);
        userRecommendationLoader.setActive(active);
        termsOfServiceLoader.setActive(active);
        faqLoader.setActive(active);
        privacyPolicyLoader.setActive(active);
    }

    public void setActiveBlocks(boolean active) {
        homeBlockLoader.setActive(active);
        featuredBlockLoader.setActive(active);
        seriesBlockLoader.setActive(active);
        moviesBlockLoader.setActive(active);
        browseBlockLoader.setActive(active);
        searchBlockLoader.setActive(active);
        searchResultsBlockLoader.setActive(active);
        playlistBlockLoader.setActive(active);
    }

    /**
     * Registers one observer on the same 17 loaders that unobserve removes it from;
     * screenSaverLoader is not among them. Calling this twice with the same observer registers it
     * twice, unless ContentState's addObserver ignores duplicates.
     */
    public void observe(Observer<ContentState.Result> observer) {
        genreLoader.addObserver(observer);
        categoryLoader.addObserver(observer);
        thinTopLoader.addObserver(observer);
        thinSeasonLoader.addObserver(observer);
        featuredBlockLoader.addObserver(observer);
        moviesBlockLoader.addObserver(observer);
        seriesBlockLoader.addObserver(observer);
        homeBlockLoader.addObserver(observer);
        browseBlockLoader.addObserver(observer);
        searchBlockLoader.addObserver(observer);
        searchResultsBlockLoader.addObserver(observer);
        playlistBlockLoader.addObserver(observer);
        homeRecommenderLoader.addObserver(observer);
        userRecommendationLoader.addObserver(observer);
        termsOfServiceLoader.addObserver(observer);
        faqLoader.addObserver(observer);
        privacyPolicyLoader.addObserver(observer);
    }

    /**
     * Removes the observer from every loader that observe registers it on.
     */
    public void unobserve(Observer<ContentState.Result> observer) {
        genreLoader.removeObserver(observer);
        categoryLoader.removeObserver(observer);
        thinTopLoader.removeObserver(observer);
        thinSeasonLoader.removeObserver(observer);
        featuredBlockLoader.removeObserver(observer);
        moviesBlockLoader.removeObserver(observer);
        seriesBlockLoader.removeObserver(observer);
        homeBlockLoader.removeObserver(observer);
        browseBlockLoader.removeObserver(observer);
        searchBlockLoader.removeObserver(observer);
        searchResultsBlockLoader.removeObserver(observer);
        playlistBlockLoader.removeObserver(observer);
        homeRecommenderLoader.removeObserver(observer);
        userRecommendationLoader.removeObserver(observer);
        termsOfServiceLoader.removeObserver(observer);
        faqLoader.removeObserver(observer);
        privacyPolicyLoader.removeObserver(observer);
    }

    /**
     * Called by homeRecommenderLoader after each load that does not come from cache;
     * refreshScreenSaver and refreshContent are not called anywhere in this class.
     */
    public abstract void refreshHome();
    public abstract void refreshScreenSaver();
    public abstract void refreshContent();

    /**
     * A shared instance of a concrete subclass; this class declares the field but never assigns
     * it.
     */
    public static ContentLoaders instance;
}
