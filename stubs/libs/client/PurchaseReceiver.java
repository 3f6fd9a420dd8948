// Stand-in for Play Billing 5.0's PURCHASES_UPDATED broadcast receiver; no store is served, so broadcasts carry no purchase.
package client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver {
    public final ReceiverHolder holder;
    public boolean registered;

    public PurchaseReceiver(ReceiverHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        holder.listener.onPurchasesUpdated(ResponseCode.SERVICE_UNAVAILABLE, null);
    }
}
