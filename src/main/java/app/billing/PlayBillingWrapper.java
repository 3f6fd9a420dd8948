/*
 * Adapts a billing client to the app's BillingService interface. launchPurchaseFlow builds a new
 * client and binds the billing service; init, queryPurchases, startSubscription and queryProducts
 * report code 5 through their callbacks while billingClient is null. Each asynchronous operation
 * stores its callback in the shared listener field, sometimes with pendingPurchase or pendingSku.
 * notifyPurchaseFailure, notifyStartResult or onPurchasesUpdated later picks the callback by its
 * type and clears those fields. startSubscription first runs queryProducts for its one sku, then
 * builds flow parameters and an extras Bundle, fetches a buy intent and starts
 * ProxyBillingActivity with it.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;

import app.tagmanager.BillingResult;

import app.billing.BillingPurchase;
import app.store.PriorityInfo;

import client.BillingServiceConnection;
import client.BuyIntentCall;
import client.ConsumeParams;
import client.ConsumeRunnable;
import client.ErrorListener;
import client.GetBuyIntentCall;
import client.ProductParams;
import client.ProductsResponseListener;
import client.ProductsTimeoutRunnable;
import client.PurchaseReceiver;
import client.PurchasesListener;
import client.QueryProductsCall;
import client.ReceiverHolder;
import client.ResponseCode;
import client.ResultInfo;
import client.SetupListener;
import client.TimeoutRunnable;

import util.ProductIterator;
import util.ProductList;
import util.ProductListHelper;
import util.ProductLists;
import util.ResponseUtils;

import app.update.LocaleManager;

import billing.BillingService;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Wrapper around the BillingClient to ease interactions with it.
 */
public class PlayBillingWrapper implements BillingService, SetupListener, ErrorListener, PurchasesListener {

  /**
   * Set to 0 in the static block below, the response code that every method here treats as
   * success.
   */
  public static final int SUCCESS_CODE;

  /**
   * Null until launchPurchaseFlow creates a client, and set back to null by notifyStartResult on
   * any non-zero code. Each method casts it to b_2 to reach that client's members, and disconnect
   * leaves it set.
   */
  public com.android.billingclient.api.a_2 billingClient;
  /**
   * The one pending callback shared by every operation. Each call that starts asynchronous work
   * overwrites it, so only the latest operation can be notified, and each notify path sets it back
   * to null.
   */
  public Callback listener = null;

  /**
   * Set by startSubscription once product details arrive. onPurchasesUpdated reads it as the only
   * product id that an AcknowledgeCallback's purchases are filtered to, and clears it after each
   * update.
   */
  public String pendingSku = null;
  /**
   * The purchase that init is consuming. notifyPurchaseFailure hands it back to the
   * ConsumeCallback and then clears it.
   */
  public BillingPurchase pendingPurchase = null;

  static {
    SUCCESS_CODE = 0;
  }

  /**
   * Formats a billing result as "message[code]".
   */
  public static String formatResult(ResultInfo result) {
    // For example, debugMessage "Success" with code 0 gives "Success[0]".
    return result.debugMessage + "[" + result.responseCode + "]";
  }

