// Stand-in for Play Billing 5.0's PURCHASES_UPDATED broadcast receiver; it hands the purchases a broadcast carries to the listener.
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
        final java.util.List<com.android.billingclient.api.Purchase> purchases = new java.util.ArrayList<>();
        final java.util.ArrayList<String> list = intent.getStringArrayListExtra("INAPP_PURCHASE_DATA_LIST");
        try {
            for (String json : list == null ? new java.util.ArrayList<String>() : list) {
                // Each purchase gets an empty signature; Play Billing takes each from the
                // broadcast's INAPP_DATA_SIGNATURE_LIST.
                purchases.add(new com.android.billingclient.api.Purchase(json, ""));
            }
        } catch (org.json.JSONException e) {
            holder.listener.onPurchasesUpdated(ResponseCode.INTERNAL_ERROR, null);
            return;
        }
        holder.listener.onPurchasesUpdated(ResultInfo.of(intent.getIntExtra("RESPONSE_CODE", 6), intent.getStringExtra("DEBUG_MESSAGE")), purchases);
    }
}
