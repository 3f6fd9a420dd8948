// Stand-in for Play Billing 5.0's getBuyIntentExtraParams call; the store stand-in (PlayStore) answers unpaid.
package client;

import android.os.Bundle;

import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;

import java.util.concurrent.Callable;

public class GetBuyIntentCall implements Callable<Bundle> {
    public final b_2 client;
    public final int apiVersion;
    public final String skuId;
    public final String skuType;
    public final d_2 flowParams;
    public final Bundle extraParams;

    public GetBuyIntentCall(b_2 client, int apiVersion, String skuId, String skuType, d_2 flowParams, Bundle extraParams) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.skuId = skuId;
        this.skuType = skuType;
        this.flowParams = flowParams;
        this.extraParams = extraParams;
    }

    @Override
    public Bundle call() {
        // Ignores apiVersion, flowParams and extraParams, which Play Billing passes on to the
        // store service.
        return PlayStore.buy(client.e, skuId, skuType);
    }
}
