package app.store;

import android.content.Context;
import android.text.TextUtils;

import app.norvefen.catalog.StoreProvider;

import java.util.Objects;

import org.json.JSONException;

/**
 * A subscription purchase made through an app store (Google Play or Amazon).
 */
public abstract class StorePurchase {

    /** The purchased product (SKU). */
    public abstract String getSku();

    /** The store the purchase was made in. */
    public abstract StoreProvider getStore();

    /** The store's identifier of the purchase (Google: purchase token; Amazon: receipt id). */
    public abstract String getReceiptId();

    public abstract boolean isActive();

    public abstract boolean isPending();

    public abstract boolean isTrialPeriod(boolean skipAutoRenewCheck);

    /** The receipt sent to the backend. */
    public abstract String toJson(Context context) throws JSONException;

    public String getDescription() {
        return "";
    }

    /** Only an active purchase counts as a valid one. */
    public boolean isValid() {
        return isActive();
    }

    public StoreProvider getProvider() {
        return getStore();
    }

    public StoreProvider getReceiptType() {
        return getStore();
    }

    public String getReceiptRaw(Context context) throws JSONException {
        return toJson(context);
    }

    public String getTransactionId() {
        return getReceiptId();
    }

    public String getPurchaseToken() {
        return getReceiptId();
    }

    /** Two purchases match when they come from the same store for the same SKU and receipt. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StorePurchase) || o.getClass() != getClass()) {
            return false;
        }
        StorePurchase other = (StorePurchase) o;
        return getStore() == other.getStore() && TextUtils.equals(getSku(), other.getSku())
                && TextUtils.equals(getReceiptId(), other.getReceiptId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStore(), getSku(), getReceiptId());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getStore() + ", sku: " + getSku() + getDescription() + "}";
    }
}
