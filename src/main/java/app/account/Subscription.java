/*
 * Describes one purchasable subscription plan parsed from JSON, or from a map of earlier parsed
 * values, and identified by a cache key built from provider and product id. parseField maps each
 * tag through SubscriptionField.byTag, reads from the JsonReader when one is given or casts the
 * passed value otherwise, and records the result in ret. finishParse then registers the
 * subscription in its StoreProvider's item list. Two static comparators order subscriptions by
 * display index or by priority, and loadCached fetches a cached instance by the same key.
 */
package app.account;

import android.os.Parcelable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.norvefen.catalog.StoreProvider;
import app.norvefen.catalog.SubscriptionPlan;
import app.debugsettings.DebugSettingsManager;
import app.store.PriorityInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Model for a subscription item.
 */
public class Subscription extends CachedModel {

    /**
     * Sorts ascending by the parsed index; equal indexes compare as 0, and comparing instead of
     * subtracting keeps extreme values from overflowing.
     */
    public static Comparator<Subscription> orderComparator = new Comparator<Subscription>() {
        @Override
        public int compare(Subscription o1, Subscription o2) {
            int order1 = o1.order;
            int order2 = o2.order;
            return order1 == order2 ? 0 : order1 > order2 ? 1 : -1;
        }
    };

    /**
     * Sorts ascending by getPriority, so a plan without a positive explicit priority is placed by
     * its duration in days.
     */
    public static Comparator<Subscription> priorityComparator = new Comparator<Subscription>() {
        @Override
        public int compare(Subscription o1, Subscription o2) {
            int order1 = o1.getPriority();
            int order2 = o2.getPriority();
            return order1 == order2 ? 0 : order1 > order2 ? 1 : -1;
        }
    };

    /**
     * Maps JSON tags to the fields parseField fills; every constant has its own case there, so a
     * known tag never reaches the default branch.
     */
    public enum SubscriptionField implements Tagged{
        ID("id"),
        PARENT("parentId"),
        PROVIDER("provider"),
        FREQUENCY("subscriptionTerm"),
        ORDER("index"),
        MANAGER_URL("linkToManageSubscription"),
        ADDON("includedAddOnsInfo"),
        DETAIL("subscriptionDetails"),
        MARKETING_DESCRIPTION("marketingDescription"),
        LOGO("imageLogo"),
        PROVIDER_NAME("storeDisplayName"),
        PAYMENT_GATEWAY("purchasedThrough"),
        PROPERTIES("properties"),
        TYPE("type"),
        PLAN_TITLE("planTitle"),
        SAVINGS_DESCRIPTION("savingsDescription"),
        LONG_DESCRIPTION("longDescription"),
        PRICE("price"),
        CURRENCY("currency"),
        SHOW_IN_SELECTOR("showInSelector"),
        SHOW_IN_SETTINGS("showInSettings"),
        DEFAULT("isDefault"),
        DEFAULT_SELECTOR("defaultInSelector"),
        CONFIG("storeConfig"),
        DURATION("termDuration"),
        LINK("linkId"),
        FAQ_LINK("linkToFaq"),
        DISABLED("disabled"),
        BUTTON_POSITIVE("positiveButton"),
        BUTTON_NEGATIVE("negativeButton"),
        DISCLAIMER("disclaimer");

        public final String tag;

        SubscriptionField(String value) {
            this.tag = value;
        }

        @Override
        public String getTag() {
            return this.tag;
        }

        /**
         * Lookup from tag to constant, built once when the enum loads.
         */
        public static final Map<String, SubscriptionField> byTag;

        static {
            byTag = BaseModel.buildTagMap(SubscriptionField.values());
        }
    }

    public String disclaimer;
    public String negativeButton;
    public String positiveButton;
    public boolean disabled;
    public String faqLink;
    public String link;
    public String providerName;
    public String config;
    public boolean isDefault = false;
    public String currency = null;
    public String price = null;
    public String logo;
    public String longDescription = null;
    public String type;
    public String savingsDescription = null;
    public String detail;
    public String paymentGateway;
    public String provider = null;
    public String frequency = null;
    public String description = null;
    /**
     * Position from the index tag, used by orderComparator.
     */
    public int order;
    /**
     * Term length in days from termDuration; it also sets term and is the fallback in getPriority.
     */
    public int duration;
    /**
     * Not set by parseField; when it holds a positive priority, that value overrides duration in
     * getPriority.
     */
    public PriorityInfo priorityInfo;
    public String summary;
    public String managerUrl;

    /**
     * The display name is the subscription details text, not the plan title.
     */
    @Override
    public String getName() {
        return detail;
    }


    /**
     * The raw product id; id is derived from it together with the provider.
     */
    public String productId = null;
    public String parentId = null;

    /**
     * Starts as NA and is recomputed from duration whenever termDuration is parsed.
     */
    public SubscriptionPlan term = SubscriptionPlan.NA;
    public String planTitle = null;
    public String marketingDescription = null;
    public final List<Addon> addOns = new ArrayList<>();
    /**
     * A concurrent map, which rejects null values, so parseField skips members whose value reads
     * as null before putting.
     */
    public final Map<String, String> properties = new ConcurrentHashMap<>();
    public boolean defaultInSelector = false;
    /**
     * Shown in the selector unless the data says otherwise; shouldShowInSelector ignores this flag
     * while debug observers exist.
     */
    public boolean showInSelector = true;
    public boolean showInSettings = false;

