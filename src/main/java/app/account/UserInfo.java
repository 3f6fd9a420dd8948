/*
 * Holds the signed-in user's account data from the user info response: affiliate, parental-control
 * flags and URL, subscription type and expiry, authorized products, available and playable
 * services, metrics settings, caption language and parental-control records. parseField fills one
 * field per JSON key. The list fields are replaced under a lock on each list, so readers such as
 * hasProduct can take a consistent copy. clearState empties everything and also resets the nested
 * UserAccount. hasProduct is the product check used elsewhere, and debug settings can override it.
 */
package app.account;

import android.content.Context;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.api.ParentalControlRequest;
import app.api.ParentalPinRequest;
import app.norvefen.catalog.AccountType;
import app.norvefen.catalog.StreamingService;
import app.debugsettings.DebugSettingsManager;
import affiliate.AffiliateInfo;
import player.CodecName;
import user.UserInfoRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserInfo extends BaseModel {

    @Deprecated
    public enum UserInfoKey implements BaseModel.Tagged {
        Affiliate("affiliateDetails"),
        ParentalControlPINSet("hasParentalControlPIN"),
        ParentalControlsSet("hasParentalControlsSet"),
        ParentalControlsUrl("parentalControlsUrl"),
        ParentalControls("parentalControls"),
        UserAccount("userAccount"),
        UserProduct("preauthorizedServices"),
        Products("productsAvailable"),
        ProductsPlayable("productsAllowedToPlay"),
        MetricsConfig("metricsUserConfig"),
        History("playbackUserContentHistory"),
        SubscriptionType("userSubscriptionType"),
        SubscriptionExpiration("subscriptionExpiration"),
        CCLanguage("closedCaptionLanguage");
        public static final Map<String,UserInfoKey> byTag = BaseModel.buildTagMap(UserInfoKey.values());
        public final String tag;
        UserInfoKey(String t){
            tag = t;
        }
        @Override
        public String getTag(){
            return tag;
        }
    }

    public static final Parcelable.Creator<UserInfo> CREATOR           = new BaseModel.ModelCreator<>(UserInfo.class);

    public boolean parentalControlsSet;
    public boolean parentalControlPinSet;
    public String parentalControlsUrl;
    public AccountType subscriptionType = AccountType.NA;
    public String subscriptionExpiration = null;

    public final List<AuthorizationInfo> userProducts = new ArrayList<>();
    public final Set<StreamingService> userProductSet = new HashSet<>();

    public final List<StreamingService> productsAvailable = new ArrayList<>();
    public final List<StreamingService> productsAllowedToPlay = new ArrayList<>();

    public Affiliate affiliate = null;
    public final AffiliateInfo metricsConfig;


    public CodecName ccLanguage = CodecName.UNKNOWN;


    public final List<ParentalControl> playbackHistory = new ArrayList<>();

    public UserInfo(){
        metricsConfig = new AffiliateInfo();
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> r) {
        return r.equals(UserInfoRequest.class)
                || r.equals(ParentalPinRequest.class)
                || r.equals(ParentalControlRequest.class);
    }

    public String getAffiliateCode(){
        if(affiliate == null){
            return null;
        }
        return affiliate.displayName;
    }

    public UserAccount getUserAccount(){
        return getInstance(UserAccount.class , false, null);
    }

    @Override
    public boolean parseField(String fKey, JsonReader js) throws IOException, InstantiationException, IllegalAccessException {
        // Unknown keys, the History key and a null metrics value return false so that the caller
        // handles them.
        UserInfoKey tag = UserInfoKey.byTag.get(fKey);
        if (tag != null) {
            switch (tag) {
                case Affiliate:
                    // The affiliate object is replaced. The nested user account is instead parsed
                    // into the existing instance from getUserAccount.
                    affiliate = CachedModel.readObject(js, Affiliate.class , true , false);
                    break;
                case ParentalControls:
                    // The existing records are kept when readList returns null.
                    List<ParentalControl> pcs =  CachedModel.readList(js , ParentalControl.class, fKey, false, false);
                    if(pcs != null){
                        synchronized (this.playbackHistory){
                            playbackHistory.clear();
                            playbackHistory.addAll(pcs);
                        }
                    }
                    break;
                case ParentalControlPINSet:
                    parentalControlPinSet = readBooleanValue(js, parentalControlPinSet);
                    break;
                case ParentalControlsSet:
                    parentalControlsSet = readBooleanValue(js, parentalControlsSet);
                    break;
                case ParentalControlsUrl:
                    parentalControlsUrl = readString(js, parentalControlsUrl);
                    break;
                case UserAccount:
                    readObject(js , getUserAccount());
                    break;
                case UserProduct:
                    List<AuthorizationInfo> aiList = CachedModel.readList(js, AuthorizationInfo.class , fKey, false, false);

                    if(aiList != null){
                        // The list and the derived set are rebuilt together under the list's lock.
                        // Only entries with authorized set contribute their status to the set, so
                        // an entry present but not authorized grants nothing in hasProduct.
                        synchronized (this.userProducts){
                            this.userProducts.clear();
                            this.userProducts.addAll(aiList);
                            this.userProductSet.clear();

                            for(AuthorizationInfo ai : userProducts){
                                if(ai.authorized && !this.userProductSet.contains(ai.status) ){
                                    this.userProductSet.add(ai.status);
                                }
                            }
                        }
                    }
                    break;

                case Products:
                    synchronized (productsAvailable) {
                        productsAvailable.clear();
                        js.beginArray();
                        while (js.hasNext()) {
                            // Each service name is mapped with StreamingService.fromPlayName and
                            // added in response order.
                            StreamingService ss = StreamingService.fromPlayName(js.nextString());
                            productsAvailable.add(ss);
                        }
                        while (js.hasNext()) {
                            js.skipValue();
                        }
                        js.endArray();
                    }
                    break;
                case ProductsPlayable:
                    synchronized (productsAllowedToPlay) {
                        productsAllowedToPlay.clear();
                        js.beginArray();
                        while (js.hasNext()) {
                            StreamingService ss = StreamingService.fromPlayName(js.nextString());
                            productsAllowedToPlay.add(ss);
                        }
                        while (js.hasNext()) {
                            js.skipValue();
                        }
                        js.endArray();
                    }
                    break;
                case CCLanguage:
                    ccLanguage = CodecName.fromName(readString(js, ccLanguage.getBaseName()));
                    break;
                case MetricsConfig:
                    // A JSON null is left unread and the method returns false. Otherwise, the
                    // previous metrics settings are cleared, only pairs where both name and value
                    // are non-null are stored, and then commit is called.
                    JsonToken t = js.peek();
                    if(t == JsonToken.NULL){
                        return false;
                    }
                    js.beginObject();
                    metricsConfig.clear();

                    while (js.hasNext()){
                        String k = js.nextName();
                        String v = readString(js,null);
                        if(k != null && v != null){
                            metricsConfig.put(k, v);
                        }
                    }
                    metricsConfig.commit();
                    while (js.hasNext()) {
                        js.skipValue();
                    }
                    js.endObject();
                    break;
                case SubscriptionExpiration:
                    subscriptionExpiration = readString(js, subscriptionExpiration);

                    break;
                case SubscriptionType:
                    // The current label is the fallback text. An unknown or null label resets the
                    // type to NA instead of keeping the old value.
                    String raw = readString(js, subscriptionType.label);
                    AccountType newType = AccountType.NA;

                    if(raw != null){
                        AccountType byLabel = AccountType.byLabel.get(raw);
                        if(byLabel != null){
                            newType = byLabel;
                        }
                    }
                    subscriptionType = newType;

                    break;
                case History:
                    return false;
                default:return false;
            }
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void reset(Context c) {
        // Setting lastUpdated to 0 marks the model as not loaded. The user-level state of the
        // nested account is cleared as well.
        lastUpdated = 0L;
        clearState(false, true);
    }

    public void clearState(boolean includeAffliate , boolean includeUser) {

        affiliate = null;
        parentalControlsSet = false;
        parentalControlPinSet = false;
        parentalControlsUrl = null;
        subscriptionType = AccountType.NA;
        subscriptionExpiration = null;

        // The nested account receives includeUser, so it decides how much of its own state to
        // keep.
        UserAccount ua = getUserAccount();
        if(ua != null){
            ua.clearState(includeUser);
        }
        metricsConfig.clear();
        synchronized (userProducts) {
            userProducts.clear();
            userProductSet.clear();
        }

        synchronized (productsAvailable) {
            productsAvailable.clear();
        }
        synchronized (productsAllowedToPlay) {
            productsAllowedToPlay.clear();
        }
        affiliate = null;
        synchronized (playbackHistory) {
            playbackHistory.clear();
        }
    }

    /**
     * False for null, blank or the literal text "null" in any case. For example, "  " and "NULL"
     * both return false.
     */
    public boolean hasParentalControlsUrl() {
        return parentalControlsUrl != null && parentalControlsUrl.trim().length() != 0 && !parentalControlsUrl.equalsIgnoreCase("null");
    }


    public boolean isOtt() {
        return subscriptionType == AccountType.OTT;
    }

    /**
     * Debug-permitted products fully replace the user's set whenever that set is not empty.
     * Otherwise, a copy of the authorized set is taken under the userProducts lock, and the lookup
     * runs on that copy outside the lock.
     */
    public boolean hasProduct(StreamingService product){
        Set<StreamingService> set;

        DebugSettingsManager settingsManager = DebugSettingsManager.instance;
        if(settingsManager != null && !settingsManager.getPermittedProducts().isEmpty()){
            set = settingsManager.getPermittedProducts();
        }else {
            synchronized (userProducts) {
                set = new HashSet<>(userProductSet);
            }
        }

        return set.contains(product);
    }

    @Override
    public String toString() {
        return "UserInfo[" +
                "userAffiliate: " + affiliate + " , " +
                "userProduct: " + userProducts +
                "]";
    }

}
