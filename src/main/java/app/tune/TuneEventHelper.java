/*
 * Wraps the Tune marketing SDK behind one shared helper. initialize builds a subclass
 * reflectively, stores it as the shared instance and calls prepare. prepare sets up the SDK
 * singleton once the subclass supplies an advertiser id and a conversion key and a device id is
 * known. Each send method builds a TuneEvent tagged from TuneMarketingEvent and passes it to
 * sendEvent, which drops it unless performance cookies are accepted and setup has finished.
 * Content events carry a detail line of episode count, genres and release year.
 */
package app.tune;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.reporting.tune.TuneMarketingEvent;
import com.alroto.android.starzcommon.util.AppUtils;

import tuneapi.TuneApi;

import java.util.ArrayList;
import java.util.Date;

import tunesdk.SetDeviceIdTask;
import tunesdk.TuneClient;
import tunesdk.TuneEvent;
import tunesdk.TuneEventQueue;
import tunesdk.TuneImpl;
import tunesdk.TuneSingleton;

import tunelifecycle.ActivityCallbacks;

import models.DescribedItem;

import app.account.AppConfig;
import app.account.Artist;
import app.account.CatalogContent;

public abstract class TuneEventHelper {
    public static final String TAG = "a";
    public TuneApi api;
    public String apiKey;
    public final Application app;
    public final Context appContext;
    private String currentPage;
    private String deviceId;
    /**
     * Set by initialize and returned by getInstance; prepare reads both keys from this shared
     * instance rather than from the object it runs on.
     */
    private static TuneEventHelper helper = null;
    private boolean tuneInitialized = false;
    /**
     * When true, the next getInstance call reruns prepare, which clears it again.
     */
    public boolean isApiKeyLocal = false;

    public TuneEventHelper(Application app) {
        this.app = app;
        this.appContext = app.getApplicationContext();
    }

