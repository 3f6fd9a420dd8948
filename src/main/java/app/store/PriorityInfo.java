package app.store;

import app.norvefen.catalog.SubscriptionPlan;

import org.json.JSONObject;

/**
 * Store price information of one subscription product, built from the store's product JSON.
 * Subclasses (one per store) read the values from the store's own product details.
 */
public abstract class PriorityInfo {

    public final JSONObject json;

    public PriorityInfo(JSONObject json) {
        this.json = json;
    }

    /** Product description. */
    public abstract String a();

    /** Free trial length in months. */
    public abstract Integer b();

    /** Product id (SKU). */
    public abstract String c();

    /** Number of introductory price cycles. */
    public abstract Integer d();

    /** Introductory price amount. */
    public abstract Float e();

    /** Introductory price text. */
    public abstract String f();

    /** Introductory period. */
    public abstract SubscriptionPlan g();

    /** Introductory period length. */
    public abstract Integer h();

    /** Price amount. */
    public abstract Float i();

    /** Price currency code. */
    public abstract String j();

    /** Price text. */
    public abstract String k();

    /** Subscription period (term). */
    public abstract SubscriptionPlan l();

    /** Subscription period length. */
    public abstract Integer m();

    /** Product title. */
    public abstract String n();

    /** Whether an introductory offer applies. */
    public abstract Boolean o();

    public SubscriptionPlan getTerm() {
        return l();
    }

    public Float getPriceAmount() {
        return i();
    }

    /** The "priority" value of the product JSON, or null when it has none. */
    public Integer getPriority() {
        return json != null && json.has("priority") ? json.optInt("priority") : null;
    }
}
