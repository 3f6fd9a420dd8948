/*
 * Bridges the app's billing service interface to the Amazon in-app purchasing service, turning its
 * asynchronous listener callbacks into the app's callback types. launchPurchaseFlow registers this
 * object as the purchasing listener and asks for user data under a five-second timeout, so it has
 * to run before the other requests, whose answers arrive through the same listener. Purchases and
 * subscription changes report back to purchaseCallback. Restores collect receipts across pages in
 * restoredReceipts before reporting to restoreCallback. userData, filled by a successful user data
 * response, is passed to each purchase object built here.
 */
package app.billing.amazon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.tagmanager.BillingResult;

import billing.BillingService;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ModifySubscriptionResponse;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProrationMode;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import app.subscription.SubscriptionViewModel.RefreshSubscriptionStep;
import app.subscription.SubscriptionViewModel.RetrieveSubscriptionStep;

import app.billing.BillingPurchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AmazonBillingClient implements BillingService, PurchasingListener {

    public final Handler handler;
    /**
     * Null until a successful user data response; getStoreName and the purchase objects read it.
     */
    public UserData userData;
    public FlowCallback listener;

    /**
     * Non-null only while a restore is running; queryPurchases treats null as no restore in
     * progress.
     */
    public ArrayList<Receipt> restoredReceipts;
    public List<String> skuFilter = null;
    public BillingListener restoreCallback;
    public AcknowledgeCallback purchaseCallback;

    /**
     * A null response is how onUserDataResponse tells a timeout from a real answer; the handler
     * runs it on the main thread.
     */
    public final Runnable timeoutTask = () -> onUserDataResponse(null);

    public AmazonBillingClient() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void init(ConsumeCallback callback, BillingPurchase purchase) {
        // The receipt is marked fulfilled with the store before success (code 0) is reported; the
        // callback must be a RefreshSubscriptionStep or the cast throws.
        PurchasingService.notifyFulfillment(purchase.getReceiptId(), FulfillmentResult.FULFILLED);
        BillingResult result = new BillingResult(0, (String) null);
        ((RefreshSubscriptionStep) callback).onConsumed(result, purchase);
    }

    @Override
    public void queryProducts(ProductsCallback callback, List<String> skus) {

    }

    @Override
    public String getStoreName() {
        // Throws while userData is still null, that is before user data has arrived.
        return userData.getMarketplace();
    }

    @Override
    public void queryPurchases(BillingListener callback, List<String> skuFilter) {
        Objects.toString(callback);
        Objects.toString(skuFilter);
        // A second call while a restore runs is refused with -2001 rather than mixing two result
        // sets.
        if (restoredReceipts == null) {
            this.restoreCallback = callback;
            this.restoredReceipts = new ArrayList<>(4);
            this.skuFilter = skuFilter;
            // reset true asks for purchase updates from the start rather than since the last
            // request; later pages are fetched in onPurchaseUpdatesResponse.
            PurchasingService.getPurchaseUpdates(true); // reset = true
        } else {
            BillingResult result = new BillingResult(-2001, "Concurrent access not supported", null);
            ((RetrieveSubscriptionStep) callback).onQueryResult(result, null);
        }
    }

    @Override
    public void disconnect() {
        // The listener field is left set, so a pending user data answer still reaches it.
        this.restoreCallback = null;
        this.purchaseCallback = null;
    }

    @Override
    public boolean consume(PurchaseCallback callback) {
        return false;
    }

    @Override
    public void launchPurchaseFlow(FlowCallback callback, Activity activity) {
        // Stored before the request so that the answer, or the timeout, finds it.
        this.listener = callback;
        PurchasingService.registerListener(AppUtils.appContext, this);
        Objects.toString(listener);
        PurchasingService.getUserData();
        // If no answer comes within 5000 ms, timeoutTask reports a -2001 timeout; a real answer
        // removes the task first.
        handler.postDelayed(timeoutTask, 5000L);
    }

    @Override
    public void startSubscription(
            Activity activity,
            AcknowledgeCallback callback,
            final String skuSubs,
            final String skuUpgrade,
            final String sku,
            boolean replaceSkuProrationMode) {
        Objects.toString(activity);
        Objects.toString(listener);
        // Set before either request because the answer comes back later through onPurchaseResponse
        // or onModifySubscriptionResponse.
        this.purchaseCallback = callback;
        // A plan change only when both the current and upgrade SKUs are given; with
        // replaceSkuProrationMode true the switch to sku is DEFERRED, otherwise IMMEDIATE.
        if (skuUpgrade != null && skuSubs != null) {
            final ProrationMode prorationMode = replaceSkuProrationMode
                    ? ProrationMode.DEFERRED
                    : ProrationMode.IMMEDIATE
                    ;
            PurchasingService.modifySubscription(sku, prorationMode);
        } else {
            PurchasingService.purchase(sku);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Objects.toString(userDataResponse);
        BillingResult result = null;
        if (userDataResponse == null) {
            result = new BillingResult(-2001, "getUserData() timeout");
        } else {
            // Cancels the pending timeout so it cannot report a second result.
            handler.removeCallbacks(timeoutTask);
            switch (userDataResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    // Stored even when the answer comes after the timeout, so later calls get user
                    // data although the listener was told of a timeout.
                    userData = userDataResponse.getUserData();
                    result = BillingService.SUCCESS;
                    break;
                case FAILED:
                    result = new BillingResult(-2001, "getUserData() failed");
                    break;
                case NOT_SUPPORTED:
                    result = new BillingResult(-2002, "getUserData() not supported");
                    break;
            }
        }
        // a response arriving after the timeout finds the listener already notified
        if (this.listener != null) {
            // Every outcome, success included, goes through onError; success arrives as
            // BillingService.SUCCESS.
            this.listener.onError(result);
        }
        this.listener = null;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Objects.toString(response);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        BillingPurchase purchase = null;
        BillingResult result;
        switch (requestStatus) {
            case SUCCESSFUL:
                Receipt receipt = response.getReceipt();
                result = BillingService.SUCCESS;
                // Wraps the new receipt with the current user data; the failure cases leave
                // purchase null.
                purchase = AmazonPurchase.create(receipt, userData);

                Objects.toString(result);
                purchase.toString();
                Objects.toString(receipt);
                break;
            case FAILED:
                result = new BillingResult(-2001,
                        AppUtils.appContext.getResources().getString(R.string.your_subscription_was_not_created));
                break;
            case NOT_SUPPORTED:
                result = new BillingResult(-2002,
                        AppUtils.appContext.getResources().getString(R.string.purchase_not_supported));
                break;
            default:
                result = new BillingResult(-2001, AppUtils.appContext.getResources()
                        .getString(R.string.unexpected_error_message, requestStatus));
                break;
        }
        Objects.toString(result);
        Objects.toString(purchase);
        purchaseCallback.onAcknowledged(result, purchase);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Objects.toString(response);
        BillingResult result = null;
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                List<Receipt> receipts = response.getReceipts();
                Objects.toString(receipts);
                Objects.toString(skuFilter);
                result = BillingService.SUCCESS;
                // With no filter no receipts are kept, so the restore ends with a purchase that
                // has no receipt.
                if (skuFilter != null) {
                    // Term SKU matches are added before plain SKU matches, so they come first in
                    // the search below; a receipt matching on both is added twice.
                    for (Receipt receipt : receipts) {
                        if (skuFilter.contains(receipt.getTermSku())) {
                            this.restoredReceipts.add(receipt);
                        }
                    }
                    for (Receipt receipt : receipts) {
                        if (skuFilter.contains(receipt.getSku())) {
                            this.restoredReceipts.add(receipt);
                        }
                    }
                }
                break;
            case FAILED:
                result = new BillingResult(-2001, "onPurchaseUpdatesResponse() failed");
                break;
            case NOT_SUPPORTED:
                result = new BillingResult(-2002, "onPurchaseUpdatesResponse() not supported");
                break;
        }

        // Receipts from earlier pages stay in restoredReceipts, but the reported result is that of
        // the last page only.
        if (!response.hasMore()) {
            // first receipt that is not canceled, otherwise the last one
            Receipt activeReceipt = null;
            // For [canceled A, active B, active C] this picks B; for [canceled A, canceled B] it
            // ends on B; for an empty list it stays null.
            Iterator<Receipt> iterator = this.restoredReceipts.iterator();
            while (iterator.hasNext()) {
                activeReceipt = iterator.next();
                if (!activeReceipt.isCanceled()) {
                    break;
                }
            }

            Objects.toString(result);
            Objects.toString(restoredReceipts);
            Objects.toString(activeReceipt);
            Objects.toString(userData);

            // Cleared before the callback so that the callback may start a new queryPurchases
            // without being refused.
            this.restoredReceipts = null;
            ((RetrieveSubscriptionStep) this.restoreCallback)
                    .onQueryResult(result, AmazonPurchase.create(activeReceipt, userData));
        } else {
            // Fetches the next page, which arrives through this method again.
            PurchasingService.getPurchaseUpdates(false); // reset = false
        }
        Objects.toString(restoredReceipts);
    }

    @Override
    public void onModifySubscriptionResponse(ModifySubscriptionResponse response) {
        Objects.toString(response);
        final ModifySubscriptionResponse.RequestStatus requestStatus = response.getRequestStatus();
        AmazonPurchase purchase = null;
        BillingResult result;
        switch (requestStatus) {
            case SUCCESSFUL:
                // Only the first receipt of the response is used.
                Receipt receipt = (Receipt) response.getReceipts().get(0);
                result = BillingService.SUCCESS;
                purchase = AmazonPurchase.create(receipt, userData);
                break;
            case FAILED:
                result = new BillingResult(-2001,
                        AppUtils.appContext.getResources().getString(R.string.your_subscription_was_not_created));
                break;
            case NOT_SUPPORTED:
                result = new BillingResult(-2002,
                        AppUtils.appContext.getResources().getString(R.string.purchase_not_supported));
                break;
            default:
                result = new BillingResult(-2001,
                        AppUtils.appContext.getResources().getString(R.string.unexpected_error_message, requestStatus));
                break;
        }
        Objects.toString(result);
        Objects.toString(purchase);
        purchaseCallback.onAcknowledged(result, purchase);
    }
}