  /**
   * Consumes the given purchase. With no client the callback gets code 5 at once. Otherwise the
   * callback and purchase are stored so notifyPurchaseFailure can reach them, and a
   * ConsumeRunnable is scheduled through the client's f with a 30000 ms timeout and a
   * TimeoutRunnable.
   */
  @Override
  public void init(ConsumeCallback consumeCallback, BillingPurchase purchase) {

    Objects.toString(purchase);
    Objects.toString(consumeCallback);
    Objects.toString(this.billingClient);

    if (null == this.billingClient) {
      BillingResult result = new BillingResult(5, PlayBillingWrapper.getResponseMessage(5));
      consumeCallback.onConsumed(result, purchase);
      return;
    }

    // Support for notify
    this.pendingPurchase = purchase;
    // These are stored before the checks below because every failure branch reports through
    // notifyPurchaseFailure, which reads only these two fields and not its caller's arguments.
    this.listener = consumeCallback;

    final String purchaseToken = purchase.getPurchaseToken();
    // Only a null token throws here. An empty but non-null token passes this check and is caught
    // by the isEmpty branch below, which reports EMPTY_PURCHASE_TOKEN.
    if (purchaseToken == null) {
      throw new IllegalArgumentException("Purchase token must be set");
    }

    ConsumeParams consumeParams = new ConsumeParams();
    consumeParams.purchaseToken = purchaseToken;
    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) this.billingClient;
    // Each failed precondition reports a fixed ResultInfo from ResponseCode and schedules nothing.
    // The checks run in order, so the first one that fails decides the reported code.
    if (!client.a()) {
      notifyPurchaseFailure(ResponseCode.SERVICE_DISCONNECTED);
    } else if (TextUtils.isEmpty(consumeParams.purchaseToken)) {
      int logLevel = ResponseUtils.logLevel;
      notifyPurchaseFailure(ResponseCode.EMPTY_PURCHASE_TOKEN);
    } else if (!client.k) {
      notifyPurchaseFailure(ResponseCode.CONSUME_UNSUPPORTED);
    } else if (client.f(new ConsumeRunnable(client, consumeParams, this),
        30000L,
        new TimeoutRunnable(this, 0),
        client.b()) == null) {
      // When f returns null, the ResultInfo returned by client.d() is reported as the failure.
      notifyPurchaseFailure(client.d());
    }
  }

  /**
   * Fetches "subs" purchases through an e_2 task and blocks up to 5000 ms for it. On code 0 it
   * passes BillingPurchase.fromPurchase of the first purchase that filterPurchases keeps for
   * skuList, or of null when none is kept.
   */
  @Override
  public void queryPurchases(final BillingListener listener, List<String> skuList) {

    final com.android.billingclient.api.a_2 billingClient = this.billingClient;
    if (null == billingClient) {
      listener.onQueryResult(new BillingResult(5, PlayBillingWrapper.getResponseMessage(5)),
          null /* purchase */);

      return;
    }

    // Retrieves the SUBS purchases from the underlying client.
    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) billingClient;
    com.android.billingclient.api.e_2.Result response;
    if (!client.a()) {
      response = new com.android.billingclient.api.e_2.Result(ResponseCode.SERVICE_DISCONNECTED, null);
    } else if (TextUtils.isEmpty("subs")) {
      int logLevel = ResponseUtils.logLevel;
      response = new com.android.billingclient.api.e_2.Result(ResponseCode.ITEM_UNAVAILABLE, null);
    } else {
      // The task runs through f with client.c and no timeout runnable. The get below waits the
      // same 5000 ms bound.
      Future future = client.f(new com.android.billingclient.api.e_2(client, "subs"), 5000L, null, client.c);
      try {
        // A timeout or a cancellation becomes TIMEOUT. Any other failure from get, such as an
        // interrupt or an exception thrown by the task, becomes INTERNAL_ERROR.
        response = (com.android.billingclient.api.e_2.Result) future.get(5000L, TimeUnit.MILLISECONDS);
      } catch (TimeoutException | CancellationException e) {
        response = new com.android.billingclient.api.e_2.Result(ResponseCode.TIMEOUT, null);
      } catch (Exception e) {
        response = new com.android.billingclient.api.e_2.Result(ResponseCode.INTERNAL_ERROR, null);
      }
    }

    if (null != response) {
      formatResult(response.b);
      int responseCode = response.b.responseCode;
      Objects.toString(response.a);
    }
    Objects.toString(skuList);

    ResultInfo queryResult = response.b;
    int responseCode = queryResult.responseCode;
    // A non-zero code is reported with its formatted message and a null purchase. Only code 0 goes
    // on to filter.
    if (responseCode != 0) {
      listener.onQueryResult(new BillingResult(responseCode, formatResult(queryResult)), null);
    } else {
      // Filter the purchases to those matching the requested products.
      final List<Purchase> purchases = filterPurchases(response.a, "retrieveSubscription",
          /*productID(s) to filter for*/skuList);

      final BillingResult result = new BillingResult(response.b.responseCode, formatResult(response.b));
      final BillingPurchase purchase = BillingPurchase.fromPurchase(!purchases.isEmpty() ? purchases.get(0) : null);

      listener.onQueryResult(result, purchase);
    }
  }

  /**
   * Tears down the client in order: it unregisters the receiver holder d, marks the service
   * connection disconnected under its lock, unbinds when f is also set, and shuts down executor s.
   * Any exception ends the teardown early. The finally block sets client.a to 3 whether or not the
   * teardown finished.
   */
  @Override
  public void disconnect() {

    Objects.toString(billingClient);
    final com.android.billingclient.api.a_2 billingClient = this.billingClient;
    if (null == billingClient) {
      return;
    }

    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) billingClient;
    Objects.requireNonNull(client);

    try {
      client.d.unregister();

      if (client.g != null) {
        BillingServiceConnection billingServiceConnection = client.g;
        // Both writes happen under the connection's own lock, so code that takes the same lock
        // sees wrapper cleared and disconnected set together.
        synchronized (billingServiceConnection.lock) {
          billingServiceConnection.wrapper = null;
          billingServiceConnection.disconnected = true;
        }
      }
      // Unbinding needs both the connection g and f. g is nulled only in this branch, while f is
      // nulled below in every case.
      if (client.g != null && client.f != null) {
        int logLevel = ResponseUtils.logLevel;
        client.e.unbindService(client.g);
        client.g = null;
      }
      client.f = null;
      ExecutorService executor = client.s;
      if (executor != null) {
        // shutdownNow interrupts running tasks and drops queued ones, and then the field is
        // nulled.
        executor.shutdownNow();
        client.s = null;
      }
    } catch (Exception e) {
      int logLevel = ResponseUtils.logLevel;
      return;
    } finally {
      // launchPurchaseFlow reports SERVICE_DISCONNECTED for a client whose a field is 3.
      client.a = 3;
    }
  }

  /**
   * Replaces any existing client with a new b_2 built on the activity, and starts its connection.
   * The FlowCallback hears back through notifyStartResult. This happens at once for the three
   * early states or when no bind starts. When bindService succeeds, the method returns without
   * notifying, and any later result depends on the BillingServiceConnection built with this
   * wrapper.
   */
  @Override
  public void launchPurchaseFlow(FlowCallback flowCallback, Activity activity) {
    Context context = activity;
    if (billingClient != null) {
      // The existing client is torn down before billingClient is overwritten below.
      disconnect();
    }

    this.listener = flowCallback;
    Context appContext = AppUtils.appContext;
    LocaleManager.instance.getLanguageTag(appContext);
    // A null activity falls back to the application context held by AppUtils.
    Context clientContext = activity == null ? appContext : context;

    com.android.billingclient.api.b_2 client = new com.android.billingclient.api.b_2(/*enablePendingPurchases*/true, clientContext, PlayBillingWrapper.this);
    this.billingClient = client;

    // A true a(), and the a field values 1 and 3, each end setup early with OK, CONNECTING or
    // SERVICE_DISCONNECTED. Only the remaining states go on to bind.
    if (client.a()) {
      int logLevel = ResponseUtils.logLevel;
      notifyStartResult(ResponseCode.OK);
    } else if (client.a == 1) {
      int logLevel = ResponseUtils.logLevel;
      notifyStartResult(ResponseCode.CONNECTING);
    } else if (client.a == 3) {
      int logLevel = ResponseUtils.logLevel;
      notifyStartResult(ResponseCode.SERVICE_DISCONNECTED);
    } else {
      // a is set to 1 before binding and returned to 0 below when no bind is started.
      client.a = 1;
      ReceiverHolder receiverHolder = client.d;
      PurchaseReceiver purchaseReceiver = (PurchaseReceiver) receiverHolder.receiver;
      Context receiverContext = (Context) receiverHolder.context;
      IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

      // The registered flag means the receiver is registered for the PURCHASES_UPDATED action at
      // most once.
      if (!purchaseReceiver.registered) {
        receiverContext.registerReceiver((PurchaseReceiver) purchaseReceiver.holder.receiver, intentFilter);
        purchaseReceiver.registered = true;
      }

      int logLevel = ResponseUtils.logLevel;
      client.g = new BillingServiceConnection(client, PlayBillingWrapper.this);

      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      serviceIntent.setPackage("com.android.vending");
      // Only the first matching service is used, and only if it belongs to com.android.vending and
      // has a class name. The explicit ComponentName limits the bind to that package.
      List<ResolveInfo> intentServices = client.e.getPackageManager().queryIntentServices(serviceIntent, 0 /*flags*/);
      if (intentServices != null && !intentServices.isEmpty()) {
        ServiceInfo serviceInfo = intentServices.get(0).serviceInfo;
        if (serviceInfo != null) {
          String packageName = serviceInfo.packageName;
          String className = serviceInfo.name;
          if ("com.android.vending".equals(packageName) && className != null) {
            ComponentName componentName = new ComponentName(packageName, className);
            Intent executeServiceIntent = new Intent(serviceIntent);
            executeServiceIntent.setComponent(componentName);
            // The library version string in client.b goes as an extra on the bind intent.
            executeServiceIntent.putExtra("playBillingLibraryVersion", client.b);
            // A successful bindService returns without notifying. Every other outcome falls
            // through to SERVICE_UNAVAILABLE.
            if (client.e.bindService(executeServiceIntent, client.g, Context.BIND_AUTO_CREATE)) {
              return;
            }
          }
        }
      }

      client.a = 0;
      // Because the code is non-zero, notifyStartResult also nulls billingClient, so later calls
      // see no client.
      notifyStartResult(ResponseCode.SERVICE_UNAVAILABLE);
    }
  }

  /**
   * Records the PurchaseCallback as the listener for a later onPurchasesUpdated and returns false.
   * With no client, the callback is first told false.
   */
  @Override
  public boolean consume(PurchaseCallback purchaseCallback) {
    Objects.toString(purchaseCallback);
    Objects.toString(this.billingClient);
    if (null == this.billingClient) {
      purchaseCallback.onCheckResult(false);
      return false;
    }

    this.listener = purchaseCallback;
    return false;
  }

  /**
   * Queries product details for sku alone and, inside that query's callback, launches the purchase
   * flow for it. Failures before the activity starts are passed to client.c. On success, listener
   * stays the AcknowledgeCallback and pendingSku stays set, for onPurchasesUpdated to match.
   */
  @Override
  public void startSubscription(final Activity activity, final AcknowledgeCallback acknowledgeCallback,
      String transactionId, final String oldSku, final String sku, final boolean upgrade) {

    Objects.toString(activity);
    Objects.toString(acknowledgeCallback);
    Objects.toString(this.billingClient);
    if (null == this.billingClient) {
      BillingResult result = new BillingResult(5, PlayBillingWrapper.getResponseMessage(5));
      acknowledgeCallback.onAcknowledged(result, null /* purchaseInfo */);
      return;
    }

    final ArrayList<String> productList = new ArrayList<>();
    productList.add(sku);
    // The AcknowledgeCallback becomes the pending callback before the query starts. The inner
    // callback sets it again together with pendingSku once details are found.
    this.listener = acknowledgeCallback;

    queryProducts(new ProductsCallback() {

      @Override
      public void onProductsLoaded(final BillingResult result, Map<String, PriorityInfo> productInfo) {

        int successCode = PlayBillingWrapper.SUCCESS_CODE;
        Objects.toString(result);
        Objects.toString(productInfo);
        // queryProducts fills its map with BillingSkuDetails keyed by sku id, so the lookup by sku
        // finds this product's details when they were returned.
        final BillingSkuDetails skuDetails =
            (null != productInfo) ? (BillingSkuDetails) productInfo.get(sku) : null;
        // Both a successful result and details for this exact sku are needed. A success without
        // them is reported as code 5 in the else branch below.
        if (result.isSuccess() && (null != skuDetails)) {

          PlayBillingWrapper.this.pendingSku = sku;
          PlayBillingWrapper.this.listener = acknowledgeCallback;

          SkuDetails details = skuDetails.skuDetails;
          ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
          skuDetailsList.add(details);

          String oldPurchaseToken;
          int prorationMode;
          if (!TextUtils.isEmpty(oldSku)) {
            oldPurchaseToken = oldSku;
            // Example: oldSku "a" with upgrade true gives old token "a" and proration mode 4, and
            // with upgrade false mode 1. An empty oldSku gives no token and mode 0.
            prorationMode = upgrade ? 4 : 1;

            // Either one of the two old purchase parameters is required
            if (TextUtils.isEmpty(oldPurchaseToken) && TextUtils.isEmpty(null)) {
              throw new IllegalArgumentException("Old SKU purchase token/id must be provided.");
            }
          } else {
            prorationMode = 0;
            oldPurchaseToken = null;
          }

          // The list built above holds one item, so of these checks only the null check can throw
          // for it. The type and package loops apply when more than one item is present.
          if (skuDetailsList.isEmpty()) {
            throw new IllegalArgumentException("Details of the products must be provided.");
          }
          if (skuDetailsList.contains(null)) {
            throw new IllegalArgumentException("SKU cannot be null.");
          }
          if (skuDetailsList.size() > 1) {
            SkuDetails firstDetails = skuDetailsList.get(0);
            String firstType = firstDetails.getType();
            int size = skuDetailsList.size();
            for (int index = 0; index < size; index++) {
              SkuDetails other = skuDetailsList.get(index);
              // An item of type play_pass_subs on either side of the comparison is exempt from the
              // same-type rule and from the same-package rule below.
              if (!firstType.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
                  && !firstType.equals(other.getType())) {
                throw new IllegalArgumentException("SKUs should have the same type.");
              }
            }
            String firstPackage = firstDetails.zzc();
            int packageCount = skuDetailsList.size();
            for (int index = 0; index < packageCount; index++) {
              SkuDetails other = skuDetailsList.get(index);
              if (!firstType.equals("play_pass_subs") && !other.getType().equals("play_pass_subs")
                  && !firstPackage.equals(other.zzc())) {
                throw new IllegalArgumentException("All SKUs must have the same package name.");
              }
            }
          }

          // Build up the flow parameters for this purchase.
          com.android.billingclient.api.d_2 flowParams = new com.android.billingclient.api.d_2();
          // flowParams.a is true whenever zzc() of the first details is non-empty. Any true value
          // among a, b, d, e and h makes the launch require client.j below.
          flowParams.a = !skuDetailsList.get(0).zzc().isEmpty();
          flowParams.b = null;
          flowParams.d = null;
          flowParams.c = oldPurchaseToken;
          flowParams.e = prorationMode;
          flowParams.g = new ArrayList<>(skuDetailsList);
          flowParams.h = false;
          ProductListHelper productListHelper = ProductList.helper;
          // f is ProductLists.DEFAULT. Whether it is empty decides both the
          // PRODUCT_DETAILS_UNSUPPORTED check and the choice of API version 17 below.
          flowParams.f = ProductLists.DEFAULT;

          // Launch the billing flow for this purchase.
          com.android.billingclient.api.b_2 client =
              (com.android.billingclient.api.b_2) PlayBillingWrapper.this.billingClient;
          // Each unmet capability below is passed to client.c as a ResponseCode and stops the
          // launch. The checks run in a fixed order, so the first one that fails is reported.
          if (!client.a()) {
            client.c(ResponseCode.SERVICE_DISCONNECTED);
          } else {
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.addAll(flowParams.g);
            ProductList productParams = flowParams.f;
            Iterator<SkuDetails> iterator = skuList.iterator();
            // primaryDetails is the first sku. It supplies the skuId and skuType sent with the buy
            // intent request, and its zzc() string is sent as skuPackageName.
            SkuDetails primaryDetails = iterator.hasNext() ? iterator.next() : null;
            ProductIterator productIterator = (ProductIterator) productParams.iterator();
            com.android.billingclient.api.c_2 primaryProduct = (com.android.billingclient.api.c_2) (productIterator.hasNext()
                ? productIterator.next() : null);
            Objects.requireNonNull(primaryDetails);
            String skuId = primaryDetails.getSku();
            String skuType = primaryDetails.getType();
            if (skuType.equals("subs") && !client.h) {
              int logLevel = ResponseUtils.logLevel;
              client.c(ResponseCode.SUBSCRIPTIONS_UNSUPPORTED);
            } else if ((flowParams.h || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a)
                && !client.j) {
              int logLevel = ResponseUtils.logLevel;
              client.c(ResponseCode.SUBSCRIPTION_UPDATE_UNSUPPORTED);
            } else if (skuList.size() > 1 && !client.o) {
              int logLevel = ResponseUtils.logLevel;
              client.c(ResponseCode.MULTI_ITEM_UNSUPPORTED);
            } else if (!productParams.isEmpty() && !client.p) {
              int logLevel = ResponseUtils.logLevel;
              client.c(ResponseCode.PRODUCT_DETAILS_UNSUPPORTED);
            } else {
              boolean alternativeBilling = client.r;
              if (alternativeBilling && !client.j) {
                int logLevel = ResponseUtils.logLevel;
                client.c(ResponseCode.ALTERNATIVE_BILLING_UNSUPPORTED);
              } else {
                Future future;
                // With client.j set, a full extras Bundle goes to GetBuyIntentCall. Otherwise
                // BuyIntentCall gets only the sku id and type.
                if (client.j) {
                  boolean v9Supported = client.k;
                  boolean pendingPurchasesEnabled = client.q;
                  String libraryVersion = client.b;
                  int logLevel = ResponseUtils.logLevel;
                  Bundle bundle = new Bundle();
                  bundle.putString("playBillingLibraryVersion", libraryVersion);
                  int mode = flowParams.e;
                  // Optional values are added only when set, so a proration mode of 0 or an empty
                  // account or profile id leaves that key out of the Bundle.
                  if (mode != 0) {
                    bundle.putInt("prorationMode", mode);
                  }
                  if (!TextUtils.isEmpty(flowParams.b)) {
                    bundle.putString("accountId", flowParams.b);
                  }
                  if (!TextUtils.isEmpty(flowParams.d)) {
                    bundle.putString("obfuscatedProfileId", flowParams.d);
                  }
                  if (flowParams.h) {
                    bundle.putBoolean("vr", true);
                  }
                  if (!TextUtils.isEmpty(null)) {
                    bundle.putStringArrayList("skusToReplace",
                        new ArrayList<>(Arrays.asList(new String[]{null})));
                  }
                  if (!TextUtils.isEmpty(flowParams.c)) {
                    bundle.putString("oldSkuPurchaseToken", flowParams.c);
                  }
                  if (!TextUtils.isEmpty(null)) {
                    bundle.putString("oldSkuPurchaseId", null);
                  }
                  if (!TextUtils.isEmpty(null)) {
                    bundle.putString("paymentsPurchaseParams", null);
                  }
                  // enablePendingPurchases is added only when both client.k and client.q are true.
                  if (v9Supported && pendingPurchasesEnabled) {
                    bundle.putBoolean("enablePendingPurchases", true);
                  }
                  if (alternativeBilling) {
                    bundle.putBoolean("enableAlternativeBilling", true);
                  }
                  List productParamsList;
                  if (!skuList.isEmpty()) {
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    ArrayList<String> serializedDocIds = new ArrayList<>();
                    boolean hasOfferIdToken = false;
                    boolean hasOfferId = false;
                    boolean hasOfferType = false;
                    boolean hasSerializedDocId = false;
                    // Each item's JSON is read for its tokens and offer fields, and offerIdToken
                    // falls back to offer_id_token when empty. The four offer lists keep one entry
                    // per sku, empty strings and zeros included, so their positions line up with
                    // the skus. Each list is added to the Bundle only when at least one of its
                    // entries is non-empty or non-zero.
                    for (SkuDetails item : skuList) {
                      if (!BillingSkuDetails.json(item).optString("skuDetailsToken").isEmpty()) {
                        skuDetailsTokens.add(BillingSkuDetails.json(item).optString("skuDetailsToken"));
                      }
                      String offerIdToken = BillingSkuDetails.json(item).optString("offerIdToken");
                      if (offerIdToken.isEmpty()) {
                        offerIdToken = BillingSkuDetails.json(item).optString("offer_id_token");
                      }
                      String offerId = BillingSkuDetails.json(item).optString("offer_id");
                      int offerType = BillingSkuDetails.json(item).optInt("offer_type");
                      String serializedDocId = BillingSkuDetails.json(item).optString("serializedDocid");
                      offerIdTokens.add(offerIdToken);
                      hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                      offerIds.add(offerId);
                      hasOfferId |= !TextUtils.isEmpty(offerId);
                      offerTypes.add(Integer.valueOf(offerType));
                      hasOfferType |= offerType != 0;
                      hasSerializedDocId |= !TextUtils.isEmpty(serializedDocId);
                      serializedDocIds.add(serializedDocId);
                    }
                    productParamsList = productParams;
                    if (!skuDetailsTokens.isEmpty()) {
                      bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (hasOfferIdToken) {
                      bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    if (hasOfferId) {
                      bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferType) {
                      bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    if (hasSerializedDocId) {
                      bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                    }
                    // Skus after the first go into additionalSkus and additionalSkuTypes at
                    // matching positions. The first sku is sent separately as skuId.
                    if (skuList.size() > 1) {
                      ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                      ArrayList<String> additionalSkuTypes = new ArrayList<>(skuList.size() - 1);
                      for (int index = 1; index < skuList.size(); index++) {
                        additionalSkus.add(skuList.get(index).getSku());
                        additionalSkuTypes.add(skuList.get(index).getType());
                      }
                      bundle.putStringArrayList("additionalSkus", additionalSkus);
                      bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                  } else {
                    productParamsList = productParams;
                    ArrayList<String> additionalSkus = new ArrayList<>(productParamsList.size() - 1);
                    ArrayList<String> additionalSkuTypes = new ArrayList<>(productParamsList.size() - 1);
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    if (productParamsList.size() > 0) {
                      com.android.billingclient.api.c_2 product = (com.android.billingclient.api.c_2) productParamsList.get(0);
                      throw null;
                    }
                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    if (!skuDetailsTokens.isEmpty()) {
                      bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (!additionalSkus.isEmpty()) {
                      bundle.putStringArrayList("additionalSkus", additionalSkus);
                      bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                  }
                  // A SKU_OFFER_ID_TOKEN_LIST key requires client.m. Without it, the launch stops
                  // with OFFER_TOKEN_UNSUPPORTED before any request is sent.
                  if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                    client.c(ResponseCode.OFFER_TOKEN_UNSUPPORTED);
                    return;
                  }
                  boolean hasPackageName;
                  // hasPackageName records whether skuPackageName was sent, and it feeds the API
                  // version choice below.
                  if (!TextUtils.isEmpty(primaryDetails.zzc())) {
                    bundle.putString("skuPackageName", primaryDetails.zzc());
                    hasPackageName = true;
                  } else {
                    if (primaryProduct != null) {
                      throw null;
                    }
                    hasPackageName = false;
                  }
                  if (!TextUtils.isEmpty(null)) {
                    bundle.putString("accountName", null);
                  }
                  // A PROXY_PACKAGE extra on the launching activity's intent is forwarded with
                  // that package's versionName. When the package manager cannot find the package,
                  // the version becomes "package not found".
                  Intent intent = activity.getIntent();
                  if (intent == null) {
                    int level = ResponseUtils.logLevel;
                  } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                    String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                    bundle.putString("proxyPackage", proxyPackage);
                    try {
                      bundle.putString("proxyPackageVersion",
                          client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                      bundle.putString("proxyPackageVersion", "package not found");
                    }
                  }
                  // Pick the buy intent API version from the supported features.
                  int apiVersion;
                  // Example: with client.p false, and client.n true plus a package name, the
                  // version is 15. With only client.k it is 9. With none of them it is 7 when
                  // flowParams.h is set and 6 otherwise, and h is false here.
                  if (client.p && !productParamsList.isEmpty()) {
                    apiVersion = 17;
                  } else if (client.n && hasPackageName) {
                    apiVersion = 15;
                  } else if (client.k) {
                    apiVersion = 9;
                  } else {
                    apiVersion = flowParams.h ? 7 : 6;
                  }
                  // Both calls run through f with a 5000 ms timeout and client.c. The get below
                  // waits the same 5000 ms.
                  future = client.f(new GetBuyIntentCall(client, apiVersion, skuId, skuType, flowParams, bundle), 5000L, null, client.c);
                } else {
                  future = client.f(new BuyIntentCall(client, skuId, skuType), 5000L, null, client.c);
                }
                try {
                  Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                  // The code and message are read from the returned Bundle with the tag
                  // BillingClient. A non-zero code is copied into a new ResultInfo and passed to
                  // client.c.
                  int responseCode = ResponseUtils.getResponseCode(buyIntentBundle, "BillingClient");
                  String debugMessage = ResponseUtils.getDebugMessage(buyIntentBundle, "BillingClient");
                  if (responseCode != 0) {
                    int logLevel = ResponseUtils.logLevel;
                    ResultInfo resultInfo = new ResultInfo();
                    resultInfo.responseCode = responseCode;
                    resultInfo.debugMessage = debugMessage;
                    client.c(resultInfo);
                    return;
                  }
                  // On success the BUY_INTENT PendingIntent is wrapped in an intent for
                  // ProxyBillingActivity, which the activity starts. Nothing is reported to
                  // acknowledgeCallback on this path.
                  Intent intent = new Intent(activity, ProxyBillingActivity.class);
                  intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                  activity.startActivity(intent);
                } catch (TimeoutException | CancellationException e) {
                  int logLevel = ResponseUtils.logLevel;
                  // Timeout or cancellation reports TIMEOUT. Any other exception inside the try,
                  // including one from the Bundle reads or startActivity, reports
                  // SERVICE_DISCONNECTED.
                  client.c(ResponseCode.TIMEOUT);
                  return;
                } catch (Exception e) {
                  int logLevel = ResponseUtils.logLevel;
                  client.c(ResponseCode.SERVICE_DISCONNECTED);
                  return;
                }
                ResultInfo launchResult = ResponseCode.OK;
              }
            }
          }
        } else {

          // A failed query passes its own result through. A success that lacks details for sku
          // becomes code 5 with its stock message.
          if (!result.isSuccess()) {
            acknowledgeCallback.onAcknowledged(result, null);
          } else {
            BillingResult billingResult = new BillingResult(5, PlayBillingWrapper.getResponseMessage(5));
            acknowledgeCallback.onAcknowledged(billingResult, null);
          }

          // Clear the async listeners
          PlayBillingWrapper.this.listener = null;
        }
      }
    }, productList);
  }

  /**
   * Looks up details for productIDs as "subs" items and gives the listener a map from sku id to
   * BillingSkuDetails. Without a client it reports code 5 and a null map. Otherwise the reply
   * arrives through productsResponseListener: directly on a failure, or from QueryProductsCall,
   * which is scheduled with a 30000 ms timeout and a ProductsTimeoutRunnable.
   */
  @Override
  public void queryProducts(final ProductsCallback queryProductsListener, final List<String> productIDs) {

    if (null == this.billingClient) {
      Objects.toString(productIDs);
      queryProductsListener.onProductsLoaded(new BillingResult(5, PlayBillingWrapper.getResponseMessage(5)),
          null /* productInfo */);

      return;
    }

    ArrayList<String> skuIds = new ArrayList<>(productIDs);
    com.android.billingclient.api.a_2 billingClient = this.billingClient;
    final ProductsResponseListener productsResponseListener = new ProductsResponseListener() {
      @Override
      public void onResponse(ResultInfo result, List<SkuDetails> details) {

        int successCode = PlayBillingWrapper.SUCCESS_CODE;
        Objects.toString(productIDs);
        formatResult(result);
        Objects.toString(details);

        final HashMap<String, PriorityInfo> productInfo = new HashMap<>();
        // Only code 0 fills the map. Any other code, including replies that pass a null details
        // list, leaves it empty.
        if (result.responseCode == 0) {
          for (SkuDetails item : details) {
            try {
              // The map is keyed by getSku(), the same value used as skuId when launching, so
              // startSubscription can look up its sku here. A later entry with the same key
              // replaces an earlier one.
              productInfo.put(item.getSku(), new BillingSkuDetails(item));
            } catch (JSONException ignored) {
              // A JSONException while wrapping one entry drops only that entry. The remaining
              // entries still go into the map.
              int skippedCode = PlayBillingWrapper.SUCCESS_CODE;
            }
          }
        }

        // From this listener the map is never null, though it may be empty. The code and formatted
        // message are taken from the same ResultInfo.
        queryProductsListener.onProductsLoaded(new BillingResult(result.responseCode, formatResult(result)), productInfo);
      }
    };

    com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) billingClient;
    if (!client.a()) {
      productsResponseListener.onResponse(ResponseCode.SERVICE_DISCONNECTED, null /* productDetailsList */);
    } else if (!TextUtils.isEmpty("subs")) {
      ArrayList<ProductParams> skuItems = new ArrayList<>();
      for (String sku : skuIds) {
        // An empty or null sku throws before anything is scheduled. Skus earlier in the list do
        // not change that.
        if (TextUtils.isEmpty(sku)) {
          throw new IllegalArgumentException("SKU must be set.");
        }
        skuItems.add(new ProductParams(sku));
      }
      if (client.f(new QueryProductsCall(client, "subs", skuItems, productsResponseListener),
          30000L,
          new ProductsTimeoutRunnable(productsResponseListener, 0),
          client.b()) == null) {
        // When f returns null, the ResultInfo returned by client.d() is reported with no details.
        productsResponseListener.onResponse(client.d(), null /* productDetailsList*/);
      }
    } else {
      int logLevel = ResponseUtils.logLevel;
      productsResponseListener.onResponse(ResponseCode.ITEM_UNAVAILABLE, null /* productDetailsList*/);
    }
  }

  /**
   * Builds a new list from purchases. A null input gives an empty list, never null, and a purchase
   * that matches neither rule below is left out. tag is accepted for the callers' labels.
   */
  public final List<Purchase> filterPurchases(List<Purchase> purchases, String tag, List<String> productIDs) {

    ArrayList<Purchase> results = new ArrayList<>();
    if (purchases == null) {
      return results;
    }

    purchases.toString();

    for (Purchase p : purchases) {

      Objects.toString(p);
      List<String> skus = p.getSkus();
      skus.toString();

      // A purchase is kept when the purchase state is 1 and every one of its skus is in productIDs (any, if
      // productIDs is null), or when the state is 2 and it is not acknowledged. For example, productIDs ["x"]
      // rejects a state-1 purchase with skus ["x","y"]. Input order is kept.
      if ((p.getPurchaseState() == 1) &&
          ((productIDs == null) || productIDs.containsAll(skus))) {

        results.add(p);
        continue;
      }
      // A state-2 purchase is kept whatever productIDs holds. For example, an unacknowledged
      // pending purchase of sku "z" passes a filter of ["x"].
      if (!p.isAcknowledged() && (p.getPurchaseState() == 2)) {

        results.add(p);
        continue;
      }

      p.toString();
      Objects.toString(productIDs);
    }

    if ((results.size() == 0) || (results.size() != 1)) {
      results.toString();
    }

    return results;
  }

  /**
   * Notify the pending consume callback with failure.
   */
  public void notifyPurchaseFailure(ResultInfo result) {

    formatResult(result);
    Objects.toString(this.listener);
    Objects.toString(this.pendingPurchase);
    Callback callback = this.listener;
    // Only a ConsumeCallback with a pending purchase is notified. Any other listener is dropped
    // without a call. The cast below expects init to have been given a BillingPurchase.
    if (callback instanceof ConsumeCallback) {
      // Before the callback runs, the stored purchase's autoRenewOverride is set to true.
      final BillingPurchase purchase = this.pendingPurchase;
      if (null != purchase) {
        ((BillingPurchase) purchase).autoRenewOverride = true;

        final ConsumeCallback consumeCallback = (ConsumeCallback) callback;
        // The result is copied as given, so the callback sees the ResponseCode's own code and
        // debug message, not formatResult's combined string.
        BillingResult billingResult = new BillingResult(result.responseCode, result.debugMessage);
        consumeCallback.onConsumed(billingResult, this.pendingPurchase);
      }
    }

    // Clear the async listeners
    this.listener = null;
    // Both fields are cleared even when no callback was notified, so a later failure finds nothing
    // to report.
    this.pendingPurchase = null;
  }

  /**
   * Notify the pending setup callback of the connection result.
   */
  public void notifyStartResult(ResultInfo result) {

    formatResult(result);
    int responseCode = result.responseCode;
    // Any non-zero code drops billingClient, so the other methods then behave as if no client
    // existed until launchPurchaseFlow runs again.
    if (responseCode != 0) {
      this.billingClient = null;
    }

    Callback callback = this.listener;
    // Only a FlowCallback is told, and always through onError, even when the code is 0, with the
    // message as formatResult builds it.
    if (callback instanceof FlowCallback) {
      BillingResult billingResult = new BillingResult(responseCode, formatResult(result));
      ((FlowCallback) callback).onError(billingResult);
    }

    // Clear the async listeners.
    this.listener = null;
  }

  /**
   * Invoked by the billing client when the purchases were updated.
   */
  @Override
  public void onPurchasesUpdated(ResultInfo result, List<Purchase> purchases) {

    formatResult(result);
    Objects.toString(this.listener);
    Objects.toString(purchases);

    Callback callback = this.listener;
    String productID;
    // An AcknowledgeCallback is served only when pendingSku is set. It gets the first purchase
    // that filterPurchases keeps for that single sku, with the result's raw code and message.
    if (callback instanceof AcknowledgeCallback && ((productID = this.pendingSku) != null)) {
      // Filter the purchase only for the specific product
      List<String> purchaseList = Collections.singletonList(productID);
      String tag = "onPurchasesUpdated-PurchaseSubscriptionListener ";
      List<Purchase> filteredPurchases = filterPurchases(purchases, tag, purchaseList);

      AcknowledgeCallback purchaseCallback = (AcknowledgeCallback) (this.listener);

      // Notify the caller with the first matching purchase.
      BillingResult billingResult = new BillingResult(result.responseCode, result.debugMessage);
      purchaseCallback.onAcknowledged(billingResult,
          BillingPurchase.fromPurchase(filteredPurchases.isEmpty() ? null : filteredPurchases.get(0)));

    } else if (callback instanceof PurchaseCallback) {

      // A PurchaseCallback gets the first purchase kept without a product filter. Success means
      // code 0, and it is passed the raw debug message.
      List<Purchase> filteredPurchases = filterPurchases(purchases, "onPurchasesUpdated-PlatformMessageListener ",
          /*productID(s) to filter for*/null);
      PurchaseCallback purchaseCallback = (PurchaseCallback) (this.listener);
      final boolean success = (result.responseCode == 0);
      purchaseCallback.onResult(success,
          BillingPurchase.fromPurchase(filteredPurchases.isEmpty() ? null : filteredPurchases.get(0)),
          result.debugMessage);
    }

    // Clear the async listeners.
    this.listener = null;
    // A listener of any other type is dropped without a call, yet listener and pendingSku are
    // still cleared. pendingPurchase is left as it was.
    this.pendingSku = null;
  }

  /**
   * Returns the description for the given billing response code.
   */
  public static String getResponseMessage(int code) {
    // Covers codes -3 to 8, and any other code returns null. Code 5 is the message that the
    // methods above send when no client exists.
    switch (code) {
      case -3:
        return "The request has reached the maximum timeout before Google Play responds.";
      case -2:
        return "Requested feature is not supported by Play Store on the current device.";
      case -1:
        return "Play Store service is not connected now - potentially transient state.\n"
            + "E.g. Play Store could have been updated in the background while your app was still running. "
            + "So feel free to introduce your retry policy for such use case. It should lead to a call to";
      case 0:
        return "Success";
      case 1:
        return "User pressed back or canceled a dialog";
      case 2:
        return "Network connection is down";
      case 3:
        return "Billing API version is not supported for the type requested";
      case 4:
        return "Requested product is not available for purchase";
      case 5: {
        return "Invalid arguments provided to the API. This error can also indicate that the application "
            + "was not correctly signed or properly set up for In-app Billing in Google Play, or does not "
            + "have the necessary permissions in its manifest";
      }
      case 6:
        return "Fatal error during the API action";
      case 7:
        return "Failure to purchase since item is already owned";
      case 8:
        return "Failure to consume since item is not owned";
    }
    return null;
  }

  @Override
  public String getStoreName() {
    return null;
  }

  /**
   * Returns true whether or not a client exists.
   */
  @Override
  public boolean isReady() {
    return true;
  }
}
