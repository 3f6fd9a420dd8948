// Stand-in for the Amazon Appstore SDK (IAP) 3.0.4+ API, modify-subscription included; the SDK at that version is not served. No Appstore is present, so nothing is ever purchased.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ModifySubscriptionResponse;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProrationMode;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Every request is answered NOT_SUPPORTED on the main thread, as on a device without the Appstore.
 */
public final class PurchasingService {
    public static final String SDK_VERSION = "3.0.4-standin";

    private static PurchasingListener listener;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        post(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        post(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null, null)));
        return id;
    }

    public static RequestId modifySubscription(String sku, ProrationMode prorationMode) {
        RequestId id = new RequestId();
        post(l -> l.onModifySubscriptionResponse(new ModifySubscriptionResponse(id, ModifySubscriptionResponse.RequestStatus.NOT_SUPPORTED, null, null)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        post(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, null, null, false)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        post(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.NOT_SUPPORTED)));
        return id;
    }

    /**
     * Does nothing in this stub; the SDK sends the fulfillment result for the receipt to the
     * Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private interface Answer {
        void to(PurchasingListener listener);
    }

    private static void post(Answer answer) {
        final PurchasingListener target = listener;
        if (target != null) {
            handler.post(() -> answer.to(target));
        }
    }
}
