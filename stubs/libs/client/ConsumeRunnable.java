// Stand-in for Play Billing 5.0's consume call; no store service is served, so the consume reports the billing service as unavailable.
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
        listener.notifyPurchaseFailure(ResponseCode.SERVICE_UNAVAILABLE);
        return null;
    }
}
