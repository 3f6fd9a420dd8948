/*
 * Adapts a store SkuDetails to the PriorityInfo contract: the raw product JSON feeds the parent,
 * and each single-letter getter answers from SkuDetails accessors or from a freshly parsed copy of
 * that JSON. Prices come back both as display text and as micros divided by a million. The period
 * getters cache their result in public fields on the first call, so later calls return the stored
 * value.
 */
package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import app.norvefen.catalog.SubscriptionPlan;
import app.store.PriorityInfo;

public class BillingSkuDetails extends PriorityInfo {
    public final SkuDetails skuDetails;
    /**
     * Caches filled by b, h and m; null means not yet computed, and once set they are returned
     * unchanged, so assigning one from outside replaces what the getter reports.
     */
    public Integer introductoryPeriodMonths, subscriptionPeriodMonths, freeTrialPeriodMonths;
    /**
     * Caches for g and l, each built from the matching month count on its first call.
     */
    public SubscriptionPlan introductoryPeriod, subscriptionPeriod;

    public BillingSkuDetails(SkuDetails skuDetails) throws JSONException {
        // The parent is built from skuDetails.getOriginalJson() parsed as JSON. Text that is not valid JSON throws
        // JSONException here.
        super(new JSONObject(skuDetails.getOriginalJson()));

        this.skuDetails = skuDetails;
        // Each SKU property is read once; the values are not kept
        skuDetails.getSku();
        skuDetails.getTitle();
        skuDetails.getDescription();
        // json(skuDetails) parses the original JSON again on every call, so each read works on its
        // own new object; a missing key yields an empty string from optString.
        json(skuDetails).optString("iconUrl");
        if (json(skuDetails).has("original_price")) {
            json(skuDetails).optString("original_price");
        } else {
            skuDetails.getPrice();
        }
        skuDetails.getPrice();
        json(skuDetails).optString("price_currency_code");
        json(skuDetails).optString("subscriptionPeriod");
        json(skuDetails).optString("freeTrialPeriod");
        json(skuDetails).optString("introductoryPrice");
        json(skuDetails).optString("introductoryPricePeriod");
        skuDetails.getIntroductoryPriceCycles();
        skuDetails.getTitle();
        skuDetails.getType();
        skuDetails.getDescription();
        skuDetails.getIntroductoryPriceAmountMicros();
        if (json(skuDetails).has("original_price_micros")) {
            json(skuDetails).optLong("original_price_micros");
        } else {
            skuDetails.getPriceAmountMicros();
        }
        skuDetails.getPriceAmountMicros();
    }

    @Override
    public String a() {
        return skuDetails.getDescription();
    }

    @Override
    public Integer b() {
        if(freeTrialPeriodMonths != null)
            return freeTrialPeriodMonths;

        // The emptiness test's result is dropped, so the count becomes 0 whatever the
        // freeTrialPeriod text holds, and stays 0 on later calls.
        TextUtils.isEmpty(this.json(skuDetails).optString("freeTrialPeriod"));

        return freeTrialPeriodMonths = 0;
    }

    @Override
    public String c() {
        return skuDetails.getSku();
    }

    @Override
    public Integer d() {
        return skuDetails.getIntroductoryPriceCycles();
    }

    @Override
    public Float e() {
        // Converts micros to currency units: 4990000 micros gives 4.99f, subject to float
        // precision.
        return Float.valueOf(skuDetails.getIntroductoryPriceAmountMicros())/1000000f;
    }

    @Override
    public String f() {
        return json(skuDetails).optString("introductoryPrice");
    }

    @Override
    public SubscriptionPlan g() {
        if(introductoryPeriod != null)
            return introductoryPeriod;

        // Built from h(), which gives 0 unless the public field was set beforehand, so the cached
        // plan is normally SubscriptionPlan.fromDays(0).
        return introductoryPeriod = SubscriptionPlan.fromDays(h());
    }

    @Override
    public Integer h() {
        if(introductoryPeriodMonths != null)
            return introductoryPeriodMonths;

        // As in b(), the period text is not parsed, and the count is fixed at 0.
        TextUtils.isEmpty(this.json(skuDetails).optString("introductoryPricePeriod"));

        return introductoryPeriodMonths = 0;
    }

    @Override
    public Float i() {
        // Same micros scaling as e(): 9990000 micros gives 9.99f.
        return Float.valueOf(skuDetails.getPriceAmountMicros())/1000000f;
    }

    @Override
    public String j() {
        return json(skuDetails).optString("price_currency_code");
    }

    @Override
    public String k() {
        return skuDetails.getPrice();
    }

    @Override
    public SubscriptionPlan l() {
        if(subscriptionPeriod != null)
            return subscriptionPeriod;

        return subscriptionPeriod = SubscriptionPlan.fromDays(m());
    }

    @Override
    public Integer m() {
        if(subscriptionPeriodMonths != null)
            return subscriptionPeriodMonths;

        // The period text is not parsed; the count is fixed at 0, which l() then turns into its
        // plan.
        TextUtils.isEmpty(this.json(skuDetails).optString("subscriptionPeriod"));

        return subscriptionPeriodMonths = 0;
    }

    @Override
    public String n() {
        return skuDetails.getTitle();
    }

    @Override
    public Boolean o() {
        // True only when the introductory price is positive, below the regular price and runs at
        // least one cycle; for example, price 9990000 with intro 4990000 for 3 cycles gives true,
        // while an intro of 0 gives false.
        return (skuDetails.getPriceAmountMicros() > skuDetails.getIntroductoryPriceAmountMicros() && skuDetails.getIntroductoryPriceAmountMicros() > 0 && skuDetails.getIntroductoryPriceCycles() > 0);
    }

    /**
     * The product JSON of the store's SKU details.
     */
    public static JSONObject json(SkuDetails skuDetails) {
        try {
            // Invalid JSON gives an empty object instead of an exception, so callers read empty
            // strings and zero defaults; the constructor parses without this guard and does throw.
            return new JSONObject(skuDetails.getOriginalJson());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
