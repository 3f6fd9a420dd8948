// Stand-in for Play Billing 5.0's PurchasesUpdatedListener; the library internals are not served.
package client;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesUpdated(ResultInfo result, List<Purchase> purchases);
}
