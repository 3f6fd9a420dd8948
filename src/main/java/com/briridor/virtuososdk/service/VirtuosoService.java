/*
 * Runs the download engine as an Android Service. onCreate takes its collaborators from the
 * AppComponent and builds a DownloaderImpl, a set of ContentObservers on the client package's
 * provider authority, and several broadcast handlers. registerReceivers then hooks all of them up,
 * so each one must exist before that call. Start intents go through processStart, which sends
 * manifest parsing to the ManifestParser, takes or drops the foreground notification and triggers
 * backplane syncs; bound clients pause, resume and query the engine through DownloadServiceBinder.
 * The engine reports back through DownloadCallbackHandler, which saves asset state, raises events
 * and notifies the client, while the static foreground flag and counter are shared by all of these
 * paths.
 */
package com.briridor.virtuososdk.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.subscriptions.SubscriptionsWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.data.content.uris.ProviderUris;
import sdk.internal.core.ResourceIds;
import sdk.internal.core.ads.AdImpressionManager;
import sdk.internal.core.ads.impression.StorageMonitor;
import sdk.internal.core.backplane.BackplaneRequest;
import sdk.internal.core.backplane.ClientResetRequest;
import sdk.internal.core.backplane.DeviceRegistrationRequest;
import sdk.internal.core.backplane.RegisterRequest;
import sdk.internal.core.backplane.SubscribeRequest;
import sdk.internal.core.backplane.SubscriptionsRequest;
import sdk.internal.core.backplane.UnsubscribeRequest;
import sdk.internal.core.data.binder.DownloadServiceStub;
import sdk.internal.core.data.provider.EventFactory;
import sdk.internal.core.data.provider.FeedAssetsQuery;
import sdk.internal.core.data.provider.access.DownloadedItemsAccessor;
import sdk.internal.core.data.provider.access.SubscriptionStore;
import sdk.internal.core.di.AppComponent;
import sdk.internal.core.download.CleanupListener;
import sdk.internal.core.download.DownloadCallback;
import sdk.internal.core.download.Downloader;
import sdk.internal.core.download.DownloaderImpl;
import sdk.internal.core.download.RefreshHandler;
import sdk.internal.core.download.RefreshHandlerImpl;
import sdk.internal.core.download.ServiceInterface;
import sdk.internal.core.license.LicenseResult;
import sdk.internal.core.lifecycle.DeletionQueue;
import sdk.internal.core.lifecycle.StartupThread;
import sdk.internal.core.model.settings.AssetStore;
import sdk.internal.core.model.settings.ContentSettings;
import sdk.internal.core.model.settings.DeviceInfo;
import sdk.internal.core.model.settings.DownloadState;
import sdk.internal.core.model.settings.FileSpec;
import sdk.internal.core.model.settings.ManifestParser;
import sdk.internal.core.model.settings.QueueStore;
import sdk.internal.core.monitor.BackgroundMonitor;
import sdk.internal.core.monitor.BatteryMonitor;
import sdk.internal.core.monitor.NetworkMonitor;
import sdk.internal.core.monitor.NetworkState;
import sdk.internal.core.monitor.PowerMonitor;
import sdk.internal.core.network.util.NetworkUtil;
import sdk.internal.core.notification.ForegroundNotices;
import sdk.internal.core.tracking.DataStore;
import sdk.internal.core.tracking.SystemTimeTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * onCreate hands this instance to DownloaderImpl as its ServiceInterface. getItemBundle,
 * getAllowedCellQuota and getProgressBundle take the Downloader as an argument and answer from the
 * service's settings, preferences and asset store.
 */
public class VirtuosoService extends Service implements ServiceInterface {

    /**
     * Filled lazily by getSdkInstance. compareAndSet from null means racing callers all end up
     * reading the same stored tracker, even if several of them fetched one.
     */
    public static AtomicReference<SystemTimeTracker> sInstance = new AtomicReference<>(null);
    /**
     * Marks that the queue-level foreground hold is taken. processStart, getItemBundle,
     * resumeDownloads and leaveForegroundOnPause flip it with compareAndSet, so that hold adds at
     * most one to sForegroundCount however often those paths run.
     */
    public static final AtomicBoolean sForegroundActive = new AtomicBoolean(false);
    /**
     * Reference count of foreground holders: the queue hold, each ApiReceiver message in progress,
     * and so on. startForeground is called when a holder takes it from 0, and releaseForeground
     * calls stopForeground when it falls to 0 or below.
     */
    public static final AtomicInteger sForegroundCount = new AtomicInteger(0);
    /**
     * Startup notification taken from the start intent. It is the fallback whenever
     * mForegroundNotice has not been set by the notification provider, and updateNotification,
     * getItemBundle and the foreground checks test it for null before touching the foreground
     * state.
     */
    public static Notification sForegroundNotice = null;
    /**
     * ServiceHandler created in onCreate on the main thread and nulled in onDestroy. Its only
     * accepted message has what 1 and the service as obj, and it drives the storage-space polling.
     */
    public static Handler sTickHandler = null;
    /**
     * ApiReceiver only checks whether any entry here equals zero when deciding whether a forced
     * backplane sync is honoured.
     */
    public static final int[] sForceSyncReasons = {-219798275, -442345908};
    /**
     * One dispatcher shared by every instance. ServiceMessageReceiver forwards every broadcast it
     * gets to it, and registerReceivers attaches this service's handlers to it.
     */
    public static final BroadcastReceiverMessageHandler sReceiverHandler = new BroadcastReceiverMessageHandler();
    /**
     * Created once by getWakeLock and read and changed only inside the static synchronized
     * wake-lock methods, so the lock and sWakeLockCount move together under the class monitor.
     */
    public static PowerManager.WakeLock sWakeLock = null;
    public static int sWakeLockCount = 0;

    /**
     * Holds an AdImpressionManager that is only built when ads are enabled in the manifest config;
     * ServiceLifecycleListener refreshes its networkAvailable field on each connectivity change.
     */
    public AdImpressionManager mNetworkMonitor;
    /**
     * Used to send analytics events such as reset and download_error, and passed to DeletionQueue
     * and ClientResetRequest.
     */
    public ContentSettings mEventSender;
    /**
     * Source of the registration status, activation state, downloads-enabled flag and license
     * state that gate syncing, foreground handling and registration.
     */
    public DownloadState mStarted;
    public ManifestParser mManifestParser;
    public Messenger mMessenger;
    /**
     * Non-null while a register or deregister request is pending. The worker clears it as soon as
     * its run method starts, so a second request is refused only until the thread has started, not
     * until the request finishes.
     */
    public volatile Thread mRegistrationThread;
    public ContentResolver mContentResolver;
    public ApiReceiver mApiReceiver;
    public ClientMessageReceiver mClientReceiver;
    public SubsApiReceiver mSubsApiReceiver;
    public BackplaneApiReceiver mBackplaneReceiver;
    public NetworkMonitor mConnectivityMonitor;
    public BatteryMonitor mBatteryMonitor;
    public Downloader mDownloader;
    public RefreshHandler mEngineTask;
    public ServiceLifecycleListener mMonitorListener;
    public DownloadCallbackHandler mEngineCallback;
    public RefreshTask mRefreshTask;
    public DeviceInfo mSettings;
    /**
     * Storage monitor: callers call update() before getAvailableSize() so the free-space figure
     * they read is fresh.
     */
    public DataStore mThroughputMonitor;
    public FileSpec mPreferences;
    public String mClientPackage;
    public AssetStore mEngineProvider;
    public QueueObserver mQueueObserver;
    public RemovalObserver mRemovalObserver;
    public DownloadQueueObserver mPauseObserver;
    public FlushObserver mFlushObserver;
    public FlushCompleteObserver mFlushCompleteObserver;
    public StorageObserver mStorageObserver;
    public DownloadedAssetsObserver mAssetObserver;
    public StorageMonitor mStorageMonitorRef;
    /**
     * Final so the binder identity handed out by onBind stays the same across binds.
     * setService(this) in onCreate and setService(null) in onDestroy switch what it delegates to.
     */
    public final DownloadServiceBinder mBinder = new DownloadServiceBinder();
    public BackgroundMonitor mBackgroundMonitor = null;
    public DeletionQueue mDeletionQueue = null;
    public Notification mForegroundNotice = null;
    public IForegroundNotificationProvider mNotificationProvider = null;
    /**
     * Single-threaded scheduler used only for the delayed LicenseVerifyTask retries, so those
     * retries run one at a time, off the main thread.
     */
    public ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
    /**
     * Set by any start that is not a manifest-parse request. onBind uses it to broadcast
     * DOWNLOAD_UPDATE when a client binds before the service was ever started.
     */
    public boolean mStartedFlag = false;
    public boolean mSubscriptionsEnabled = false;
    public boolean mAdsEnabled = false;
    public Handler mMainHandler = null;
    /**
     * One permit, held for the length of a downloader cleanup started by a setting change with
     * flag 0x200000 or by a shutdown broadcast. A second cleanup therefore blocks on acquire until
     * the first listener gives the permit back.
     */
    public final Semaphore mShutdownLock = new Semaphore(1);

    /**
     * Lazily fetches the SystemTimeTracker singleton the first time any code path needs it;
     * registryLoaded calls it early to signal that the SDK is starting.
     */
    public static SystemTimeTracker getSdkInstance() {
        if (sInstance.get() == null) {
            sInstance.compareAndSet(null, SystemTimeTracker.getInstance());
        }
        return sInstance.get();
    }

