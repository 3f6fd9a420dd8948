/*
 * Holds the signed-in user's account state as filled from user info, account details and user
 * account responses. parseField looks each JSON name up in UserField.BY_TAG and reads it into a
 * field, walking nested arrays and objects for linked OAuth accounts, gift card details,
 * preferences and contacts. The two subscription objects are parsed into cached UserSubscription
 * instances loaded with the keys "current" and "previous". The getters then use receiptStatus to
 * choose between the current and previous subscription, and plan name, plan code and auth tag are
 * built on that choice. clearState and reset wipe the parsed state.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.norvefen.catalog.StoreProvider;
import app.norvefen.catalog.SubscriptionPlan;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import user.AccountDetailsRequest;
import user.UserAccountRequest;
import user.UserInfoRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserAccount extends BaseModel {

    public static final Creator<UserAccount> CREATOR = new ModelCreator<UserAccount>(UserAccount.class);

    /**
     * sku and provider describe the current subscription, and skuPrevious and providerPrevious
     * describe the previous one; getSubscription picks one pair based on receiptStatus.
     */
    public String sku, provider = null, skuPrevious = null, providerPrevious = null;
    @Deprecated
    public int receiptVerificationStatus = -1;
    /**
     * -1 means not parsed or cleared. The values 999, 3 and 37 are tested in getSubscription,
     * getCurrentSubscription and getResumeDate.
     */
    public int receiptStatus = -1;
    public String receiptStatusText = null;
    public String lastValidated = null;
    /**
     * The two gift card fields are only filled from inside the Recurly object. resumeDate is only
     * read back by getResumeDate, when receiptStatus is 37.
     */
    public String giftCardRedeemValue = null, giftCardsEndsAt = null, resumeDate;

    @Deprecated
    public String validTo = null;
    public UserProfile activeProfile;
    public String name, fullName, email;
    public String uid;
    public int id;
    public boolean isRegistered;

    /**
     * Both lists are final and are cleared and refilled in place. oauthLinked is locked on itself
     * in both parseField and clearState, so a clear cannot interleave with a refill.
     */
    public final List<String> oauthLinked = new ArrayList<String>();
    public final List<LinkedAccount> contacts = new ArrayList<LinkedAccount>();


    /**
     * Resolves the cached subscription instances, then calls the base finishParse, which clears
     * parsing, refreshes lastUpdated and notifies threads waiting on lock.
     */
    @Override
    public void finishParse() {
        // toString() also resolves the cached subscription instances
        toString();
        // This runs after toString() so that both subscription instances are loaded before the
        // base call releases waiting threads.
        super.finishParse();
    }

    @Override
    public boolean parseField(String tag, JsonReader reader) throws IOException, InstantiationException, IllegalAccessException {

        boolean parsed = true;
        // Returns false for an unknown tag, leaving the value unread for the caller.
        UserField field = UserField.BY_TAG.get(tag);
        if (field == null) {
            parsed = false;
        } else
            switch (field) {
                case Sku:
                    sku = readString(reader, sku);
                    break;
                case SkuPrevious:
                    skuPrevious = readString(reader, skuPrevious);
                    break;
                case LastValidated:
                    lastValidated = readString(reader, lastValidated);
                    break;
                case ValidTo:
                    validTo = readString(reader, validTo);
                    break;
                case Provider:
                    provider = readString(reader, provider);
                    break;
                case ProviderPrevious:
                    providerPrevious = readString(reader, providerPrevious);
                    break;
                case Receipt_Verification_Status:
                    receiptVerificationStatus = readInt(reader, receiptVerificationStatus);
                    break;
                case Receipt_Status:
                    receiptStatus = readInt(reader, receiptStatus);
                    break;
                case Receipt_Status_text:
                    receiptStatusText = readString(reader, receiptStatusText);
                    break;
                case OAuth_linked:
                    // A JSON null leaves the list empty. Empty entries are dropped and the rest
                    // are lowercased, so ["Abc",""] becomes ["abc"].
                    synchronized (oauthLinked) {
                        oauthLinked.clear();
                        if (reader.peek() == JsonToken.NULL)
                            reader.skipValue();
                        else {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                String oauth = reader.nextString();
                                if (!TextUtils.isEmpty(oauth))
                                    oauthLinked.add(oauth.toLowerCase());
                            }
                            while (reader.hasNext()) reader.skipValue();
                            reader.endArray();
                        }
                    }
                    break;
                case Recurly:  // only the gift card fields are read from this object
                    if (reader.peek() == JsonToken.NULL)
                        reader.skipValue();
                    else {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            // The tag parameter is reused for the nested names. These are compared
                            // with exact case, unlike the top-level map lookup.
                            tag = reader.nextName();
                            if (UserField.Recurly_GiftValidTo.tag.equals(tag))
                                giftCardsEndsAt = readString(reader, giftCardsEndsAt);
                            else if (UserField.Recurly_GiftValue.tag.equals(tag))
                                giftCardRedeemValue = readString(reader, giftCardRedeemValue);
                            else
                                reader.skipValue();
                        }
                        while (reader.hasNext()) reader.skipValue();
                        reader.endObject();
                    }

                    break;
                case IsRegistered:
                    isRegistered = readBooleanValue(reader, isRegistered);
                    break;
                case UID:
                    uid = readString(reader, uid);
                    break;
                case ID:
                    id = readInt(reader, id);
                    break;
                case Email:
                    email = readString(reader, email);
                    break;
                case Name:
                    name = readString(reader, name);
                    break;
                case FullName:
                    fullName = readString(reader, fullName);
                    break;
                case ActiveProfile:
                    activeProfile = CachedModel.readObject(reader, UserProfile.class, false, false);
                    break;
                // Both arrays feed the same Preference enum constants. Each element is an object
                // with optional name, enabled and value entries.
                case Preferences:
                case PreferencesExtended:
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        Preference pref = null;
                        Boolean pr = null;
                        String val = null;
                        while (reader.hasNext()) {
                            tag = reader.nextName();
                            if (tag.equalsIgnoreCase("name")) {
                                // The name is matched case-insensitively against Preference.key.
                                // An unknown name leaves pref null, so the object is consumed but
                                // ignored; for example, {"name":"preferredLocale","value":"en"}
                                // sets PreferredLocale.value to "en".
                                tag = readString(reader, "");
                                pref = null;
                                Preference[] vals = Preference.values();
                                for (int i = 0, length = vals.length; i < length; i++) {
                                    Preference p = vals[i];
                                    if (p.key.equalsIgnoreCase(tag)) {
                                        pref = p;
                                        break;
                                    }
                                }
                            } else if (tag.equalsIgnoreCase("enabled"))
                                pr = readBooleanValue(reader, false);
                            else if (tag.equalsIgnoreCase("value"))
                                val = readString(reader, null);
                            else reader.skipValue();
                        }
                        while (reader.hasNext()) reader.skipValue();
                        reader.endObject();
                        if (pref != null) {
                            // Values are only overwritten when present. Because enum constants are
                            // singletons, these values are shared by every UserAccount instance
                            // and are not cleared by clearState.
                            if (pr != null) pref.enabled = pr;
                            if (val != null) pref.value = val;
                        }
                    }
                    while (reader.hasNext()) reader.skipValue();
                    reader.endArray();
                    break;
                case Contact:
                    reader.beginArray();
                    // Every array element becomes a new LinkedAccount, even one with no known
                    // fields.
                    contacts.clear();

                    while (reader.hasNext()) {
                        LinkedAccount account = new LinkedAccount();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            boolean parsedSub = true;
                            // Sub-fields are looked up in the same BY_TAG map. Any UserField other
                            // than Contact_Phone or Contact_ZipCode found inside a contact is
                            // skipped.
                            UserField subField = UserField.BY_TAG.get(name);
                            if (subField != null)
                                switch (subField) {
                                    case Contact_Phone:
                                        account.phoneNumber = readString(reader, account.phoneNumber);
                                        break;
                                    case Contact_ZipCode:
                                        account.zipCode = readString(reader, account.zipCode);
                                        break;
                                    default:
                                        parsedSub = false;
                                }
                            else {
                                parsedSub = false;
                            }
                            if (!parsedSub) reader.skipValue();
                        }
                        while (reader.hasNext()) reader.skipValue();
                        reader.endObject();
                        contacts.add(account);
                    }
                    while (reader.hasNext()) reader.skipValue();
                    reader.endArray();
                    break;
                case SubscriptionInfo:
                    // The object is read into the UserSubscription instance loaded with key
                    // "current". getCurrentSubscription and toString look it up with the same key.
                    readObject(reader, loadInstance(UserSubscription.class, true, null, "current"));
                    break;
                case SubscriptionInfoPrevious:
                    readObject(reader, loadInstance(UserSubscription.class, true, null, "previous"));
                    break;
                case ResumeDate:
                    resumeDate = readString(reader, resumeDate);
                    break;
                default:
                    parsed = false;
            }
        return parsed;
    }

    @Override
    public void reset(Context context) {
        // Unlike UserAccess, this does not call super.reset. It zeroes lastUpdated and then clears
        // all state, including activeProfile.
        lastUpdated = 0;
        clearState(false);
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(UserInfoRequest.class) || requestClass.equals(AccountDetailsRequest.class)
                || requestClass.equals(UserAccountRequest.class);
    }

    public String getName() {
        // An empty value and the literal text "null" in any case, with surrounding spaces, both
        // give ""; " NULL " returns "".
        if (TextUtils.isEmpty(name) || name.trim().equalsIgnoreCase("null")) return "";
        return name;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email) || email.trim().equalsIgnoreCase("null")) return "";
        return email;
    }

    public String getFullName() {
        if (TextUtils.isEmpty(fullName) || fullName.trim().equalsIgnoreCase("null")) return "";
        return fullName;
    }

    /**
     * Returns -1 when there is no gift card end date or it does not parse. Otherwise it returns
     * whole days, rounded down: 2.5 days left gives 2, while 20 hours or an already past date
     * gives 0.
     */
    public int getDaysRemaining() {
        Date expires = parseDate(giftCardsEndsAt,null);
        if (expires == null) return -1;
        long remaining = expires.getTime() - System.currentTimeMillis();
        if (remaining > DateUtils.DAY_IN_MILLIS) {
            return (int) (remaining / DateUtils.DAY_IN_MILLIS);
        } else return 0;
    }

    /**
     * Follows the same status rules as getCurrentSubscription, but loads a Subscription by sku and
     * provider. With onlyActive true, status 3 falls through to the previous pair.
     */
    public Subscription getSubscription(boolean onlyActive) {
        if (receiptStatus == 999)
            return Subscription.loadCached(sku, provider);
        else if (receiptStatus == 3 && !onlyActive)
            return null;
        else return Subscription.loadCached(skuPrevious, providerPrevious);
    }

    /**
     * Returns null when there is no selected subscription. A gateway of "Affiliate" (any case)
     * gives the affiliate tag, and any other gateway, including "", gives the email tag.
     */
    public String getAuthMethodTag(boolean onlyActive) {
        final String planCode = getPlanCode(onlyActive);
        String authTag = null;
        if (planCode != null) {
            if (planCode.equalsIgnoreCase("Affiliate")) {
                authTag = EventStreamProperty.auth_method_affiliate.getTag();
            } else {
                authTag = EventStreamProperty.auth_method_email.getTag();
            }
        }
        return authTag;
    }

    public Date getResumeDate() {
        if (receiptStatus != 37) return null;
        return parseDate(resumeDate, null);
    }

    /**
     * Returns "" when getResumeDate gives null, that is, when the status is not 37 or resumeDate
     * does not parse.
     */
    public String getResumeDateText(SimpleDateFormat formatter) {
        Date d = getResumeDate();
        return d != null ? formatter.format(d) : "";
    }

    /**
     * Each tag is the JSON name. DunningPeriod has no case in parseField, and the Contact_ and
     * Recurly_ entries are only handled inside their nested objects, so at top level all of these
     * return false.
     */
    public enum UserField implements Tagged {
        UID("userID"),
        ID("id"),
        Email("emailAddress"),
        Name("name"),
        FullName("fullName"),
        IsRegistered("isAccountRegistered"),
        ActiveProfile("profile"),
        Contact("contactDetails"),
        Preferences("preferences"),
        PreferencesExtended("extendedPreferences"),
        Contact_ZipCode("zipCode"),
        Contact_Phone("phoneNumber"),
        SubscriptionInfo("subscriptionInfo"),
        SubscriptionInfoPrevious("previousSubscriptionInfo"),
        Provider("subscriptionType"),
        Sku("storeProductId"),
        ProviderPrevious("previousSubscriptionType"),
        SkuPrevious("previousStoreProductId"),
        LastValidated("lastValidated"),
        @Deprecated ValidTo("validTo"),
        Receipt_Verification_Status("verificationStatus"),
        Receipt_Status("receiptVerifierStatus"),
        Receipt_Status_text("receiptVerifierStatusDescription"),
        DunningPeriod("isInDunningPeriod"),
        ResumeDate("resumeSubscriptionDate"),
        OAuth_linked("linkedOAuthAccounts"),
        Recurly("recurlySubDetails"),
        Recurly_GiftValue("giftCardRedeemValue"),
        Recurly_GiftValidTo("giftCardsEndsAt");

        public final String tag;

        UserField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }

        public static final Map<String, UserField> BY_TAG = buildTagMap(values());
    }

    /**
     * The key defaults to the constant's name, so Newsletter matches "newsletter"
     * case-insensitively. Only PreferredLocale has its own key.
     */
    public enum Preference {
        Newsletter(null),
        Promotions(null),
        Survey(null),
        EpisodeAutoPlay(null),
        AcceptedCookies(null),
        CommunicationLanguage(null),
        PreferredLocale("preferredLocale");

        private Preference(String key) {
            if (key == null) key = name();
            this.key = key;
        }

        final public String key;
        public Boolean enabled;
        public String value;
    }

    /**
     * Inner, non-static class, so each instance holds a reference to its UserAccount.
     */
    public class LinkedAccount {
        public String phoneNumber, zipCode;
    }

    public StoreProvider getProviderType() {
        return StoreProvider.fromKey(provider);
    }

    /**
     * @param force if true, only clear transient state that is being updated by something else ... such as active profile.
     */
    public void clearState(boolean force) {
        // With force false, the parsed fields are cleared and both subscription instances are
        // loaded again with the same arguments parseField uses. resumeDate and isRegistered keep
        // their values. activeProfile is cleared in both cases.
        if (!force) {
            contacts.clear();
            name = uid = fullName = email = null;
            id = 0;
            sku = skuPrevious = provider = providerPrevious = null;
            receiptStatus = receiptVerificationStatus = -1;
            giftCardRedeemValue = giftCardsEndsAt = validTo = lastValidated = null;
            receiptStatusText = null;
            synchronized (oauthLinked) {
                oauthLinked.clear();
            }
            loadInstance(UserSubscription.class, true, null, "previous");
            loadInstance(UserSubscription.class, true, null, "current");
        }
        activeProfile = null;
    }

    @Override
    public String toString() {
        // finishParse relies on the loadInstance calls below for their side effect. The output
        // shows both the raw name and getName().
        return "UserAccount{" +
                " , receipt:[status:" + receiptStatus + "," + receiptStatusText + "] " +
                " , oauthLinked : " + oauthLinked +
                " , uid:" + uid +
                " , id:" + id +
                " , active:" + activeProfile +
                " , sku:" + sku +
                " , provider:" + provider +
                " , subscriptionInfo:" + loadInstance(UserSubscription.class,false, null, "current") +
                " , skuP:" + skuPrevious +
                " , providerP:" + providerPrevious +
                " , subscriptionInfoP:" + loadInstance(UserSubscription.class,false, null,"previous") +
                " ,, name:" + name + "," + getName() +
                " ,, fullName:" + fullName +
                " ,, email:" + email +
                " ,,, remains:" + attributes +
                "}";
    }

    /*
     * Status 999 resolves to the current subscription; status 3 with onlyActive false resolves to null;
     * anything else resolves to the previous subscription.
     */
    public final UserSubscription getCurrentSubscription(boolean onlyActive) {
        return receiptStatus == 999 ? loadInstance(UserSubscription.class, false, null, "current") : (receiptStatus == 3 && !onlyActive ? null :
                loadInstance(UserSubscription.class, false, null, "previous"));
    }

    public boolean isAutoRenewing(boolean onlyActive) {
        UserSubscription s = getCurrentSubscription(onlyActive);
        if (s == null) return false;
        // True only when freeTrialPeriod is present and is not "no" in any case: "yes" gives true,
        // "No" gives false, and null gives false.
        return s.freeTrialPeriod != null ? !s.freeTrialPeriod.equalsIgnoreCase("no") : false;
    }

    public String getPlanName(boolean onlyActive) {
        UserSubscription subs = getCurrentSubscription(onlyActive);
        // When term is NA, the raw terms text is returned; otherwise the term's primary alias is.
        return subs == null ? null : subs.term == SubscriptionPlan.NA ? subs.terms : subs.term.getPrimaryAlias();
    }

    public String getPlanCode(boolean onlyActive) {
        UserSubscription subs = getCurrentSubscription(onlyActive);
        // Returns null when no subscription is selected and "" when the gateway is missing.
        // getAuthMethodTag gives null for the first case and the email tag for the second.
        return subs == null ? null : (subs.paymentGateway == null ? "" : subs.paymentGateway);
    }

}