    /**
     * Example: provider Store and product Gold give store+Gold before normalizeKey, since only the
     * provider is lowercased; if either part is null or empty the key is null.
     */
    public static String buildKey(String productId, String provider) {
        String key = null;
        if (!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(productId)) {
            key = provider.toLowerCase() + "+" + productId;
            key = CachedModel.normalizeKey(key);
        }
        return key;
    }

    /**
     * Looks up the cached instance under the built key; any exception from the lookup is swallowed
     * and yields null.
     */
    public static Subscription loadCached(String productId, String provider) {
        try{
            return CachedModel.getOrCreate(buildKey(productId, provider), Subscription.class, false);
        }catch (Exception e){}
        return null;
    }

    /**
     * The provider string is resolved through StoreProvider.fromKey on each call, not cached.
     */
    public StoreProvider getProviderInfo() {
        return StoreProvider.fromKey(provider);
    }

    /**
     * An explicit priority wins only when it is positive; for example a priority of 0 or null with
     * duration 30 returns 30.
     */
    public int getPriority() {
        if(priorityInfo != null
           && priorityInfo.getPriority() != null) {
              if(priorityInfo.getPriority() > 0) {
                  return priorityInfo.getPriority();
              }
        }
        return duration;
    }


    /**
     * When a debug settings manager exists and has any observer, hasObserver decides and the
     * parsed showInSelector flag is ignored; otherwise the flag is returned.
     */
    public boolean shouldShowInSelector() {

        DebugSettingsManager manager = DebugSettingsManager.instance;
        if (manager==null || !(manager.observers.size() > 0)) {
            return showInSelector;
        }
        return DebugSettingsManager.instance.hasObserver(this);
    }

