package com.alroto.android.starzcommon.reporting.firebase;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;



import app.account.AppConfig;
import app.account.CachedModel;
import app.account.CatalogContent;
import app.account.DownloadItem;
import app.account.EntityHelper;
import app.account.Subscription;

import java.util.HashMap;
import java.util.Map;

import player.BasePlayer;

/**
 * Handles the Firebase API calls.
 */
public abstract class FirebaseTracker
{
  public final static String TAG = "a";
  public static final String PLAYBACK_TRIGGER_USER_INITIATED = "user initiated";
  public static final String PLAYBACK_TRIGGER_AUTO_PLAY = "auto played";

  public final Application app;
  public final Context appContext;
  private String currentPage;
  public boolean isApiKeyLocal = false;
  public FirebaseAnalytics api;
  private static FirebaseTracker helper;
  private static String selectedSku; //selectedSku is set by sendStarzAppSubscriptionPurchaseEvent.

  /**
   * Creates the helper for the given application.
   */
  public FirebaseTracker(final Application app)
  {
    this.app = app;
    appContext = app.getApplicationContext();
  }

  /**
   * Returns the helper instance or NULL.
   */
  public static synchronized FirebaseTracker getInstance()
  {
    if (helper != null)
    {
      // When the key is local, every call re-runs prepare(), which fetches the Firebase instance
      // again and, when AppUtils.isTv is false, logs another open event.
      if (helper.isApiKeyLocal)
      {
        helper.prepare();
      }
    }
    return helper;
  }

  /**
   * Initializes the singleton instance with the supplied class.
   */
  public static <T extends FirebaseTracker> void initialize(final Application app, final Class<T> clazz)
  {
    // The first successful initialization wins. Later calls return here even with a different
    // class.
    if (getInstance() != null)
    {
      return;
    }
    try
    {
      // The subclass needs a public constructor taking only Application. Any reflection failure is
      // rethrown unchecked, and helper stays unset.
      helper = clazz.getConstructor(Application.class).newInstance(app);
      // helper is assigned before prepare() runs because prepare() reads the static helper, not
      // this.
      helper.prepare();
    }
    catch (Exception e)
    {
      throw new RuntimeException("DEV ERROR", e);
    }
  }

  /**
   * Initializes the Firebase API.
   */
  public void prepare()
  {
    // nothing to do if no data source id is available
    if (helper.getDataSourceId() == null)
    {
      // api stays null here, and every sendEvent overload then returns null without logging
      // anything.
      return;
    }
    // get the Singleton
    api = FirebaseAnalytics.getInstance(appContext);
    // The open event is logged only when AppUtils.isTv is false, and only if api was obtained
    // above.
    if (!AppUtils.isTv)
      sendStarzAppOpenEvent();
  }

  /**
   * @return the Google Analytics Data Source Id
   */
  public abstract String getDataSourceId();

  /**
   * Interface which ensures that the implementing enum will have a tag associated.
   */
  public interface Taggable
  {
    /**
     * @return the Tag associated with the instance.
     */
    String getTag();
  }

  /**
   * Sends a custom tag name event.
   */
  public void sendCustomTagNameEvent(CatalogContent contentItem, String playPosDesc)
  {
    sendEvent(FirebaseEvent.getTagName(contentItem, playPosDesc));
  }

  public void sendContentViewEvent(EventStreamScreen eventStreamScreen, CatalogContent contentItem, String browseDesc)
  {
    String screenName = eventStreamScreen.getTag();
    // A screen without a tag returns here and leaves currentPage unchanged.
    if (screenName == null)
      return;
    // The field is read once into a local, so the comparison and the update use the same value.
    final String currentPage = this.currentPage;
    // Repeat visits to the same screen, compared ignoring case, send nothing. currentPage changes
    // before sending, so it moves on even if sendEvent logs nothing.
    if (currentPage == null || !currentPage.equalsIgnoreCase(screenName))
    {
      this.currentPage = screenName;
      sendCustomTagNameEvent(contentItem, browseDesc);
    }
  }


