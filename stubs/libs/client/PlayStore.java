// Stand-in for the Play Store's in-app billing service that Play Billing's internals talk to: it lists its subscription products, holds no purchase and answers a purchase unpaid; only a test's own call (setPaid) makes it take payment.
package client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayStore {
    private PlayStore() {
    }

    /** The store's subscription products: id, title, price in micros, currency, billing period. */
    static final Object[][] PRODUCTS = {
            {"sku.monthly", "Monthly", 8_990_000L, "USD", "P1M"},
            {"sku.yearly", "Yearly", 74_990_000L, "USD", "P1Y"},
    };

    private static volatile boolean paid;
    private static final List<String> purchases = new ArrayList<>();
    /** The products whose buy flow was opened, in order. */
    public static final List<String> checkouts = new ArrayList<>();

    /** Test hook: whether the store's user can pay (false by default: every purchase ends unpaid). */
    public static void setPaid(boolean canPay) {
        paid = canPay;
    }

    /** The details of the requested products that the store sells. */
    static List<SkuDetails> details(String type, List<ProductParams> products) throws JSONException {
        final List<SkuDetails> out = new ArrayList<>();
        for (ProductParams p : products) {
            for (Object[] row : PRODUCTS) {
                if (row[0].equals(p.productId) && "subs".equals(type)) {
                    final JSONObject o = new JSONObject();
                    o.put("productId", row[0]).put("type", type).put("title", row[1]).put("description", row[1]);
                    o.put("price", String.format(java.util.Locale.US, "$%.2f", ((Long) row[2]) / 1e6));
                    o.put("price_amount_micros", row[2]).put("price_currency_code", row[3]).put("subscriptionPeriod", row[4]);
                    o.put("skuDetailsToken", "sdt-" + row[0]);
                    out.add(new SkuDetails(o.toString()));
                }
            }
        }
        return out;
    }

    /** The account's purchases of this type. */
    public static synchronized List<Purchase> purchases(String type) throws JSONException {
        final List<Purchase> out = new ArrayList<>();
        for (String json : purchases) {
            out.add(new Purchase(json, ""));
        }
        return out;
    }

    /**
     * The buy flow for one product: unpaid, it answers USER_CANCELED (no payment was made). Paid, the
     * purchase is recorded and announced with the PURCHASES_UPDATED broadcast, as the store does
     * once its payment sheet completes, and the answer is OK.
     */
    static Bundle buy(Context context, String skuId, String skuType) {
        final Bundle bundle = new Bundle();
        synchronized (PlayStore.class) {
            checkouts.add(skuId);
        }
        if (!paid) {
            bundle.putInt("RESPONSE_CODE", 1);
            bundle.putString("DEBUG_MESSAGE", "No payment was made.");
            return bundle;
        }
        final String json;
        try {
            json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.getPackageName())
                    .put("productId", skuId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", "pt-" + UUID.randomUUID()).put("autoRenewing", true).put("acknowledged", false).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (PlayStore.class) {
            purchases.add(json);
        }
        final Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(context.getPackageName());
        update.putExtra("RESPONSE_CODE", 0);
        update.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(json)));
        context.sendBroadcast(update);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putString("DEBUG_MESSAGE", "");
        // the store's payment sheet, which the proxy activity opens
        bundle.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending"), android.app.PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** Acknowledges the purchase with this token. */
    static synchronized boolean acknowledge(String token) throws JSONException {
        for (int i = 0; i < purchases.size(); i++) {
            final JSONObject o = new JSONObject(purchases.get(i));
            if (token != null && token.equals(o.optString("purchaseToken"))) {
                purchases.set(i, o.put("acknowledged", true).toString());
                return true;
            }
        }
        return false;
    }
}
