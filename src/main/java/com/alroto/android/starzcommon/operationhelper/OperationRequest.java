package com.alroto.android.starzcommon.operationhelper;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.account.CatalogContent;
import app.account.OrderedItem;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.config.ContentState;
import app.config.UserCache;
import errors.ErrorDescriber;

import user.UserWishListRequest;

import java.util.List;

/**
 * Adds content to, or removes it from, the user's list (the queue). It finishes only after the
 * queue has reloaded, so callers see the new list state when the operation reports success.
 */
public class OperationRequest extends OperationViewModel<UserWishListRequest, OperationRequest.RemoveParams> {

    public Observer<ContentState.Result> queueObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result result) {
            // A failed reload still ends in success: the list change itself went through.
            if (result.isLoaded() || result.isFailed()) {
                UserCache.getInstance().queue.removeObserver(this);
                state.setState(null, state.success);
            }
        }
    };

    @Override
    public void onCleared() {
        UserCache.getInstance().queue.removeObserver(queueObserver);
        super.onCleared();
    }

    public ResponseListener<List<OrderedItem>> callback = new ResponseListener<List<OrderedItem>>() {
        @Override
        public void onSuccess(List<OrderedItem> data, boolean isDelayed, BaseApiRequest.RequestParams requestDescription) {
            request = null;
            // The observer is added before the reload so it sees the status the reload produces.
            UserCache.getInstance().queue.addObserver(queueObserver);
            UserCache.getInstance().queue.reload();
        }

        @Override
        public void onResult(List<OrderedItem> data, boolean isCache, BaseApiRequest.RequestParams requestDescription) {
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams requestDescription) {
            request = null;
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
            return true;
        }
    };

    /**
     * add sends a Put, which takes exactly one content; otherwise the contents are deleted.
     */
    @Override
    public UserWishListRequest createRequest() {
        UserWishListRequest.WishListParams params = new UserWishListRequest.WishListParams(param.contents,
                param.add ? UserWishListRequest.WishListAction.Put : UserWishListRequest.WishListAction.Delete);
        UserWishListRequest request = new UserWishListRequest(AppUtils.appContext, callback, params);
        RequestManager.instance.enqueue(null, request);
        return request;
    }

    public static class RemoveParams {
        public final boolean add;
        public final List<CatalogContent> contents;

        public RemoveParams(boolean add, List<CatalogContent> contents) {
            this.add = add;
            this.contents = contents;
        }

        @Override
        public String toString() {
            return "OperationRequest{" +
                    "add?" + add +
                    "," + contents +
                    '}';
        }
    }
}