    /**
     * Null or empty parts are skipped, and the divider goes only between parts. For example, "3
     * episodes", "" and "2019" give "3 episodes | 2019".
     */
    private static void appendWithDivider(StringBuilder sb, String part) {
        if (!TextUtils.isEmpty(part)) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(part);
        }
    }

    /**
     * Returns null until initialize has stored an instance.
     */
    public static synchronized TuneEventHelper getInstance() {
        TuneEventHelper tuneEventHelper = helper;
        if (tuneEventHelper != null && tuneEventHelper.isApiKeyLocal) {
            tuneEventHelper.prepare();
        }
        return helper;
    }

    /**
     * Creates a new instance only if none exists or the current one never finished setup. cls
     * needs a public constructor taking an Application, and context is passed to it, so a context
     * that is not an Application fails. Any failure, including one inside prepare, is rethrown
     * wrapped in RuntimeException.
     */
    public static <T extends TuneEventHelper> void initialize(Context context, Class<T> cls, String deviceId) {
        if (getInstance() == null || !getInstance().tuneInitialized) {
            try {
                TuneEventHelper newInstance = cls.getConstructor(Application.class).newInstance(context);
                // helper is assigned before prepare runs because prepare takes its keys from
                // helper.
                helper = newInstance;
                newInstance.deviceId = deviceId;
                newInstance.prepare();
            } catch (Exception e) {
                throw new RuntimeException("DEV ERROR", e);
            }
        }
    }

    private void sendEvent(TuneEvent tuneEvent) {
        // An event that fails any of these checks, including a null event, is discarded rather
        // than queued for later.
        if (AppConfig.CookiesCategory.Performance.accepted && isTuneInitialized() && tuneEvent != null) {
            ((TuneImpl) TuneSingleton.getInstance()).send(tuneEvent);
        }
    }

    public String getEpisodeCountGenresYearString(CatalogContent content) {
        StringBuilder sb = new StringBuilder();
        int episodeCount = content.episodeCount;
        // A count of zero or less adds no episode part.
        if (episodeCount > 0) {
            appendWithDivider(sb, episodeCount + " episodes");
        }
        content.getGenres();
        // Tablets list up to two genres, phones one.
        int maxGenres = AppUtils.isTabletDevice(this.appContext) ? 2 : 1;
        String genres = "";
        for (DescribedItem describedItem : content.getGenres()) {
            // On a tablet, genres A, B and C give "A, B"; on a phone, they give "A". Each genre
            // contributes its id.
            if (maxGenres <= 0) {
                break;
            }
            if (!TextUtils.isEmpty(genres)) {
                genres = genres + ", ";
            }
            genres = new StringBuilder(genres).append(describedItem.id).toString();
            maxGenres--;
        }
        appendWithDivider(sb, genres);
        // The year part is never empty. For example, a phone with 5 episodes, genre Drama and year
        // 2019 gives "5 episodes | Drama | 2019".
        appendWithDivider(sb, Integer.toString(content.getReleaseYear(true)));
        return sb.toString();
    }

    public boolean isTuneInitialized() {
        return this.tuneInitialized;
    }

    public synchronized void prepare() {
        // Cleared first, so getInstance will not trigger another prepare until something sets the
        // flag again.
        this.isApiKeyLocal = false;
        if (TuneSingleton.getInstance() != null) {
            ((TuneImpl) TuneSingleton.getInstance()).queue.getDeviceId();
        }
        String advertiserId = helper.getAdvertiserId();
        String conversionKey = helper.getConversionKey();
        isTuneInitialized();
        // With either key missing, setup is skipped and nothing is marked initialized, so a later
        // prepare call can try again.
        if (TextUtils.isEmpty(advertiserId) || TextUtils.isEmpty(conversionKey)) {
            return;
        }
        if (!isTuneInitialized()) {
            // Setup also waits for a device id, which initialize supplies before calling prepare.
            if (this.deviceId == null) {
                return;
            }
            Context context = this.appContext;
            synchronized (TuneSingleton.class) {
                TuneSingleton.init(context, advertiserId, conversionKey, null);
            }
            this.app.registerActivityLifecycleCallbacks(new ActivityCallbacks());
            String deviceId = ((TuneImpl) TuneSingleton.getInstance()).queue.getDeviceId();
            // Marked initialized before the device-id check, so later prepare calls skip setup
            // whichever branch follows.
            setTuneInitialized(true);
            isTuneInitialized();
            // Only when the SDK queue has no stored device id does the helper's id get written to
            // the queue under its lock and also passed to a SetDeviceIdTask on the queue's
            // executor. The two app-start events are sent only on this path.
            if (deviceId == null || deviceId.isEmpty()) {
                isTuneInitialized();
                TuneClient tuneClient = TuneSingleton.getInstance();
                String ownDeviceId = this.deviceId;
                TuneEventQueue tuneEventQueue = ((TuneImpl) tuneClient).queue;
                synchronized (tuneEventQueue) {
                    tuneEventQueue.deviceId = ownDeviceId;
                    tuneEventQueue.executor.execute(new SetDeviceIdTask(tuneEventQueue, ownDeviceId));
                }
                getInstance().sendAppStartEvent();
                getInstance().sendAppStartAndroidVersionReportEvent();
            }
        }
    }

    public void sendAddToFavoritesEvent(Artist artist) {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.ADD_TO_FAVOURITES.getTag());
        tuneEvent.title = artist.name;
        tuneEvent.detail = String.valueOf(artist.id);
        sendEvent(tuneEvent);
    }

    public void sendAddToPlaylistEvent(CatalogContent content) {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.ADD_TO_PLAY_LIST.getTag());
        tuneEvent.title = content.title;
        tuneEvent.detail = getEpisodeCountGenresYearString(content);
        tuneEvent.contentId = String.valueOf(content.id);
        tuneEvent.contentType = content.contentType.toString();
        tuneEvent.date = new Date();
        sendEvent(tuneEvent);
    }

    public void sendAppStartAndroidVersionReportEvent() {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.APP_START_ANDROID_VERSION_REPORT.getTag());
        tuneEvent.title = Build.VERSION.RELEASE;
        sendEvent(tuneEvent);
    }

    public void sendAppStartEvent() {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.APP_STARTED.getTag());
        tuneEvent.deviceType = AppUtils.isTabletDevice(this.appContext) ? "tablet" : "mobile";
        tuneEvent.title = Build.VERSION.RELEASE;
        tuneEvent.date = new Date();
        sendEvent(tuneEvent);
    }

    public void sendContentViewEvent(EventStreamScreen eventStreamScreen, CatalogContent content) {
        String tag = eventStreamScreen.getTag();
        if (tag == null) {
            return;
        }
        String lastPage = this.currentPage;
        // Compares case-insensitively with the last page. For example, "Home" followed by "HOME"
        // sends once. currentPage changes before sending, so a page counts as seen even when
        // sendEvent drops the event.
        if (lastPage == null || !lastPage.equalsIgnoreCase(tag)) {
            this.currentPage = tag;
            sendContentViewEvent(content);
        }
    }

    public void sendFreeTrialStarzEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.FREE_TRIAL_STARZ.getTag()));
    }

    public void sendHaveStarzEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.HAVE_STARZ.getTag()));
    }

    public void sendLoginSuccessEvent(String title) {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.LOGIN_SUCCESS_EVENT.getTag());
        // A null title leaves the event's default title in place.
        if (title != null) {
            tuneEvent.title = title;
        }
        tuneEvent.date = new Date();
        sendEvent(tuneEvent);
    }

    public void sendRenewButtonEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.RENEW_BUTTON.getTag()));
    }

    public void sendSubscriptionAccountCreatedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_ACCOUNT_CREATED.getTag()));
    }

    public void sendSubscriptionAccountCreationFailedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_ACCOUNT_CREATION_FAILED.getTag()));
    }

    public void sendSubscriptionAccountExistsEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_ACCOUNT_EXISTS.getTag()));
    }

    public void sendSubscriptionPurchaseFailedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_PURCHASE_FAILED.getTag()));
    }

    public void sendSubscriptionPurchaseStartedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_PURCHASE_STARTED.getTag()));
    }

    public void sendSubscriptionPurchaseSucceededEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_PURCHASE_SUCCEEDED.getTag()));
    }

    public void sendSubscriptionRestoreFailedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_RESTORE_FAILED.getTag()));
    }

    public void sendSubscriptionRestoreStartedEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_RESTORE_STARTED.getTag()));
    }

    public void sendSubscriptionRestoreSucceededEvent() {
        sendEvent(new TuneEvent(TuneMarketingEvent.SUBSCRIPTION_RESTORE_SUCCEEDED.getTag()));
    }

    public void setTuneInitialized(boolean tuneInitialized) {
        this.tuneInitialized = tuneInitialized;
    }

    public void sendContentViewEvent(CatalogContent content) {
        TuneEvent tuneEvent = new TuneEvent(TuneMarketingEvent.CONTENT_VIEW.getTag());
        tuneEvent.title = content.title;
        tuneEvent.detail = getEpisodeCountGenresYearString(content);
        tuneEvent.seriesName = content.seriesName;
        int seasonNumber = content.getSeasonNumber();
        // The season number is stringified as-is, so 0 becomes "0".
        tuneEvent.seasonNumber = String.valueOf(seasonNumber);
        tuneEvent.contentId = String.valueOf(content.id);
        tuneEvent.items = new ArrayList<>();
        sendEvent(tuneEvent);
    }

    /**
     * Together with getConversionKey, a null or empty value makes prepare return before any SDK
     * setup.
     */
    public abstract String getAdvertiserId();

    public abstract String getConversionKey();
}