    /**
     * After the base step, adds this subscription to its provider's items unless already
     * contained, so a repeated parse adds no second entry; when fromKey gives null nothing is
     * added.
     */
    @Override
    public void finishParse() {
        super.finishParse();
        // check did we assign this to the provider info
        StoreProvider provider = StoreProvider.fromKey(this.provider);
        if (provider != null) {
            if (!provider.items.contains(this)) {
                provider.items.add(this);
            }
        }
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> ret, boolean queuePartials, boolean cacheItems) throws IOException, InstantiationException, IllegalAccessException {
        // An unknown tag returns false, so the caller can skip its value.
        SubscriptionField k = SubscriptionField.byTag.get(tag);
        if (k == null) {
            return false;
        }
        switch (k) {
            case ID: {
                // the current product id serves as the fallback while reading
                this.productId = reader != null ? readString(reader,  this.productId) : (String) value;
                value = productId;
                // id is rebuilt whenever either part arrives, so the key is complete whichever of
                // id or provider is read last; until both are non-empty, id is set to null.
                this.id = buildKey(productId, provider);
                break;
            }
            case PARENT: {
                this.parentId = reader != null ? readString(reader,  this.parentId) : (String) value;
                value = parentId;
                break;
            }
            case PROVIDER: {
                this.provider = reader != null? readString(reader,  this.provider) : (String) value;
                value = provider;
                this.id = buildKey(productId, provider);
                break;
            }
            case FREQUENCY: {
                this.frequency = reader != null ? readString(reader, this.frequency) : (String) value;
                value = frequency;
                break;
            }
            case ORDER: {
                this.order = reader != null ? readInt(reader, this.order) : (Integer) value;
                value = order;
                break;
            }
            case MANAGER_URL: {
                this.managerUrl = reader != null ? readString(reader, this.managerUrl) : (String) value;
                value = managerUrl;
                break;
            }
            case ADDON: {
                // Add-ons are replaced, not merged: the list is cleared before either path fills
                // it.
                this.addOns.clear();
                if (reader == null) {
                    this.addOns.addAll((List<Addon>) value);
                } else {
                    // Only a JSON array is read; any other token, such as null, is skipped and
                    // leaves the list empty.
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Addon addOn = readObject(reader, Addon.class, true, false);
                            this.addOns.add(addOn);
                        }
                        while (reader.hasNext()) {
                            reader.skipValue();
                        }
                        reader.endArray();
                        value = this.addOns;
                    } else {
                        reader.skipValue();
                    }
                }
                break;
            }
            case DETAIL: {
                this.detail = reader != null ? readString(reader, this.detail) : (String) value;
                value = detail;
                break;
            }
            case MARKETING_DESCRIPTION: {
                this.marketingDescription = reader != null ? readString(reader, this.marketingDescription) : (String) value;
                value = marketingDescription;
                break;
            }
            case LOGO: {
                this.logo = reader != null ? readString(reader,  this.logo) : (String) value;
                value = logo;
                break;
            }
            case PROVIDER_NAME: {
                this.providerName = reader != null ? readString(reader,  this.providerName) : (String) value;
                value = providerName;
                break;
            }
            case PAYMENT_GATEWAY: {
                this.paymentGateway = reader != null ? readString(reader,  this.paymentGateway) : (String) value;
                value = paymentGateway;
                break;
            }
            case PROPERTIES: {
                // The reader-less path replaces all properties, while the reader path merges into
                // the existing map without clearing it.
                if (reader == null) {
                    this.properties.clear();
                    this.properties.putAll((Map<String, String>) value);
                } else {
                    // Each member is read as a string, and members whose value reads as null are
                    // not put into the concurrent map.
                    reader.beginObject();
                    String name;
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        value = readString(reader, null);
                        if (value != null) {
                            this.properties.put(name, (String) value);
                        }
                    }
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                    reader.endObject();
                    value = this.properties;
                }
                break;
            }
            case TYPE: {
                this.type = reader != null ? readString(reader, this.type) : (String) value;
                value = type;
                break;
            }
            case PLAN_TITLE: {
                this.planTitle = reader != null ? readString(reader, this.planTitle) : (String) value;
                value = planTitle;
                break;
            }
            case LONG_DESCRIPTION: {
                this.longDescription = reader != null ? readString(reader, this.longDescription) : (String) value;
                value = longDescription;
                break;
            }
            case SAVINGS_DESCRIPTION: {
                this.savingsDescription = reader != null ? readString(reader, this.savingsDescription) : (String) value;
                value = savingsDescription;
                break;
            }
            case CURRENCY: {
                this.currency = reader != null ? readString(reader, this.currency) : (String) value;
                value = currency;
                break;
            }
            case PRICE: {
                this.price = reader != null ? readString(reader, this.price) : (String) value;
                value = price;
                break;
            }
            case SHOW_IN_SELECTOR: {
                this.showInSelector = reader != null ? readBooleanValue(reader, this.showInSelector) : (boolean) value;
                value = showInSelector;
                break;
            }
            case SHOW_IN_SETTINGS: {
                this.showInSettings = reader != null ? readBooleanValue(reader, this.showInSettings) : (boolean) value;
                value = showInSettings;
                break;
            }
            case DEFAULT: {
                this.isDefault = reader != null ? readBooleanValue(reader, this.isDefault) : (boolean) value;
                value = isDefault;
                break;
            }
            case DEFAULT_SELECTOR: {
                this.defaultInSelector = reader != null ? readBooleanValue(reader, this.defaultInSelector) : (boolean) value;
                value = defaultInSelector;
                break;
            }
            case CONFIG: {
                // readStringOrDefault gets the reader, the passed value and the current field, and
                // its result goes to both the field and value for ret.
                value = this.config = readStringOrDefault(reader, value, this.config);
                break;
            }
            case DURATION: {
                // term follows the parsed duration through fromDays, so the plan's term and the
                // getPriority fallback both change with termDuration.
                value = this.duration = readIntOrDefault(reader, value, this.duration);
                this.term = SubscriptionPlan.fromDays(this.duration);
                break;
            }
            case LINK: {
                value = link = readStringOrDefault(reader, value, this.link);
                break;
            }
            case FAQ_LINK: {
                value = faqLink = readStringOrDefault(reader, value, this.faqLink);
                break;
            }
            case DISABLED: {
                // Booleans use the same helper pattern; disabled starts false until the tag is
                // read.
                value = disabled = readBooleanOrDefault(reader, value, this.disabled);
                break;
            }
            case BUTTON_POSITIVE: {
                value = positiveButton = readStringOrDefault(reader, value, this.positiveButton);
                break;
            }
            case BUTTON_NEGATIVE: {
                value = negativeButton = readStringOrDefault(reader, value, this.negativeButton);
                break;
            }
            case DISCLAIMER: {
                value = disclaimer = readStringOrDefault(reader, value, this.disclaimer);
                break;
            }
            default:
                return false;
        }

        // For add-ons and properties the stored value is the live collection of this object, not a
        // separate list or map.
        if (ret != null) {
            ret.put(k.tag, value);
        }
        return true;
    }

    /**
     * Lists the identity, selector and pricing fields; links, buttons, disclaimer and the other
     * descriptions are not included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString())
                .append("{productId='").append(productId).append('\'')
                .append(", parentProductId='").append(parentId).append('\'')
                .append(", provider='").append(provider).append('\'')
                .append(", term=").append(term)
                .append(", order=").append(order)
                .append(", marketingDescription='").append(marketingDescription).append('\'')
                .append(", detail='").append(detail).append('\'')
                .append(", providerDisplayName='").append(providerName).append('\'')
                .append(", type='").append(type).append('\'')
                .append(", properties=").append(properties)
                .append(", isDefault=").append(isDefault)
                .append(", defaultInSelector=").append(defaultInSelector)
                .append(", price= ").append(price)
                .append(", isShowInSelector= ").append(showInSelector)
                .append(", isShowInSettings= ").append(showInSettings)
                .append('}');
        return sb.toString();
    }

    public static final Parcelable.Creator<Subscription> CREATOR = new ModelCreator<>(Subscription.class);
}