  /**
   * Sends a Loggedin Purchase Start event.
   */
  public void sendLoggedInUserPurchaseStartEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_LOGGED_IN_USER_PURCHASE_START, defaultProperties());
  }

  /**
   * Sends a Purchase Selector Back Button event.
   */
  public void sendPurchaseSelectorBackEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_PURCHASE_SELECTOR_BACK_BUTTON, defaultProperties());
  }

  /**
   * Sends a Purchase Selector Close Button event.
   */
  public void sendPurchaseSelectorCloseEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_PURCHASE_SELECTOR_CLOSE_BUTTON, defaultProperties());
  }

  /**
   * Sends a ScreenView event.
   */
  public void sendScreenViewEvent(ScreenId screenView)
  {
    String screenName = screenView.screenName;
    // String concatenation uses the enum's toString(), not getTag(). A null name is appended as
    // "null".
    sendEvent(FirebaseEvent.STARZ_TV_SCREEN_VIEW + screenName);
  }

  /**
   * Sends a Favorite event.
   */
  public void sendStarzAppAddFavoritesEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_ADD_FAVORITES);
  }

  /**
   * Sends a Playlist event.
   */
  public void sendStarzAppAddPlaylistEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_ADD_PLAYLIST);
  }

  /**
   * Sends a BuyStarz event.
   */
  public void sendStarzAppBuyStarzEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_BUY_STARZ_BUTTON);
  }

  /**
   * Sends a CreatedAccount event.
   */
  public void sendStarzAppCreatedAccountEvent()
  {
    PropertyBuilder builder = defaultProperties();
    if (selectedSku != null)
    {
      // selectedSku is static and set only by sendStarzAppSubscriptionPurchaseEvent, so it carries
      // over from an earlier purchase for the rest of the process. Before any purchase the
      // property is left out.
      builder.put(FirebaseProperty.selected_sku, selectedSku);
    }

    sendEvent(FirebaseEvent.STARZ_APP_CREATED_ACCOUNT, builder);
  }

  /**
   * Sends a LoginSuccess event.
   */
  public void sendLoginSuccessEvent()
  {
    sendEvent("login");
  }

  /**
   * Sends an EmailEntered event.
   */
  public void sendStarzAppEnteredEmailEvent()
  {
    PropertyBuilder builder = defaultProperties();
    sendEvent(FirebaseEvent.STARZ_APP_ENTERED_EMAIL, builder);
  }

  /**
   * Sends an EmailScreenExit event.
   */
  public void sendEmailScreenExitEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_EMAIL_SCREEN_EXIT, defaultProperties());
  }

  /**
   * Sends a Spoolup Open event.
   */
  public void sendSpoolupOpenedEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_OPENED);
  }

  /**
   * Sends a SpoolupDismissed event.
   */
  public void sendSpoolupDismissedEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_DISMISSED);
  }

  /**
   * Sends a SpoolupStartedTrailer event.
   */
  public final void sendStarzAppSpoolupStartedTrailerEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_STARTED_TRAILER);
  }

  /**
   * Sends a SpoolupStartedPlayback event.
   */
  public final void sendStarzAppSpoolupStartedPlaybackEvent(final boolean userInitiated)
  {
    final PropertyBuilder builder = defaultProperties();
    final String trigger;
    if (userInitiated)
    {
      trigger = PLAYBACK_TRIGGER_USER_INITIATED;
    }
    else
    {
      trigger = PLAYBACK_TRIGGER_AUTO_PLAY;
    }
    // The plain tag strings are used here, and the value is either "user initiated" or "auto
    // played".
    builder.put(FirebaseProperty.playback_trigger.getTag(), trigger);
    sendEvent(FirebaseEvent.STARZ_APP_SPOOLUP_STARTED_PLAYBACK.getTag(), builder);
  }

  /**
   * Sends a Share event.
   */
  public void sendShareEvent(String contentName,String method)
  {
    PropertyBuilder builder = defaultProperties();
    // These lowercase keys and event names match Firebase's predefined names, unlike the
    // FirebaseEvent tags used elsewhere.
    builder.put("item_id",contentName);
    builder.put("method", method);
    sendEvent("share", builder);
  }

  /**
   * Sends a PlaybackStarted event.
   */
  public void sendStarzAppStartedPlaybackEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_STARTED_PLAYBACK);
  }

  /**
   * Sends a PlaybackCompleted event.
   */
  public void sendStarzAppPlaybackCompletedEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_PLAYBACK_COMPLETED);
  }

  /**
   * Sends a ProfileFinishCreate event.
   */
  public void sendStarzAppProfileFinishCreateEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_PROFILE_FINISH_CREATE);
  }

  /**
   * Sends a RestoreStarz event.
   */
  public void sendStarzAppRestoreStarzEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_RENEW_STARZ);
  }

  /**
   * Sends a HaveStarz event.
   */
  public void sendStarzAppHaveStarzEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_HAVE_STARZ_BUTTON);
  }

  /**
   * Sends a LoginSuccess event.
   */
  public void sendStarzAppLoginSuccessEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_LOGIN_SUCCESS);
  }

  /**
   * Sends a RootedDevice event.
   */
  public void sendStarzAppRootedDeviceEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_ROOTED_DEVICE);
  }

  /**
   * Sends a StartFreeTrial event.
   */
  public void sendStarzAppStartFreeTrialEvent()
  {
    PropertyBuilder builder = defaultProperties();
    sendEvent(FirebaseEvent.STARZ_APP_START_FREE_TRIAL, builder);
  }

  /**
   * Sends a SubAcctExists event.
   */
  public void sendStarzAppSubAcctExistsEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SUB_ACCT_EXISTS);
  }

  /**
   * Sends a SubAcctFail event.
   */
  public void sendStarzAppSubAcctFailEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SUB_ACCT_FAIL);
  }

  /**
   * Sends a SubRenewStart event.
   */
  public void sendStarzAppSubRenewStartEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_SUB_RESTORE_START);
  }

  /**
   * Sends a CheckoutStart event.
   */
  public void sendCheckoutEvent()
  {
    sendEvent("begin_checkout");
  }

  /**
   * Sends a Purchase event.
   */
  public void sendPurchaseEvent()
  {
    sendEvent("ecommerce_purchase");
  }

  /**
   * Sends a SubscriptionPurchase event.
   */
  public void sendStarzAppSubscriptionPurchaseEvent(Subscription sub)
  {
    PropertyBuilder builder = defaultProperties();
    // A null subscription records a fixed default SKU. That value is kept for the later
    // created-account and success events.
    if (sub != null)
      selectedSku = sub.productId;
    else
      selectedSku = "com.alroto.android.subscription";
    builder.put(FirebaseProperty.selected_sku, selectedSku);
    sendEvent(FirebaseEvent.STARZ_APP_SUBSCRIPTION_PURCHASE, builder);
  }

  /**
   * Sends a SubscriptionSuccess event.
   */
  public void sendStarzAppSubscriptionSuccessEvent()
  {
    PropertyBuilder builder = defaultProperties();
    if (selectedSku != null)
    {
      // This is the same static SKU used by sendStarzAppCreatedAccountEvent, and it is absent
      // until a purchase event has run.
      builder.put(FirebaseProperty.selected_sku, selectedSku);
    }

    sendEvent(FirebaseEvent.STARZ_APP_SUBSCRIPTION_SUCCESS, builder);
  }

  /**
   * Sends an Open event.
   */
  public void sendStarzAppOpenEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_OPEN);
  }

  /**
   * Sends an Search event.
   */
  public void sendSearchEvent(String keyword)
  {
    PropertyBuilder builder = defaultProperties();
    builder.put("search_term", keyword);

    sendEvent("search", builder);
  }

  /**
   * Sends an Update event.
   */
  public void sendStarzAppUpdateEvent()
  {
    sendEvent(FirebaseEvent.STARZ_APP_UPDATE);
  }

  /**
   * Sends a GetNewCodeEvent event.
   */
  public void sendGetNewCodeEvent()
  {
    sendEvent(FirebaseEvent.STARZ_TV_GET_NEW_CODE_BUTTON);
  }

  /**
   * Sends a PlanSelected event.
   */
  public void sendPlanSelectedEvent(Subscription subscription)
  {
    PropertyBuilder builder = defaultProperties();
    // subscription must not be null, since it is dereferenced without a check.
    builder.put(FirebaseProperty.selected_sku, subscription.productId);

    sendEvent(FirebaseEvent.STARZ_TV_PLAN_SELECTED, builder);
  }

  /**
   * Sends a LoginWithEmail event.
   */
  public void sendLoginWithEmailEvent()
  {
    sendEvent(FirebaseEvent.STARZ_TV_LOGIN_WITH_EMAIL);
  }

  /**
   * Sends a LoginWithGoogle event.
   */
  public void sendLoginWithGoogleEvent()
  {
    sendEvent(FirebaseEvent.STARZ_TV_LOGIN_WITH_GOOGLE);
  }

  /**
   * Sends a StartFreeTrialSelected event.
   */
  public void sendStartFreeTrialSelectedEvent()
  {
    sendEvent(FirebaseEvent.STARZ_TV_START_FREE_TRIAL_BUTTON);
  }

  /**
   * Sends an EmailEntered event.
   */
  public void sendEmailEnteredEvent()
  {
    sendEvent(FirebaseEvent.STARZ_TV_EMAIL_ENTERED);
  }

  /**
   * Sends a Content View event.
   */
  public void sendContentViewEvent(String itemName)
  {
    PropertyBuilder builder = defaultProperties();
    builder.put("item_name", itemName);
    sendEvent("view_item", builder);
  }

  /**
   * Sends a Download Started event.
   */
  public void sendDownloadStartedEvent(DownloadItem downloadItem, final String downloaderName)
  {
    // A null item returns here without logging anything.
    if (downloadItem == null)
    {
      return;
    }

    PropertyBuilder builder = defaultProperties();
    builder.put(FirebaseProperty.content_id, downloadItem.id);
    builder.put(FirebaseProperty.content_title, downloadItem.getName());
    // Connectivity is sampled when the event is built, not when the download began.
    builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_STARTED, builder);
  }

  /**
   * Sends a Download Error event.
   */
  public void sendDownloadErrorEvent(CatalogContent contentItem, final String error)
  {
    if (contentItem == null)
    {
      return;
    }

    PropertyBuilder builder = defaultProperties();
    builder.put(FirebaseProperty.content_id, contentItem.id);
    builder.put(FirebaseProperty.content_title, contentItem.getName());
    builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    builder.put(FirebaseProperty.error, error);
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_ERROR, builder);
  }

  /**
   * Sends a Download Playback Started event.
   */
  public void sendDownloadPlaybackStartedEvent(DownloadItem downloadItem)
  {
    if (downloadItem == null)
    {
      return;
    }

    PropertyBuilder builder = defaultProperties();
    builder.put(FirebaseProperty.content_id, downloadItem.id);
    builder.put(FirebaseProperty.content_title, downloadItem.getName());
    builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_STARTED, builder);
  }

  /**
   * Sends a Download Playback Terminated event.
   */
  public void sendDownloadPlaybackTerminatedEvent(BasePlayer.PlaySession playSession)
  {
    // Only sessions that are DownloadItem instances with content report. Other sessions, and
    // sessions without content, log nothing.
    if (playSession instanceof DownloadItem)
    {
      CatalogContent contentItem = playSession.getContent();
      if (contentItem != null)
      {
        PropertyBuilder builder = defaultProperties();
        builder.put(FirebaseProperty.content_id, contentItem.id);
        builder.put(FirebaseProperty.content_title, contentItem.getName());
        builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_TERMINATED, builder);
      }
    }
  }

  /**
   * Sends a Download Playback Error event.
   */
  public void sendDownloadPlaybackErrorEvent(BasePlayer.PlaySession playSession, final String error)
  {
    if (playSession instanceof DownloadItem)
    {
      CatalogContent contentItem = playSession.getContent();
      if (contentItem != null)
      {
        PropertyBuilder builder = defaultProperties();
        builder.put(FirebaseProperty.content_id, contentItem.id);
        builder.put(FirebaseProperty.content_title, contentItem.getName());
        builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
        builder.put(FirebaseProperty.error, error);
        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_ERROR, builder);
      }
    }
  }

  /**
   * Sends a Download Playback Completed event.
   */
  public void sendDownloadPlaybackCompletedEvent(BasePlayer.PlaySession playSession)
  {
    if (playSession instanceof DownloadItem)
    {
      CatalogContent contentItem = playSession.getContent();
      if (contentItem != null)
      {
        PropertyBuilder builder = defaultProperties();
        builder.put(FirebaseProperty.content_id, contentItem.id);
        builder.put(FirebaseProperty.content_title, contentItem.getName());
        builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
        sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_PLAYBACK_COMPLETED, builder);
      }
    }
  }

  /**
   * Sends a Download Expired event.
   */
  public void sendDownloadExpiredEvent(DownloadItem downloadItem, boolean isMild, int reason)
  {
    if (downloadItem == null)
    {
      return;
    }
    PropertyBuilder properties = defaultProperties();
    properties.put(FirebaseProperty.content_id, downloadItem.id);
    properties.put(FirebaseProperty.content_title, downloadItem.getName());
    properties.put(FirebaseProperty.expired_mild, Boolean.toString(isMild));
    // The reason code is sent as its decimal string, so 3 becomes "3".
    properties.put(FirebaseProperty.expired_reason, Integer.toString(reason));
    properties.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_EXPIRED, properties);
  }

  /**
   * Sends a Download Completed event.
   */
  public void sendDownloadCompletedEvent(DownloadItem downloadItem, final String downloaderName)
  {
    if (downloadItem == null)
    {
      return;
    }

    PropertyBuilder builder = defaultProperties();
    builder.put(FirebaseProperty.content_id, downloadItem.id);
    builder.put(FirebaseProperty.content_title, downloadItem.getName());
    builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    builder.put(FirebaseProperty.downloader, downloaderName);
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_COMPLETED, builder);
  }

  /**
   * Sends a EngagedWithCarousel event.
   */
  public void sendEngagedWithCarouselEvent(CachedModel model, int position, boolean directPlay, FirebaseProperty carouselType, boolean posOneOnly)
  {
    // Carousel engagement is reported only while the page given by app.analytics.AnalyticsHelper is
    // the home page. Everywhere else the call does nothing.
    if (AnalyticsHelper.getInstance().getCurrentPage().equals(ScreenId.home.screenName))
    {
      CatalogContent contentItem = EntityHelper.toEntity(model);
      if (contentItem == null)
      {
        return;
      }

      String contentId = contentItem.id;
      final String title = contentItem.getName();
      // Positions are sent as strings, so 4 becomes "4".
      final String pos = Integer.toString(position);
      PropertyBuilder builder = defaultProperties();
      builder.put(FirebaseProperty.content_id, contentId);
      builder.put(FirebaseProperty.content_title, title);
      builder.put(FirebaseProperty.position, pos);
      builder.put(FirebaseProperty.direct_play, Boolean.toString(directPlay));
      builder.put(FirebaseProperty.carousel_type, carouselType.getTag());

      // With posOneOnly set, only position 1 is reported, under its own event, and other positions
      // are dropped.
      if (posOneOnly)
      {
        if (position == 1)
        {
          sendEvent(FirebaseEvent.STARZ_APP_ENGAGED_CAROUSEL_POS_ONE, builder);
        }
      }
      else
      {
        sendEvent(FirebaseEvent.STARZ_APP_ENGAGED_CAROUSEL, builder);
      }
    }
  }

  /**
   * Sends a Download Deleted event.
   */
  public void sendDownloadDeletedEvent(CatalogContent contentItem, boolean deleteAll, final String deleteReason)
  {
    PropertyBuilder builder = defaultProperties();
    // A null item means every download is covered, so all_content is true and no content id or
    // title is sent.
    if (contentItem == null)
    {
      builder.put(FirebaseProperty.all_content, Boolean.toString(true));
      builder.put(FirebaseProperty.redownload, Boolean.toString(deleteAll));
    }
    else
    {
      String contentId = contentItem.id;
      final String title = contentItem.getName();
      builder.put(FirebaseProperty.all_content, Boolean.toString(false));
      builder.put(FirebaseProperty.content_id, contentId);
      builder.put(FirebaseProperty.content_title, title);
    }
    // The redownload flag, delete reason and connectivity are sent for single and bulk deletes
    // alike.
    builder.put(FirebaseProperty.redownload, Boolean.toString(deleteAll));
    builder.put(FirebaseProperty.delete_reason, deleteReason);
    builder.put(FirebaseProperty.network_connected, Boolean.toString(AppUtils.isNetworkConnected()));
    sendEvent(FirebaseEvent.STARZ_APP_DOWNLOAD_DELETED, builder);
  }

  /**
   * Sends a event of no-payload.
   */
  public Boolean sendEvent(FirebaseEvent type)
  {
    return sendEvent(type.getTag());
  }

  /**
   * Sends a event of no-payload.
   */
  public Boolean sendEvent(String event)
  {
    Boolean res = null;
    // Logging needs the Ads cookie category enabled, a non-empty event name and a prepared api.
    // Otherwise the result is null, not false, so callers that unbox it must check for null first.
    if (AppConfig.CookiesCategory.Ads.accepted && !TextUtils.isEmpty(event) && api != null)
    {
      Bundle bundle = null;
      // A null bundle logs the event with no parameters.
      api.logEvent(event, bundle);
      res = true;
    }

    return res;
  }

  /**
   * Sends the event with the defined properties.
   */
  public Boolean sendEvent(FirebaseEvent type, PropertyBuilder builder)
  {
    return sendEvent(type.getTag(), builder);
  }

  /**
   * Sends the event with the defined properties.
   */
  public Boolean sendEvent(final String eventName, PropertyBuilder builder)
  {
    Boolean res = null;
    do
    {
      // These are the same three gates as the no-payload overload. The builder is read only after
      // they pass, and it must then be non-null.
      if (AppConfig.CookiesCategory.Ads.accepted && !TextUtils.isEmpty(eventName) && api != null)
      {
        Bundle bundle = null;
        // An empty property map also sends a null bundle rather than an empty one.
        if (builder.properties.size() > 0)
        {
          bundle = new Bundle();
          for (Map.Entry<String, Object> ent : builder.properties.entrySet())
            bundle.putString(ent.getKey(), "" + ent.getValue());
        }
        api.logEvent(eventName, bundle);
        res = true;
      }
    }
    while (false);
    return res;
  }

  /**
   * @return the default set properties.
   */
  public abstract PropertyBuilder defaultProperties();

  /**
   * Builds the properties sent with an event.
   */
  public class PropertyBuilder
  {
    /**
     * The property data PUT by the instance.
     */
    public Map<String, Object> properties = new HashMap<String, Object>(1);

    /**
     * Populates the data if possible.
     */
    public PropertyBuilder put(final Taggable key, final String value)
    {
      // A null key, or a key with an empty tag, is skipped silently. Null values are still stored,
      // and a repeated key replaces the earlier value.
      if (key != null && !TextUtils.isEmpty(key.getTag()))
      {
        properties.put(key.getTag(), value);
      }
      return this;
    }

    /**
     * Populates the data if possible.
     */
    public PropertyBuilder put(final String key, final String value)
    {
      // A null or empty key is skipped silently, because TextUtils.isEmpty treats null as empty.
      if (!TextUtils.isEmpty(key))
      {
        properties.put(key, value);
      }
      return this;
    }

    /**
     * @return the Developer Defined String representation of this object.
     */
    @Override
    public String toString()
    {
      final StringBuilder sb = new StringBuilder("PropertyBuilder{");
      sb.append("data=").append(properties);
      sb.append('}');
      return sb.toString();
    }
  }

}
