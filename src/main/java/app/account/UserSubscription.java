/*
 * Holds a user's subscription details read from JSON, with parseField handling one key per call.
 * reset returns every field to its empty state. The raw subscriptionTerm text is also classified
 * into a SubscriptionPlan, and the add-ons array is read as a list of Addon models.
 * supportsRequest declares which API requests this model answers to.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;

import app.api.BaseApiRequest;
import app.norvefen.catalog.SubscriptionPlan;
import user.AccountDetailsRequest;
import user.UserAccountRequest;
import user.UserInfoRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Subscription model. */
public class UserSubscription extends BaseModel {
  public static final Parcelable.Creator<UserSubscription> CREATOR = new ModelCreator<>(UserSubscription.class);

  /** Payment Gateway for the subscription. */
  public String paymentGateway;
  /** Raw name given on the subscription. */
  public String subscriptionName;
  /** Url to manage subscription. */
  public String managerUrl;
  /** Raw text for term. */
  public String terms = null;
  public String freeTrialPeriod;
  public String cancelDate;
  public String endDate = null;
  public String price;
  public String currency;

  /**
   * Replaced rather than appended each time the add-ons array is parsed.
   */
  public final List<Addon> addons = new ArrayList<>();

  /** Duration of subscription -- monthly, annually, etc. */
  public SubscriptionPlan term = SubscriptionPlan.NA;

  public UserSubscription() {
    super();
  }

  @Override
  public boolean parseField(String subName, JsonReader reader)
      throws IOException, InstantiationException, IllegalAccessException {
    // Unknown keys return false without reading. Every key that has a case consumes its value.
    SubscriptionField field = SubscriptionField.fieldsByTag.get(subName);
    if (field != null)
      switch (field) {
        case PAYMENT_GATEWAY:
          paymentGateway = readString(reader, paymentGateway);
          break;
        case NAME:
          subscriptionName = readString(reader, subscriptionName);
          break;
        case MANAGER_URL:
          managerUrl = readString(reader, managerUrl);
          break;
        case TERMS:
          terms = readString(reader, terms);
          // Plans are tried in enum order, and each plan's aliases in turn. The first alias that
          // equals the lowercased terms (ignoring case) or is contained in it wins. For example,
          // "Monthly Plan" becomes "monthly plan", which a plan with the alias "month" would
          // match. Because contains runs on lowercased text, an alias with capitals can only match
          // by equality. Null terms give NA.
          SubscriptionPlan intervalPlan = SubscriptionPlan.NA;
          if (terms != null) {
            String intLower = terms.toLowerCase();
            search:
            for (SubscriptionPlan item : SubscriptionPlan.values())
              for (String trigger : item.aliases)
                if (trigger.equalsIgnoreCase(intLower) || intLower.contains(trigger)) {
                  intervalPlan = item;
                  break search;
                }
          }
          term = intervalPlan;
          break;
        case FREE_TRIAL_PERIOD:
          freeTrialPeriod = readString(reader, freeTrialPeriod);
          break;
        case CANCEL_DATE:
          cancelDate = readString(reader, cancelDate);
          break;
        case END_DATE:
          endDate = readString(reader, endDate);
          break;
        case ADDONS:
          reader.beginArray();
          // Cleared only after beginArray succeeds, so a non-array value throws before the old
          // add-ons are lost.
          addons.clear();
          while (reader.hasNext()) addons.add(CachedModel.readObject(reader, Addon.class, true, false));
          while (reader.hasNext()) reader.skipValue(); // just to be safe
          reader.endArray();
          break;
        case PRICE:
          price = readString(reader, price);
          break;
        case CURRENCY:
          currency = readString(reader, currency);
          break;
        default:
          return false;
      }
    else {
      return false;
    }
    return true;
  }

  @Override
  public void reset(Context context) {
    // Sets lastUpdated to 0 as well as clearing every parsed field, and resets term to NA.
    lastUpdated = 0;
    addons.clear();
    paymentGateway = subscriptionName = managerUrl = null;
    terms = null;
    price = currency = null;
    freeTrialPeriod = cancelDate = endDate = null;
    term = SubscriptionPlan.NA;
  }

  @Override
  public void finishParse() {
    toString();
  }

  @Override
  public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestObj) {
    // Compares exact classes, so a subclass of these request types is not matched.
    return requestObj.equals(UserInfoRequest.class)
        || requestObj.equals(AccountDetailsRequest.class)
        || requestObj.equals(UserAccountRequest.class);
  }

  @Override
  public String toString() {
    return "UserSubscription{payThru:" + paymentGateway + ",term:" + term + ",payUrl:" + managerUrl
        + ", name:" + subscriptionName + ",addons:" + addons + "}";
  }

  /** Subscription fields. */
  public enum SubscriptionField implements Tagged {
    PAYMENT_GATEWAY("purchasedThrough"),
    NAME("subscriptionName"),
    MANAGER_URL("linkToManageSubscription"),
    TERMS("subscriptionTerm"),
    ADDONS("addOnsPaidFor"),
    FREE_TRIAL_PERIOD("freeTrial"),
    CANCEL_DATE("canceledAt"),
    END_DATE("subscriptionExpiration"),
    PRICE("price"),
    CURRENCY("currency"),
    ;

    public final String tag;
    public static final Map<String, SubscriptionField> fieldsByTag = buildTagMap(values());

    SubscriptionField(String t) {
      tag = t;
    }

    @Override
    public String getTag() {
      return tag;
    }
  }
}
