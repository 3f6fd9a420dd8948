// Stand-in for Play Billing 5.0's consume call; the store stand-in (PlayStore) acknowledges a purchase it holds.
package client;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public class ConsumeRunnable implements Callable<Object> {
    public final b_2 client;
    public final ConsumeParams params;
    public final ErrorListener listener;

    public ConsumeRunnable(b_2 client, ConsumeParams params, ErrorListener listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Object call() {
        boolean known;
        try {
            // The purchase stays owned, only marked acknowledged; consuming on Google Play ends
            // ownership.
            known = PlayStore.acknowledge(params.purchaseToken);
        } catch (org.json.JSONException e) {
            known = false;
        }
        listener.notifyPurchaseFailure(known ? ResponseCode.OK : ResponseCode.ITEM_NOT_OWNED);
        return null;
    }
}
