/*
 * Tracks loading for the billing screen. It waits on the user info and account details caches,
 * then asks the SubscriptionViewModel in billingClient for the store SKU list. skuListRequested
 * links the calls: tryLoadSync with onClear and retryLoad set it, and tryLoadSync clears it once
 * it starts the SKU request. The screen has no rows of its own, since createItems returns an empty
 * list and loadDataAsync reports false. billingClient has to be assigned before retryLoad runs and
 * before tryLoadSync reaches the SKU request.
 */
package app.detail;

import android.app.Activity;
import android.content.res.Resources;

import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.List;

import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseViewModel;
import app.dialog.WidgetSpec;
import errors.ErrorDescriber;
import app.subscription.SubscriptionViewModel;

public class BillingFragment extends BaseViewModel {

    public SubscriptionViewModel billingClient;
    public boolean skuListRequested;

    /**
     * Only when the view model is idle and billingClient has no pending work does it set
     * skuListRequested and request a reload; the flag lets tryLoadSync start a fresh SKU request.
     */
    public void retryLoad() {
        isIdle();
        billingClient.hasPendingWork();

        if ((isIdle() && !billingClient.hasPendingWork())) {
            skuListRequested = true;
            requestReload(null);
        }
    }

    /**
     * Auth failures call requestAuth, other failures go to the error prompt state, and successes
     * call refreshState(false); results in any other state are ignored.
     */
    public androidx.lifecycle.Observer<ContentState.Result> billingObserver = new androidx.lifecycle.Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result result) {
            final ContentState.Result res = (ContentState.Result) result;
            VolleyError e = res.error;
            if (res.isFailed()) {
                if (ErrorDescriber.isAuthError(res.error)) {
                    requestAuth();
                } else {
                    state.transition(res.error, state.errorPromptNeeded, false);
                }
            } else if (res.isSuccess()) {
                refreshState(false);
            }
        }
    };

    @Override
    public void onCleared() {
        needsRefresh = true;

        UserCache.getInstance().observeAll(billingObserver);
    }

    @Override
    public boolean tryLoadSync(boolean onClear, boolean isRequested) {
        if (onClear) {
            this.skuListRequested = true;
            UserCache.getInstance().userInfo.load(billingObserver, null, false);
            UserCache.getInstance().accountDetails.load(billingObserver, null, false);
            // caches already loaded send no news, so the pending checks below follow
        }

        // True when isRequested is set or either cache is pending. Example: after onClear with
        // both caches already loaded and isRequested false, readyToRefresh is false and
        // skuListRequested is true, so the SKU request starts and true is returned; a later call
        // without onClear then returns false.
        boolean userInfoReady = UserCache.getInstance().userInfo.isPending() || isRequested;

        boolean accountDetailsReady = UserCache.getInstance().accountDetails.isPending() || userInfoReady;

        boolean readyToRefresh = accountDetailsReady;

        // once user data is settled, the store SKU list is requested and still counts as loading
        if (!readyToRefresh && skuListRequested) {
            billingClient.startOperation(SubscriptionViewModel.Operation.GET_SKU_LIST_STORE, null, null, false);
            skuListRequested = false;
            readyToRefresh = true;
        }

        return readyToRefresh;
    }

    @Override
    public List<WidgetSpec> createItems(Activity activity, Resources resources, boolean fresh) {
        // Collections.emptyList() is immutable, so callers cannot append rows to this result.
        List<WidgetSpec> newItems = Collections.emptyList();

        return newItems;
    }

    @Override
    public boolean loadDataAsync(androidx.lifecycle.LifecycleOwner lifecycleOwner, boolean isRefresh) {
        return false;
    }

}
