/*
 * Wraps an Amazon receipt, which may be absent, together with the user data, as the app's common
 * purchase type. AmazonBillingClient builds it through create, which picks the receipt-less
 * constructor for a null receipt. The getters then answer null or false instead of reading the
 * missing receipt.
 */
package app.billing.amazon;

import android.content.Context;

import app.analytics.AnalyticsHelper;
import app.norvefen.catalog.StoreProvider;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

import app.billing.BillingPurchase;

public class AmazonPurchase extends BillingPurchase {

    public final UserData userData;
    public final Receipt receipt;

    public static AmazonPurchase create(Receipt receipt, UserData userData) {
        if (receipt == null) {
            return new AmazonPurchase(userData);
        } else {
            return new AmazonPurchase(receipt, userData);
        }
    }

    public AmazonPurchase(Receipt receipt, UserData userData) {
        this.userData = userData;
        this.receipt = receipt;
    }

    public AmazonPurchase(UserData userData) {
        this.userData = userData;
        this.receipt = null;
    }

    @Override
    public String toJson(Context c) throws JSONException {
        JSONObject o = new JSONObject();
        // With no receipt the id is null, and org.json's put then leaves the key out.
        o.put("receiptId", getReceiptId());
        o.put("userId", userData.getUserId());
        return o.toString();
    }

    @Override
    public StoreProvider getStore() {
        return StoreProvider.Amazon;
    }

    @Override
    public String getSku() {
        // Prefers the term SKU unless it is null or the text "null" in any case, then falls back
        // to the plain SKU; a term SKU of "NULL" yields the plain SKU.
        return this.receipt != null ? (this.receipt.getTermSku() != null && !"null".equalsIgnoreCase(this.receipt.getTermSku()) ? this.receipt.getTermSku() : this.receipt.getSku()) : null;
    }

    @Override
    public String getDescription() {
        return ", user: " + userData.getUserId();
    }

    @Override
    public boolean isActive() {
        return this.receipt != null && !this.receipt.isCanceled();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AmazonPurchase
                && super.equals(o)
                && AnalyticsHelper.areEqual(userData.getUserId(), ((AmazonPurchase)o).userData.getUserId());
    }

    @Override
    public String getReceiptId() {
        return this.receipt != null ? this.receipt.getReceiptId() : null;
    }

    @Override
    public boolean isPending() {
        return false;
    }

}
