// Stand-in for Play Billing 5.0's getBuyIntent call; no store service is served, so the answer is BILLING_UNAVAILABLE.
package client;

import android.os.Bundle;

import com.android.billingclient.api.b_2;

import java.util.concurrent.Callable;

public class BuyIntentCall implements Callable<Bundle> {
    public final b_2 client;
    public final String skuId;
    public final String skuType;

    public BuyIntentCall(b_2 client, String skuId, String skuType) {
        this.client = client;
        this.skuId = skuId;
        this.skuType = skuType;
    }

    @Override
    public Bundle call() {
        return unavailable();
    }

    public static Bundle unavailable() {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", ResponseCode.SERVICE_UNAVAILABLE.responseCode);
        bundle.putString("DEBUG_MESSAGE", ResponseCode.SERVICE_UNAVAILABLE.debugMessage);
        return bundle;
    }
}
