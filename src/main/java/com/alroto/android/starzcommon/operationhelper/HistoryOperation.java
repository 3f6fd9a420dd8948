/*
 * Sends a watch-history change for a list of catalog items and, once the server accepts it,
 * refreshes the cached continue-watching list before reporting success. createRequest picks a list
 * type from HistoryParam and enqueues a UserHistoryRequest, and the base class then publishes
 * inProgress. callback either maps a failure onto an auth or error state, or starts the
 * continue-watching refresh with loginObserver attached. loginObserver then ends the operation in
 * success whichever way that refresh turns out.
 */
package com.alroto.android.starzcommon.operationhelper;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.CatalogContent;
import app.account.WatchProgress;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.config.ContentState;
import app.config.UserCache;
import errors.ErrorDescriber;

import user.UserHistoryRequest;

import java.util.Collections;
import java.util.List;

public class HistoryOperation extends OperationViewModel<UserHistoryRequest, HistoryOperation.HistoryParam> {

    /**
     * A failed refresh and a successful one both end in success, because the history change was
     * already accepted before this observer was attached. A notification that is neither failed
     * nor successful leaves the state at inProgress.
     */
    public Observer<ContentState.Result> loginObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result status) {
            if (status.isFailed()) {
                UserCache.getInstance().observeAll(this);
                state.setState(null, state.success);
            } else if (status.isSuccess()) {
                UserCache.getInstance().observeAll(this);
                state.setState(null, state.success);
            }
        }
    };


    @Override
    public void onCleared() {
        // loginObserver is passed to observeAll before the base clean-up cancels any pending
        // request and resets the state.
        UserCache.getInstance().observeAll(loginObserver);
        super.onCleared();
    }

    public ResponseListener<List<WatchProgress>> callback = new ResponseListener<List<WatchProgress>>() {
        @Override
        public void onSuccess(List<WatchProgress> data, boolean isDelayed, BaseApiRequest.RequestParams requestDescription) {
            // With request null, a later completeRequest finds nothing to cancel.
            request = null;
            // For these list types, refresh continue watching and finish once it reports back
            switch (((UserHistoryRequest.HistoryParams) requestDescription).listType) {
                case 3:
                case 4:
                case 5:
                    // The observer is attached before invalidate and refresh, so it is in place
                    // when the refresh reports back. Until then the state stays inProgress.
                    UserCache.getInstance().continueWatching.addObserver(loginObserver);
                    UserCache.getInstance().continueWatching.invalidate();
                    UserCache.getInstance().continueWatching.refresh();
                    break;
            }
        }

        @Override
        public void onResult(List<WatchProgress> data, boolean isCache, BaseApiRequest.RequestParams requestDescription) {
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestDescription) {
            request = null;
            // Both auth errors go to final states, which OperationState.transition turns into an
            // auth flow of type 0 or 2. Any other error is kept on the state for the prompt.
            if (ErrorDescriber.isAuthChooseNeeded(error)) {
                state.setState(null, state.needAuthChoose);
            } else if (ErrorDescriber.isAuthLoginNeeded(error)) {
                state.setState(null, state.needAuthLogin);
            } else {
                state.setState(error, state.errorPrompt);
            }
        }

        @Override
        public boolean accept(boolean isCache) {
            // Cached and network results are both accepted.
            return true;
        }
    };

    @Override
    public UserHistoryRequest createRequest() {
        // The list type is 4 when items is empty, 5 when the items are to be hidden, and 3
        // otherwise. For example, HistoryParam() gives 4 and HistoryParam(true, [a]) gives 5.
        // These are the three types callback handles.
        UserHistoryRequest.HistoryParams params;
        if (param.items.isEmpty())
            params = new UserHistoryRequest.HistoryParams(null, null, false, 4);
        else {
            if (param.hide) {
                params = new UserHistoryRequest.HistoryParams(param.items, null, false, 5);
            } else {
                params = new UserHistoryRequest.HistoryParams(param.items, null, false, 3);
            }
        }
        UserHistoryRequest request = new UserHistoryRequest(AppUtils.appContext, callback, params);
        // Because a non-null request is returned, OperationState.setValue publishes inProgress.
        RequestManager.instance.enqueue(null, request);
        return request;
    }

    /**
     * hide only matters when items is non-empty. items must not be null, because createRequest
     * calls isEmpty on it.
     */
    public static class HistoryParam {
        public final boolean hide;
        public final List<CatalogContent> items;

        public HistoryParam(boolean hide, List<CatalogContent> items) {
            this.hide = hide;
            this.items = items;
        }

        public HistoryParam() {
            this.hide = false;
            this.items = Collections.emptyList();
        }

        @Override
        public String toString() {
            return "OperationHistory{" +
                    "hide?" + hide +
                    "," + items +
                    '}';
        }
    }
}
