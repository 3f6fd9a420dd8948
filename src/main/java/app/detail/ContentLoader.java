/*
 * Decides whether a series detail page is still loading, and has no rows of its own. tryLoadSync
 * reports waiting in four cases: the user's queue or continue-watching list is pending, a detail
 * request is in flight, or, for a seasoned series, the thin season loader is pending. An expired
 * series that lacks any required field triggers one ContentRequest asking for every field in
 * detailFields. The list observer and the request listener both call refreshState(false) when an
 * answer arrives, so the page is rechecked through tryLoadSync. The request and needsRefresh2
 * fields carry state between these callbacks.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Collections;
import java.util.List;

import app.account.CatalogContent;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import app.config.ContentLoaders;
import app.config.ContentState;
import app.config.UserCache;
import app.content.ContentRequest;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;

/**
 * Loads missing details of a series and waits for the user's lists before the page counts as loaded.
 */
public class ContentLoader extends BaseViewModel {
    /**
     * Must be set before tryLoadSync or an error callback runs, because both dereference it.
     */
    public CatalogContent series = null;

    /**
     * Fields a loaded series must have. The same array drives the missing-field check and the
     * includes list of the reload request.
     */
    public CatalogContent.ContentField[] detailFields = new CatalogContent.ContentField[]{
            CatalogContent.ContentField.ID,
            CatalogContent.ContentField.Type,
            CatalogContent.ContentField.TopID,
            CatalogContent.ContentField.Description,
            CatalogContent.ContentField.Preview,
            CatalogContent.ContentField.Title,
            CatalogContent.ContentField.Genre,
            CatalogContent.ContentField.Rating,
            CatalogContent.ContentField.RatingRank,
            CatalogContent.ContentField.RatingSystem,
            CatalogContent.ContentField.ReleaseYear,
            CatalogContent.ContentField.ReleaseYearMin,
            CatalogContent.ContentField.ReleaseYearMax
    };

    /**
     * Non-null while a detail request is in flight. While it is set, tryLoadSync starts no new
     * request and keeps reporting that the page is waiting, until a callback clears it.
     */
    public ContentRequest request = null;

    /**
     * Set by the error callback to whether the series is no longer expired. While it is true,
     * tryLoadSync skips the missing-field check.
     */
    public boolean needsRefresh2 = false;

    public Observer<ContentState.Result> loadObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result state) {
            // Only final results of the list loads, success or failure, trigger a recheck.
            // Intermediate states are ignored.
            if (state.isSuccess() || state.isFailed()) {
                refreshState(false);
            }
        }
    };
    public ResponseListener<List<CatalogContent>> responseListener = new ResponseListener<List<CatalogContent>>() {
        @Override
        public void onSuccess(List<CatalogContent> contents, boolean back, BaseApiRequest.RequestParams requestParams) {
            // partial results are not used
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestParams) {
            // If the series is no longer expired, the page is rechecked. Otherwise the state is
            // transitioned directly instead.
            needsRefresh2 = !series.isExpired();
            request = null;
            if (needsRefresh2) {
                refreshState(false);
            } else {
                state.transition(null, state.populatePresentersNeeded, false);
            }
        }

        @Override
        public boolean accept(boolean back) {
            // Answers are taken only while the inherited needsRefresh flag is false. onCleared
            // sets that flag, so answers arriving after clearing are refused.
            return !needsRefresh;
        }

        @Override
        public void onResult(List<CatalogContent> contents, boolean back, BaseApiRequest.RequestParams requestParams) {
            // Clearing request first lets the recheck get past the in-flight test in tryLoadSync.
            request = null;
            refreshState(false);
        }
    };

    @Override
    public void onCleared() {
        needsRefresh = true;
        UserCache.getInstance().observeAll(loadObserver);
    }

    @Override
    public boolean tryLoadSync(boolean refresh, boolean user) {
        // This local shadows the inherited needsRefresh field, which this method does not change.
        // It starts true, meaning the page is still waiting.
        boolean needsRefresh = true;
        if (refresh) {
            // Both lists load with loadObserver, which rechecks the page when each load finishes.
            UserCache.getInstance().queue.load(loadObserver, null, false);
            UserCache.getInstance().continueWatching.load(loadObserver, null, false);
            // lists already loaded answer at once, while the page is still starting (their answer is dropped): check them now
            needsRefresh = tryLoadSync(false, user);
        } else {
            // The user flag counts like a pending list, so it alone keeps the page waiting.
            boolean userData = UserCache.getInstance().queue.isPending() || user;
            userData = UserCache.getInstance().continueWatching.isPending() || userData;
            // Details are checked only when no list is pending and no request is in flight.
            if (!userData && request == null) {
                needsRefresh = false;
                if (!needsRefresh2 && series.isExpired()) {
                    // series is outdated, reload it when a required field is missing
                    for (CatalogContent.ContentField field : detailFields) {
                        if (!series.hasAllFields(field)) {
                            // For downloadable content types, a missing TopID does not trigger a
                            // reload.
                            if (field == CatalogContent.ContentField.TopID && series.contentType.downloadable) {
                                // skip checking TopID
                                continue;
                            }
                            if (request == null) {
                                ContentRequest.QueryParams params = new ContentRequest.QueryParams();
                                // Long.parseLong throws NumberFormatException if the series id is
                                // not a decimal number.
                                params.addParam(ContentRequest.QueryKey.idKey, Long.parseLong(series.id), false);
                                // Every detail field is requested, not only the missing one, so
                                // one answer can fill every gap.
                                for (CatalogContent.ContentField f : detailFields) {
                                    params.addParam(ContentRequest.QueryKey.includesKey, f, false);
                                }

                                request = new ContentRequest(AppUtils.appContext, responseListener, params);
                                RequestManager.instance.add(request);
                            }
                            needsRefresh = true;
                            // One missing field is enough, so the remaining fields are not
                            // checked.
                            break;
                        }
                    }
                }
            }

            if (!needsRefresh && series.contentType == ContentType.SeriesSeasoned) {
                // this request updates episodes async, need to wait before detail page is considered "loaded"
                needsRefresh = ContentLoaders.instance.thinSeasonLoader.isPending();
            }
        }
        // Example: a seasoned series with both lists loaded, no request in flight and all fields
        // present returns the thin season loader's pending state.
        return needsRefresh;
    }

    @Override
    public boolean loadDataAsync(androidx.lifecycle.LifecycleOwner lifecycleOwner, boolean user) {
        // no data
        return false;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources r, boolean refresh) {
        // No rows are returned, because this model only gates loading.
        return Collections.emptyList();
    }
}
