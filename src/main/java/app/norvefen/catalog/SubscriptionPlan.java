package app.norvefen.catalog;

import com.lionsgate.norvefen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Designates billing periods like monthly, quarterly, semi-annual and annual
 */
public enum SubscriptionPlan {

    /**
     * Monthly billing period
     */
    Monthly (1, R.string.per_month_price, "Monthly", "mo"),

    /**
     * Three-month billing period
     */
    Quarterly (3, R.string.per_quarter_price, "3months", "3", "three", "quart"),

    /**
     * Six-month billing period
     */
    SemiAnnual (6, R.string.per_semiannual_price, "6months", "6", "six", "semi"),

    /**
     * Yearly billing period
     */
    Annual (12, R.string.per_annual_price, "Annual", "year"),

    /**
     * Un-determined billing period
     */
    NA(0, 0, "NA");

    public final List<String> aliases;
    public final int months;
    public final int priceStringRes;

    /**
     * Constructor
     *
     * @param months        number of months in the billing period (0 when undetermined)
     * @param priceStringRes price string resource for this subscription plan
     * @param aliases       labels identifying this plan (e.g. 3months, 6months, Annual, Monthly, etc)
     */
    SubscriptionPlan(final int months, final int priceStringRes, final String... aliases) {
        new ArrayList<>();
        this.months = months;
        this.priceStringRes = priceStringRes;
        // Arrays.asList gives a fixed-size list, so aliases cannot be added or removed. Every
        // constant passes at least one alias, which getPrimaryAlias depends on.
        this.aliases = Arrays.asList(aliases);
    }

    /**
     * Returns matching instance for the specified number of days
     *
     * @param days number of days
     * @return Instance, or {@code #NA} when the specified days cannot be matched to a plan
     */
    public static SubscriptionPlan fromDays(final Integer days) {
        final SubscriptionPlan subscriptionPlan;
        if (days == null) {
            subscriptionPlan = NA;
        } else {
            final int d = days;
            // Bounds are exclusive and leave gaps: 21–39 days is Monthly (30 gives Monthly), 81–99
            // is Quarterly, 171–189 is SemiAnnual and 351–379 is Annual (365 gives Annual). Values
            // such as 40, 100, zero or a negative number give NA.
            if (d > 20 && d < 40) {
                subscriptionPlan = SubscriptionPlan.Monthly;
            } else if (d > 80 && d < 100) {
                subscriptionPlan = SubscriptionPlan.Quarterly;
            } else if (d > 170 && d < 190) {
                subscriptionPlan = SubscriptionPlan.SemiAnnual;
            } else if (d > 350 && d < 380) {
                subscriptionPlan = SubscriptionPlan.Annual;
            } else {
                subscriptionPlan = NA;
            }
        }
        return subscriptionPlan;
    }

    /**
     * Returns the first alias
     * @return String
     */
    public String getPrimaryAlias() {
        return aliases.get(0);
    }
}
