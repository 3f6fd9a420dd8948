/*
 * Declares what a store billing backend offers: readiness, connect and disconnect, product and
 * purchase queries, the purchase flow, consumption and subscription changes. Results are passed to
 * callback interfaces that all extend the empty Callback marker.
 */
package billing;

import android.app.Activity;

import app.tagmanager.BillingResult;

import java.util.List;
import java.util.Map;

import app.billing.BillingPurchase;
import app.store.PriorityInfo;

public interface BillingService {
  /**
   * Interface fields are implicitly static and final, so this one result with code 0 and message
   * OK is shared by every implementation.
   */
  BillingResult SUCCESS = new BillingResult(0, "OK");

  interface Callback {
  }

  interface ProductsCallback extends Callback {
    void onProductsLoaded(BillingResult billingResult, Map<String, PriorityInfo> products);
  }

  interface FlowCallback extends Callback {
    void onError(BillingResult billingResult);
  }

  /**
   * Carries a purchase outcome, with its info or error text, and a separate check outcome.
   */
  interface PurchaseCallback extends Callback {
    void onResult(boolean success, BillingPurchase info, String error);

    void onCheckResult(boolean success);
  }

  interface ConsumeCallback extends Callback {
    void onConsumed(BillingResult billingResult, BillingPurchase info);
  }

  interface AcknowledgeCallback extends Callback {
    void onAcknowledged(BillingResult billingResult, BillingPurchase info);
  }

  interface BillingListener extends Callback {
    void onQueryResult(BillingResult billingResult, BillingPurchase info);
  }

  boolean isReady();

  void init(ConsumeCallback consumeCallback, BillingPurchase purchase);

  void disconnect();

  void queryProducts(ProductsCallback callback, List<String> productIds);

  String getStoreName();

  void queryPurchases(BillingListener callback, List<String> productIds);

  void launchPurchaseFlow(FlowCallback callback, Activity activity);

  boolean consume(PurchaseCallback callback);

  void startSubscription(Activity activity, AcknowledgeCallback callback, String upgradeProductId, String oldToken, String productId, boolean prorate);
}
