package app.billing;

import android.text.TextUtils;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import app.norvefen.catalog.SubscriptionPlan;
import app.store.PriorityInfo;

public class BillingSkuDetails extends PriorityInfo {
    public final SkuDetails skuDetails;
    public Integer introductoryPeriodMonths, subscriptionPeriodMonths, freeTrialPeriodMonths;
    public SubscriptionPlan introductoryPeriod, subscriptionPeriod;

    public BillingSkuDetails(SkuDetails skuDetails) throws JSONException {
        // The parent is built from skuDetails.a parsed as JSON. Text that is not valid JSON throws
        // JSONException here.
        super(new JSONObject(skuDetails.a));

        this.skuDetails = skuDetails;
        // Each SKU property is read once; the values are not kept
        skuDetails.f();
        skuDetails.g();
        skuDetails.a();
        skuDetails.b.optString("iconUrl");
        if (skuDetails.b.has("original_price")) {
            skuDetails.b.optString("original_price");
        } else {
            skuDetails.d();
        }
        skuDetails.d();
        skuDetails.b.optString("price_currency_code");
        skuDetails.b.optString("subscriptionPeriod");
        skuDetails.b.optString("freeTrialPeriod");
        skuDetails.b.optString("introductoryPrice");
        skuDetails.b.optString("introductoryPricePeriod");
        skuDetails.c();
        skuDetails.g();
        skuDetails.h();
        skuDetails.a();
        skuDetails.b();
        if (skuDetails.b.has("original_price_micros")) {
            skuDetails.b.optLong("original_price_micros");
        } else {
            skuDetails.e();
        }
        skuDetails.e();
    }

    @Override
    public String a() {
        return skuDetails.a();
    }

    @Override
    public Integer b() {
        // Cached after the first call. Whatever the freeTrialPeriod text holds, the value stored
        // is 0.
        if(freeTrialPeriodMonths != null)
            return freeTrialPeriodMonths;

        TextUtils.isEmpty(this.skuDetails.b.optString("freeTrialPeriod"));

        return freeTrialPeriodMonths = 0;
    }

    @Override
    public String c() {
        return skuDetails.f();
    }

    @Override
    public Integer d() {
        return skuDetails.c();
    }

    @Override
    public Float e() {
        // Converts micros to units, for example 4990000 becomes 4.99.
        return Float.valueOf(skuDetails.b())/1000000f;
    }

    @Override
    public String f() {
        return skuDetails.b.optString("introductoryPrice");
    }

    @Override
    public SubscriptionPlan g() {
        if(introductoryPeriod != null)
            return introductoryPeriod;

        // The plan is built from h() and cached on its own, so both stay fixed once read.
        return introductoryPeriod = SubscriptionPlan.fromDays(h());
    }

    @Override
    public Integer h() {
        if(introductoryPeriodMonths != null)
            return introductoryPeriodMonths;

        // Cached after the first call. The value stored is 0 for any period text.
        TextUtils.isEmpty(this.skuDetails.b.optString("introductoryPricePeriod"));

        return introductoryPeriodMonths = 0;
    }

    @Override
    public Float i() {
        // Same micros conversion as e(), for example 12990000 becomes 12.99.
        return Float.valueOf(skuDetails.e())/1000000f;
    }

    @Override
    public String j() {
        return skuDetails.b.optString("price_currency_code");
    }

    @Override
    public String k() {
        return skuDetails.d();
    }

    @Override
    public SubscriptionPlan l() {
        if(subscriptionPeriod != null)
            return subscriptionPeriod;

        return subscriptionPeriod = SubscriptionPlan.fromDays(m());
    }

    @Override
    public Integer m() {
        // Cached like h(). The value stored is 0 for any period text.
        if(subscriptionPeriodMonths != null)
            return subscriptionPeriodMonths;

        TextUtils.isEmpty(this.skuDetails.b.optString("subscriptionPeriod"));

        return subscriptionPeriodMonths = 0;
    }

    @Override
    public String n() {
        return skuDetails.g();
    }

    @Override
    public Boolean o() {
        // All three values are read again from skuDetails on every call, so nothing here is
        // cached.
        return (skuDetails.e() > skuDetails.b() && skuDetails.b() > 0 && skuDetails.c() > 0);
    }
}