    /**
     * Decrements sWakeLockCount only when the lock was really held, so the count does not go
     * negative on a release after a timeout. Any exception is logged, not thrown, because callers
     * run in sync and start paths.
     */
    public static synchronized void releaseWakeLock(Context context, String id) {
        try {
            PowerManager.WakeLock wl = getWakeLock(context);
            if (wl.isHeld()) {
                wl.release();
                sWakeLockCount--;
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "releaseWakeLock(): id = " + id + ", count = " + sWakeLockCount);
                sWakeLock.toString();
            }
        } catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Caught exception releasing wakelock: " + e.getMessage());
        }
    }

    /**
     * Creates the partial wake lock once per process, with a tag made unique by the current time.
     * Reference counting is on, so each acquire needs its own release before the CPU may sleep.
     */
    public static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (sWakeLock == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VirtuosoService:WakeLock:" + System.currentTimeMillis());
            sWakeLock.setReferenceCounted(true);
        }
        return sWakeLock;
    }

    /**
     * Static wrapper so code outside the instance, such as DownloadCallbackHandler's status
     * handling, can schedule the five-second storage tick.
     */
    public static void scheduleTickStatic(VirtuosoService svc) {
        svc.scheduleTick();
    }

    /**
     * Reacts to a license failure code from a backplane sync or a local validation. Code 4 (logged
     * as no license) schedules a backplane sync alarm in 40 seconds; code 10 queues a
     * LicenseVerifyTask in 20 seconds on mScheduler, which repeats itself while the code stays 10;
     * any other code is only logged.
     */
    public static void handleLicenseError(VirtuosoService svc, int code) {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Handling the license error: " + code);
        switch (code) {
            case 4:
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Forcing a sync in 40 seconds due to previous license error :LICENSE_NO_LICENSE");
                svc.scheduleSyncAlarm(40L);
                break;
            case 10:
                svc.mScheduler.schedule(svc.new LicenseVerifyTask(), 20L, TimeUnit.SECONDS);
                break;
            default:
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "SDK cannot handle license error: " + code);
                break;
        }
    }

    /**
     * Static wrapper used by the retry runnable in scheduleSyncAlarm, so each retry goes through
     * the registration check again.
     */
    public static void setSyncAlarm(VirtuosoService svc, long delay) {
        svc.scheduleSyncAlarm(delay);
    }

    /**
     * Applies a SETTING_CHANGED broadcast's flags bitmask. For example, flags 0x414 reset the
     * battery threshold (0x10), update download limits (0x400) and restart the weekly refresh (4).
     * Because 0x10 takes the battery branch, applyFlags is not called on that path even if other
     * bits in the first group are set.
     */
    public static void handleSettingChange(VirtuosoService svc, Bundle extra) {
        extra.getString("com.briridor.virtuososdk.client.pckg");
        final int flags = extra.getInt("flags");
        boolean acquired = false;

        // allows only a specific subsection of downloader settings to be updated.
        if ((flags & 2) > 0 ||
                (flags & 1) > 0 ||
                (flags & 8) > 0 ||
                (flags & 0x10) > 0 ||
                (0x8000 & flags) > 0 ||
                (flags & 0x1000) > 0 ||
                (flags & 0x100) > 0 ||
                (flags & 0x200) > 0) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "doInterruptOnSettingChange");
            // Copies the configured battery threshold into the downloader's extras, then runs its
            // battery-level handler so the new threshold is checked at once, without waiting for
            // the next battery broadcast.
            if ((flags & 0x10) > 0) {
                DownloaderImpl downloader = (DownloaderImpl) svc.mDownloader;
                downloader.extras.putInt("battery_threshold", downloader.deviceSettings.getBatteryThreshold());
                downloader.onBatteryLevelChanged(-1);
            } else {
                ((DownloaderImpl) svc.mDownloader).applyFlags(flags);
            }
        }
        // Any of these three bits re-reads the download limit bundle and both the overall and
        // cellular maximums from DeviceInfo and pushes all three together.
        if ((flags & 0x400) > 0 ||
                (flags & 0x2000) > 0 ||
                (flags & 0x800) > 0) {
            Downloader downloader = svc.mDownloader;
            Bundle settings = svc.mSettings.getDownloadLimits();
            int maxDownload = svc.mSettings.getMaxDownloads();
            int maxCellDownload = svc.mSettings.getMaxCellDownloads();
            ((DownloaderImpl) downloader).updateDownloadLimits(settings, maxDownload, maxCellDownload);
        }
        if ((flags & 4) > 0) {
            svc.scheduleWeeklyRefresh();
        }
        // Blocks until any other cleanup, for example one started by a shutdown broadcast, has
        // returned the single permit. If the wait is interrupted, acquired stays false and the
        // listener is told no permit was taken.
        if ((flags & 0x200000) > 0) {
            try {
                svc.mShutdownLock.acquire();
                acquired = true;
            } catch (InterruptedException ignored) {
            }
            Downloader downloader = svc.mDownloader;
            CleanupCompleteListener listener = new CleanupCompleteListener(svc, acquired);
            ((DownloaderImpl) downloader).cleanup(listener);
        }
    }

    public static void runRefreshTask(VirtuosoService svc, RefreshTask task, boolean force) {
        svc.scheduleRefresh(task, force);
    }

    /**
     * Handles subscribe (33) and unsubscribe (34) results. A failed request has did_fail set and
     * supplies failure_reason_code, and an event is dispatched only when the error code is 0 and a
     * non-empty uuid is present. Example: did_fail false with a uuid gives a subscribe event for
     * that uuid.
     */
    public static void sendSubscriptionEvent(VirtuosoService svc, String client_name, int code, Parcelable extra) {
        if (code == 33 || code == 34) {
            final Bundle bundle = (Bundle) extra;
            int errorcode = !bundle.getBoolean("did_fail") ? 0 : bundle.getInt("failure_reason_code");
            // if there was no error, grab the uuid of the feed which was subscribed to
            if (errorcode == 0 && bundle.containsKey("uuid")) {
                final String uuid = bundle.getString("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    String action_name = code == 33 ? "subscribe" : "unsubscribe";
                    new VirtuosoEvent(action_name, uuid, null, null).dispatch(svc.getApplicationContext(), client_name);
                }
            }
        }
    }

    /**
     * Lets the client's notification provider decide whether this intent should change the
     * foreground notification. If it builds one, it replaces mForegroundNotice; a null result
     * falls back to the startup notice. Any Throwable from client code is logged.
     * updateNotification runs whether or not a provider exists.
     */
    public static void sendNotificationEvent(VirtuosoService svc, String action, Bundle bundle, IAsset file) {
        if (svc.mNotificationProvider != null) {
            try {
                Context context = CommonUtil.appContext;
                Intent intent = new Intent();
                intent.setAction(action);
                intent.putExtras(bundle);
                if (svc.mNotificationProvider.shouldUpdateForIntent(context, intent)
                        && (svc.mForegroundNotice = svc.mNotificationProvider.createNotification(CommonUtil.appContext, file, intent)) == null) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "service foreground notice is null, falling back to startup notice");
                }
            } catch (Throwable e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Exception caught in generating service forground notification " + e.getMessage());
            }
        }
        svc.updateNotification();
    }

    public static void forceSync(VirtuosoService svc, boolean wifiLocked, boolean clientForce, boolean reset) {
        svc.startSync(wifiLocked, clientForce, reset);
    }

    /**
     * Each acquire carries a 600000 ms (ten-minute) timeout, so a lock that is never released
     * still lets the device sleep afterwards.
     */
    public static synchronized void acquireWakeLock(Context context, String id) {
        getWakeLock(context).acquire(600000L);
        sWakeLockCount++;
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "acquireWakeLock(): id = " + id + ", count = " + sWakeLockCount);
            sWakeLock.toString();
        }
    }

    /**
     * Applies a BACKPLANE_UPDATED flags bitmask. Queue refreshes run only when 0x80, 0x40, 0x200
     * or 0x100 is set. When 0x1000000, 0x2000000 and 0x4000000 are all present, one refreshAll
     * replaces the three separate calls. Example: 0x100|0x1000000 resumes the queue but does not
     * reach applyFlags, because 0x100 is not in the applyFlags set.
     */
    public static void handleBackplaneUpdate(VirtuosoService svc, Bundle extra) {
        final int flags = extra.getInt("flags");
        final int flagA = flags & 0x20;
        if (flagA > 0 || (flags & 8) > 0 || (flags & 4) > 0 || (flags & 2) > 0 || (flags & 1) > 0 || (flags & 0x10) > 0
                || (flags & 0x40) > 0 || (flags & 0x100) > 0 || (flags & 0x80) > 0 || (flags & 0x200) > 0
                || (flags & 0x800000) > 0) {
            final int flagB = flags & 0x80;
            if (flagB > 0 || (flags & 0x40) > 0 || (flags & 0x200) > 0 || (flags & 0x100) > 0) {
                final int resumeFlag = 0x1000000 & flags;
                // All three queue bits together mean a full refresh. Otherwise each bit runs its
                // own step: resume, refresh files, refresh the queue.
                if (resumeFlag > 0 && (flags & 0x2000000) > 0 && (flags & 0x4000000) > 0) {
                    svc.mEngineProvider.downloadQueue().refreshAll();
                } else {
                    if (resumeFlag > 0) {
                        svc.mEngineProvider.downloadQueue().resumeAll();
                    }
                    if ((flags & 0x2000000) > 0) {
                        svc.mEngineProvider.downloadQueue().refreshFiles();
                    }
                    if ((flags & 0x4000000) > 0) {
                        svc.mEngineProvider.downloadQueue().refresh();
                    }
                }
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "doInterruptOnSettingChange");
            // Only this subset of the outer bits reaches the downloader. Bits 1, 2, 4, 8 and 0x100
            // on their own get as far as the log line but change no downloader state here.
            if (flagA > 0 || (flags & 0x10) > 0 || (flags & 0x40) > 0 || flagB > 0 || (flags & 0x200) > 0
                    || (flags & 0x800000) > 0) {
                ((DownloaderImpl) svc.mDownloader).applyFlags(flags);
            }
        }
    }

    /**
     * Static wrapper so FlushCompleteObserver can drop a foreground hold once a flush finishes.
     */
    public static boolean releaseForegroundFromService(VirtuosoService s) {
        return s.releaseForeground();
    }

    public static void pauseForegroundStatic(VirtuosoService svc) {
        svc.leaveForegroundOnPause();
    }

    /**
     * Must run after onCreate has built every receiver, observer and the DeletionQueue, since it
     * dereferences each of them. Intents are registered on each handler before the handler is
     * attached to the shared dispatcher, and all API actions except the notification update are
     * prefixed with the client package and a dot, matching what ApiReceiver strips off.
     */
    public final void registerReceivers() {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Register Receivers");
        // dequeue any work remaining on the temporary queue to be safe.
        sReceiverHandler.clear();
        // register client messages first
        mClientReceiver.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"));

        mApiReceiver.registerIntent(
                new Intent(mClientPackage + "." + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")
        );
        mBackplaneReceiver.registerIntent(
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE")
        );
        sReceiverHandler.registerMessageHandler(mApiReceiver, mBackplaneReceiver, mClientReceiver);

        // mSubsApiReceiver is only constructed when subscriptions are enabled, so this guard also
        // keeps a null handler away from the dispatcher.
        if (mSubscriptionsEnabled) {
            mSubsApiReceiver.registerIntent(
                    new Intent(mClientPackage + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action._SUBSCRIPTIONS"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST"),
                    new Intent(mClientPackage + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")
            );
            sReceiverHandler.registerMessageHandler(mSubsApiReceiver);
        }

        // observe deletion queue.
        DeletionQueue.DeletionObserver deletionObserver = mDeletionQueue.deletionObserver;
        if (deletionObserver != null) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "registering deletion observer.");
            // Watches the deletion URI and its descendants (notifyForDescendants true) under the
            // DeletionQueue's own authority, so deletions signalled by other code start a deletion
            // run.
            mDeletionQueue.context.getContentResolver()
                    .registerContentObserver(Uri.parse("content://" + mDeletionQueue.authority + "/assets/deletion"),
                            true, deletionObserver);
        }
        mQueueObserver.register();
        mRemovalObserver.register();
        mPauseObserver.register();
        mFlushObserver.register();
        mFlushCompleteObserver.register();
        mAssetObserver.register();
        // mStorageObserver exists only when ads are enabled; registering it otherwise would fail.
        if (mAdsEnabled) {
            mStorageObserver.register();
        }
    }

    /**
     * Removes every pending tick (what 1). It uses the static handler, so it has to run before
     * onDestroy sets sTickHandler to null.
     */
    public final void cancelTick() {
        sTickHandler.removeMessages(1);
    }

    /**
     * Posts a tick in 5000 ms. ServiceHandler either pokes the engine once space is available or
     * calls this again, which gives a five-second poll.
     */
    public final void scheduleTick() {
        Message newMessage = new Message();
        newMessage.what = 1;
        newMessage.obj = this;
        sTickHandler.sendMessageDelayed(newMessage, 5000L);
    }

    /**
     * Each step has its own try so one failure does not leave the other observers registered. The
     * storage observer is null-checked because it only exists when ads are enabled.
     */
    public final void unregisterReceivers() {
        // dequeue any work remaining on the temporary queue to be safe.
        sReceiverHandler.clear();

        // the observers may already be gone when the service stops; failures are ignored
        try {
            DeletionQueue.DeletionObserver deletionObserver = mDeletionQueue.deletionObserver;
            if (deletionObserver != null) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "unregistering deletion observer.");
                mDeletionQueue.context.getContentResolver().unregisterContentObserver(deletionObserver);
            }
        } catch (Exception ex) {
        }
        try {
            mQueueObserver.unregister();
        } catch (Exception ex) {
        }
        try {
            mRemovalObserver.unregister();
        } catch (Exception ex) {
        }
        try {
            mPauseObserver.unregister();
        } catch (Exception ex) {
        }
        try {
            mFlushObserver.unregister();
        } catch (Exception ex) {
        }
        try {
            mFlushCompleteObserver.unregister();
        } catch (Exception ex) {
        }
        try {
            mAssetObserver.unregister();
        } catch (Exception ex) {
        }
        StorageObserver storageObserver = mStorageObserver;
        if (storageObserver != null) {
            try {
                storageObserver.unregister();
            } catch (Exception ex) {
            }
        }
        try {
            cancelTick();
        } catch (Exception ex) {
        }
    }

    /**
     * Uses id 101, the same id passed to startForeground, so notify replaces the foreground
     * notification in place. Nothing is posted unless some holder keeps sForegroundCount above
     * zero.
     */
    public final void updateNotification() {
        Notification notice = mForegroundNotice;
        if (notice == null) {
            notice = sForegroundNotice;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notice != null && sForegroundCount.get() > 0) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Updating notification in service");
            nm.notify(101, notice);
        }
    }

    /**
     * Processing for onStart called by both onStart and onStartCommand
     *
     * @param intent the intent passed to onStart or onStartCommand
     */
    public final void processStart(Intent intent) {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "onStart(): Entering the onStart method");

        // Manifest-parse requests only feed the parser (parsing the supplied params, or resuming
        // with true) and return before the foreground and startup work, so such starts leave
        // mStartedFlag untouched.
        final boolean manifestParse = intent != null && intent.getBooleanExtra("manifest_parsing", false);
        if (manifestParse) {
            AssetParams params = (AssetParams) intent.getParcelableExtra("asset_params");
            if (params != null) {
                mManifestParser.parse(params);
            } else {
                mManifestParser.resume(true);
            }
            return;
        }

        // Overwritten on every non-parse start with whatever the intent yields, so a later start
        // that carries no notice clears the fallback used by every foreground path.
        sForegroundNotice = ForegroundNotices.fromIntent(intent);

        mStartedFlag = true;

        int sdkInt = Build.VERSION.SDK_INT;
        if (sForegroundNotice != null) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "+ onStart(): starting the Foreground service with notifications");
            // The compareAndSet adds the queue-level hold to the count only once. startForeground
            // is still called on each start with a notice, because a service launched with
            // startForegroundService must call it promptly.
            if (sForegroundActive.compareAndSet(false, true)) {
                sForegroundCount.incrementAndGet();
            }
            // Use the foreground notice provided (or the startup foreground).
            Notification notice = mForegroundNotice;
            startForeground(101, notice == null ? sForegroundNotice : notice);
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "- onStart(): started the Foreground service with notifications");
        } else if (intent != null && sdkInt >= 26) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "- onStart(): Called to start service, but mStartupForegroundNotice is null.  Can't call startForeground!");
        } else if (intent != null) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "- onStart(): Could not start foreground service, mStartupForegroundNotice is null.");
        }

        // The provider is built on a worker thread. The re-check inside synchronized(this) means
        // two overlapping starts create and attach at most one provider.
        if (mNotificationProvider == null && intent != null) {
            final String className = intent.getStringExtra("com.briridor.virtuoso.ForegroundNotificationClass");
            Runnable force = new Runnable() {
                @Override
                public void run() {
                    synchronized (VirtuosoService.this) {
                        if (mNotificationProvider == null) {
                            mNotificationProvider = ForegroundNotices.createProvider(VirtuosoService.this, className);
                            if (mNotificationProvider != null) {
                                mNotificationProvider.attach(VirtuosoService.this);
                                if (sForegroundNotice != null) {
                                    mNotificationProvider.setDefaultNotification(sForegroundNotice);
                                }
                            }
                        }
                    }
                }
            };
            new Thread(force).start();
        }

        // we kick start the queue here.
        ((DownloaderImpl) mDownloader).ensureStarted();

        // Thread.start can throw IllegalThreadStateException; catching it here means one failed
        // dispatch skips the rest of this block but not the intent handling below.
        try {
            Runnable expire = new Runnable() {
                @Override
                public void run() {
                    ExpiryWorker.scheduleExpiry(getApplicationContext());
                }
            };
            new Thread(expire).start();

            Runnable storeSettings = new Runnable() {
                @Override
                public void run() {
                    mSettings.save();
                    mStarted.save();
                }
            };
            new Thread(storeSettings).start();
            // delay start timer so that engine can remove old files
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new StartupThread(getApplicationContext(), mClientPackage, mSettings, mPreferences).start();
                }
            }, 5000L);
            // Resumes parsing with false here, while the manifest-parse path above resumes with
            // true when no params were supplied.
            mManifestParser.resume(false);

            if (mAdsEnabled) {
                Runnable ads = new Runnable() {
                    @Override
                    public void run() {
                        mNetworkMonitor.start();
                    }
                };
                new Thread(ads).start();
            }
        } catch (IllegalThreadStateException ex) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "State exception caught while trying to dispatch startup actions", ex);
        }

        // A START_STICKY restart by the OS delivers a null intent. Instead of carrying on, the
        // service asks the client's receiver class to start it again with START_SERVICE and its
        // authority, then returns without the SERVICE_STARTED broadcast.
        if (intent == null) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "c): Intent is null: not starting service");
            final Class<?> handler = CommonUtil.getClientReceiverClass(getApplicationContext());
            if (handler != null) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Trying to restart the service with boot intent after restart by OS");
                Bundle extras = new Bundle();
                extras.putString("virtuoso.intent.extra.AUTHORITY", mClientPackage);
                CommonUtil.broadcaster.send(
                        "virtuoso.intent.action.START_SERVICE",
                        extras,
                        null, null,
                        handler
                );
            }
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "onStart(): No Action: not starting service");
            return;
        }
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "onStart(): action is " + action);

        // The logging request is relayed to both the client's and the service's message receivers;
        // there is no return, so the action checks below still run.
        if (action.equals("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING")) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ALWAYS, "setting log level");
            CommonUtil.broadcaster.send(
                    "virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING",
                    intent.getExtras(),
                    null, null,
                    VirtuosoContentBox.ClientMessageReceiver.class,
                    ServiceMessageReceiver.class
            );
        }

        // The wake lock is taken before any work so the device stays awake for the sync. It is
        // released here only when engineSync ends up true.
        if (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
            boolean wifiLocked;
            if (intent.getBooleanExtra("wakelock", false)) {
                acquireWakeLock(getApplicationContext(), "VirtuosoService:forceSync");
                wifiLocked = true;
            } else {
                wifiLocked = false;
            }
            boolean engineSync;
            // A push saying downloads are available resumes and refreshes the queue and processes
            // it unless the engine is paused (state 2).
            if (intent.getStringExtra("download_available") != null) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Push Download Available");
                mEngineProvider.downloadQueue().resumeAll();
                mEngineProvider.downloadQueue().refresh();
                DownloaderImpl downloader = (DownloaderImpl) mDownloader;
                if (downloader.engineStatus.state != 2) {
                    downloader.processQueue();
                }
                engineSync = true;
            } else {
                engineSync = false;
            }
            if (intent.getStringExtra("subscription_sync") != null) {
                engineSync = true;
            }
            // Any non-empty extras bundle without analytics_sync counts as an engine sync and
            // skips startSync. For example, an intent carrying only wakelock takes and then
            // releases the lock without syncing. With analytics_sync, or with no extras, a
            // backplane sync starts and receives the wake-lock flag.
            if (intent.getStringExtra("analytics_sync") == null && intent.getExtras() != null && intent.getExtras().size() != 0) {
                engineSync = true;
            } else {
                startSync(wifiLocked, intent.getBooleanExtra("force_backplane_sync", false),
                        intent.getBooleanExtra("reminder_backplane_sync", false));
            }
            if (engineSync && wifiLocked) {
                releaseWakeLock(getApplicationContext(), "VirtuosoService:forceSync");
            }
        }

        // notify interested parties that the service has started.
        CommonUtil.broadcaster.send(
                mClientPackage + "." + "virtuosos.intent.action.SERVICE_STARTED",
                null,
                null,
                null
        );

        // Engine states 0 and 4 leave the foreground untouched and state 2 goes to
        // leaveForegroundOnPause. In every other state, idle (1) with active, enabled downloads
        // schedules ForegroundIdleCheck; other states with active, enabled downloads drop the
        // queue hold; inactive or disabled downloads clear the flag and release one hold.
        final int status = ((DownloaderImpl) mDownloader).engineStatus.state;
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): status is " + status);
        if (status != 0 && status != 4 && status != 2) {
            //If active and background downloads are on
            if (mStarted.getActivationState() == 1 && mStarted.areDownloadsEnabled()) {
                if (status == 1) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): check getItemBundle on idle");
                    CommonUtil.runInBackground(new ForegroundIdleCheck(this));
                } else if (sForegroundActive.compareAndSet(true, false) && releaseForeground() && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): stop foreground");
                }
            } else {
                //Otherwise deactivate foreground
                sForegroundActive.compareAndSet(true, false);
                if (releaseForeground() && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): download disabled stop foreground");
                }
            }
        } else if (status == 2) {
            //If the queue is paused, leave foreground if desired
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): run leaveForegroundOnPause");
            leaveForegroundOnPause();
        }
    }

    /**
     * Resets the cell quota period and the used counter to "0" before reposting, so each weekly
     * run starts a new cellular allowance. 604800000 ms is seven days. force also sends
     * applyFlags(4) to the downloader.
     */
    public final void scheduleRefresh(RefreshTask refresh, boolean force) {
        mMainHandler.removeCallbacks(refresh);
        mSettings.getCellQuotaPeriod().reset();
        mPreferences.set("cell_quota_used", "0");
        if (force) {
            ((DownloaderImpl) mDownloader).applyFlags(4);
        }
        mMainHandler.postDelayed(refresh, 604800000L);
    }

    /**
     * Each call starts its own thread; nothing here merges overlapping requests.
     */
    public final void startSync(boolean wifiLocked, boolean force, boolean reminder) {
        // Do the sync on another thread so we don't lock up the main thread.
        new Thread(new ForceSyncTask(this, force, reminder, wifiLocked)).start();
    }

    /**
     * Registration status of 0 or less means the device is not registered, so no alarm is set. If
     * ScheduledRequestWorker reports failure, the call is retried every second through
     * setSyncAlarm, which repeats the registration check, until scheduling succeeds.
     */
    public final void scheduleSyncAlarm(final long delay) {
        final Context context = getApplicationContext();
        if (mStarted.getRegistrationStatus() <= 0) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Not setting backplane sync alarm as not registered");
            return;
        }
        if (!ScheduledRequestWorker.scheduleSync(context, delay)) {
            // failed to set alarm properly, try again shortly
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VirtuosoService.setSyncAlarm(VirtuosoService.this, delay);
                }
            }, 1000L);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind before any start still tells the client receiver there is download state to
        // refresh.
        if (!mStartedFlag) {
            CommonUtil.broadcaster.send("virtuoso.intent.action.DOWNLOAD_UPDATE", null, null, null,
                    CommonUtil.getClientReceiverClass(getApplicationContext()));
        }
        // Parser observers get a Messenger on the ManifestParser's handler, created on first
        // request and reused. These binds return before ensureStarted and the expiry check.
        if (intent.getAction().equals("android.intent.action.OBSERVE_PARSER")) {
            if (mMessenger == null) {
                mMessenger = new Messenger(mManifestParser.getHandler());
            }
            return mMessenger.getBinder();
        }
        ((DownloaderImpl) mDownloader).ensureStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExpiryWorker.checkExpiry(getApplicationContext());
            }
        }).start();
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "In VirtuosoService onCreate");

        getString(ResourceIds.release_full_version);
        getString(ResourceIds.release_build_date);

        mMainHandler = new Handler();

        final Context context = getApplicationContext();
        // Must come before getComponent and getManifestConfig, which read state it sets up.
        CommonUtil.initialize(context);

        AppComponent comp = (AppComponent) CommonUtil.getComponent();
        mConnectivityMonitor = comp.networkMonitor.get();
        mBatteryMonitor = comp.batteryMonitor.get();
        mSettings = comp.deviceInfo.get();
        mThroughputMonitor = comp.dataStore();
        mPreferences = comp.fileSpec.get();
        mEngineProvider = comp.assetStore();
        mEventSender = comp.contentSettings.get();
        mStarted = comp.downloadState.get();
        mManifestParser = comp.manifestParser.get();

        mApiReceiver = new ApiReceiver();
        mClientReceiver = new ClientMessageReceiver();
        mBinder.setService(this);

        // resolve various metadata params so we can get our client package
        CommonUtil.ManifestConfig config = CommonUtil.getManifestConfig();
        // The provider authority from the manifest config is used as the client package: a prefix
        // for every action name and the host of every observed content URI.
        mClientPackage = config.authority;
        mSubscriptionsEnabled = config.subscriptionsEnabled;
        mAdsEnabled = config.adSupportEnabled;
        if (mSubscriptionsEnabled) {
            mSubsApiReceiver = new SubsApiReceiver();
        }

        // Without an authority no action or URI can be built, so creation fails hard with an
        // explanation of the missing metadata.
        if (TextUtils.isEmpty(mClientPackage)) {
            throw new RuntimeException("cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        mDeletionQueue = new DeletionQueue(getApplicationContext(), mClientPackage, mEventSender);

        mContentResolver = getApplicationContext().getContentResolver();
        new Thread(new ServiceInitTask(this)).start();

        mEngineCallback = new DownloadCallbackHandler();
        // The downloader shares the same settings, state, preferences and asset store objects as
        // the service, so changes made through either side are seen by both.
        mDownloader = new DownloaderImpl(context, mClientPackage, mEngineCallback, this, mBatteryMonitor, mSettings, mStarted, mPreferences, mEventSender, mEngineProvider);
        mConnectivityMonitor.addListener(mMonitorListener);
        mBatteryMonitor.addListener(mMonitorListener);
        mEngineTask = new RefreshHandlerImpl(mDownloader);
        mBackgroundMonitor = BackgroundMonitor.getInstance();
        if (mAdsEnabled) {
            mStorageMonitorRef = new StorageMonitor(mDownloader);
            mNetworkMonitor = new AdImpressionManager(context);
            mStorageObserver = new StorageObserver(context, mStorageMonitorRef, mClientPackage);
        }

        mBackplaneReceiver = new BackplaneApiReceiver(mClientPackage, mContentResolver, this);

        mQueueObserver = new QueueObserver(context, mDownloader, mEngineTask, mClientPackage, this, mStarted);
        mRemovalObserver = new RemovalObserver(context, mDownloader, mClientPackage);
        mPauseObserver = new DownloadQueueObserver(context, mDownloader, mClientPackage);
        mFlushObserver = new FlushObserver(context, mDownloader, mClientPackage);
        mFlushCompleteObserver = new FlushCompleteObserver(context, mDownloader, mClientPackage, this);
        mAssetObserver = new DownloadedAssetsObserver(context, mDownloader, mClientPackage, this);

        // Runs once the registry (FileSpec) has loaded, since the weekly refresh and lifecycle
        // wiring read persisted values, then removes itself so it fires once per creation.
        mPreferences.addRegistryListener(new FileSpec.RegistryListener() {
            @Override
            public void registryLoaded() {
                // notify the SDK that we are starting
                getSdkInstance();
                mMonitorListener = new ServiceLifecycleListener(context, mDownloader);
                mConnectivityMonitor.addListener(mMonitorListener);
                mBatteryMonitor.addListener(mMonitorListener);
                mBackgroundMonitor.addListener(mMonitorListener);
                ((DownloaderImpl) mDownloader).onRegistryLoaded();

                // set up periodic task scheduling
                if (mRefreshTask == null) {
                    mRefreshTask = new RefreshTask();
                }
                // Times here are in seconds. If the last refresh is at least 604800 s (seven days)
                // old, a forced refresh runs now. Otherwise the task waits out the rest of the
                // week: a refresh two days ago (172800 s) gives (604800 - 172800) * 1000 =
                // 432000000 ms, five days.
                long current_time = new Date().getTime() / 1000L;
                long check_time = mSettings.getLastRefreshTime();
                if (current_time - 604800L >= check_time) {
                    scheduleRefresh(mRefreshTask, true);
                } else {
                    mMainHandler.removeCallbacks(mRefreshTask);
                    mMainHandler.postDelayed(mRefreshTask, (check_time + 604800L - current_time) * 1000L);
                }
                CommonUtil.storage.checkRootDirectory(CommonUtil.appContext, mSettings.getRootDirectory(), mSettings.getSubDirectory());
                mPreferences.removeRegistryListener(this);
            }
        });

        // start the tick handler that manages monitoring the throughput
        sTickHandler = new ServiceHandler();

        registerReceivers();

        // Setting the sync alarm with zero delay does provider and scheduler work, so it runs off
        // the main thread. Failures are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setSyncAlarm(VirtuosoService.this, 0L);
                } catch (Exception e) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG,
                                "Exception caught and handled during service startup setting backplane alarm" + e.getMessage());
                    }
                }
            }
        }).start();

        new Thread(new NetworkInfoCheck(this)).start();

        // immediately check for ads, drm and fastplay refreshes
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = getApplicationContext();
                    CommonUtil.checkDownloadRestrictions(context);
                    if (mAdsEnabled) {
                        AdRefreshWorker.schedule(context);
                        mStorageMonitorRef.check();
                    }
                    DrmRefreshWorker.schedule(context);
                    ((RefreshHandlerImpl) mEngineTask).refresh();
                } catch (Exception e) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG,
                                "Exception caught and handled during service startup refresh of ads, drm, and fastplay." + e.getMessage());
                    }
                }
            }
        }).start();

        // init subscriptions seed if missing
        if (mSubscriptionsEnabled) {
            mPreferences.addRegistryListener(new FileSpec.RegistryListener() {
                @Override
                public void registryLoaded() {
                    if (SubscriptionsManager.getSeedId(mPreferences) <= 0L) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Context context = VirtuosoService.this;
                                try {
                                    ContentResolver cr = context.getContentResolver();
                                    ContentValues cv = new ContentValues();
                                    cr.update(ProviderUris.subscriptionSeedUri(context), cv, null, null);
                                } catch (Exception e) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Issue scheduling subs seed");
                                }
                            }
                        }).start();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "onDestroy(): Entering the onDestroy method");
        // Observers and dispatcher handlers go first so no callback reaches components that are
        // about to be released.
        unregisterReceivers();
        BackgroundMonitor monitor = mBackgroundMonitor;
        // Under the monitor's lock, the singleton is detached from the broadcaster, its pending
        // messages are removed, its listeners are dropped and the static instance is cleared, so
        // the next getInstance builds a new one.
        synchronized (monitor) {
            try {
                CommonUtil.broadcaster.unregister(monitor);
                BackgroundMonitor.handler.removeMessages(1);
                monitor.listeners.clear();
                BackgroundMonitor.instance = null;
            } catch (Exception e) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG,
                            "This exception has been gracefully handled and is being logged for tracking purposes.", e);
                }
            }
        }
        mConnectivityMonitor.release();
        mBatteryMonitor.release();

        StorageMonitor storageMonitor = mStorageMonitorRef;
        if (storageMonitor != null) {
            storageMonitor.listener = null;
        }

        ((DownloaderImpl) mDownloader).cleanup(null);
        mManifestParser.release();

        mBackgroundMonitor = null;
        mConnectivityMonitor = null;
        mBatteryMonitor = null;
        mDownloader = null;
        mEngineTask = null;
        // The shutdown receiver may already have unregistered itself after a shutdown broadcast,
        // so a failure here is expected.
        ServiceLifecycleListener listener = mMonitorListener;
        if (listener != null) {
            try {
                listener.context.unregisterReceiver(listener.shutdownReceiver);
            } catch (Exception e) {
                // already unregistered by a shutdown broadcast
            }
        }
        mMonitorListener = null;
        // Pending weekly refreshes and ticks are removed before their handler references are
        // dropped; cancelTick must come before sTickHandler is nulled.
        mMainHandler.removeCallbacks(mRefreshTask);
        cancelTick();
        sTickHandler = null;
        mRefreshTask = null;
        DownloadCallbackHandler callback = mEngineCallback;
        // Stops the looper thread that observeCurrentAsset created for AssetQueueObserver
        // callbacks.
        if (callback != null && callback.mHandlerThread != null) {
            callback.mHandlerThread.quit();
        }
        mEngineCallback = null;
        mQueueObserver = null;
        mRemovalObserver = null;
        mPauseObserver = null;
        mFlushObserver = null;
        mFlushCompleteObserver = null;
        mAssetObserver = null;
        mStorageObserver = null;
        mBackplaneReceiver = null;
        // After this the binder's methods see a null service and return defaults instead of
        // touching released components.
        mBinder.setService(null);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Service: OnLowMemory()");
        super.onLowMemory();
    }

    /**
     * Repeats the binder path of onBind: starts the queue and runs an expiry check off the main
     * thread.
     */
    @Override
    public void onRebind(Intent intent) {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "onRebind");
        super.onRebind(intent);
        ((DownloaderImpl) mDownloader).ensureStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExpiryWorker.checkExpiry(getApplicationContext());
            }
        }).start();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        processStart(intent);
    }

    /**
     * START_STICKY makes the platform recreate the service after it is killed, with a null intent
     * that processStart turns into a START_SERVICE broadcast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processStart(intent);
        return Service.START_STICKY;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Restarts the seven-day timer and applies flag 4 at once. Unlike scheduleRefresh, it leaves
     * the cellular quota counters alone.
     */
    public void scheduleWeeklyRefresh() {
        mMainHandler.removeCallbacks(mRefreshTask);
        mMainHandler.postDelayed(mRefreshTask, 604800000L);
        ((DownloaderImpl) mDownloader).applyFlags(4);
    }

    /**
     * A status above 0 counts as already registered. That path only optionally resumes downloads
     * and sends REGISTRATION_ALREADY directly to ServiceMessageReceiver, where
     * BackplaneApiReceiver turns it into a forced sync. Otherwise a reset event is sent, "install"
     * for status 0 and "remote_wipe" for other values except -2, and registration runs on its own
     * thread.
     */
    public void registerDevice(final boolean cleanStart) {
        if (mRegistrationThread != null) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "registration requst outstanding");
            return;
        }
        final int state = mStarted.getRegistrationStatus();
        if (state > 0) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "client already registered");
            if (cleanStart) {
                try {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Backplane startup success with clean start - resuming downloads to reset state");
                    mBinder.resumeDownloads();
                } catch (RemoteException e) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Resume downloads on clean restart threw exception.", e);
                }
            }
            // The explicit component makes the broadcast reach this package's
            // ServiceMessageReceiver only, and the client package extra is required because
            // BackplaneApiReceiver ignores messages without it.
            Intent b = new Intent(mClientPackage + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY")
                    .putExtra("com.briridor.virtuososdk.client.pckg", mClientPackage)
                    .setComponent(new ComponentName(getApplicationContext(), ServiceMessageReceiver.class));
            getApplicationContext().sendBroadcast(b);
            return;
        }
        if (state != -2) {
            IEngVEvent rst = EventFactory.create("reset");
            String reason = state == 0 ? "install" : "remote_wipe";
            ((VirtuosoEvent) rst).setData(reason);
            mEventSender.sendEvent(rst);
        }

        // Two backplane calls in order: validation with RegisterRequest, then
        // DeviceRegistrationRequest. Device registration is attempted only after validation
        // succeeds, and saved events are posted with ClientResetRequest only after both succeed.
        Runnable doRegister = new Runnable() {
            @Override
            public void run() {
                mRegistrationThread = null;
                final JSONObject result = new RegisterRequest().execute(getApplicationContext(), new Bundle());
                if (BackplaneRequest.isSuccess(result)) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "validation complete");
                    try {
                        //If a registration background retry is in progress, cancel
                        ScheduledRequestWorker.cancelRegistrationRetry(getApplicationContext());
                        final JSONObject result2 = new DeviceRegistrationRequest(true, false).execute(getApplicationContext(), new Bundle());
                        if (BackplaneRequest.isSuccess(result2)) {
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "registration complete");
                            if (cleanStart) {
                                try {
                                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Backplane startup success with clean start - resuming downloads to reset state");
                                    mBinder.resumeDownloads();
                                } catch (RemoteException e) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Resume downloads on clean restart threw exception.", e);
                                }
                            }
                            //Post any saved events
                            if (BackplaneRequest.isSuccess(new ClientResetRequest(mEventSender).execute(getApplicationContext(), new Bundle()))
                                    && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "successfully posted events outstanding at registration time");
                            }
                        } else {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "registration failure: " + BackplaneRequest.errorMessage(result2));
                        }
                    } finally {
                        //If a registration background retry is in progress, restart it since we interrupted it
                        ScheduledRequestWorker.restartRegistrationRetry(getApplicationContext());
                    }
                } else {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "validation failure: " + BackplaneRequest.errorMessage(result));
                }
            }
        };
        mRegistrationThread = new Thread(doRegister);
        mRegistrationThread.start();
    }

    /**
     * Refused while a register or deregister thread is pending, and skipped when the activation
     * state is 0 or less. The worker first posts outstanding events, then deregisters with the
     * background retry suspended, restarting it in finally.
     */
    public void deregisterDevice() {
        if (mRegistrationThread != null) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "registration requst outstanding");
            return;
        }
        if (mStarted.getActivationState() <= 0) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "deregistering client not registered no point in going further");
            return;
        }
        Runnable doDeregister = new Runnable() {
            @Override
            public void run() {
                mRegistrationThread = null;
                //Post any outstanding events
                new ClientResetRequest(mEventSender).execute(getApplicationContext(), new Bundle());
                try {
                    //Cancel a background registration thread if it's running
                    ScheduledRequestWorker.cancelRegistrationRetry(getApplicationContext());
                    final JSONObject result = new DeviceRegistrationRequest(false, false).execute(getApplicationContext(), new Bundle());
                    if (BackplaneRequest.isSuccess(result)) {
                        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "unregistration complete");
                    } else {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "unregistration failure: " + BackplaneRequest.errorMessage(result));
                    }
                } finally {
                    //Restart retry of background registration
                    ScheduledRequestWorker.restartRegistrationRetry(getApplicationContext());
                }
            }
        };
        mRegistrationThread = new Thread(doDeregister);
        mRegistrationThread.start();
    }

    /**
     * A negative configured quota means no cellular cap and is returned as Double.MAX_VALUE;
     * otherwise CommonUtil computes what is left from preferences and settings.
     */
    public double getAllowedCellQuota(Downloader downloaderImp) {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "getAllowedCellQuota.");
        return mSettings.getCellQuota() < 0L ? Double.MAX_VALUE : CommonUtil.calculateCellQuota(mPreferences, mSettings);
    }

    /**
     * Builds the engine's next work item. With no current queue item the result is null, or a
     * bundle of JUST_ flags when every queued item is errored or blocked; otherwise it holds the
     * item plus progress settings, cellular quota and free space. The same result decides whether
     * the queue-level foreground hold is taken or dropped.
     */
    public Bundle getItemBundle(Downloader downloaderImp) {
        IIdentifier wrapper = mEngineProvider.downloadQueue().current();
        Bundle data;
        boolean done;
        if (wrapper == null) {
            ((RefreshHandlerImpl) mEngineTask).refresh();
            final int size = mEngineProvider.downloadQueue().size();
            final int enumerated = mEngineProvider.downloadQueue().erroredCount();
            final int enumeratedMDA = mEngineProvider.downloadQueue().erroredMdaCount();
            final int enumeratedMAD = mEngineProvider.downloadQueue().erroredMadCount();
            final int enumeratedMAC = mEngineProvider.downloadQueue().erroredMacCount();
            final int enumeratedFP = mEngineProvider.downloadQueue().blockedFastPlayCount();
            // All five counts add up to at least the queue size. Example: size 3 with two errored
            // and one blocked fast-play item gives 3 <= 3, so JUST_MAX_ERRED_ITEMS and
            // JUST_BLOCKED_FP_ITEMS are set. An empty queue (size 0) returns null instead.
            if (size <= enumerated + enumeratedMDA + enumeratedMAD + enumeratedMAC + enumeratedFP && size != 0) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "no downloads or all errored, qsize: " + size + " errored: " + enumerated);
                data = new Bundle();
                data.putBoolean("JUST_MAX_ERRED_ITEMS", true);
                if (enumeratedMDA > 0) {
                    data.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MDA", true);
                }
                if (enumeratedMAD > 0) {
                    data.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAD", true);
                }
                if (enumeratedMAC > 0) {
                    data.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAC", true);
                }
                if (enumeratedFP > 0) {
                    data.putBoolean("JUST_BLOCKED_FP_ITEMS", true);
                }
            } else {
                data = null;
            }
            done = true;
        } else {
            // Types 1 (single file) and 4 (segmented) have their storage path recomputed from the
            // current settings and saved before the engine receives them, so a changed root
            // directory takes effect for the next download.
            if (wrapper.getType() == 1) {
                IEngVFile f = (IEngVFile) wrapper;
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "updating file path.");
                f.updateFilePath(mSettings, mPreferences, getApplicationContext());
                mEngineProvider.downloadQueue().save(f, true);
            } else if (wrapper.getType() == 4) {
                IEngVSegmentedFile f = (IEngVSegmentedFile) wrapper;
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "updating file path hls.");
                f.updateFilePath(mSettings, mPreferences, getApplicationContext());
                mEngineProvider.downloadQueue().save(f, true);
            }
            // Free space is refreshed first so max_download_size reflects the disk at hand-off
            // time.
            mThroughputMonitor.update();
            data = new Bundle();
            data.putAll(getProgressBundle(downloaderImp));
            data.putParcelable("download_file_data", wrapper);
            data.putDouble("max_download_size_cellular", mSettings.getCellQuota() < 0L ? Double.MAX_VALUE : CommonUtil.calculateCellQuota(mPreferences, mSettings));
            data.putDouble("max_download_size", mThroughputMonitor.getAvailableSize());
            done = false;
        }

        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-getItemBundle: done " + done);
        if (sForegroundNotice != null) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-getItemBundle: in foreground check");
            // Nothing left to download: the provider notice is dropped and the queue hold
            // released, and foreground stops if no other holder remains. compareAndSet(-1, 0)
            // undoes a drop below zero.
            if (done) {
                mForegroundNotice = null;
                if (sForegroundActive.compareAndSet(true, false) && sForegroundCount.decrementAndGet() <= 0) {
                    sForegroundCount.compareAndSet(-1, 0);
                    stopForeground(true);
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-getItemBundle: stop foreground");
                }
            } else if (mStarted.getActivationState() == 1 && mStarted.areDownloadsEnabled()
                    && (((DownloaderImpl) mDownloader).engineStatus.state != 2 || !mSettings.removeNotificationOnPause())
                    && sForegroundActive.compareAndSet(false, true)
                    && sForegroundCount.getAndIncrement() == 0) {
                Notification n = mForegroundNotice;
                startForeground(101, n == null ? sForegroundNotice : n);
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-getItemBundle: start foreground");
            }
        }
        return data;
    }

    public Bundle getProgressBundle(Downloader downloaderImp) {
        Bundle data = new Bundle();
        data.putLong("virtuososdk.progressupdate.onMillisecond", mSettings.getProgressUpdateMillis());
        data.putInt("virtuososdk.progressupdate.onPercent", mSettings.getProgressUpdatePercent());
        return data;
    }

    /**
     * Needs the asset's _id. If external storage is not mounted or free space is 0.008 or less
     * after CommonUtil.toGigabytes, a tick is scheduled in 1000 ms instead of the usual five
     * seconds. The engine gets message 8 with the id either way.
     */
    public void handleAssetRemoved(Bundle extras) {
        if (extras != null && extras.containsKey("_id")) {
            final int id = extras.getInt("_id");
            final String diskStatus = Environment.getExternalStorageState();
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "diskStatus is " + diskStatus);
            mThroughputMonitor.update();
            boolean enoughSpace = diskStatus.equals(Environment.MEDIA_MOUNTED)
                    && CommonUtil.toGigabytes(mThroughputMonitor.getAvailableSize()) > 0.008;
            if (!enoughSpace) {
                // keep polling the space through the tick handler
                cancelTick();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = this;
                sTickHandler.sendMessageDelayed(msg, 1000L);
            }
            DownloaderImpl downloader = (DownloaderImpl) mDownloader;
            downloader.sendEngineMessage(downloader.obtainMessageWithArg(8, id));
        }
    }

    /**
     * Releases one foreground holder. Example: count 2 gives 1 and foreground stays; count 1 gives
     * 0 and foreground stops; count 0 gives -1, which is reset to 0 and still stops.
     * stopForeground(true) also removes the notification. Returns whether foreground was stopped.
     */
    public final boolean releaseForeground() {
        if (sForegroundCount.decrementAndGet() <= 0) {
            sForegroundCount.compareAndSet(-1, 0);
            stopForeground(true);
            return true;
        }
        return false;
    }

    /**
     * Drops the queue hold only when the settings remove the notification on pause and the hold is
     * currently taken; otherwise the notification stays while paused.
     */
    public final void leaveForegroundOnPause() {
        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-leaveForegroundOnPause");
        if (mSettings.removeNotificationOnPause() && sForegroundActive.compareAndSet(true, false) && releaseForeground()
                && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-leaveForegroundOnPause: stop foreground");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    // Verifies the license again after a LICENSE_FAIL_NON_TRUSTED_TIME error.
    public class LicenseVerifyTask implements Runnable {
        @Override
        public void run() {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Verifying license due to previous license error :LICENSE_FAIL_NON_TRUSTED_TIME");
            // Only runs for registration status 3. Validation returning 10 again schedules another
            // copy in 20 seconds, so retries continue until a different code appears. Code 0 marks
            // the state valid and restarts downloads and refreshes; other codes end the retries
            // silently.
            if (mStarted.getRegistrationStatus() == 3) {
                final int code = new CommonUtil.LicenseValidator().validateLicense().result.code;
                if (code == 10) {
                    // caught in the middle of update. try again in a bit.
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "VSame error [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify in 20");
                    mScheduler.schedule(new LicenseVerifyTask(), 20L, TimeUnit.SECONDS);
                } else if (code == 0) {
                    mStarted.markValid();
                    Downloader downloader = mDownloader;
                    // The downloader and refresh handler are read into locals and null-checked
                    // because onDestroy may have cleared them while this task waited on
                    // mScheduler.
                    if (downloader != null && ((DownloaderImpl) downloader).engineStatus.state != 2) {
                        ((DownloaderImpl) downloader).requestDownloads();
                    }
                    RefreshHandler refreshHandler = mEngineTask;
                    if (refreshHandler != null) {
                        ((RefreshHandlerImpl) refreshHandler).refresh();
                    }
                }
            }
        }
    }

    /**
     * Handles the results of backplane registration and sync broadcasts. It is static and keeps
     * its own references to the service, its DownloadState and FileSpec, taken at construction, so
     * it relies on onCreate having filled mStarted and mPreferences first.
     */
    public static final class BackplaneApiReceiver extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {
        public final String client_name;
        public final VirtuosoService service;
        public final DownloadState registrationState;
        public final FileSpec preferences;

        public BackplaneApiReceiver(String client, ContentResolver resolver, VirtuosoService svc) {
            super(CommonUtil.appContext, ServiceMessageReceiver.class);
            client_name = client;
            service = svc;
            registrationState = svc.mStarted;
            preferences = svc.mPreferences;
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "VirtuosoService-BackplaneApiReceiver onReceive(): null action");
                return;
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "VirtuosoService-BackplaneApiReceiver got action [" + action + "]");
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Messages without the client package extra are dropped with an error log;
                // messages with no extras at all are dropped silently.
                if (extras.getString("com.briridor.virtuososdk.client.pckg") != null) {
                    if (action.equals(client_name + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY")) {
                        //Client is already registered, send sync command to backplane
                        forceSync(service, false, true, false);
                    } else if (action.equals(client_name + ".virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE")) {
                        // Registration complete: the state is marked valid only on success, but
                        // the result is forwarded to the client, a forced sync is started and the
                        // sync alarm is set in either case.
                        if (!extras.getBoolean("did_fail")) {
                            registrationState.markValid();
                        }
                        CommonUtil.broadcaster.send(
                                client_name + "." + "virtuoso.intent.action.DEVICE_REGISTRATION",
                                extras, null, null,
                                VirtuosoContentBox.ClientMessageReceiver.class);
                        forceSync(service, false, true, false);
                        service.scheduleSyncAlarm(0L);
                    } else if (action.equals(client_name + ".virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE")) {
                        // Only a license failure (reason code 5) is acted on, passing the
                        // license_failure_reason to handleLicenseError; other sync failures and
                        // successes fall through with nothing to do.
                        if (extras.getBoolean("did_fail")) {
                            if (extras.getInt("failure_reason_code") == 5) {
                                // special case - problem with license
                                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Backplane Sync failed due to license failure.");
                                handleLicenseError(service, extras.getInt("license_failure_reason"));
                            }
                            return;
                        }
                    } else if (!action.equals(client_name + ".virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE")) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "unhandled backplane action");
                    }
                } else {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "no client in extras");
                }
            }
        }
    }

    /**
     * Inner class, so it reads mClientPackage, mDownloader and mEngineProvider from the live
     * service. Actions are matched with the client prefix in full, unlike ApiReceiver, which
     * strips it.
     */
    public final class SubsApiReceiver extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        public SubsApiReceiver() {
            super(CommonUtil.appContext, ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "VirtuosoService-SubsApiReceiver onReceive(): null action");
                return;
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "VirtuosoService-SubsApiReceiver got action [" + action + "]");

            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final String client_name = extras.getString("com.briridor.virtuososdk.client.pckg");
                // The client name from the extras is required; it becomes the target of the
                // subscription events dispatched below.
                if (client_name == null) {
                    return;
                }
                if (action.equals(mClientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")) {
                    sendSubscriptionEvent(VirtuosoService.this, client_name, 33, extras);
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")) {
                    sendSubscriptionEvent(VirtuosoService.this, client_name, 34, extras);
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS")) {
                    // nothing to do here
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")) {
                    // After deferred subscriptions are processed, the queue is processed again
                    // unless the engine is paused, so newly added feed items can start.
                    if (mSubscriptionsEnabled) {
                        SubscriptionsWorker.runNow(getApplicationContext());
                    }
                    DownloaderImpl downloader = (DownloaderImpl) mDownloader;
                    if (downloader.engineStatus.state != 2) {
                        downloader.processQueue();
                    }
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST")) {
                    // A missing feed parcel ends the request quietly. The backplane call and the
                    // local store write run on their own thread.
                    final VirtuosoFeed feed = (VirtuosoFeed) extras.getParcelable("virtuoso_feed");
                    if (feed == null) return;
                    // send the request to the backplane.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BackplaneRequest request = new SubscribeRequest(feed.uuid);
                            Bundle params = new Bundle();
                            // Example: deleteItems 2 sends auto_delete true; a bit rate of -1 is
                            // sent as 2147483647 (Integer.MAX_VALUE), while 5000000 is sent
                            // unchanged.
                            params.putBoolean("auto_delete", feed.deleteItems > 0);
                            params.putBoolean("sequential_download", feed.downloadSequentially);
                            params.putInt("max_assets", feed.maxItems);
                            long bitRate = feed.bitRate;
                            params.putLong("max_bitrate", bitRate < 0L ? 2147483647L : bitRate);
                            // The feed is recorded locally only after the backplane accepts the
                            // subscription; a store failure is ignored and the backplane
                            // subscription stands.
                            if (BackplaneRequest.isSuccess(request.execute(getApplicationContext(), params))) {
                                try {
                                    SubscriptionStore store = (SubscriptionStore) mEngineProvider.subscriptions();
                                    store.addFeed(feed);
                                } catch (Exception e) {
                                    // storing the feed locally is best effort
                                }
                            }
                        }
                    }).start();
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST")) {
                    final String external_id = extras.getString("feedUuid");
                    if (TextUtils.isEmpty(external_id)) return;
                    // send the request to the backplane.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = CommonUtil.appContext;
                            BackplaneRequest request = new UnsubscribeRequest(external_id);
                            Bundle params = new Bundle();
                            if (BackplaneRequest.isSuccess(request.execute(getApplicationContext(), params))) {
                                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "unsubscribe success");
                                // if items still exist - remove them.
                                VirtuosoIdentifier feed = ((SubscriptionStore) mEngineProvider.subscriptions()).findFeed(external_id);
                                if (feed != null) {
                                    DownloadedItemsAccessor items = ((SubscriptionStore) mEngineProvider.subscriptions()).getOwner().items;
                                    String feedUuid = feed.uuid;
                                    for (IIdentifier item : (ArrayList<IIdentifier>) (ArrayList) items.getOwner().query(
                                            new FeedAssetsQuery(items, feedUuid), "creationTime ASC")) {
                                        mEngineProvider.delete(item.getId());
                                    }
                                }
                                SubscriptionsManager.notifyUnsubscribed(context, mClientPackage, external_id);
                            } else if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO)) {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "unsubscribe failure");
                            }
                        }
                    }).start();
                } else if (action.equals(mClientPackage + ".virtuoso.intent.action._SUBSCRIPTIONS_REQUEST")) {
                    // send the request to the backplane.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // tag the socket with an id different from the normal service
                            TrafficStats.setThreadStatsTag(-301989888);
                            BackplaneRequest request = new SubscriptionsRequest();
                            Bundle params = new Bundle();
                            request.execute(getApplicationContext(), params);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Handles the one action registered without the client prefix: replacing the startup
     * foreground notification.
     */
    public final class ClientMessageReceiver extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        public ClientMessageReceiver() {
            super(CommonUtil.appContext, ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, " VirtuosoService-ClientMessageReceiver onReceive(): null action");
                return;
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "VirtuosoService-ClientMessageReceiver got action [" + action + "]");

            if (action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
                // The provider's default is updated whenever the intent carries a notification,
                // but the static notice is replaced only when one already exists, so this message
                // cannot set up the first startup notice.
                Notification n = ForegroundNotices.fromIntent(intent);
                if (n != null) {
                    IForegroundNotificationProvider provider = mNotificationProvider;
                    if (provider != null) {
                        provider.setDefaultNotification(n);
                    }
                    if (sForegroundNotice != null) {
                        // Notification channels and getChannelId exist from API 26, so the channel
                        // comparison runs only there and only logs the change.
                        if (Build.VERSION.SDK_INT >= 26
                                && !(n.getChannelId() == null || sForegroundNotice == null
                                || n.getChannelId().equalsIgnoreCase(sForegroundNotice.getChannelId()))
                                && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "ChannelId changed on notification from intent!");
                        }
                        sForegroundNotice = n;
                        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Copying new notification");
                        if (sForegroundCount.get() > 0) {
                            updateNotification();
                        }
                    }
                }
            } else {
                // we don't handle this action so ignore it
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "onReceive(): unknown action: " + action);
            }
        }
    }

    public final class ApiReceiver extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        public ApiReceiver() {
            super(CommonUtil.appContext, ServiceMessageReceiver.class);
        }

        /**
         * Handles every client-prefixed API action. Example: with package "com.app",
         * "com.app.virtuoso.intent.action.SETTING_CHANGED" becomes
         * "virtuoso.intent.action.SETTING_CHANGED" after skipping the prefix and its dot. Actions
         * not starting with the package are refused.
         */
        @Override
        public void handleMessage(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null || !action.startsWith(mClientPackage)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "onReceive(): null action");
                return;
            }
            // strip out the client key
            final String noAuthAction = action.substring(mClientPackage.length() + 1);
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "got action [" + noAuthAction + "]");

            // Most actions hold the foreground while they run. Reminder syncs, device removal,
            // enable/disable, nickname and external id changes do not. A hold raises
            // sForegroundCount and starts foreground only when it was the first holder.
            boolean holdingForeground;
            // we do bump the foreground for larger operations
            if (sForegroundNotice != null
                    && (!noAuthAction.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")
                    || !intent.getBooleanExtra("reminder_backplane_sync", false))
                    && !noAuthAction.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")
                    && !noAuthAction.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST")
                    && !noAuthAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")
                    && !noAuthAction.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST")
                    && !noAuthAction.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")) {
                if (sForegroundCount.getAndIncrement() == 0) {
                    Notification notice = mForegroundNotice;
                    startForeground(101, notice == null ? sForegroundNotice : notice);
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "+ApiReceiverHandler: start foreground");
                }
                holdingForeground = true;
            } else {
                holdingForeground = false;
            }

            try {
                if (noAuthAction.equals("virtuoso.intent.action.SETTING_CHANGED")) {
                    handleSettingChange(VirtuosoService.this, intent.getExtras());
                } else if (noAuthAction.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {
                    handleBackplaneUpdate(VirtuosoService.this, intent.getExtras());
                } else if (noAuthAction.equals("virtuoso.intent.action.ASSET_EXPIRED")
                        || noAuthAction.equals("virtuoso.intent.action.ASSET_DELETED")) {
                    handleAssetRemoved(intent.getExtras());
                } else if (noAuthAction.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
                    // isForce is also set for analytics_sync. A forced, non-reminder sync stays
                    // forced only when fcheck is "dbupgrade" or an entry of sForceSyncReasons is
                    // zero; otherwise it becomes a normal sync. Missing extras give a plain,
                    // unforced sync.
                    final Bundle extra = intent.getExtras();
                    boolean isForce;
                    boolean reminder;
                    if (extra != null) {
                        isForce = extra.getBoolean("force_backplane_sync") || extra.getBoolean("analytics_sync");
                        reminder = extra.getBoolean("reminder_backplane_sync");
                        if (isForce && !reminder) {
                            // a forced sync is only honoured for a database upgrade check
                            // or when a zero reason code is configured
                            String check = extra.getString("fcheck", "");
                            boolean hasZeroReason = false;
                            for (int reason : sForceSyncReasons) {
                                if (reason == 0) {
                                    hasZeroReason = true;
                                    break;
                                }
                            }
                            if (!check.equals("dbupgrade") && !hasZeroReason) {
                                isForce = false;
                            }
                        }
                    } else {
                        isForce = false;
                        reminder = false;
                    }
                    startSync(false, isForce, reminder);
                } else if (noAuthAction.equals("virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST")) {
                    deregisterDevice();
                } else if (noAuthAction.equals("virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")) {
                    final Bundle extra = intent.getExtras();
                    // download_enabled in the startup request becomes registerDevice's cleanStart,
                    // which resumes downloads once registration is confirmed.
                    boolean resetDownloads = extra != null ? extra.getBoolean("download_enabled") : false;
                    registerDevice(resetDownloads);
                } else if (noAuthAction.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST")) {
                    final Bundle extra = intent.getExtras();
                    if (extra != null && extra.containsKey("nickname")) {
                        final String name = extra.getString("nickname");
                        final Parcelable device = extra.getParcelable("backplane_device");
                        new Thread(new DeviceRegisterTask(VirtuosoService.this, device, name)).start();
                    }
                } else if (noAuthAction.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST")
                        || noAuthAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")) {
                    final boolean enable = noAuthAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST");
                    new Thread(new DeviceEnableTask(VirtuosoService.this, intent.getExtras(), enable)).start();
                } else if (noAuthAction.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")) {
                    final Bundle extra = intent.getExtras();
                    final Parcelable device = extra == null ? null : extra.getParcelable("backplane_device");
                    new Thread(new DeviceRemoveTask(VirtuosoService.this, device)).start();
                } else if (noAuthAction.equals("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE")) {
                    IAsset parcel = (IAsset) intent.getParcelableExtra("virtuoso_file_group");
                    if (parcel != null) {
                        ((DownloaderImpl) mDownloader).handleServerDownloadedFile(parcel, intent.getExtras());
                    }
                } else if (noAuthAction.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")) {
                    Bundle extra = intent.getExtras();
                    // The extras are read without a null check, so this request must carry them.
                    // The new id is saved before a forced sync so the sync sends it.
                    mStarted.setExternalDeviceId(extra.getString("external_device_id")).apply();
                    startSync(false, true, false);
                } else {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "onReceive(): unknown action: " + noAuthAction);
                }
            } finally {
                // The finally block releases the hold taken above even when a handler throws,
                // keeping sForegroundCount balanced.
                if (holdingForeground && releaseForeground() && CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-ApiReceiverHandler: stop foreground");
                }
            }
        }
    }

    /**
     * The manifest-declared entry point for every service broadcast. goAsync hands the handler the
     * PendingResult, so the broadcast can complete after onReceive returns.
     */
    public static final class ServiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "received message, handler is null = %s", sReceiverHandler == null);
            sReceiverHandler.onReceive(context, intent, goAsync());
        }
    }

    /**
     * Polls free space for a stalled engine. Each tick refreshes the storage figure and sends
     * engine message 2 once any space is available, or schedules another tick five seconds later.
     * Ticks whose obj is not a VirtuosoService are ignored, and other message codes are logged as
     * errors.
     */
    public static class ServiceHandler extends Handler {

        public ServiceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "c[] Wrong message " + msg.what);
            } else {
                Object obj = msg.obj;
                if (obj != null && obj instanceof VirtuosoService) {
                    VirtuosoService srv = (VirtuosoService) obj;
                    DataStore monitor = srv.mThroughputMonitor;
                    if (monitor == null) {
                        srv.scheduleTick();
                    } else {
                        monitor.update();
                        if (srv.mThroughputMonitor.getAvailableSize() > 0.0) {
                            DownloaderImpl impl = (DownloaderImpl) srv.mDownloader;
                            impl.sendEngineMessage(impl.obtainEngineMessage(2));
                        } else {
                            srv.scheduleTick();
                        }
                    }
                }
            }
        }
    }

    // all weekly refreshes occur here
    public class RefreshTask implements Runnable {

        public RefreshTask() {
        }

        @Override
        public void run() {
            runRefreshTask(VirtuosoService.this, this, true);
        }
    }

    /**
     * Binder handed to engine clients. Each call reads service, which is null before onCreate and
     * after onDestroy, and then returns 0, 0.0 or does nothing instead of reaching the downloader.
     */
    public static class DownloadServiceBinder extends DownloadServiceStub {
        public VirtuosoService service;

        public DownloadServiceBinder() {
        }

        public void setService(VirtuosoService svc) {
            service = svc;
        }

        @Override
        public double getCurrentThroughput() throws RemoteException {
            VirtuosoService svc = service;
            if (svc == null) return 0.0;
            return ((DownloaderImpl) svc.mDownloader).config.currentThroughput.getValue();
        }

        @Override
        public double getOverallThroughput() throws RemoteException {
            VirtuosoService svc = service;
            if (svc == null) return 0.0;
            return ((DownloaderImpl) svc.mDownloader).config.overallThroughput.getValue();
        }

        @Override
        public double getWindowedThroughput() throws RemoteException {
            VirtuosoService svc = service;
            if (svc == null) return 0.0;
            return ((DownloaderImpl) svc.mDownloader).config.windowedThroughput.getValue();
        }

        /**
         * Gives up the foreground if the settings ask for it, sends the engine message 4 and saves
         * "2" as downloader_init_state, which resumeDownloads later sets back to "1".
         */
        @Override
        public void pauseDownloads() throws RemoteException {
            if (service == null) return;
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "pauseDownloads");
            pauseForegroundStatic(service);
            DownloaderImpl downloader = (DownloaderImpl) service.mDownloader;
            downloader.sendEngineMessage(downloader.obtainEngineMessage(4));
            service.mPreferences.set("downloader_init_state", "2");
        }

        @Override
        public void resetTestSettings() throws RemoteException {
            VirtuosoService svc = service;
            if (svc == null) return;
            ((DownloaderImpl) svc.mDownloader).testSettings.clear();
        }

        /**
         * Foreground is taken back only when removeNotificationOnPause is set, matching
         * leaveForegroundOnPause, which gives up the hold only under that setting. A sync is
         * forced when registration status is 3 and the license is not forced, then the queue is
         * processed and "1" is saved as the init state.
         */
        @Override
        public void resumeDownloads() throws RemoteException {
            if (service == null) return;
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "resumeDownloads");
            DownloadState state = service.mStarted;
            if (state.getActivationState() == 1 && state.areDownloadsEnabled()) {
                VirtuosoService svc = service;
                // Set the foreground notification if appropriate
                if (svc.mSettings.removeNotificationOnPause() && sForegroundNotice != null
                        && sForegroundActive.compareAndSet(false, true)
                        && sForegroundCount.getAndIncrement() == 0) {
                    Notification n = svc.mForegroundNotice;
                    svc.startForeground(101, n == null ? sForegroundNotice : n);
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-resumeForegroundOnResume: start foreground");
                }
            }
            if (state.getRegistrationStatus() == 3 && !state.isLicenseForced()) {
                service.startSync(false, true, false);
            }
            // ensure the processes queue is checked
            ((DownloaderImpl) service.mDownloader).processQueue();
            service.mPreferences.set("downloader_init_state", "1");
        }

        /**
         * Merges test overrides into the downloader. Example: stored battery_charging false and
         * new true calls onPowerConnected; true to true does nothing; a first-time true also
         * fires. A new or changed battery_level fires onBatteryLevelChanged with the merged level.
         */
        @Override
        public void setTestSettings(Bundle settings) throws RemoteException {
            VirtuosoService svc = service;
            if (svc == null) return;
            DownloaderImpl downloader = (DownloaderImpl) svc.mDownloader;
            boolean powerConnected = false;
            boolean batteryChanged = false;
            if (settings != null) {
                if (downloader.testSettings.containsKey("battery_charging") && settings.containsKey("battery_charging")) {
                    boolean wasCharging = downloader.testSettings.getBoolean("battery_charging");
                    boolean charging = settings.getBoolean("battery_charging");
                    powerConnected = charging != wasCharging && charging;
                } else {
                    powerConnected = settings.containsKey("battery_charging") && settings.getBoolean("battery_charging");
                }
                if (downloader.testSettings.containsKey("battery_level") && settings.containsKey("battery_level")) {
                    int level = downloader.testSettings.getInt("battery_level");
                    if (settings.getInt("battery_level") != level) {
                        batteryChanged = true;
                    }
                } else if (settings.containsKey("battery_level")) {
                    batteryChanged = true;
                }
                downloader.testSettings.putAll(settings);
                // The Wi-Fi key is read from the merged settings, so once stored it is applied
                // again on every later call, even if that call does not mention it.
                if (downloader.testSettings.containsKey("enable_download_wifi")) {
                    WifiManager wifi = (WifiManager) CommonUtil.appContext.getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        wifi.setWifiEnabled(downloader.testSettings.getBoolean("enable_download_wifi"));
                    }
                }
            }
            if (powerConnected) {
                downloader.onPowerConnected();
            }
            if (batteryChanged) {
                downloader.onBatteryLevelChanged(downloader.testSettings.getInt("battery_level"));
            }
        }

        /**
         * Reports engine state 6 as 1 while the activation state is 4; any failure reading
         * DownloadState leaves the raw state.
         */
        @Override
        public int state() {
            VirtuosoService svc = service;
            if (svc == null) return 0;
            int status = ((DownloaderImpl) svc.mDownloader).engineStatus.state;
            if (status == 6) {
                try {
                    if (svc.mStarted.getActivationState() == 4) {
                        status = 1;
                    }
                } catch (Exception e) {
                    // the store may already be closed while the service is being killed
                }
            }
            return status;
        }
    }

    /**
     * Passing a null handler to ContentObserver makes onChange run directly on the thread that
     * delivers the change, not on a Handler. The same applies to the other observers built with
     * super(null).
     */
    public static class DownloadedAssetsObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public String mClientPackage;
        public VirtuosoService mService;

        public DownloadedAssetsObserver(Context context, Downloader downloader, String client, VirtuosoService service) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mClientPackage = client;
            mService = service;
        }

        public void register() {
            // One observer is registered for two URIs, so onChange runs for downloaded-asset and
            // deletion changes, and the single unregister call removes both.
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/assets/downloaded"), true, this);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/assets/deletion"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mService.mEngineProvider.downloadQueue().refreshFiles();
            mService.mEngineProvider.downloadQueue().refreshFiles();
            // Only deletion changes wake the ads StorageMonitor, with message 2; then the queue is
            // reprocessed unless the engine is paused.
            if (mService.mAdsEnabled && uri.getPath().endsWith("deletion")) {
                StorageMonitor monitor = mService.mStorageMonitorRef;
                Message msg = monitor.handler.obtainMessage(2);
                msg.obj = monitor;
                monitor.handler.sendMessage(msg);
            }
            DownloaderImpl downloader = (DownloaderImpl) mDownloader;
            if (downloader.engineStatus.state != 2) {
                downloader.processQueue();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    /**
     * Any change under the client's ads URI makes the StorageMonitor check again.
     */
    public static class StorageObserver extends ContentObserver {
        public Context mContext;
        public StorageMonitor mMonitor;
        public String mClientPackage;

        public StorageObserver(Context context, StorageMonitor monitor, String client) {
            super(null);
            mContext = context;
            mMonitor = monitor;
            mClientPackage = client;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(ProviderUris.adsUri(mClientPackage), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mMonitor.check();
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    /**
     * Watches the queue switch, queued-asset and fast-play URIs and, for registration status 3,
     * forces a backplane sync on every change before routing by path.
     */
    public static class QueueObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public RefreshHandler mRefreshHandler;
        public String mClientPackage;
        public VirtuosoService mService;
        public DownloadState mState;

        public QueueObserver(Context context, Downloader downloader, RefreshHandler refreshHandler, String client, VirtuosoService service, DownloadState state) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mRefreshHandler = refreshHandler;
            mClientPackage = client;
            mService = service;
            mState = state;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/dq/switch"), true, this);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/queue/queuedAssets"), true, this);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/assets/fastplay"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (mState.getRegistrationStatus() == 3) {
                forceSync(mService, false, true, false);
            }
            // Fast-play changes refresh the refresh handler. queuedAssets changes request
            // downloads only while the engine is paused (state 2). Any other path, such as
            // /dq/switch, always requests downloads.
            if (uri.getPath().endsWith("fastplay")) {
                ((RefreshHandlerImpl) mRefreshHandler).refresh();
            } else if (uri.getPath().endsWith("queuedAssets")) {
                DownloaderImpl downloader = (DownloaderImpl) mDownloader;
                if (downloader.engineStatus.state == 2) {
                    downloader.requestDownloads();
                }
            } else {
                ((DownloaderImpl) mDownloader).requestDownloads();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    public static class RemovalObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public String mClientPackage;

        public RemovalObserver(Context context, Downloader downloader, String client) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mClientPackage = client;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/dq/remoteremoval"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        /**
         * A remote removal signal runs the downloader's removal pass with true;
         * DownloadQueueObserver runs the same pass with false for local removals.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            ((DownloaderImpl) mDownloader).processRemovals(true);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    public static class DownloadQueueObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public String mClientPackage;

        public DownloadQueueObserver(Context context, Downloader downloader, String client) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mClientPackage = client;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/dq/removal"), true, this);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/dq/pause"), true, this);
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/dq/cancelparse"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null && !uri.toString().contains("removal")) {
                if (uri.toString().contains("pause")) {
                    try {
                        String path = uri.getPathSegments().get(2);
                        if (path != null) {
                            int file = Integer.parseInt(path);
                            DownloaderImpl downloader = (DownloaderImpl) mDownloader;
                            downloader.sendEngineMessage(downloader.obtainMessageWithArg(11, file));
                        }
                    } catch (Exception ex) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Exception handing pause item in content observer");
                    }
                }
            } else {
                ((DownloaderImpl) mDownloader).processRemovals(false);
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    public static class FlushCompleteObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public String mClientPackage;
        public VirtuosoService mService;

        public FlushCompleteObserver(Context context, Downloader downloader, String client, VirtuosoService service) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mClientPackage = client;
            mService = service;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/downloads/flush_complete"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        /**
         * Clears the flushing flag before telling the engine (message 10) so the engine sees the
         * flush as finished, then drops one foreground hold.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DownloaderImpl downloader = (DownloaderImpl) mDownloader;
            downloader.config.flushing = false;
            downloader.sendEngineMessage(downloader.obtainEngineMessage(10));
            releaseForegroundFromService(mService);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    public static class FlushObserver extends ContentObserver {
        public Context mContext;
        public Downloader mDownloader;
        public String mClientPackage;

        public FlushObserver(Context context, Downloader downloader, String client) {
            super(null);
            mContext = context;
            mDownloader = downloader;
            mClientPackage = client;
        }

        public void register() {
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://" + mClientPackage + "/downloads/flush"), true, this);
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        /**
         * Sets the flushing flag before sending engine message 9, so the engine already sees a
         * flush in progress when it handles the message.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DownloaderImpl downloader = (DownloaderImpl) mDownloader;
            downloader.config.flushing = true;
            downloader.sendEngineMessage(downloader.obtainEngineMessage(9));
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    /**
     * Inner class that forwards power, battery, network and background-monitor events to the
     * downloader and starts syncs when needed. Its constructor registers a shutdown receiver on
     * the application context, which onDestroy or the receiver itself must unregister.
     */
    public class ServiceLifecycleListener implements PowerMonitor.Listener, NetworkMonitor.Listener, BackgroundMonitor.Listener {

        public final Context context;
        public final Downloader downloader;
        public final ShutdownReceiver shutdownReceiver;

        public ServiceLifecycleListener(Context c, Downloader d) {
            context = c.getApplicationContext();
            downloader = d;

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.ACTION_SHUTDOWN");
            filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            // Besides the standard shutdown action, it also listens for the quick-boot power-off
            // broadcasts some devices send in place of a normal shutdown.
            filter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");
            shutdownReceiver = new ShutdownReceiver();
            context.registerReceiver(shutdownReceiver, filter);
        }

        @Override
        public void isOkay(boolean val) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "received is okay from monitor [" + (val ? "true]" : "false]"));
            // When a monitor reports okay, connectivity is re-checked with the current network. A
            // sync that last failed (lsyncfail equal to "Fail") is retried as a forced reminder
            // sync.
            if (val) {
                NetworkMonitor monitor = mConnectivityMonitor;
                if (monitor == null) return;
                NetworkMonitor.NetworkEvent ev = monitor.getCurrentNetwork(context);
                if (ev == null) return;

                onConnectivityChange(ev, ((NetworkState) ev).isConnected());

                if ("Fail".equals(mPreferences.get("lsyncfail"))) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "retrying sync due to previous failure");
                    startSync(false, true, true);
                }
            }
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "sending onBatteryLevelChanged to downloader");
            downloader.onBatteryLevelChanged(level);
        }

        @Override
        public void onConnectivityChange(NetworkMonitor.NetworkEvent ev, boolean connected) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "sending onConnectivityChange to downloader");
            downloader.onConnectivityChange(ev, connected);
            // The tracker is told the network came back when this event reports a live network but
            // the connected argument was false. isOkay passes the event's own state, so it never
            // triggers this.
            getSdkInstance().onNetworkRestored(!connected && ev != null && ((NetworkState) ev).isConnected());
            //kick off sync if we're coming back online from offline
            if (!connected && ev != null && ((NetworkState) ev).isConnected()
                    && TextUtils.isEmpty(mPreferences.get("lsyncfail"))
                    && mStarted.getRegistrationStatus() == 3) {
                startSync(false, true, true);
            }
            if (mAdsEnabled) {
                AdImpressionManager manager = mNetworkMonitor;
                NetworkInfo activeNetworkInfo = manager.connectivityManager.getActiveNetworkInfo();
                manager.networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
            }
        }

        @Override
        public void onPowerConnected() {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "sending onPowerConnected to downloader");
            downloader.onPowerConnected();
        }

        @Override
        public void onPowerDisconnected() {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "sending onPowerDisconnected to downloader");
            downloader.onPowerDisconnected();
        }

        /**
         * Takes mShutdownLock first, waiting for any cleanup a setting change started, then
         * unregisters itself so repeat broadcasts do nothing. The permit is given back from
         * cleanupComplete, and only if it was really acquired.
         */
        public class ShutdownReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean acquired = false;
                try {
                    mShutdownLock.acquire();
                    acquired = true;
                } catch (InterruptedException ignored) {
                }
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "shutdown broadcast recieved");
                try {
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    // exception means already unregistered
                }
                try {
                    final boolean shouldRelease = acquired;
                    CleanupListener listener = new CleanupListener() {
                        @Override
                        public void cleanupComplete() {
                            if (shouldRelease) {
                                mShutdownLock.release();
                            }
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "shutdown broadcast cleanup complete");
                        }
                    };
                    ((DownloaderImpl) downloader).cleanup(listener);
                } catch (Exception e) {
                    // cleanup during shutdown is best effort
                }
            }
        }
    }

    /**
     * Watches the single provider row of the engine's current asset and asks
     * DownloadCallbackHandler to reload it. Its Handler comes from the observer HandlerThread, so
     * callbacks run there.
     */
    public static class AssetQueueObserver extends ContentObserver {
        public Context mContext;
        public String mClientPackage;
        public DownloadCallbackHandler mHandler;

        public AssetQueueObserver(Handler handler, Context context, String client, DownloadCallbackHandler holder) {
            super(handler);
            mContext = context;
            mClientPackage = client;
            mHandler = holder;
        }

        public void register(int id) {
            mContext.getContentResolver().registerContentObserver(
                    ContentUris.withAppendedId(Uri.parse("content://" + mClientPackage + "/queue/queuedAsset"), id), true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mHandler.refreshCurrentAsset();
        }

        public void unregister() {
            mContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }
    }

    // Callback handler.  This is the communication channel between the engine and the service.
    public class DownloadCallbackHandler implements DownloadCallback {
        /**
         * Replaced under this object's lock by refreshCurrentAsset, and read by findAsset to skip
         * a provider lookup for the asset being downloaded.
         */
        public IEngVAsset mCurrentAsset = null;
        public AssetQueueObserver mAssetObserver = null;
        public HandlerThread mHandlerThread = null;
        public Handler mObserverHandler = null;

        private void saveAsset(IEngVIdentifier asset, boolean updateOnly) {
            mEngineProvider.downloadQueue().save((IEngVAsset) asset, updateOnly);
        }

        /**
         * Counts a failure against a file or segmented asset. Permission codes -62 and -64 and
         * state 18 jump straight to MAX_ERROR_COUNT; any other failure adds one. A pending
         * permission (code 0 or above) is closed with a COMPLETE row and reset to -1 so it is not
         * sent again. Once the maximum is reached, an error event with a text for the original
         * state is sent.
         */
        private void handleAssetState(Downloader downloader, IEngVAsset asset) {
            final int orig_state = asset.getDownloadStatus();
            final int code = asset.getDownloadPermissionCode();
            if (asset.getType() == 1 || asset.getType() == 4) {
                if (code != -62 && code != -64 && orig_state != 18) {
                    asset.setErrorCount(asset.getErrorCount() + 1L);
                } else {
                    asset.setErrorCount(DownloaderImpl.MAX_ERROR_COUNT.intValue());
                }
            }
            if (code >= 0) {
                try {
                    final ContentValues cv = new ContentValues();
                    cv.put("assetId", asset.getAssetId());
                    cv.put("uuid", asset.getUuid());
                    cv.put("reason", "COMPLETE");
                    getContentResolver().insert(ProviderUris.permissionsUri(mClientPackage), cv);
                } catch (Exception e) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "could not add a Download End Permission request for " + asset.getAssetId());
                }
                ScheduledRequestWorker.schedulePermissionRequest(getApplicationContext());
                asset.setDownloadPermissionCode(-1);
            }
            // The failure is saved before the threshold check, so the stored error count already
            // includes this attempt.
            mEngineProvider.downloadQueue().markFailed(asset);
            if (asset.getErrorCount() >= DownloaderImpl.MAX_ERROR_COUNT.intValue()) {
                String source = NetworkUtil.isOnCellular(getApplicationContext()) ? "cellular" : "wifi";
                VirtuosoEvent event = new VirtuosoEvent("download_error", asset.getAssetId(), asset.getUuid(), source);
                switch (orig_state) {
                    case -1:
                    case 2:
                        event.setData("Downloading: VirtuosoService(" + orig_state + ")");
                        break;
                    case 0:
                        event.setData("Download Not Pending: VirtuosoService(" + orig_state + ")");
                        break;
                    case 1:
                        event.setData("Download Pending: VirtuosoService(" + orig_state + ")");
                        break;
                    case 3:
                    case 18:
                        event.setData("Network Error: VirtuosoService(" + orig_state + ")");
                        break;
                    case 4:
                        event.setData("Reachability Error(File or Network Not Reachable): VirtuosoService(" + orig_state + ")");
                        break;
                    case 5:
                        event.setData("File Copy Error: VirtuosoService(" + orig_state + ")");
                        break;
                    case 6:
                        event.setData("MIME Mismatch: VirtuosoService(" + orig_state + ")");
                        break;
                    case 7:
                        event.setData("File Size Mismatch: VirtuosoService(" + orig_state + ")");
                        break;
                    case 10:
                        event.setData("Download Complete: VirtuosoService(" + orig_state + ")");
                        break;
                    case 11:
                        event.setData("Asset Expired: VirtuosoService(" + orig_state + ")");
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                        // States 12 to 14, 16 and 17 replace the error event with
                        // download_limit_reached, using limitReason for the text.
                        event = new VirtuosoEvent("download_limit_reached", asset.getAssetId(), asset.getUuid(), source);
                        event.setData(limitReason(orig_state));
                        break;
                    default:
                        break;
                }
                // The fraction is cast to long, which drops its fractional part.
                event.setNumericData((long) asset.getFractionComplete());
                mEventSender.sendEvent(event);
            }
        }

        /**
         * Reloads the current asset from the store when its row changes. The lock keeps a stale
         * reload from replacing an asset that clearClearAsset has cleared; a missing or non-asset
         * row keeps the old copy.
         */
        public void refreshCurrentAsset() {
            synchronized (this) {
                if (mCurrentAsset != null) {
                    // hold the lock so we don't leak results if the item is cleared
                    IIdentifier id = mEngineProvider.get(mCurrentAsset.getId());
                    if (id != null && id instanceof IEngVAsset) {
                        mCurrentAsset = (IEngVAsset) id;
                    }
                }
            }
        }

        /**
         * Routes engine callbacks by type: 0 status, 1 download start, 2 and 37 progress, 3
         * completion, 16 removal. Types 4 and 6 to 15 are ignored, and anything else, including 5,
         * is logged as unhandled.
         */
        @Override
        public void downloadUpdate(Downloader downloader, int type, Parcelable extra) {
            switch (type) {
                case 0:
                    handleStatusUpdate(downloader, (Bundle) extra);
                    return;
                case 1: {
                    final Parcelable data = ((Bundle) extra).getParcelable("download_update_data");
                    IAsset asset = (IAsset) data;
                    // Start notifications go out only for assets still in the store whose queue
                    // state is 0, and carry the number of items left in the queue.
                    IIdentifier content = mEngineProvider.get(asset.getId());
                    if (content != null) {
                        refreshAsset(asset);
                        if (content instanceof IEngVAsset && ((IEngVAsset) content).getQueueState() == 0) {
                            int left = mEngineProvider.downloadQueue().size();
                            final Bundle notification = new Bundle();
                            notification.putParcelable("notification_file", data);
                            notification.putInt("notification_num_queued_files", left);
                            CommonUtil.broadcaster.send(
                                    ((DownloaderImpl) downloader).config.authority + ".NOTIFICATION_DOWNLOAD_START",
                                    notification, null, null,
                                    VirtuosoContentBox.ClientMessageReceiver.class);
                            sendNotificationEvent(VirtuosoService.this,
                                    ((DownloaderImpl) downloader).config.authority + ".NOTIFICATION_DOWNLOAD_START",
                                    notification, asset);
                        }
                    }
                    return;
                }
                case 2:
                case 37: {
                    final Bundle refreshData = (Bundle) extra;
                    final Parcelable data = refreshData.getParcelable("download_update_data");
                    final IAsset refresh = (IAsset) data;
                    // Progress is handled only for the item with sort order 0. Type 37 is always
                    // saved. Type 2 is saved and reported to the client only while the engine is
                    // not paused.
                    if (refresh != null && ((QueueStore) mEngineProvider.queueProvider()).getSortOrder(refresh.getId()) == 0) {
                        if (37 == type) {
                            routeSaveUpdate(refresh, false, refreshData, downloader, true);
                        } else if (((DownloaderImpl) downloader).engineStatus.state != 2) {
                            routeSaveUpdate(refresh, false, refreshData, downloader, true);
                            IEngVAsset asset = findAsset(refresh.getId());
                            if (asset != null && asset.getQueueState() == 0) {
                                int left = mEngineProvider.downloadQueue().size();
                                final Bundle notification = new Bundle();
                                notification.putParcelable("notification_file", data);
                                notification.putInt("notification_num_queued_files", left);
                                DownloaderImpl impl = (DownloaderImpl) downloader;
                                CommonUtil.broadcaster.send(
                                        impl.config.authority + ".NOTIFICATION_DOWNLOAD_UPDATE",
                                        notification, null, null,
                                        VirtuosoContentBox.ClientMessageReceiver.class);
                                sendNotificationEvent(VirtuosoService.this,
                                        impl.config.authority + ".NOTIFICATION_DOWNLOAD_UPDATE", notification, refresh);
                            }
                        }
                    }
                    return;
                }
                case 3: {
                    final Bundle complete = (Bundle) extra;
                    final Parcelable data = complete.getParcelable("download_update_data");
                    final IAsset query = (IAsset) data;
                    IAsset content = (IEngVAsset) mEngineProvider.get(query.getId());
                    if (content != null) {
                        // An expiry seen on either the stored or the reported copy wins: status
                        // becomes 11, a single file's progress resets to 0, and the asset is
                        // queued for deletion with completion reason 3 before being finalised as
                        // complete.
                        if (content.getDownloadStatus() == 11 || query.getDownloadStatus() == 11) {
                            ((IEngVAsset) query).setDownloadStatus(11);
                            if (query.getType() == 1) {
                                ((IEngVFile) query).setFractionComplete(0.0);
                            }
                            removeDeletion(query, ((DownloaderImpl) downloader).config.authority, true, false, true, 3);
                        }
                        saveIdentifierUpdate(query, true, complete, downloader);
                        final Bundle notification = new Bundle();
                        notification.putParcelable("notification_file", data);
                        CommonUtil.broadcaster.send(
                                ((DownloaderImpl) downloader).config.authority + ".NOTIFICATION_DOWNLOAD_COMPLETE",
                                notification, null, null,
                                VirtuosoContentBox.ClientMessageReceiver.class);
                        sendNotificationEvent(VirtuosoService.this,
                                ((DownloaderImpl) downloader).config.authority + ".NOTIFICATION_DOWNLOAD_COMPLETE",
                                notification, query);
                    }
                    // The current asset is cleared even when the completed item is no longer
                    // stored, so its row observer does not linger.
                    clearCurrentAsset();
                    return;
                }
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return;
                case 16: {
                    final Bundle delete = (Bundle) extra;
                    final IIdentifier content = (IIdentifier) delete.getParcelable("virtuoso_file");
                    // With no file attached, the removal cannot be handled here, so a change on
                    // the deletion URI is signalled to let the deletion run work out what to
                    // remove.
                    if (content == null) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "EItemDownloadRemoved called with no file as extra data. signalling deletion run");
                        mContentResolver.notifyChange(Uri.parse("content://" + mClientPackage + "/assets/deletion"), null);
                        return;
                    }
                    IAsset asset = (IEngVAsset) content;
                    // Completion reason 2 marks a remote removal (INTERNAL_FILE_REMOVED_REMOTE
                    // present) and 1 a local one; an expired asset (status 11) overrides both with
                    // 3.
                    int completionReason = 2;
                    boolean shouldRemove = true;
                    if (!delete.containsKey("INTERNAL_FILE_REMOVED_REMOTE")) {
                        completionReason = 1;
                    }
                    switch (asset.getDownloadStatus()) {
                        // Statuses -2 and 21 keep the files on disk but still clear the current
                        // asset.
                        case -2:
                        case 21:
                            shouldRemove = false;
                            break;
                        case -1:
                        case 1:
                        case 2:
                        case 15:
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "no error on file removing it from disk");
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 18:
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Download Completed with error removing file as requested");
                            break;
                        case 10:
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Download Completed removing file on disk");
                            break;
                        case 11:
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "expired file removing it only from disk");
                            completionReason = 3;
                            break;
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 19:
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "asset permission denied on file removing it from disk");
                            break;
                        // An unknown status returns before clearCurrentAsset, so the current asset
                        // and its observer stay as they were.
                        default:
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "ILLEGAL STATE: unhandled file error condition.");
                            return;
                    }
                    if (shouldRemove) {
                        removeDeletion(content, ((DownloaderImpl) downloader).config.authority, true,
                                delete.containsKey("INTERNAL_FILE_REMOVED_REMOTE"), true, completionReason);
                    }
                    clearCurrentAsset();
                    return;
                }
                default:
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "unhandled download callback type " + type);
                    return;
            }
        }

        /**
         * Reacts to an engine status change. It first updates the tracked asset for idle and error
         * states, then re-checks the license on state 6, then sends a download_blocked event and a
         * paused or stopped notification for states 1 to 6. The stored copy of the file replaces
         * the engine's copy in the bundle before it is passed on.
         */
        private void handleStatusUpdate(Downloader downloader, Bundle status) {
            VirtuosoEngineStatus engineStatus = (VirtuosoEngineStatus) status.getParcelable("download_update_data");
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Got status " + engineStatus.state);
            final int state = engineStatus.state;
            String uuid = "";
            IIdentifier content = null;
            if (state == 1) {
                clearCurrentAsset();
                mCurrentAsset = null;
                // This forced idle after a delete returns before ensureStarted, the license check
                // and the notifications.
                if (engineStatus.extras.getBoolean("forceIdleOnNewItemAfterDeleteDuringIdle")) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Got EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE");
                    return;
                }
            } else if (state == 4 || state == 5) {
                if (state == 4) {
                    Bundle extras = engineStatus.extras;
                    if (extras != null) {
                        int reason = extras.getInt("failure_reason");
                        // Stop reasons 4 and 5, which the blocked event below reports as
                        // disk_limits, start the five-second free-space tick so the engine is
                        // poked once space returns.
                        if (reason == 5 || reason == 4) {
                            scheduleTickStatic(VirtuosoService.this);
                        }
                    }
                }
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Got error status");
                IAsset file = (IAsset) engineStatus.extras.getParcelable("virtuoso_file");
                if (file == null) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "Null File sent when reporting update");
                } else {
                    // don't persist an invalid path for an asset that is not downloaded
                    if (file.getDownloadStatus() == 5 && file.getFractionComplete() <= 0.0) {
                        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "***** Resetting file path");
                        if (file.getType() == 1) {
                            ((IEngVFile) file).setFilePath("");
                        } else if (file.getType() == 4) {
                            ((IEngVSegmentedFile) file).setLocalBaseDir("");
                        }
                    }
                    content = mEngineProvider.get(file.getId());
                }
                if (content != null) {
                    // State 5 counts the failure through handleAssetState. State 4 reports a limit
                    // event if the status is a limit state and saves the file. The stored copy is
                    // then read back and becomes the current asset, or null if it is gone.
                    if (5 == engineStatus.state) {
                        handleAssetState(downloader, (IEngVAsset) file);
                    } else {
                        sendLimitEvent(downloader, (IEngVAsset) file);
                        saveAsset((IEngVIdentifier) file, false);
                    }
                    content = mEngineProvider.get(file.getId());
                    mCurrentAsset = (IEngVAsset) content;
                }
                engineStatus.extras.putParcelable("virtuoso_file", content);
                status.putParcelable("download_update_data", engineStatus);
            }

            DownloaderImpl impl = (DownloaderImpl) downloader;
            impl.ensureStarted();
            // An engine status of 6 with activation state other than 4 triggers a local license
            // check. A failure marks the state expired unless the license is forced and goes to
            // handleLicenseError; success requests downloads and refreshes.
            if (engineStatus.state == 6 && mStarted.getActivationState() != 4) {
                LicenseResult result = new CommonUtil.LicenseValidator().validateLicense().result;
                if (result.code != 0) {
                    if (!mStarted.isLicenseForced()) {
                        mStarted.markExpired();
                    }
                    handleLicenseError(VirtuosoService.this, result.code);
                } else {
                    ((DownloaderImpl) mDownloader).requestDownloads();
                    ((RefreshHandlerImpl) mEngineTask).refresh();
                }
            }

            switch (engineStatus.state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    final Bundle notification = new Bundle();
                    final Bundle extras = engineStatus.extras;
                    // The default stop reason 14 matches none of the flags below, so a suppressed
                    // notification yields a blocked event with every limit at "0".
                    int stopReason = 14;
                    boolean shouldNotify;
                    if (extras != null) {
                        shouldNotify = !extras.containsKey("DO_NOT_ISSUE_STOP_NOTIFICATON");
                        if (shouldNotify) {
                            IIdentifier idF = (IIdentifier) extras.getParcelable("virtuoso_file");
                            if (idF != null) {
                                uuid = idF.getUuid();
                                notification.putParcelable("notification_file", idF);
                            }
                            notification.putInt("notification_download_stop_reason", extras.getInt("failure_reason"));
                            stopReason = extras.getInt("failure_reason");
                        }
                    } else {
                        shouldNotify = true;
                    }
                    final int currentState = engineStatus.state;
                    if (currentState != 1) {
                        IEngVAsset asset = mCurrentAsset;
                        final Context context = getApplicationContext();
                        final String client = mClientPackage;
                        // Create download blocked event if current asset is not null
                        if (asset != null) {
                            HashMap<String, String> map = new HashMap<>();
                            VirtuosoEvent event = (VirtuosoEvent) EventFactory.create("download_blocked");
                            event.immediate = true;
                            event.assetId = asset.getAssetId();
                            event.assetUuid = asset.getUuid();
                            // Example: stop reason 19 sets device_limits "1" and the rest "0";
                            // state 6 reports engine_status "5", while states 2 and 3 both report
                            // "2".
                            map.put("account_limits", stopReason != 20 && stopReason != 21 && stopReason != 24 ? "0" : "1");
                            map.put("authentication", stopReason == 18 ? "1" : "0");
                            map.put("device_limits", stopReason == 19 ? "1" : "0");
                            map.put("disk_limits", stopReason != 5 && stopReason != 4 ? "0" : "1");
                            map.put("network_limits", stopReason != 7 && stopReason != 6 ? "0" : "1");
                            map.put("battery_limits", stopReason == 3 ? "1" : "0");
                            map.put("cellular_limits", stopReason == 1 ? "1" : "0");
                            switch (currentState) {
                                case 2:
                                case 3:
                                    map.put("engine_status", "2");
                                    break;
                                case 4:
                                    map.put("engine_status", "3");
                                    break;
                                case 5:
                                    map.put("engine_status", "4");
                                    break;
                                case 6:
                                    map.put("engine_status", "5");
                                    break;
                                default:
                                    map.put("engine_status", "3");
                                    break;
                            }
                            event.setBag(map);
                            event.dispatch(context, client);
                        }
                    }

                    if (shouldNotify) {
                        notification.putInt("notification_num_queued_files", mEngineProvider.downloadQueue().size());
                        notification.putInt("notification_engine_status", engineStatus.state);
                        // Maps the engine's failure reason to a blocked-reason bit for the client.
                        // Examples: 5 gives 4, 520 gives 32, 25 gives 8. A reason outside the
                        // listed values throws IllegalArgumentException out of this callback.
                        if (engineStatus.state == 4 && engineStatus.extras.containsKey("failure_reason")) {
                            int failure = engineStatus.extras.getInt("failure_reason");
                            int reason;
                            if (failure == 1 || failure == 518) {
                                reason = 2;
                            } else if (failure == 520) {
                                reason = 32;
                            } else if (failure == 3) {
                                reason = 1;
                            } else if (failure == 4 || failure == 5) {
                                reason = 4;
                            } else if (failure == 6 || failure == 7) {
                                reason = 2;
                            } else {
                                switch (failure) {
                                    case 19:
                                    case 20:
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                        reason = 32;
                                        break;
                                    case 25:
                                        reason = 8;
                                        break;
                                    case 26:
                                        reason = 16;
                                        break;
                                    case 27:
                                        reason = 2;
                                        break;
                                    default:
                                        throw new IllegalArgumentException("not a valid blocked completion reason : " + failure);
                                }
                            }
                            notification.putInt("notification_engine_blocked_reason", reason);
                        }
                        String action;
                        // A paused engine (state 2) sends DOWNLOADS_PAUSED; every other state in
                        // this group sends DOWNLOAD_STOPPED. Both go to the client receiver and to
                        // the foreground notification provider.
                        if (engineStatus.state == 2) {
                            action = ".NOTIFICATION_DOWNLOADS_PAUSED";
                        } else {
                            action = ".NOTIFICATION_DOWNLOAD_STOPPED";
                        }
                        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.VERBOSE))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "com.briridor.virtuososdk.NOTIFICATION SEND notification: ["
                                    + impl.config.authority + action + "] for file [" + uuid + "]");
                        CommonUtil.broadcaster.send(
                                impl.config.authority + action,
                                notification, null, null,
                                VirtuosoContentBox.ClientMessageReceiver.class);
                        IAsset file = extras == null ? null : (IAsset) extras.getParcelable("virtuoso_file");
                        sendNotificationEvent(VirtuosoService.this, impl.config.authority + action, notification, file);
                    }
                    return;
                }
                default:
                    return;
            }
        }

        /**
         * Merges a segmented download progress report with the stored asset, then saves it unless
         * suppressed and notifies the client when running and the asset's queue state is 0. Assets
         * no longer in the store are ignored.
         */
        @Override
        public void hlsProgressUpdate(Downloader downloader, Bundle progressData, boolean suppressUpdate) {
            final IEngVSegmentedFile update = (IEngVSegmentedFile) progressData.getParcelable("virtuoso_file");
            final IEngVAsset asset = findAsset(update.getId());
            if (asset != null) {
                // A successful segment while downloading (2) or at -1 resets the error count, so
                // earlier transient failures do not add up toward MAX_ERROR_COUNT.
                if (progressData.getBoolean("download_success", false)
                        && (update.getDownloadStatus() == 2 || update.getDownloadStatus() == -1)) {
                    update.setErrorCount(0L);
                }
                // If the stored asset was disabled or has status 21, that status wins over the
                // report and the downloader is asked to pick its next work.
                if (!asset.isDownloadEnabled() || asset.getDownloadStatus() == 21) {
                    update.setDownloadStatus(asset.getDownloadStatus());
                    update.setDownloadEnabled(false);
                    ((DownloaderImpl) mDownloader).requestDownloads();
                }
                if (asset instanceof IEngVSegmentedFile) {
                    // A report of -1 while the stored copy is still downloading (2) is turned back
                    // into 2 with the stored segment count and size, keeping the running download.
                    if (update.getDownloadStatus() == -1) {
                        IEngVSegmentedFile stored = (IEngVSegmentedFile) asset;
                        if (stored.getDownloadStatus() == 2) {
                            // force restart already in progress download
                            update.setDownloadStatus(2);
                            update.setSegmentInfo(stored.getSegmentCount(), stored.getExpectedSize());
                        }
                    }
                    IEngVSegmentedFile stored = (IEngVSegmentedFile) asset;
                    // Example: stored 120 segments against a report of 100 means the master
                    // playlist grew, so the report takes the stored count and size and its
                    // percentage is computed against the larger total.
                    if (stored.getSegmentCount() > update.getSegmentCount() || stored.getExpectedSize() > update.getExpectedSize()) {
                        // master has changed, update report to reflect delta progress
                        update.setSegmentInfo(stored.getSegmentCount(), stored.getExpectedSize());
                    }
                    if (stored.getDownloadStatus() != -1 && !suppressUpdate) {
                        update.setCurrentSize(stored.getCurrentSize());
                        update.updateProgress();
                    }
                }
                if (!suppressUpdate) {
                    // Saves with the flag set while the engine is paused (state 2), the same flag
                    // routeSaveUpdate passes for progress.
                    saveAsset(update, ((DownloaderImpl) downloader).engineStatus.state == 2 || suppressUpdate);
                }
                if (((DownloaderImpl) downloader).engineStatus.state != 2 && !suppressUpdate && asset.getQueueState() == 0) {
                    final int left = mEngineProvider.downloadQueue().size();
                    final Bundle notification = new Bundle();
                    notification.putParcelable("notification_file", update);
                    notification.putInt("notification_num_queued_files", left);
                    DownloaderImpl impl = (DownloaderImpl) downloader;
                    CommonUtil.broadcaster.send(
                            impl.config.authority + ".NOTIFICATION_DOWNLOAD_UPDATE",
                            notification, null, null,
                            VirtuosoContentBox.ClientMessageReceiver.class);
                    sendNotificationEvent(VirtuosoService.this, impl.config.authority + ".NOTIFICATION_DOWNLOAD_UPDATE", notification, update);
                }
            }
        }

        /**
         * Only reports with bearer 2 add to the stored cellular quota. Example: 1000 used plus 500
         * gives the double 1500.0, saved as the string "1500.0". The storage figure is refreshed
         * afterwards.
         */
        @Override
        public void quotaUpdate(Downloader downloader, Bundle dataBundle) {
            if (dataBundle == null) return;
            if (2 == dataBundle.getInt("bearer", 0)) {
                final double increment = CommonUtil.getUsedCellQuota(mPreferences) + dataBundle.getInt("bearer_data_usage", 0);
                mPreferences.set("cell_quota_used", "" + increment);
                mThroughputMonitor.update();
            }
        }

        @Override
        public void saveFileState(Downloader downloader, Bundle dataBundle, boolean flush) {
            saveAsset((IEngVIdentifier) dataBundle.getParcelable("virtuoso_file"), flush);
        }

        /**
         * Adds the client package to the extras so the client receiver can match the callback,
         * then broadcasts the segment-complete action.
         */
        public void segmentsComplete(Downloader downloader, Bundle extras) {
            // not yet valid to send this message when paused.
            if (((DownloaderImpl) downloader).engineStatus.state == 2) {
                return;
            }
            DownloaderImpl impl = (DownloaderImpl) downloader;
            extras.putString("com.briridor.virtuososdk.client.pckg", impl.config.authority);
            CommonUtil.broadcaster.send(
                    impl.config.authority + "." + "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK",
                    extras, null, null,
                    VirtuosoContentBox.ClientMessageReceiver.class);
        }

        private void saveIdentifierUpdate(IIdentifier data, boolean completed, Bundle extra, Downloader downloader) {
            routeSaveUpdate(data, completed, extra, downloader, false);
        }

        /**
         * A completion is finalised, a progress update is saved (flagged while paused), and
         * anything else only notifies observers of the queue provider's content URI.
         */
        private void routeSaveUpdate(IIdentifier data, boolean completed, Bundle extra, Downloader downloader, boolean progressVariable) {
            if (completed) {
                finishDownload(downloader, (IEngVAsset) data, extra);
            } else if (progressVariable) {
                saveAsset((IEngVIdentifier) data, ((DownloaderImpl) downloader).engineStatus.state == 2);
            } else {
                getApplicationContext().getContentResolver().notifyChange(mEngineProvider.queueProvider().getContentUri(), null);
            }
        }

        /**
         * Order matters: the asset is disabled and time-stamped from a freshly updated
         * SystemTimeTracker before markComplete stores it, so the expiry check that follows sees
         * the completion time.
         */
        private void finishDownload(Downloader downloader, IEngVAsset completed, Bundle extra) {
            completed.setDownloadEnabled(false);
            SystemTimeTracker tracker = SystemTimeTracker.getInstance();
            tracker.update();
            completed.setCompletionTime(tracker.now());
            mEngineProvider.downloadQueue().markComplete(completed);

            // immediately kick off an expiry check.
            ExpiryWorker.checkExpiry(getApplicationContext());

            // A permission code of 0 or more means the download was granted under a permission
            // that must be closed: a COMPLETE row is inserted and the permission request is
            // scheduled. An insert failure is logged and the schedule still runs.
            if (completed.getDownloadPermissionCode() >= 0) {
                try {
                    final ContentValues cv = new ContentValues();
                    cv.put("assetId", completed.getAssetId());
                    cv.put("uuid", completed.getUuid());
                    cv.put("reason", "COMPLETE");
                    getContentResolver().insert(ProviderUris.permissionsUri(mClientPackage), cv);
                } catch (Exception e) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "could not add a Download End Permission request for " + completed.getAssetId());
                }
                ScheduledRequestWorker.schedulePermissionRequest(getApplicationContext());
            }

            // Completing a subscription asset runs the subscriptions worker at once so the feed
            // can queue its next items.
            if (mSubscriptionsEnabled && completed.isSubscriptionAsset()) {
                SubscriptionsWorker.runNow(getApplicationContext());
            }

            if (mAdsEnabled && completed.getContentType() == 1) {
                final Context context = getApplicationContext();
                //Registration of the asset id in the ads table to delay the impression until the full asset is downloaded.
                int id = completed.getId();
                ContentResolver cr = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("asset_id", Integer.valueOf(id));
                try {
                    cr.update(ProviderUris.adDownloadUri(context), cv, null, null);
                } catch (Exception e) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Exception is gracefully handled.  Logging for tracking purposes.", e);
                    }
                }
            }
            clearCurrentAsset();
        }

        /**
         * Builds one deletion record and hands it to the DeletionQueue with force true while
         * holding its deletionLock, so it does not interleave with other removal passes.
         */
        private void removeDeletion(IIdentifier file, String client, boolean del_local,
                                    boolean remote_also, boolean do_delete, int completionReason) {
            DeletionQueue localQueue = mDeletionQueue;
            DeletionQueue.DeletionObject info = buildDeletionObject(file, client, del_local, remote_also, do_delete, completionReason);
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Starting remove(DeletionObject).");
            synchronized (localQueue.deletionLock) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Passed mDeletionLock in remove(DeletionObject.  Calling remove(DeletionObjects,force).");
                localQueue.remove(new DeletionQueue.DeletionObject[]{info}, true);
            }
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Exited mDeletionLock in remove(DeletionObject).");
        }

        /**
         * Marks the incoming asset's pending status -1 and saves it, then reads the stored copy.
         * If their download statuses differ, the stored status and enabled flag are kept on the
         * incoming object. The stored copy becomes the current asset and its row observer is
         * re-registered.
         */
        private void refreshAsset(IIdentifier update) {
            final IEngVAsset asset = (IEngVAsset) update;
            asset.setPendingStatus(-1);
            mEngineProvider.downloadQueue().save(asset, false);
            IIdentifier orig = mEngineProvider.get(update.getId());
            int orig_state = ((IAsset) orig).getDownloadStatus();
            if (asset.getDownloadStatus() != orig_state) {
                asset.setPendingStatus(orig_state);
                asset.setDownloadEnabled(((IEngVAsset) orig).isDownloadEnabled());
            }
            // Statuses 20 and 21 on the stored copy stop the download before it starts, and the
            // downloader is asked to pick other work.
            if (orig_state == 21 || orig_state == 20) {
                // force pause on manifest parse
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Parse error during download start, stopping");
                asset.setDownloadEnabled(false);
                ((DownloaderImpl) mDownloader).requestDownloads();
            }
            if (mCurrentAsset != null) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "");
            }
            if (orig != null && orig instanceof IEngVAsset) {
                mCurrentAsset = (IEngVAsset) orig;
                observeCurrentAsset();
            }
        }

        /**
         * Keeps the observer object for reuse by observeCurrentAsset and only unregisters it, so
         * no row changes arrive for a finished asset.
         */
        public void clearCurrentAsset() {
            AssetQueueObserver observer = mAssetObserver;
            if (observer != null) {
                observer.unregister();
            }
            mCurrentAsset = null;
        }

        // limits reached during engine downloads are reported here.
        private void sendLimitEvent(Downloader downloader, IEngVAsset data) {
            int code = data.getDownloadStatus();
            if (13 == code || 17 == code || 14 == code || 16 == code || 12 == code) {
                String connectType = NetworkUtil.isOnCellular(getApplicationContext()) ? "cellular" : "wifi";
                VirtuosoEvent event = new VirtuosoEvent("download_limit_reached", data.getAssetId(), data.getUuid(), connectType);
                event.setData(limitReason(code));
                mEventSender.sendEvent(event);
            }
        }

        /**
         * Returns null for a null file. The on-disk location is the base directory for segmented
         * assets (type 4) or the file path for single files (type 1); other types leave it null.
         */
        private DeletionQueue.DeletionObject buildDeletionObject(IIdentifier file, String client, boolean del_local,
                                                                 boolean remote_also, boolean do_delete, int completionReason) {
            String dir = null;
            if (file == null) {
                return null;
            }
            if (file.getType() == 4) {
                dir = ((IEngVSegmentedFile) file).getLocalBaseDir();
            } else if (file.getType() == 1) {
                dir = ((IEngVFile) file).getFilePath();
            }
            DeletionQueue.DeletionObject info = new DeletionQueue.DeletionObject();
            getApplicationContext();
            info.path = dir;
            info.id = file.getId();
            info.deleteLocal = del_local;
            info.uuid = file.getUuid();
            info.remoteDelete = remote_also ? 1 : 0;
            info.completionReason = completionReason;
            info.doDelete = do_delete;
            info.assetId = ((IAsset) file).getAssetId();
            return info;
        }

        /**
         * Uses the in-memory current asset when the id matches to avoid a provider read; otherwise
         * loads from the store and returns null for missing or non-asset rows.
         */
        public IEngVAsset findAsset(int assetId) {
            IIdentifier current = mCurrentAsset;
            if (current != null && current.getId() == assetId) {
                return mCurrentAsset;
            }
            IIdentifier file = mEngineProvider.get(assetId);
            if (file instanceof IEngVAsset) {
                return (IEngVAsset) file;
            }
            return null;
        }

        /**
         * The HandlerThread and its Handler are created once, on the first call, at thread
         * priority 8 out of 10. The observer is also created once and then re-registered for
         * whichever asset is current, after the previous registration is removed.
         */
        public void observeCurrentAsset() {
            AssetQueueObserver observer = mAssetObserver;
            if (observer != null) {
                observer.unregister();
            }
            if (mObserverHandler == null) {
                mHandlerThread = new HandlerThread("VirtuosoServiceObserverUpdate");
                mHandlerThread.setPriority(8);
                try {
                    mHandlerThread.start();
                } catch (IllegalStateException e) {
                    CnCLogger.Log.logWithLevel(Level.SEVERE, "Failed to start message handler thread on service. Content observer will not update");
                }
                mObserverHandler = new Handler(mHandlerThread.getLooper());
            }
            if (mAssetObserver == null) {
                mAssetObserver = new AssetQueueObserver(mObserverHandler, VirtuosoService.this, mClientPackage, this);
            }
            IIdentifier current = mCurrentAsset;
            if (current != null) {
                mAssetObserver.register(current.getId());
            }
        }

        /**
         * Maps limit statuses to event text: 12 device, 13 account, 14 asset, 17 copies; 16 and
         * any other value give "external".
         */
        private String limitReason(int type) {
            switch (type) {
                case 12:
                    return "device";
                case 13:
                    return "account";
                case 14:
                    return "asset";
                case 17:
                    return "copies";
                default:
                    return "external";
            }
        }
    }
}
