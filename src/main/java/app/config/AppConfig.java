/*
 * Keeps one shared set of ContentState holders, one for each kind of remote configuration: device
 * id, app configuration, partner properties, banner message, two affiliate lists and OTT products.
 * Each holder says how to build its network request, where to read its current data, and whether
 * it loads synchronously. The accessor methods read these holders. Most sign-up and offer text
 * comes from the app configuration's first offer for the current locale, while URLs, counters and
 * ad lists come from named partner-property attributes. When partner properties arrive fresh from
 * the network, the download tier list is rebuilt from their JSON attribute. Accessors use the
 * result of getData() directly with no null check, so they rely on the model being present.
 */
package app.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.account.Affiliate;
import app.account.BannerConfig;
import app.account.BaseModel;
import app.account.BasicAffiliate;
import app.account.ContentRegistry;
import app.account.DeviceId;
import app.account.DownloadItem;
import app.account.DownloadItem.DownloadTier;
import app.account.NameValueEntry;
import app.account.SignUpText;
import app.account.Subscription;
import app.api.BaseApiRequest;
import app.api.ResponseListener;
import app.content.PartnerPropertiesRequest;
import app.debugsettings.DebugSettingsManager;
import app.norvefen.catalog.StoreProvider;
import app.subscription.SubscriptionViewModel;
import app.update.AppPrefs;
import app.update.LocaleManager;
import player.CodecName;
import user.AffiliatesRequest;
import user.ConfigurationRequest;
import user.DeviceIdRequest;
import user.MessageApiRequest;
import user.OttProviderRequest;
import user.AffiliateListRequest;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig {

  /**
   * Set lazily by getInstance(); read it through that method so that creation happens under its
   * lock.
   */
  public static AppConfig instance;

  /**
   * The device id is read from the locally stored model, and hasData is switched on only when that
   * model yields a non-empty id string.
   */
  public final ContentState<DeviceId, DeviceIdRequest> deviceId =
      new ContentState("DeviceId") {

        @Override
        public DeviceId getData() {
          DeviceId deviceId =
              BaseModel.loadInstance(DeviceId.class, false, null, null);

          String deviceIdText = deviceId.getDeviceId(AppUtils.appContext);
          // Null and empty ids both count as missing; nothing here sets hasData back to false, so
          // once an id has been seen the flag stays true.
          if ((deviceIdText != null) && !deviceIdText.isEmpty()) {
            hasData = true;
          }

          return deviceId;
        }

        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          // Called only to refresh hasData before the request is built; the returned model is
          // discarded.
          getData();

          return new DeviceIdRequest(AppUtils.appContext, listener);
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder,
                                                   BaseApiRequest.RequestParams requestParams) {
          // Builds the same request type as the listener variant, but the response is delivered
          // through a Volley RequestFuture.
          return new DeviceIdRequest(AppUtils.appContext, builder);
        }

        // DeviceId, app.account.AppConfig, PartnerProperties and AppMessage load synchronously. The
        // affiliate lists and OTT products load asynchronously.
        @Override
        public boolean isAsynchronous() {
          return false;
        }
      };

  public final ContentState<app.account.AppConfig, ConfigurationRequest> configuration =
      new ContentState("Configuration") {

        @Override
        public void onLoaded(Object oldObj, Object newObj,
                                  BaseApiRequest.RequestParams request, boolean isCached) {
          app.account.AppConfig oldConfig = (app.account.AppConfig) oldObj;

          Objects.toString(oldConfig);

          // Runs on every load, because isCached is not checked, so the tracker is told to finish
          // preparing even when the configuration came from cache.
          AppsFlyerTracker.getInstance().finishPrepare();
        }

        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          return new ConfigurationRequest(AppUtils.appContext, listener, false);
        }

        @Override
        public ContentRequest createRequest(RequestFuture builder,
                                                   BaseApiRequest.RequestParams requestParams) {
          return new ConfigurationRequest(AppUtils.appContext, builder, false);
        }

        @Override
        public Object getData() {
          // Reads only the stored model; unlike partner properties and the banner message, the
          // content registry is not checked first.
          app.account.AppConfig config =
              BaseModel.loadInstance(app.account.AppConfig.class, false, null, null);
          return config;
        }

        @Override
        public long getMaxAge() {
          // With Long.MAX_VALUE as the maximum age, stored configuration never becomes too old by
          // age alone.
          return Long.MAX_VALUE;
        }

        @Override
        public boolean isAsynchronous() {
          return false;
        }
      };

  public final ContentState<NameValueEntry, PartnerPropertiesRequest> partnerProperties =
      new ContentState("PartnerProperties") {

        @Override
        public void onLoaded(Object oldObj, Object newObj,
                                  BaseApiRequest.RequestParams request, boolean isCached) {
          NameValueEntry oldPartnerProperties = (NameValueEntry) oldObj;

          Objects.toString(oldPartnerProperties);

          // Tiers are rebuilt only for network results; a cached delivery leaves
          // DownloadItem.tiers as it was.
          if (!isCached) {
            List<DownloadTier> oldDownloadTiers = DownloadItem.tiers;

            // While the state still reports loading, this callback skips the rebuild.
            if (!isLoading()) {
              // Reads through getData(), so the content registry copy is preferred over the stored
              // model; newObj is not used.
              NameValueEntry nameValueEntry = (NameValueEntry) getData();

              if (nameValueEntry != null) {
                // The attribute is expected to be a JSON array of objects, each with a string
                // "tier" and an integer "maxBitrate", for example
                // [{"tier":"A","maxBitrate":3000}], which yields one DownloadTier.
                String downloadString = nameValueEntry.getStringAttribute("download");

                // A missing or empty attribute keeps the previous tier list.
                if (!TextUtils.isEmpty(downloadString)) {
                  List<DownloadTier> tiers = new ArrayList<>();

                  JSONArray jArrayTiers = null;
                  JSONObject jObjectTier = null;
                  try {
                    jArrayTiers = new JSONArray(downloadString);

                    for (int i = 0; i < jArrayTiers.length(); ++i) {
                      jObjectTier = jArrayTiers.getJSONObject(i);

                      // getString and getInt throw when a key is missing or has the wrong type,
                      // and that stops the loop at that entry.
                      DownloadTier tier = new DownloadTier(jObjectTier.getString("tier"),
                          jObjectTier.getInt("maxBitrate"));
                      tiers.add(tier);
                    }
                  } catch (Exception e) {
                    // Tiers parsed before the failure are kept
                    Objects.toString(jArrayTiers);
                    Objects.toString(jObjectTier);
                    tiers.toString();
                  }

                  // Even a partial or empty list replaces the old tiers. If the third of five
                  // entries lacks maxBitrate, two tiers are published; if the text is not a JSON
                  // array, an empty list is published. The list is wrapped read-only before it is
                  // shared.
                  tiers = Collections.unmodifiableList(tiers);

                  DownloadItem.tiers = tiers;
                }
              }
            }
          }
        }

        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          return new PartnerPropertiesRequest(AppUtils.appContext, listener);
        }

        @Override
        public Object getData() {
          // Looks up the registry entry under a null id first, and loads the stored model only
          // when the registry has none.
          NameValueEntry props = ContentRegistry.getInstance().getByIdString(
              NameValueEntry.class, null);
          if (props == null) {
            props =
                BaseModel.loadInstance(NameValueEntry.class, false, null, null);
          }
          return props;
        }

        @Override
        public boolean isAsynchronous() {
          return false;
        }
      };

  public final ContentState<BannerConfig, MessageApiRequest> appMessage =
      new ContentState("AppMessage") {
        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          return new MessageApiRequest(AppUtils.appContext, listener,
              new MessageApiRequest.MessageKey(1, 1));
        }

        @Override
        public Object getData() {
          // Same lookup order as partner properties: the registry copy first, then the stored
          // model.
          BannerConfig bannerConfig =
              ContentRegistry.getInstance().getByIdString(BannerConfig.class, null);
          if (bannerConfig == null) {
            bannerConfig =
                BaseModel.loadInstance(BannerConfig.class, false, null, null);
          }
          return bannerConfig;
        }

        @Override
        public boolean isAsynchronous() {
          return false;
        }
      };

  /**
   * Overrides only request creation and the asynchronous flag; reading data is left to
   * ContentState itself.
   */
  public final ContentState<List<Affiliate>, AffiliateListRequest> affiliateList =
      new ContentState("AffiliateList") {
        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          return new AffiliateListRequest(AppUtils.appContext, listener);
        }

        @Override
        public boolean isAsynchronous() {
          return true;
        }
      };

  public final ContentState<List<BasicAffiliate>, AffiliatesRequest> affiliateListCloudy =
      new ContentState("AffiliateListCloudy") {
        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {
          return new AffiliatesRequest(AppUtils.appContext, listener,
              new AffiliatesRequest.AffiliatesKey(null));
        }

        @Override
        public boolean isAsynchronous() {
          return true;
        }
      };

  public final ContentState<List<Subscription>, OttProviderRequest> ottProduct =
      new ContentState("OTTProduct") {
        @Override
        public ContentRequest createRequest(ResponseListener listener,
                                            BaseApiRequest.RequestParams requestParams,
                                            ContentRequest request) {

          // With no available store provider, no request is built and null is returned, so this
          // state can produce no request at all.
          StoreProvider provider = SubscriptionViewModel.findAvailableProvider(AppUtils.appContext);
          if (provider == null){
            return null;
          }

          return new OttProviderRequest(AppUtils.appContext, listener,
                  new OttProviderRequest.OttProviderKey(provider));
        }

        @Override
        public long getMaxAge() {
          // Like the app configuration, these products never become too old by age alone.
          return Long.MAX_VALUE;
        }

        @Override
        public boolean isAsynchronous() {
          return true;
        }
      };


  /**
   * synchronized makes the null check and the creation one atomic step, so concurrent first calls
   * share one instance.
   */
  public static synchronized AppConfig getInstance() {
    if (instance == null) {
      instance = new AppConfig();
    }
    return instance;
  }

  /**
   * Returns the first offer's signUpHeadlineSni for the current locale after unescapeNewlines.
   * When there is no offer or the text is empty, it returns "". The text is unescaped once for the
   * check and again for the result.
   */
  public String getDrmProvider() {
    app.account.AppConfig config = configuration.getData();
    SignUpText text =
        config.getFirstOffer(getLocale());
    if ((text == null) || TextUtils.isEmpty(text.unescapeNewlines(text.signUpHeadlineSni))) {
      return "";
    } else {
      return text.unescapeNewlines(text.signUpHeadlineSni);
    }
  }

  /**
   * Unlike the getters that fall back to "", this returns null when the locale has no offer.
   */
  public String getBillingId() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer(getLocale());
    return signUpText == null ? null :
        signUpText.unescapeNewlines(signUpText.signUpBodySelector);
  }

  public String getContactPhone() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String phone = (signUpText == null) ? null :
        signUpText.unescapeNewlines(
            signUpText.subscribeText);
    // Null and empty both become "", so this getter never returns null.
    if (TextUtils.isEmpty(phone)) {
      phone = "";
    }
    return phone;
  }

  public Integer getSunsetPhase() {
    return
        partnerProperties.getData().getIntAttribute
            ("sunsetPhase", 5);
  }

  public String getSupportEmail() {
    return
        partnerProperties.getData().getStringAttribute
            ("supportEmail");
  }

  public String getTermsOfUseUrl() {
    String tos = partnerProperties.getData().getStringAttribute
        ("StarzTermsOfUseUrl");
    // Replaces every {locale} placeholder with the base name of the current locale's canonical
    // form. For example, ".../{locale}/terms" becomes ".../xx/terms", where xx is that base name.
    // A missing attribute returns null unchanged.
    return tos != null ? tos.replace
        ("{locale}",
            getLocale().getCanonical
                ().getBaseName()) : tos;
  }

  public int getRatingsContentPercentage() {
    return partnerProperties.getData().getIntAttribute("RATINGS_CONTENT_PERCENTAGE", 70);
  }

  public String getLocaleCode() {
    DebugSettingsManager debugSettings = DebugSettingsManager.instance;
    // When offers are switched off in debug settings, null is returned before the configuration is
    // read.
    if (debugSettings != null && debugSettings.isOffersAlwaysOff()) {
      return null;
    }

    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    // winbackLinkId is returned as stored, with no newline unescaping.
    return (signUpText == null) ? null :
        signUpText.winbackLinkId;
  }

  public boolean shouldShowGdpr(Context context) {
    // The server's cookieDecisionRequired flag alone is enough. The forced-display preference is
    // checked only when debug settings exist, and it reads false when unset.
    return configuration.getData().cookieDecisionRequired ||
        (DebugSettingsManager.instance != null
            && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("gdpr_force_show", false));
  }

  public boolean isOnlyHomescreen() {
    return configuration.getData().gdprEnforced;
  }

  public boolean shouldShowContinueWatchingDeleteButton() {
    // Both key casings are checked, so the button is enabled if either attribute matches "true".
    return configuration.getData().getBooleanAttribute("continueWatchingDeleteButton", "true", false)
        || configuration.getData().getBooleanAttribute("ContinueWatchingDeleteButton", "true", false);
  }

  public boolean isSubscribed() {
    DebugSettingsManager debugSettings = DebugSettingsManager.instance;
    // Any permitted product in debug settings forces true and bypasses the offer check.
    boolean forceSubscription =
        debugSettings != null && debugSettings.getPermittedProducts().size() > 0;
    if (forceSubscription) {
      return true;
    }
    app.account.AppConfig config = configuration.getData();
    SignUpText text =
        config.getFirstOffer(getLocale());
    // Otherwise this is true only when the locale's first offer exists and has
    // showPurchaseTermSelector set.
    return (text != null) && text.showPurchaseTermSelector;
  }

  public String getAuthProvider() {
    app.account.AppConfig configuration =
        this.configuration.getData();
    List<String> authProviders =
        configuration.affiliateTypes;
    Objects.toString(authProviders);
    // The first checked type wins when both are listed. With an empty list, the first type is
    // still chosen if affiliate login is enabled; otherwise the result is null.
    boolean isAdobeAffiliate =
        authProviders.contains("AdobePass");
    boolean isCloudyAffiliate =
        authProviders.contains("CloudPass");

    String affiliateType = null;
    if (isAdobeAffiliate) {
      affiliateType = "AdobePass";
    } else if (isCloudyAffiliate) {
      affiliateType = "CloudPass";
    } else if (authProviders.isEmpty()
        &&
        this.configuration.getData().affiliateLoginEnabled) {
      affiliateType = "AdobePass";
    }

    boolean debug = AppUtils.isDebug;

    return affiliateType;
  }

  public String getBillingKey() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer(getLocale());
    return signUpText == null ? null :
        signUpText.unescapeNewlines(signUpText.signUpHeadlineSelector);
  }

  public String getBannerAnalyticsText() {
    String text = partnerProperties.getData().getStringAttribute("banner_anaText");
    if (TextUtils.isEmpty(text)) {
      text = "";
    }
    return text;
  }

  public String getContactEmailText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String contact = (signUpText == null) ? null :
        signUpText.unescapeNewlines(signUpText.bannerSubscribeText);
    if (TextUtils.isEmpty(contact)) {
      contact = "";
    }
    return contact;
  }

  public int getRatingsContentViewedNumber() {
    return partnerProperties.getData().getIntAttribute("RATINGS_CONTENT_VIEWED_NUMBER", 5);
  }

  public String getDoNotSellUrl() {
    String tos = partnerProperties.getData().getStringAttribute("StarzDoNotSellUrl");
    // Same {locale} substitution as the terms URL, applied to the do-not-sell attribute.
    return tos != null ? tos.replace("{locale}", getLocale().getCanonical().getBaseName()) : tos;
  }

  public String getHomeScreenSurveyId() {
    return partnerProperties.getData().getStringAttribute("homeScreenSurveyID");
  }

  public String getFaqUrl() {
    String tos = partnerProperties.getData().getStringAttribute("StarzFaqUrl");
    // Same {locale} substitution, applied to the FAQ attribute; returns null if the attribute is
    // absent.
    return tos != null ? tos.replace("{locale}", getLocale().getCanonical().getBaseName()) : tos;
  }

  public String getImpressumUrl() {
    // Read from app preferences rather than partner properties; returns null when the value was
    // never stored.
    return AppPrefs.getPrefs(AppUtils.appContext, null).getString("impressumURL",
        null);
  }

  public final CodecName getLocale() {
    // Every locale-dependent getter goes through this method, so offer text and URLs follow
    // LocaleManager's current language.
    return LocaleManager.instance.getLanguage();
  }

  public int getRatingsAppLaunchNumber() {
    return partnerProperties.getData().getIntAttribute("RATINGS_APP_LAUNCH_NUMBER", 5);
  }

  public int getSwimlaneLength() {
    return partnerProperties.getData().getIntAttribute("SWIMLANE_LENGTH", 60);
  }

  public List<String> getShowAdLinkList() {
    String indicesString = partnerProperties.getData().getStringAttribute("show_ad_link");
    // Splits on commas without trimming, so "1, 3" gives ["1", " 3"] and "" gives [""]. A missing
    // attribute gives an empty ArrayList, while a present one gives a fixed-size list from
    // Arrays.asList that cannot grow.
    List<String> indices = indicesString != null ? Arrays.asList(indicesString.split(",")) : new ArrayList<String>();
    return indices;
  }

  public List<String> getShowAdList() {
    String indicesString = partnerProperties.getData().getStringAttribute("show_ad");
    // Same splitting rules as getShowAdLinkList, applied to the show_ad attribute.
    List<String> indices = indicesString != null ? Arrays.asList(indicesString.split(",")) : new ArrayList<String>();
    return indices;
  }

  public String getPrivacyPolicyUrl() {
    String tos = partnerProperties.getData().getStringAttribute("StarzPrivacyPolicyUrl");
    // Same {locale} substitution, applied to the privacy policy attribute.
    return tos != null ? tos.replace("{locale}", getLocale().getCanonical().getBaseName()) : tos;
  }

  public String getSupportPhone() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer(getLocale());
    // Returns null, not "", when there is no offer.
    return signUpText == null ? null :
        signUpText.unescapeNewlines(signUpText.neverHadSubscriptionHeadline);
  }

  public String getAppNameText(Context context) {
    SignUpText signUpText =
        configuration.getData().getFirstOffer(getLocale());
    String appName = (signUpText == null) ?
        null :
        signUpText.unescapeNewlines(signUpText.signUpBody);
    if (appName != null) {
      // Replaces the {app_name} placeholder with the app_name string resource; when there is no
      // offer or no body, the result stays null.
      appName = appName.replace("{app_name}",
          context.getString(com.leanplum.fcm.R.string.app_name));
    }
    return appName;
  }

  public String getAnaText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Falls back to "" when there is no offer or the unescaped signUpButton is empty, and
    // unescapes again for the result.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpButton))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpButton);
    }
    return text;
  }

  public String getWebsiteText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpButtonPassword.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpButtonPassword))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpButtonPassword);
    }
    return text;
  }

  public String getHelpText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpButtonProfile.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpButtonProfile))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpButtonProfile);
    }
    return text;
  }

  public String getTitleText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpButtonRenew.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpButtonRenew))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpButtonRenew);
    }
    return text;
  }

  public String getSupportUrl() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer(getLocale());
    // Returns null, not "", when there is no offer; a present offer gives its unescaped
    // signUpButtonSelector.
    return signUpText == null ? null :
        signUpText.unescapeNewlines(signUpText.signUpButtonSelector);
  }

  public String getLegalText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpButtonSni.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpButtonSni))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpButtonSni);
    }
    return text;
  }

  public String getOfferText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpHeadLine.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpHeadLine))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpHeadLine);
    }
    return text;
  }

  public String getPromoText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpHeadlinePassword.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpHeadlinePassword))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpHeadlinePassword);
    }
    return text;
  }

  public String getNoticeText() {
    SignUpText signUpText =
        configuration.getData().getFirstOffer
            (getLocale());
    String text;
    // Same "" fallback, applied to signUpHeadlineRenew.
    if (signUpText == null || TextUtils.isEmpty(signUpText.unescapeNewlines(signUpText.signUpHeadlineRenew))) {
      text = "";
    } else {
      text = signUpText.unescapeNewlines(signUpText.signUpHeadlineRenew);
    }
    return text;
  }


}
