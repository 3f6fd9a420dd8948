/*
 * Holds the app's remote configuration. parseField receives it one top-level JSON key at a time,
 * and finishParse settles it once all keys are read. parseField resolves each key through
 * ConfigKey.byKey and writes endpoints, flags and nested data into public fields: localization
 * languages, offers per language, metrics, custom properties and cookie settings. finishParse then
 * copies the custom properties into the inherited attributes and stores or removes the impressum
 * URL in app preferences. The offer and language maps are locked on themselves by both the parser
 * and readers such as getFirstOffer and getLanguageVariants. CookiesCategory keeps per-category
 * cookie consent in memory and in default shared preferences.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.api.CookiesRequest;
import app.debugsettings.DebugSettingsManager;
import app.update.AppPrefs;
import app.update.LocaleManager;
import affiliate.AffiliateInfo;
import player.CodecName;
import user.ConfigurationCookiesRequest;
import user.ConfigurationRequest;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AppConfig extends BaseModel {
    /**
     * Android needs this static creator field to rebuild the model from a Parcel.
     */
    public static final Parcelable.Creator<AppConfig> CREATOR = new ModelCreator<>(AppConfig.class);

    @Deprecated
    public boolean affiliateLoginEnabled;
    /**
     * The list is final and refilled in place by parseField, and it only ever receives the fixed
     * spellings AdobePass and CloudPass.
     */
    public final List<String> affiliateTypes = new ArrayList<>();
    public String catalogCountry;
    public String catalogPartner;
    public String catalogPartnerUrl;
    public boolean purchaseAllowed;
    public String metadataService;
    public String metadataEndpoint;
    public String recommenderEndpoint;
    public String personalizedRecommenderEndpoint;
    public String spoolUpEndpoint;
    public String playApiEndpoint;
    public String imageEndpoint;
    public String headshotImageTemplate;
    public String prerollEndpoint;
    public String privacyUrl;
    public String termsUrl;
    public String faqUrl;
    public String bingUrl;
    public String authUrl;
    public String forgotPasswordUrl;
    public String forgotPasswordLocalizedUrl;
    public String resetPasswordLocalizedUrl;
    /**
     * The current and saved pairs for play, auth and metadata URLs are compared by hasChangedUrls
     * and nulled by reset; parseField does not set them.
     */
    public String playUrlCurrent;
    public String playUrlSaved;
    public String authUrlCurrent;
    public String authUrlSaved;
    public String metadataUrlCurrent;
    public String metadataUrlSaved;
    public String randomDeviceId;
    public Boolean diagnosticsEnabled;
    /**
     * Cleared and refilled from the metricsGlobalConfig object, with apply() called once after
     * every pair is in.
     */
    public final AffiliateInfo analyticsConfig = new AffiliateInfo();
    public String analyticsServiceUrl;
    /**
     * Guarded by synchronizing on the map itself. It holds only non-empty offer lists, keyed by a
     * language that is neither null nor UNKNOWN.
     */
    public final Map<CodecName, List<SignUpText>> offersByLanguage = new HashMap<>();
    /**
     * Maps each configured language to its default flag; getActiveLanguage and getLanguageVariants
     * read it under the same lock the parser takes.
     */
    public final Map<CodecName, Boolean> localizationAvailableLanguages = new HashMap<>();
    /**
     * Filled only by a parse that finds it empty, so later configurations keep the first set of
     * friendly names.
     */
    public final Map<CodecName, Boolean> localizationFriendlyNames = new HashMap<>();
    /**
     * Case-insensitive ordering, so a camel-case lookup such as the video languages key still
     * finds the lower-cased keys stored by parseField.
     */
    public final Map<String, String> customProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public boolean gdprEnforced;
    public boolean ccpaEnabled;
    public String recurlyPublicKey;
    public String affiliateConfigUrl;
    public String feedbackUrl;
    public String feedbackPassword;

    public String leanplumClientKey;
    public String leanplumAppId;
    public boolean cookieDecisionRequired;
    public String cookieDecisionUrl;
    public String cookieDecisionUrlDefaultTrue;
    public boolean ssoEnabled;
    /** Whether this configuration came from the session (signed-in) endpoint. */
    public boolean sessionConfig;

    public AppConfig() {
    }

    @Override
    public void finishParse() {
        // Runs after all fields are read. Copying custom properties into attributes makes them
        // visible to shared attribute lookups such as the one just below.
        super.finishParse();

        // put custom properties into attributes for shared access
        attributes.putAll(customProperties);

        // set impressum path
        final String u = getStringAttribute("impressumURL");
        // An empty or missing impressumURL removes the stored preference, so a value from an
        // earlier configuration does not survive.
        final SharedPreferences.Editor prefs = AppPrefs.getPrefs(AppUtils.appContext, null).edit();
        if (!TextUtils.isEmpty(u)) {
            prefs.putString("impressumURL", u).apply();
        } else {
            prefs.remove("impressumURL").commit();
        }

        // check if there is a base url or endpoints changed
        hasChangedUrls();
    }

    @Override
    public boolean parseField(String key, JsonReader reader) throws IOException {
        // Keys outside ConfigKey return false, as do the cases below that set ret to false. True
        // means the value was read into a field here.
        boolean ret = true;
        ConfigKey em = ConfigKey.byKey.get(key);
        if (em == null) {
            return false;
        }

        switch (em) {
            case PlayEndpoint: {
                // A trailing slash is added so relative paths can be appended; for example api/v1
                // becomes api/v1/. A null value stays null.
                playApiEndpoint = readString(reader, playApiEndpoint);
                // we need to end with /
                if (playApiEndpoint != null && !playApiEndpoint.endsWith("/")) {
                    playApiEndpoint += "/";
                }
                break;
            }
            case MedadataEndpoint:
                metadataEndpoint = readString(reader, metadataEndpoint);
                break;
            case RecommenderEndpoint:
                recommenderEndpoint = readString(reader, recommenderEndpoint);
                break;
            case RecommenderPersonalizedEndpoint:
                personalizedRecommenderEndpoint = readString(reader, personalizedRecommenderEndpoint);
                break;
            case RecommenderSpoolUpEndpoint:
                spoolUpEndpoint = readString(reader, spoolUpEndpoint);
                break;
            case ImageEndpoint:
                imageEndpoint = readString(reader, imageEndpoint);
                break;
            case ImageHeadShotEndpointTemplate:
                headshotImageTemplate = readString(reader, headshotImageTemplate);
                break;
            case PrerollEndpoint:
                prerollEndpoint = readString(reader, prerollEndpoint);
                break;
            case CatalogPartnerUrl:
                catalogPartnerUrl = readString(reader, catalogPartnerUrl);
                break;
            case CatalogPartner:
                catalogPartner = readString(reader, catalogPartner);
                break;
            case CatalogCountry:
                catalogCountry = readString(reader, catalogCountry);
                break;
            case PurchaseAllowed: // only for w/partner or catalog
                purchaseAllowed = readBooleanValue(reader, purchaseAllowed);
                break;
            case EnableAffiliateLogin:
                affiliateLoginEnabled = readBooleanValue(reader, affiliateLoginEnabled);
                break;
            case AffiliateType: {
                // a null value leaves the current list as the source
                List<String> all = affiliateTypes;
                final List<String> parsed = new ArrayList<>();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        final String value = reader.nextString();
                        if (value != null) {
                            parsed.add(value);
                        }
                    }
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                    reader.endArray();
                    all = parsed;
                }
                // The list is rebuilt with only the two known types, matched ignoring case and
                // stored in fixed spelling; for example adobepass, Other, CLOUDPASS yields
                // AdobePass and CloudPass.
                affiliateTypes.clear();
                for (String type : all) {
                    if ("AdobePass".equalsIgnoreCase(type)) {
                        affiliateTypes.add("AdobePass");
                    } else if ("CloudPass".equalsIgnoreCase(type)) {
                        affiliateTypes.add("CloudPass");
                    }
                }
                break;
            }
            case Localization: {
                // The object is read member by member. Only availableLanguages and
                // languagesFriendlyNames are stored, and every other member is skipped so the
                // reader stays aligned.
                reader.beginObject();
                // localization set of languages we have
                while (reader.hasNext()) {
                    String loc_type_name = reader.nextName();
                    ConfigKey lm = ConfigKey.byKey.get(loc_type_name);
                    if (lm == ConfigKey.Localization_AvailableLanguages) {
                        // Holding the map's lock while it is cleared and refilled keeps readers
                        // such as getActiveLanguage from seeing a partial map.
                        synchronized (localizationAvailableLanguages) {
                            readLanguageMap(reader, localizationAvailableLanguages);
                        }
                    } else if (lm == ConfigKey.Localization_FirendlyNames) {
                        synchronized (localizationFriendlyNames) {
                            // Friendly names are parsed only while the map is empty; once it has
                            // entries, later values are skipped unread.
                            if (localizationFriendlyNames.isEmpty()) {
                                readLanguageMap(reader, localizationFriendlyNames);
                            } else {
                                reader.skipValue();
                            }
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                break;
            }
            case FaqUrl:
                faqUrl = readString(reader, faqUrl);
                break;
            case PrivacyUrl:
                privacyUrl = readString(reader, privacyUrl);
                break;
            case TermsUrl:
                termsUrl = readString(reader, termsUrl);
                break;
            case BingUrl:
                bingUrl = readString(reader, bingUrl);
                break;
            case StarzForgotPasswordURL:
                forgotPasswordUrl = readString(reader, forgotPasswordUrl);
                break;
            case StarzForgotPasswordLocalizedURL:
                forgotPasswordLocalizedUrl = readString(reader, forgotPasswordLocalizedUrl);
                break;
            case StarzResetPasswordLocalizedURL:
                resetPasswordLocalizedUrl = readString(reader, resetPasswordLocalizedUrl);
                break;
            case RandomDeviceId:
                randomDeviceId = readString(reader, randomDeviceId);
                break;
            case RecurlyPublicKey:
                recurlyPublicKey = readString(reader, recurlyPublicKey);
                break;
            case DiagnosticsEnabled:
                diagnosticsEnabled = readBoolean(reader, diagnosticsEnabled);
                break;
            case MetricsConfig: {
                // analyze the field contents
                if (reader.peek() == JsonToken.NULL) {
                    ret = false;
                    break;
                }

                reader.beginObject();
                analyticsConfig.clear();
                while (reader.hasNext()) {
                    // parse a key
                    final String pkey = reader.nextName();
                    // analyze the value contents
                    final String pvalue = readString(reader, null);

                    if (pkey != null && pvalue != null) {
                        analyticsConfig.put(pkey, pvalue);
                        // The analytics service URL is also kept as its own field; if the object
                        // lacks that key, the field keeps its previous value.
                        if ("starzAnalytics_serviceUrl".equals(pkey)) {
                            analyticsServiceUrl = pvalue;
                        }
                    }
                }
                analyticsConfig.apply();
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                break;
            }
            case CustomProperties: {
                // Clearing happens before the null check, so a null customProperties value leaves
                // the map empty.
                customProperties.clear();
                // analyze the field contents
                if (reader.peek() == JsonToken.NULL) {
                    ret = false;
                    break;
                }

                reader.beginObject();
                while (reader.hasNext()) {
                    // parse a key
                    final String pkey = reader.nextName();
                    // analyze the value contents
                    final String pvalue = readString(reader, null);

                    if (pkey != null && pvalue != null) {
                        // Keys are lower-cased on the way in. Because the map ignores case, a
                        // later key that differs only in case overwrites the earlier value.
                        customProperties.put(pkey.toLowerCase(), pvalue);
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                break;
            }
            case AffiliateConfigUrl:
                affiliateConfigUrl = readString(reader, affiliateConfigUrl);
                break;
            case FeedbackUrl:
                feedbackUrl = readString(reader, feedbackUrl);
                break;
            case FeedbackPassword:
                feedbackPassword = readString(reader, feedbackPassword);
                break;
            case Offers: {
                reader.beginObject();
                // currentOffers and currentLanguage are reused across entries, and the language is
                // whichever was read most recently. Within an entry, the language member therefore
                // has to come before its offers for those offers to be kept under it.
                final List<SignUpText> currentOffers = new ArrayList<>();
                CodecName currentLanguage = null;

                synchronized (offersByLanguage) {
                    // Earlier offers are dropped up front, so the map ends up holding only
                    // languages present in this configuration.
                    offersByLanguage.clear();
                }

                // list of languages within offers
                while (reader.hasNext()) {
                    String loc_type_name = reader.nextName();
                    ConfigKey lm = ConfigKey.byKey.get(loc_type_name);
                    if (lm == ConfigKey.OffersLanguages) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // StoreOffer
                            reader.beginObject();
                            // languages we have
                            while (reader.hasNext()) {
                                String offer_name = reader.nextName();
                                ConfigKey ok = ConfigKey.byKey.get(offer_name);
                                if (ok == ConfigKey.LanguageTag) {
                                    if (reader.peek() == JsonToken.NULL) {
                                        // null values are ignored
                                        reader.nextNull();
                                    } else {
                                        final String lang = reader.nextString();
                                        currentLanguage = CodecName.fromName(lang);
                                    }
                                } else if (ok == ConfigKey.OffersLanguagesOffers
                                    || ok == ConfigKey.OffersLanguagesOffer) {
                                    // Both the list form (offers) and the single form (offer)
                                    // replace whatever was gathered for this entry, so the last of
                                    // them wins.
                                    currentOffers.clear();

                                    // Without a usable language the whole offers value is skipped;
                                    // for example, a first entry listing offers before its
                                    // language keeps nothing.
                                    if (currentLanguage != null && currentLanguage != CodecName.UNKNOWN) {
                                        try {
                                            if (ok == ConfigKey.OffersLanguagesOffers) {
                                                currentOffers.addAll(CachedModel.readObjectList(reader,
                                                    SignUpText.class,
                                                    false,
                                                    false,
                                                    currentLanguage));
                                            } else {
                                                currentOffers.add((SignUpText) CachedModel.readObjectWithParent(reader,
                                                    SignUpText.class,
                                                    false,
                                                    false,
                                                    currentLanguage));
                                            }
                                        } catch (IllegalAccessException | InstantiationException e) {
                                            // offers that cannot be created are left out
                                        }
                                    } else {
                                        // skip bad offer text
                                        reader.skipValue();
                                    }

                                } else {
                                    reader.skipValue();
                                }
                            }
                            while (reader.hasNext()) {
                                reader.skipValue();
                            }

                            // current offer
                            reader.endObject();

                            // remove all null objects
                            for (Iterator<SignUpText> iterator = currentOffers.iterator(); iterator
                                .hasNext();) {
                                SignUpText so = iterator.next();
                                if (so == null) {
                                    iterator.remove();
                                }
                            }

                            if (!currentOffers.isEmpty()
                                    && currentLanguage != null
                                    && currentLanguage != CodecName.UNKNOWN) {
                                synchronized (offersByLanguage) {
                                    // A copy is stored because currentOffers is cleared and
                                    // refilled for the next entry.
                                    offersByLanguage.put(currentLanguage, new ArrayList<>(currentOffers));
                                }
                            }
                        }
                        while (reader.hasNext()) {
                            reader.skipValue();
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                break;
            }
            case Service:
                metadataService = readString(reader, metadataService);
                break;
            case Cookies: {
                // A null cookies value reports the key as unhandled and leaves the three cookie
                // fields unchanged.
                if (reader.peek() == JsonToken.NULL) {
                    ret = false;
                    break;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    String cookies_types_name = reader.nextName();
                    ConfigKey ck = ConfigKey.byKey.get(cookies_types_name);
                    // Only the decision flag and the two localization URLs are taken here; title,
                    // text, accepted and version members are skipped.
                    if (ck == ConfigKey.Cookies_DecisionRequired) {
                        cookieDecisionRequired = readBooleanValue(reader, cookieDecisionRequired);
                    } else if (ck == ConfigKey.Cookies_DecisionUrl) {
                        cookieDecisionUrl = readString(reader, cookieDecisionUrl);
                    } else if (ck == ConfigKey.Cookies_DecisionUrl_DefaultTrue) {
                        cookieDecisionUrlDefaultTrue = readString(reader, cookieDecisionUrlDefaultTrue);
                    } else {
                        reader.skipValue();
                    }
                }
                while (reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endObject();
                break;
            }
            case GDPR_ENFORCED:
                gdprEnforced = readBooleanValue(reader, gdprEnforced);
                break;
            case CCPA_ENABLED:
                ccpaEnabled = readBooleanValue(reader, ccpaEnabled);
                break;
            case LeanplumClientKey:
                leanplumClientKey = readString(reader, leanplumClientKey);
                break;
            case LeanplumAppId:
                leanplumAppId = readString(reader, leanplumAppId);
                break;
            //N/A
            case SSO:
            case Facebook_AppID:
            case ProfileIcons:
                // otherwise error
            default:
                // These keys, and any other constant without a case (including nested names such
                // as title or language showing up at the top level), report the key as not
                // handled.
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void reset(final Context context) {
        // A zero timestamp makes getAuthUrl treat the configuration as not loaded. Endpoints,
        // flags and language maps are not cleared here and keep their values until the next parse
        // overwrites them.
        lastUpdated = 0L;

        synchronized (offersByLanguage) {
            offersByLanguage.clear();
        }

        metadataUrlCurrent = null;
        metadataUrlSaved = null;

        playUrlCurrent = null;
        playUrlSaved = null;

        authUrlCurrent = null;
        authUrlSaved = null;

        customProperties.clear();
        attributes.clear();
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> request) {
        // Only the two configuration requests and CookiesRequest are accepted for this model.
        return request.equals(ConfigurationRequest.class)
            || request.equals(ConfigurationCookiesRequest.class)
            || request.equals(CookiesRequest.class);
    }

    /**
     * Gets the first offer for the given language
     *
     * @param lang Language code
     * @return The SignUpText for first offer or null if not found
     */
    /**
     * Whether a cookie (privacy) choice of any optional category is stored on the device.
     */
    public boolean isPrivacySet() {
        // Essential is required and skipped, so only a stored choice for Ads or Performance
        // counts. The keys come from getPreferenceKey, the same ones setAccepted and loadAccepted
        // write.
        for (CookiesCategory category : CookiesCategory.values()) {
            if (!category.required && PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext)
                    .contains(category.getPreferenceKey())) {
                return true;
            }
        }
        return false;
    }

    public SignUpText getFirstOffer(CodecName lang) {
        synchronized (offersByLanguage) {
            final List<SignUpText> l = offersByLanguage.get(lang);
            // Returns null both when the language has no entry and when its list is empty.
            return l != null && !l.isEmpty() ? l.get(0) : null;
        }
    }

    public String getPartnerServiceUrl() {
        // If any partner field is set, the partner name is returned; otherwise the metadata
        // service is returned.
        return !hasPartner() ? metadataService : catalogPartner;
    }

    public CodecName getActiveLanguage() {
        synchronized (localizationAvailableLanguages) {
            // Returns the first language whose flag is true, or null if none is. HashMap order is
            // unspecified, so when several are flagged the one returned is not fixed.
            for (CodecName codecName : localizationAvailableLanguages.keySet()) {
                if (localizationAvailableLanguages.get(codecName) != null
                        && localizationAvailableLanguages.get(codecName)) {
                    return codecName;
                }
            }
        }

        return null;
    }

    public String getServiceUrl() {
        String s;
        // Both branches give the same value as getPartnerServiceUrl.
        if (hasPartner()) {
            s = getPartnerServiceUrl();
        } else {
            s = metadataService;
        }

        return s;
    }

    /**
     * Each category starts accepted. Required categories (only Essential) are ignored by
     * setAccepted and loadAccepted, so nothing is ever persisted for them.
     */
    public static enum CookiesCategory implements Tagged {
        Ads("advertising", true, false),
        Performance("performance", true, false),
        Essential("essential", true, true);

        /**
         * Looks up a category by its JSON tag, such as advertising.
         */
        public static final Map<String, CookiesCategory> byTag = buildTagMap(values());

        public String title;
        public String description;
        public int version;

        public final String tag;
        public boolean accepted;
        public final boolean required;

        CookiesCategory(String tag, boolean accepted, boolean required) {
            this.tag = tag;
            this.accepted = accepted;
            this.required = required;
        }

        /**
         * @param context the context
         * @param accept is accepted
         */
        public static void setAccepted(CookiesCategory category, boolean accept, Context context) {
            // Required categories are left untouched. With a null context the change stays in
            // memory only; otherwise it is written synchronously with commit.
            if (!category.required) {
                category.accepted = accept;
                if (context != null) {
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean(category.getPreferenceKey(), accept)
                        .commit();
                }
            }
        }

        /**
         * init or reload Boolean value from shared preferences
         */
        public static void loadAccepted(CookiesCategory category, Boolean accept, Context context, boolean overrride) {
            if (!category.required) {
                if (context != null) {
                    final boolean newValueFromDevice = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .contains(category.getPreferenceKey());

                    // An explicit value is used and saved when override is set or no choice is
                    // stored yet; otherwise the stored choice wins, defaulting to true. Example:
                    // with accept false and override false, a stored true gives true, while
                    // nothing stored gives false and saves it. A null accept just reloads.
                    if (accept != null && (overrride || !newValueFromDevice)) {
                        category.accepted = accept;

                        PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean(category.getPreferenceKey(), accept)
                            .commit();
                    } else {
                        category.accepted = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getBoolean(category.getPreferenceKey(), true);
                    }
                } else {
                    // Without a context nothing is read or written; a non-null value only updates
                    // memory.
                    if (accept != null) {
                        category.accepted = accept;
                    }
                }
            }
        }

        public final String getPreferenceKey() {
            // The key is built from the constant name, not the tag, so Ads maps to
            // Configuration.CookiesCategory.Ads; renaming a constant leaves stored choices under
            // the old key.
            return "Configuration.CookiesCategory." + name();
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public String toString() {
            return "CookiesCategory[" + name() + "]{"
                + "isAccepted:" + accepted + "-"
                + "title:" + title + "-"
                + "version:" + version + "-"
                + "description:" + description + "}";
        }
    }

    /**
     * Maps JSON member names to constants. One byKey table serves both top-level keys and nested
     * ones such as language, offers or acceptanceRequired, so a name has to be unique across all
     * levels for lookups to pick the intended constant.
     */
    public static enum ConfigKey implements Tagged {
        // endpoints
        PlayEndpoint("starzPlayApiEndpoint"),
        MedadataEndpoint("starzMetadataEndpoint"),
        RecommenderEndpoint("recommenderUrl"),
        RecommenderPersonalizedEndpoint("personalizationUrl"),
        RecommenderSpoolUpEndpoint("spoolUpUrl"),
        ImageEndpoint("starzImagedataEndpoint"),
        ImageHeadShotEndpointTemplate("starzHeadshotImageUrlTemplate"),
        PrerollEndpoint("starzPreRollEndpoint"),
        Service("starzMetadataService"),
        // catalog
        CatalogPartnerUrl("catalogPartnerUrl"),
        CatalogPartner("catalogPartner"),
        CatalogCountry("catalogCountry"),
        PurchaseAllowed("isPurchaseAllowed"),
        @Deprecated EnableAffiliateLogin("displayAffiliatesLogin"),
        AffiliateType("supportedAffiliateTypes"),
        // localization
        Localization("localization"),
        Localization_AvailableLanguages("availableLanguages"),
        Localization_FirendlyNames("languagesFriendlyNames"),
        /**
         * Not parsed as a field of its own; getVideoLanguages reads this key from
         * customProperties.
         */
        Localization_VideoLanguages("videoSupportedLanguages"),
        LanguageTag("language"),
        LanguageLabel("description"),
        LanguageDefault("default"),
        FaqUrl("starzFaqUrl"),
        PrivacyUrl("starzPrivacyPolicyUrl"),
        TermsUrl("starzTermsOfUseUrl"),
        BingUrl("starzBingPostProviderUrl"),
        // devices and others
        StarzForgotPasswordURL("starzForgotPasswordUrl"),
        StarzForgotPasswordLocalizedURL("starzForgotPasswordUrlLocalized"),
        StarzResetPasswordLocalizedURL("starzResetPasswordUrlLocalized"),
        RandomDeviceId("playRandomDeviceId"),
        RecurlyPublicKey("recurlyPublicApiKey"),
        DiagnosticsEnabled("diagnosticsEnabled"),
        MetricsConfig("metricsGlobalConfig"),
        CustomProperties("customProperties"),

        SpotiyAlbum("spotifyAlbumImageUrlTemplate"),
        SpotiyImage("spotifyPlaylistImageUrlTemplate"),

        AffiliateConfigUrl("affiliateConfigurationUrl"),
        FeedbackUrl("feedbackUrl"),
        FeedbackPassword("callbackServicePassword"),

        LeanplumClientKey("leanplumClientKey"),
        LeanplumAppId("leanplumAppId"),

        GDPR_ENFORCED("isGDPRenforced"),
        CCPA_ENABLED("isCCPAEnabled"),

        Cookies("cookies"),
        Cookies_DecisionRequired("acceptanceRequired"),
        Cookies_DecisionUrl("acceptanceLocalizationUrl"),
        Cookies_DecisionUrl_DefaultTrue("acceptedLocalizationUrl"),
        Cookies_Title("title"),
        Cookies_Description("text"),
        Cookies_IsAccepted("accepted"),
        Cookies_Version("version"),

        SSO("sso"),
        Facebook_AppID("facebookAppId"),

        ProfileIcons("profileStockIcons"),
        Offers("storeOffer"),
        OffersLanguages("languages"),
        @Deprecated
        OffersLanguagesOffer("offer"),
        OffersLanguagesOffers("offers");

        public static final Map<String, ConfigKey> byKey = buildTagMap(ConfigKey.values());

        public final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        @Override
        public String getTag() {
            return key;
        }
    }

    // check if a saved endpoint differs from the current one
    public boolean hasChangedUrls() {
        // A pair counts only when both sides are non-empty and differ; for example, saved a with
        // current b is a change, while an empty saved value never is. The checks go play,
        // metadata, auth and stop at the first difference.
        if (!TextUtils.isEmpty(playUrlSaved) && !TextUtils.isEmpty(playUrlCurrent)
            && !TextUtils.equals(playUrlCurrent, playUrlSaved)) {
            return true;
        }
        if (!TextUtils.isEmpty(metadataUrlSaved) && !TextUtils.isEmpty(metadataUrlCurrent)
            && !TextUtils.equals(metadataUrlCurrent, metadataUrlSaved)) {
            return true;
        }
        if (!TextUtils.isEmpty(authUrlSaved) && !TextUtils.isEmpty(authUrlCurrent)
            && !TextUtils.equals(authUrlCurrent, authUrlSaved)) {
            return true;
        }
        // not changed
        return false;
    }

    // true when a catalog partner, partner url or country is set
    public boolean hasPartner() {
        // Any one of the three fields being non-empty is enough; getPartnerServiceUrl,
        // getServiceUrl and canPurchase branch on this.
        return !TextUtils.isEmpty(catalogPartnerUrl) || !TextUtils.isEmpty(catalogPartner) || !TextUtils.isEmpty(catalogCountry);
    }

    /**
     * @return is the purchase allowed
     */
    public boolean canPurchase() {
        SignUpText offer = getFirstOffer(LocaleManager.instance.getLanguage());
        // Purchase requires either no partner or purchaseAllowed, and also either no offer for the
        // current language or an offer whose unescaped noSignupList is empty. Example: a partner
        // with purchaseAllowed false gives false whatever the offers say.
        return (!hasPartner() || purchaseAllowed) && (offer == null || TextUtils.isEmpty(offer.unescapeNewlines(offer.noSignupList)));
    }

    /**
     * Reads an array of language entries like this from canonical to string Map {"language": "TAG", "description":
     * "DESCRIPTION", "default":true}
     *
     * @param reader json input
     */
    public final void readLanguageMap(JsonReader reader, final Map<CodecName, Boolean> map)
        throws IOException {
        // The map is cleared first, so an array with no valid entries leaves it empty. Entries
        // without a tag are dropped, and a repeated tag keeps the last default flag.
        map.clear();
        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();
            String tag = null;
            String name = null;
            boolean isDefault = false;

            while (reader.hasNext()) {
                String key = reader.nextName();
                ConfigKey k = ConfigKey.byKey.get(key);
                if (k == null) {
                    reader.skipValue();
                    continue;
                }
                switch (k) {
                    case LanguageTag:
                        tag = readString(reader, tag);
                        break;
                    case LanguageLabel:
                        name = readString(reader, name);
                        break;
                    case LanguageDefault:
                        isDefault = readBooleanValue(reader, isDefault);
                        break;
                    default:
                        reader.skipValue();// ignore
                        break;
                }
            }
            // skip other
            while (reader.hasNext()) {
                reader.skipValue();
            }

            reader.endObject();
            if (!TextUtils.isEmpty(tag)) {
                CodecName codec = CodecName.fromName(tag);
                // Precondition: the inherited parsing flag must be set, as it is during
                // parseField; otherwise this throws after the entry's object has already been
                // consumed.
                if (!parsing) {
                    throw new RuntimeException("DEV ERROR");
                }
                if (!TextUtils.isEmpty(name)) {
                    // A description marks the language as preferred and sets its display name on
                    // the CodecName value returned by fromName.
                    codec.preferred = true;
                    codec.overrideName = name;
                }

                // The boolean stored is the default flag that getActiveLanguage looks for.
                map.put(codec, isDefault);
            }
        }

        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
    }

    public List<CodecName> getVideoLanguages() {
        // The property holds a JSON array string; for example ["en","fr"] gives two CodecName
        // values. A missing, empty or malformed value gives an immutable empty list.
        String asJsonArray = customProperties.get(ConfigKey.Localization_VideoLanguages.getTag());
        if (!TextUtils.isEmpty(asJsonArray)) {
            try {
                JSONArray array = new JSONArray(asJsonArray);
                List<CodecName> res = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    res.add(CodecName.fromName(array.getString(i)));
                }
                return res;
            } catch (JSONException e) {
                // invalid list, fall back to none
            }
        }
        return Collections.emptyList();
    }

    public List<CodecName> getLanguageVariants(CodecName canonical, boolean tryMatch) {
        List<CodecName> localizations = new ArrayList<>();
        synchronized (localizationAvailableLanguages) {
            // An exact match returns just that language. Otherwise, with tryMatch and a non-alias
            // input, it collects configured variants whose canonical form is the input, then, if
            // none, those sharing the input's canonical form. The result is a new list, empty when
            // nothing matches or tryMatch is false.
            if (localizationAvailableLanguages.keySet().contains(canonical)) {
                localizations.add(canonical);
            } else {
                if (tryMatch && !canonical.isAlias()) {
                    // try see if we find a derivative to fall back on
                    for (CodecName supported : localizationAvailableLanguages.keySet()) {
                        if (supported.getCanonical() == canonical) {
                            localizations.add(supported);
                        }
                    }
                    // value is not in there itself, but see if it matches
                    if (localizations.isEmpty()) {
                        for (CodecName supported : localizationAvailableLanguages.keySet()) {
                            if (supported.getCanonical() == canonical.getCanonical()) {
                                localizations.add(supported);
                            }
                        }
                    }
                }
            }
        }

        return localizations;
    }

    public String getAuthUrl(Resources res) {

        // configuration not loaded yet
        if (res != null && getLastUpdated() <= 0) {
            if (AppUtils.isDebug || DebugSettingsManager.instance != null) {
                if (!TextUtils.isEmpty(authUrl)) {
                    return authUrl;
                } else {
                    return res.getString(R.string.urlBaseAuth);
                }
            }
            // else always return static
            return res.getString(R.string.urlBaseAuth);
        }
        return playApiEndpoint;
    }

    @Override
    public String toString() {
        // Appends the service and play endpoint to the base description.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("[")
            .append(metadataService)
            .append(" , ")
            .append(playApiEndpoint)
            .append("]");
        return sb.toString();
    }
}
