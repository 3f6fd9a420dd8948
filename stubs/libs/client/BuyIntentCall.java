// Stand-in for Play Billing 5.0's getBuyIntent call; the store stand-in (PlayStore) answers unpaid.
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
        return PlayStore.buy(client.e, skuId, skuType);
    }
}
