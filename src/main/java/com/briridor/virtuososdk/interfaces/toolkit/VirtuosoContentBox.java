package com.briridor.virtuososdk.interfaces.toolkit;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.Observers.IBackplaneObserver;
import com.briridor.virtuososdk.client.Observers.IConnectivityObserver;
import com.briridor.virtuososdk.client.Observers.IEngineObserver;
import com.briridor.virtuososdk.client.Observers.IQueueObserver;
import com.briridor.virtuososdk.client.Observers.ISubscriptionObserver;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.service.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import virtuoso.internal.core.ResourceIds;
import virtuoso.internal.core.launch.AppLaunchState;
import virtuoso.internal.core.inject.AppComponent;
import virtuoso.internal.core.engine.client.ConnectivityInfo;
import virtuoso.internal.core.engine.client.DownloadController;
import virtuoso.internal.core.engine.client.EventFactory;
import virtuoso.internal.core.engine.client.ServiceHolder;
import virtuoso.internal.core.data.store.AssetStore;
import virtuoso.internal.core.data.store.ContentSettings;
import virtuoso.internal.core.data.store.DeviceInfo;
import virtuoso.internal.core.data.store.FileSpec;
import virtuoso.internal.core.data.store.QueueContentProvider;
import virtuoso.internal.core.data.store.status.StatusProvider;
import virtuoso.internal.core.device.AppConfig;
import virtuoso.internal.core.device.NetworkMonitor;
import virtuoso.internal.core.device.NetworkState;
import virtuoso.internal.core.device.PowerMonitor;
import virtuoso.internal.core.util.DataStore;
import virtuoso.internal.core.util.SystemTimeTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the collaborators and observer lists for one client; the static members below are shared
 * with every other instance in the process.
 */
public class VirtuosoContentBox
{
    public FileSpec settings;
    public DownloadController downloadController;
    public ContentSettings contentSettings;
    public DeviceInfo deviceInfo;
    public DataStore dataStore;
    public AssetStore assetStore;
    public StatusProvider statusProvider;
    /**
     * Null until the settings registry has loaded; recomputed when a DESTINATION_PATH_CHANGED
     * broadcast arrives.
     */
    public String keystoreDirPath;
    public NetworkMonitor networkMonitor;
    public AppConfig appConfig;

    /**
     * Last status received in an ENGINE_STATUS_UPDATE broadcast, -1 until one arrives; being
     * static, every instance reports the same value.
     */
    public static int engineStatus = -1;

    /**
     * Each lock is held while the matching observer list is walked during dispatch, so a dispatch
     * to one kind of observer does not block dispatch to another kind.
     */
    public final Object backplaneLock = new Object();
    public final Object subscriptionLock = new Object();
    public final Object engineLock = new Object();
    public final Object queueLock = new Object();
    public final Object connectivityLock = new Object();

    /**
     * Copy-on-write lists give each dispatch loop a snapshot, so an observer can add or remove
     * observers from inside a callback without a ConcurrentModificationException.
     */
    public List<IQueueObserver> queueObservers = new CopyOnWriteArrayList<IQueueObserver>();

    public List<IEngineObserver> engineObservers = new CopyOnWriteArrayList<IEngineObserver>();

    public List<IBackplaneObserver> backplaneObservers = new CopyOnWriteArrayList<IBackplaneObserver>();

    public List<ISubscriptionObserver> subscriptionObservers = new CopyOnWriteArrayList<ISubscriptionObserver>();

    public List<IConnectivityObserver> connectivityObservers = new CopyOnWriteArrayList<IConnectivityObserver>();

    public PowerMonitor.Listener powerListener = new PowerMonitor.Listener() {
        @Override
        public void onBatteryLevelChanged(int level) {}

        @Override
        public void onPowerConnected() {}

        @Override
        public void onPowerDisconnected() {}
    };

    /**
     * Turns NetworkMonitor reports into onConnected, onDisconnected or onConnectivityUnchanged
     * calls by comparing each report with the last state it saw; CONNECTING, SUSPENDED and other
     * in-between states are dropped.
     */
    public NetworkMonitor.Listener connectivityListener = new NetworkMonitor.Listener() {
        // Starts false, so a first DISCONNECTED report counts as unchanged and a first CONNECTED
        // report counts as a new connection.
        public boolean previousStateConnected = false;

        @Override
        public void onConnectivityChange(NetworkMonitor.Connection connection, boolean changed) {
            // The monitor has to deliver NetworkState objects; any other Connection type fails
            // here with a ClassCastException.
            NetworkState networkState = (NetworkState) connection;
            NetworkInfo.State state = networkState.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.DISCONNECTED) {
                int type = networkState.getType();
                // 0: now connected, 1: now disconnected, 2: state unchanged
                int change = 0;
                // network types: 0 mobile, 1 wifi, 17 vpn
                ConnectivityInfo info = new ConnectivityInfo(type == 0, type == 1, type == 17,
                        networkState.isAvailable() && networkState.isConnected());
                // Since && binds tighter than ||, this reads as repeat-CONNECTED or
                // repeat-DISCONNECTED. Example: flag true and CONNECTED arrives gives change 2;
                // DISCONNECTED next clears the flag and gives 1; CONNECTED after that sets the
                // flag and leaves 0.
                if (state == NetworkInfo.State.CONNECTED && previousStateConnected
                        || state == NetworkInfo.State.DISCONNECTED && !previousStateConnected) {
                    change = 2;
                } else if (state == NetworkInfo.State.CONNECTED) {
                    previousStateConnected = true;
                } else {
                    previousStateConnected = false;
                    change = 1;
                }
                // The same lock guards add and removeConnectivityObserver, so a registration made
                // during a dispatch waits until every observer of this report has been called.
                synchronized (connectivityLock) {
                    for (IConnectivityObserver observer : connectivityObservers) {
                        if (change == 0) {
                            observer.onConnected(info);
                        } else if (change == 1) {
                            observer.onDisconnected(info);
                        } else if (change == 2) {
                            observer.onConnectivityUnchanged(info);
                        }
                    }
                }
            }
        }
    };

    /**
     * Built in the constructor with the authority so it only accepts actions carrying that prefix.
     */
    public ClientMessageReceivedHandler clientMessageHandler;
    /**
     * Created but not registered in the constructor; register() has to be called before queue
     * content changes reach the queue observers.
     */
    public VirtuosoQueueContentObserver queueObserver;

    /**
     * Created lazily by connectService and set back to null by disconnectService.
     */
    public static ServiceHolder serviceHolder;
    /**
     * Copied from the manifest's clientHttpServiceEnabled by each constructor; connectService does
     * nothing while it is false.
     */
    public static boolean bindServiceEnabled;

    /**
     * One handler for every ClientMessageReceiver instance; each receiver hands it the intent
     * together with the result from goAsync.
     */
    public static final BroadcastReceiverMessageHandler sharedMessageHandler = new BroadcastReceiverMessageHandler();
    /**
     * Becomes true once a running service is found or a start broadcast is sent, so later
     * constructors skip both steps; a SEVICE_STARTUP_FAILED broadcast resets it.
     */
    public static boolean serviceStarting = false;

    public String authority;
    /**
     * Written by every constructor and read by the static bind helpers and inner classes, so those
     * need at least one instance to have been constructed first.
     */
    public static Context appContext;

    /**
     * Construct a new instance
     * @param context A Context object
     */
    public VirtuosoContentBox(final Context context)
    {
        context.getString(ResourceIds.release_full_version);
        context.getString(ResourceIds.release_build_date);

        // The application context is kept instead of the given one, so the static field does not
        // hold on to a short-lived component such as an Activity.
        CommonUtil.appContext = appContext = context.getApplicationContext();

        // Every collaborator comes from the injected component; the DownloadController is the only
        // one built here, from the download store, authority and download settings providers.
        AppComponent component = (AppComponent) CommonUtil.getAppComponent();
        authority = component.authorityProvider.get();
        settings = component.settingsProvider.get();
        downloadController = new DownloadController(component.downloadStoreProvider.get(), component.authorityProvider.get(), component.downloadSettingsProvider.get());
        contentSettings = component.contentSettingsProvider.get();
        deviceInfo = component.deviceInfoProvider.get();
        dataStore = component.dataStore();
        assetStore = component.assetStore();
        statusProvider = component.statusProviderProvider.get();
        networkMonitor = component.networkMonitorProvider.get();
        appConfig = component.appConfigProvider.get();

        // check which main features of SDK required
        int featureFlags;
        boolean blockOnEnabled;
        try
        {
            // Bit 1 of featureFlags records that the backplane is disabled and bit 2 that
            // block-on-error is enabled; any exception while reading the manifest config aborts
            // construction as a RuntimeException.
            CommonUtil.ManifestConfig config = CommonUtil.getManifestConfig();
            bindServiceEnabled = config.clientHttpServiceEnabled;
            featureFlags = config.backplaneDisabled ? 1 : 0;
            blockOnEnabled = config.blockOnErrorEnabled;
        }
        catch (Exception e)
        {
            throw new RuntimeException("cannot retrieve authority", e);
        }
        // Example: backplane enabled and block-on-error on gives 0 | 2 = 2; backplane disabled as
        // well gives 1 | 2 = 3.
        if (blockOnEnabled)
            featureFlags |= 2;

        // arg check
        if (TextUtils.isEmpty(authority))
        {
            // A null or empty authority is fatal because every accepted broadcast action has to
            // start with the authority followed by a dot.
            throw new RuntimeException("cannot retrieve authority. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        // Copied into a final local so the anonymous registry listener can capture it.
        final int startupFeatureFlags = featureFlags;
        // The reconciliation below waits for the registry to load, because the stored
        // sdkfeatureflags value and the destination settings are only readable after that.
        settings.addRegistryListener(new FileSpec.RegistryListener() {
            @Override
            public void registryLoaded() {
                // The keystore path depends on the root directory name and on whether device
                // storage is external, both taken from deviceInfo.
                keystoreDirPath = CommonUtil.StorageUtil.getKeystorePath(appContext, deviceInfo.getRootDirName(), deviceInfo.isExternalStorage());
                String destPath = settings.getDestinationPath(appContext, deviceInfo);
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.log(CnCLogLevel.DEBUG, "Base Destination Path set to " + destPath);
                // Filled only when empty here, whereas the DESTINATION_PATH_CHANGED handler always
                // overwrites it.
                if (TextUtils.isEmpty(settings.getString("root_keystore_dir_path"))) {
                    settings.putString("root_keystore_dir_path", keystoreDirPath);
                }
                // With no stored flags the startup flags are saved as they are; otherwise the
                // stored value is merged with them and nothing is written when both are equal.
                if (TextUtils.isEmpty(settings.getString("sdkfeatureflags"))) {
                    applyFeatureFlags(VirtuosoContentBox.this, startupFeatureFlags);
                }
                else {
                    int existingFlags = 0;
                    String sdkflags = settings.getString("sdkfeatureflags");
                    if (!TextUtils.isEmpty(sdkflags)) {
                        // The stored value was written by applyFeatureFlags as a decimal string; a
                        // non-numeric value would make Integer.parseInt throw
                        // NumberFormatException.
                        existingFlags = Integer.parseInt(sdkflags);
                    }
                    if (existingFlags != startupFeatureFlags) {
                        // Isolates the block-on-error bit of the manifest config, which is either
                        // 0 or 2.
                        int startupBlockOn = startupFeatureFlags & 2;
                        // stored flags to drop in favour of the startup config
                        int disabledExistingFlags;
                        // The stored block-on bit is dropped when the manifest no longer enables
                        // it, or when stored bits 2 and 4 are both set.
                        if (startupBlockOn == 0 && (existingFlags & 2) > 0 || (existingFlags & 2) > 0 && (existingFlags & 4) > 0) {
                            disabledExistingFlags = 2;
                        } else {
                            disabledExistingFlags = 0;
                        }
                        // A stored backplane-disabled bit is dropped when the manifest leaves the
                        // backplane enabled, so the manifest setting wins.
                        if ((startupFeatureFlags & 1) == 0 && (existingFlags & 1) > 0) {
                            disabledExistingFlags |= 1;
                        }
                        // startup flags overridden by the stored runtime state
                        int disabledStartupFlags = startupBlockOn > 0 && (existingFlags & 4) > 0 ? 2 : 0;
                        // Example: startup 2, stored 6 gives disabledExistingFlags 2 and
                        // disabledStartupFlags 2, so (2 & ~2) | (6 & ~2) = 4. Startup 0, stored 3
                        // drops stored bits 2 and 1, giving 0.
                        applyFeatureFlags(VirtuosoContentBox.this, (startupFeatureFlags & ~disabledStartupFlags) | (existingFlags & ~disabledExistingFlags));
                    }
                }
            }
        });

        // if we've already started sending broadcasts to start service, then consider our wait for it to start as done.
        if (!serviceStarting)
        {
            // Look to see if the service is running and set serviceStarting accordingly.
            boolean checkService = false;
            // Any exception from the running-service query is logged and treated as the service
            // not running, which leads to a start broadcast.
            try
            {
                ActivityManager activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every running service the system is willing to
                // report, so the suffix match is not cut short by a list limit.
                List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(Integer.MAX_VALUE);
                for(ActivityManager.RunningServiceInfo serviceInfo : list)
                {
                    // Only the class name suffix is compared, so a service from another package
                    // with a matching class name also counts as running.
                    if (serviceInfo.service.getClassName().endsWith("VirtuosoService"))
                    {
                        checkService = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                CnCLogger.Log.log(CnCLogLevel.WARN, "Exception handled while trying to check for service process running: " + e.getMessage());
            }
            // A service found running is treated like one already being started, so no broadcast
            // is sent.
            serviceStarting = checkService;


            if (!serviceStarting)
            {
                // Set before the broadcast, so instances constructed later in the process skip the
                // check and do not send a second start request.
                serviceStarting = true;

                // The component details are only built and logged at DEBUG level, which keeps
                // ComponentName creation out of normal runs.
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    ComponentName componentName = new ComponentName(appContext, VirtuosoService.class);
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component Logging");
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component CN " + componentName.getClassName());
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component PN " + componentName.getPackageName());
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component SCN " + componentName.getShortClassName());
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component FSS " + componentName.flattenToShortString());
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component FS " + componentName.flattenToString());
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Component SS " + componentName.toShortString());
                }

                // send broadcast to service wrapper in sdk to start service
                CommonUtil.BroadcastHelper.sendBroadcast("virtuoso.intent.action.START_SERVICE",null,null,null, CommonUtil.findServiceStarterClass(appContext));
            }
        }

        // The handler filters incoming actions by this authority and strips it before matching.
        clientMessageHandler = new ClientMessageReceivedHandler(authority);

        queueObserver = new VirtuosoQueueContentObserver();

        // Posts to the main looper with a 15000 ms (15 second) delay; a run that finds
        // AppLaunchState.launched already set sends nothing, so several instances yield at most
        // one app_launch per process.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Context applicationContext = context.getApplicationContext();
                if (!AppLaunchState.launched)
                {
                    IEngVEvent evt = EventFactory.create("app_launch");

                    //Get available memory
                    ActivityManager am = (ActivityManager)applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo outinfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(outinfo);
                    // Byte counts are divided by 1048576 to give whole megabytes; for example
                    // availMem of 2147483648 bytes becomes 2048.
                    long availableMemory = outinfo.availMem / (1024 * 1024);
                    long totalMemory = outinfo.totalMem/(1024 * 1024);

                    //Get available storage
                    long availableStorage = -1;
                    // Both storage values stay -1 if the external files directory is unavailable:
                    // getExternalFilesDir can return null, and that failure or any StatFs error
                    // lands in the empty catch.
                    long totalStorage = -1;

                    try {
                        File filesDir = applicationContext.getExternalFilesDir(null);
                        StatFs statFs = new StatFs(filesDir.getPath());
                        // Block count times block size gives bytes, then whole megabytes, the same
                        // unit as the memory figures.
                        totalStorage = (statFs.getBlockCountLong() * statFs.getBlockSizeLong())/(1024 * 1024);
                        availableStorage = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong())/(1024 * 1024);
                    } catch (Throwable ignore) {}

                    //app info
                    String appId = applicationContext.getPackageName();
                    // Stays "unavailable" when the package manager cannot find this package.
                    String version = "unavailable";
                    try {
                        PackageInfo pInfo = applicationContext.getApplicationContext().getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ignore) {}

                    //populate into hashmaps
                    HashMap<String, String> deviceInfo = new HashMap<>();
                    deviceInfo.put("device_memory_available", ""+availableMemory);
                    deviceInfo.put("device_memory_total", ""+totalMemory);
                    deviceInfo.put("device_storage_available", "" + availableStorage);
                    deviceInfo.put("device_storage_total", "" + totalStorage);

                    HashMap<String, String> appInfo = new HashMap<>();
                    appInfo.put("app_launch_app_id", appId);
                    appInfo.put("app_launch_app_version", version);

                    // The cast assumes EventFactory builds VirtuosoEvent objects; any other
                    // IEngVEvent would throw ClassCastException here.
                    VirtuosoEvent event = (VirtuosoEvent)evt;
                    // Device figures go in as extra data while the app id and version are merged
                    // straight into eventData before the event is completed.
                    event.setExtraData(deviceInfo);
                    event.eventData.putAll(appInfo);
                    event.complete();

                    // The flag is set before dispatch, so a dispatch that throws does not lead to
                    // another attempt on a later run.
                    AppLaunchState.launched = true;
                    event.dispatch(applicationContext, CommonUtil.getClientPackage(applicationContext));
                }
            }
        }, 15000);
    }

    /**
     * Saves featureFlags under sdkfeatureflags as a decimal string, then brings the queue config's
     * block-on flag in line with bit 2 of the new flags.
     */
    public static void applyFeatureFlags(VirtuosoContentBox box, int featureFlags)
    {
        box.settings.putString("sdkfeatureflags", "" + featureFlags);
        //next we must check the status of block on, in case it has been transitioned
        boolean blockOn = box.downloadController.queueConfig.isFlagEnabled();
        // Only bit 2 matters here; bits 1 and 4 are stored but do not change the queue config.
        boolean targetBlockOnVal = (featureFlags & 2) == 2;
        if (blockOn != targetBlockOnVal) {
            // turning it off only applies when there are no stored entries
            boolean newBlockOnVal = targetBlockOnVal
                    || (box.downloadController.queueConfig.getCount() != 0 && box.downloadController.queueConfig.hasEntries());
            // Example: target off while the flag is on, with count 3 and entries present, keeps it
            // true; with count 0 it becomes false. When target is on the result is always true.
            box.downloadController.queueConfig.setFlagEnabled(newBlockOnVal).apply();
        }
    }

    /**
     * Create the bind for the service to allow HTTP services to be available locally to the client
     */
    public static synchronized void connectService()
    {
        // Synchronized on the class, like disconnectService, so a connect cannot interleave with
        // an unbind; nothing happens unless the manifest enabled the client HTTP service.
        if (bindServiceEnabled) {
            if (serviceHolder == null) {
                // A holder left from an earlier call is reused rather than replaced, so repeated
                // calls go through the same holder.
                serviceHolder = new ServiceHolder();
            }
            serviceHolder.connect(appContext);
        }
    }

    /**
     * Retrieve the root directory where the local HTTP source exists. If it is not yet known,
     * the bind to the service is started and null is returned.
     * @return A string path of the root directory containing media for the client, or null.
     */
    public static String getBasePath()
    {
        // The value is read before the bind starts, so a call that finds it null still returns
        // null; a later call returns whatever CommonUtil.dataSourceName holds by then.
        String path = CommonUtil.dataSourceName;
        if (path == null) {
            connectService();
        }
        return path;
    }

    /**
     * Unbind the service from this context.
     */
    public static synchronized void disconnectService()
    {
        // Works on a local copy of the holder and also locks the holder itself, so the service and
        // bound fields change together with the unbind.
        ServiceHolder holder = serviceHolder;
        if (holder != null) {
            Context context = appContext;
            synchronized (holder) {
                // The unbind runs only while a service object is held; the holder is dropped
                // either way, so the next connectService builds a new one.
                if (holder.service != null) {
                    context.unbindService(holder.connection);
                    holder.service = null;
                    holder.bound = false;
                }
            }
            serviceHolder = null;
        }
    }

    /**
     * Null and an observer already in the list are ignored, so each observer is called at most
     * once per change.
     */
    public final void addConnectivityObserver(IConnectivityObserver observer)
    {
        if (observer == null)
        {
            return;
        }
        synchronized(connectivityLock)
        {
            if (!connectivityObservers.contains(observer))
            {
                connectivityObservers.add(observer);
                // The listener is added to the NetworkMonitor when the list size becomes exactly
                // one, which happens on the first registration.
                if (connectivityObservers.size() == 1)
                {
                    networkMonitor.addListener(connectivityListener);
                }
            }
        }
    }

    public final void removeConnectivityObserver(IConnectivityObserver observer)
    {
        if (observer == null)
        {
            return;
        }
        synchronized(connectivityLock)
        {
            connectivityObservers.remove(observer);
        }
    }

    /**
     * A receiver for system (non-app) broadcasts
     */
    @SuppressWarnings("WeakerAccess")
    public static final class SystemBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the time and time-zone change actions are acted on; other actions are ignored
            // and a null action is logged as an error.
            String action = intent.getAction();
            if (action == null)
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, "VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                // whenever this occurs we may have a system time change
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "VirtuosoService-SystemApiReceiver got action [" + action + "]");
                }
                // Reinitialized from the application context before the time tracker is touched.
                CommonUtil.initReleaseVersion(context.getApplicationContext());
                SystemTimeTracker timeTracker = SystemTimeTracker.getInstance();
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "timeChanged");
                }
                // Holding the tracker's own lock makes reading the current fields and calling
                // storeTimes one step against other users of that lock.
                synchronized (timeTracker.lock)
                {
                    // Nothing is stored until the tracker has a start or sync time; otherwise the
                    // current wall-clock time is stored with the start and sync values and offsets
                    // passed back as they were.
                    if (timeTracker.startTime > 0L || timeTracker.syncTime > 0L)
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "timeChanged - storing new system time");
                        }
                        timeTracker.storeTimes(System.currentTimeMillis(), timeTracker.startTime, timeTracker.startOffset, timeTracker.syncTime, timeTracker.syncOffset);
                    }
                }
            }
        }
    }

    /**
     * Receives content observer events within our own process for handling
     */
    public class VirtuosoQueueContentObserver extends ContentObserver
    {
        public VirtuosoQueueContentObserver()
        {
            // A null Handler means onChange runs on whatever thread the content resolver delivers
            // on instead of being posted to a looper.
            super(null);
        }

        public void register()
        {
            // notifyForDescendants is true, so changes to any URI below the queue provider's URI
            // also arrive; the cast needs the asset store's queue provider to be a
            // QueueContentProvider.
            appContext.getContentResolver().registerContentObserver(((QueueContentProvider)assetStore.getQueueProvider()).getUri(), true, this);
        }

        public void unregister()
        {
            appContext.getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Both callback forms share one dispatch path, whichever one the platform calls.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The URI is ignored, so every queue observer gets onQueueContentChanged for any
            // change under the queue provider.
            synchronized(queueLock)
            {
                for (IQueueObserver observer : queueObservers) {
                    observer.onQueueContentChanged();
                }
            }
        }
    }

    /**
     * Handler for all broadcasts from the downloading engine in the service
     */
    public final class ClientMessageReceivedHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
    {
        /**
         * The authority plus a trailing dot; every accepted action has to start with it.
         */
        public final String mActionPrefix;
        public final String mAuthority;

        public ClientMessageReceivedHandler(String authority)
        {
            super(appContext, ClientMessageReceiver.class);
            // Example: authority "a.b" gives the prefix "a.b." used both to filter actions and to
            // strip them.
            mActionPrefix = authority + ".";
            mAuthority = authority;
        }

        @Override
        public void handleMessage(Context context, Intent intent)
        {
            // A null intent or an action that is null or empty is dropped with a DEBUG log.
            if (intent == null || TextUtils.isEmpty(intent.getAction()))
            {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, ClientMessageReceivedHandler.class.getName(), "no action");
                }
                return;
            }
            String fullAction = intent.getAction();
            // Actions from another authority are logged as errors and dropped before any extras
            // are read.
            if (!fullAction.startsWith(mActionPrefix))
            {
                CnCLogger.Log.log(CnCLogLevel.ERROR, ClientMessageReceivedHandler.class.getName(), "invalid broadcast received");
                return;
            }

            Bundle extras;
            boolean containsReason = false;
            int failureReason = 0;
            extras = intent.getExtras();
            // Missing extras become an empty bundle, so later getInt calls return 0, getBoolean
            // false and getString null or its given default.
            if (extras == null) {
                extras = new Bundle();
            }

            final String action;
            // Example: with authority "a.b", "a.b.NOTIFICATION_DOWNLOAD_START" becomes
            // ".NOTIFICATION_DOWNLOAD_START", which is the form the branches below match.
            if (fullAction.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE")
                    || fullAction.endsWith(".NOTIFICATION_DOWNLOAD_START")
                    || fullAction.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE")
                    || fullAction.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED")
                    || fullAction.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED")
                    || fullAction.endsWith(".NOTIFICATION_MANIFEST_PARSE_FAILED")
                    || fullAction.endsWith(".PROXY_PORT_UPDATE"))
            {
                // The stop reason is read only for these seven actions, and only the
                // DOWNLOAD_STOPPED branch uses it.
                containsReason = extras.containsKey("notification_download_stop_reason");
                if (containsReason) {
                    failureReason = extras.getInt("notification_download_stop_reason");
                }
                // these actions keep their leading dot after the authority
                String downloadAction = fullAction.substring(mAuthority.length());
                action = downloadAction;
            }
            else
            {
                // the rest of the actions have the prefix, so strip it
                action = fullAction.substring(mActionPrefix.length());
            }
            // For every other action the prefix is removed, so
            // "a.b.virtuoso.intent.action.SETTING_CHANGED" becomes
            // "virtuoso.intent.action.SETTING_CHANGED".
            if (action.equals("virtuoso.intent.action.SETTING_CHANGED"))
            {
                // A flags value of 0, which also covers a missing extra, sends nothing to the
                // engine observers.
                int flags = extras.getInt("flags");

                if (flags > 0)
                {
                    synchronized (engineLock)
                    {
                        for(IEngineObserver observer : engineObservers) {
                            observer.onSettingChanged(flags);
                        }
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.SETTINGS_ERROR"))
            {
                int flags = extras.getInt("flags");

                if (flags > 0)
                {
                    synchronized (engineLock)
                    {
                        for(IEngineObserver observer : engineObservers) {
                            observer.onSettingsError(flags);
                        }
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.DESTINATION_PATH_CHANGED"))
            {
                // Recomputes the keystore path from the current device info and overwrites
                // root_keystore_dir_path, unlike the registry listener which only fills it when
                // empty.
                String destPath = settings.getDestinationPath(appContext, deviceInfo);

                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.log(CnCLogLevel.DEBUG, "Base Destination Path set to " + destPath);
                keystoreDirPath = CommonUtil.StorageUtil.getKeystorePath(appContext, deviceInfo.getRootDirName(), deviceInfo.isExternalStorage());
                settings.putString("root_keystore_dir_path", keystoreDirPath);
            }
            else if (action.equals("virtuoso.intent.action.BACKPLANE_UPDATED"))
            {
                int flags = extras.getInt("flags");

                // The tested bits run from 0x01 to 0x80, so any positive value with one of its low
                // eight bits set passes; a value such as 0x100 alone passes nothing to observers.
                if (flags > 0 && ((flags & 0x20) > 0 ||
                        (flags & 0x08) > 0 ||
                        (flags & 0x04) > 0 ||
                        (flags & 0x02) > 0 ||
                        (flags & 0x01) > 0 ||
                        (flags & 0x80) > 0 ||
                        (flags & 0x40) > 0 ||
                        (flags & 0x10) > 0))
                {
                    synchronized (engineLock)
                    {
                        for(IEngineObserver observer : engineObservers) {
                            // Observers get the full flags value from the extras, not just the
                            // tested bits.
                            observer.onBackplaneUpdated(extras.getInt("flags"));
                        }
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.ASSET_DELETED"))
            {
                synchronized (engineLock)
                {
                    // Observers receive the uuid first and the asset identifier second; either is
                    // null when its extra is absent.
                    String assetIdentifier = extras.getString("assetId");
                    String uuid = extras.getString("uuid");
                    for(IEngineObserver observer : engineObservers)
                    {
                        observer.onAssetDeleted(uuid, assetIdentifier);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.ASSET_EXPIRED"))
            {
                synchronized (engineLock)
                {
                    IIdentifier asset = null;
                    // An _id extra is looked up in the asset store; otherwise the asset is taken
                    // as the notification_file parcelable. A null result notifies no one.
                    if (extras.containsKey("_id")) {
                        asset = assetStore.get(extras.getInt("_id"));
                    } else {
                        asset = (IIdentifier) extras.getParcelable("notification_file");
                    }
                    if (asset != null)
                    {
                        for(IEngineObserver observer : engineObservers)
                        {
                            observer.onAssetExpired(asset);
                        }
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.ASSET_LICENSE_UPDATE"))
            {
                IIdentifier asset = null;
                if (extras.containsKey("_id")) {
                    asset = assetStore.get(extras.getInt("_id"));
                } else {
                    asset = (IIdentifier) extras.getParcelable("notification_file");
                }
                boolean didFail = false;
                // did_fail defaults to false when absent, so observers then see a successful
                // license retrieval.
                didFail = extras.getBoolean("did_fail");
                if (asset != null)
                {
                    synchronized (engineLock)
                    {
                        for(IEngineObserver observer : engineObservers)
                        {
                            // Each call is wrapped so one throwing observer does not stop the
                            // rest; the exception is only logged, and only at DEBUG level.
                            try
                            {
                                observer.onAssetLicenseRetrieved(asset, didFail);
                            }
                            catch(Exception e)
                            {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                {
                                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Exception thrown in EngineObserver::assetLicenseRetrieved " +
                                            e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            else if (action.equals(".NOTIFICATION_DOWNLOAD_COMPLETE"))
            {
                // The parcelable is passed on as it is, including null when notification_file is
                // missing.
                IAsset object = (IAsset) extras.getParcelable("notification_file");
                synchronized (queueLock)
                {
                    for(IQueueObserver observer : queueObservers)
                    {
                        observer.onDownloadComplete(object);
                    }
                }
            }
            else if (action.equals(".NOTIFICATION_DOWNLOAD_START"))
            {
                IAsset item = (IAsset) extras.getParcelable("notification_file");
                synchronized (queueLock)
                {
                    for(IQueueObserver observer : queueObservers)
                    {
                        observer.onDownloadStart(item);
                    }
                }
            }
            else if (action.equals(".NOTIFICATION_DOWNLOAD_STOPPED"))
            {
                IAsset asset = (IAsset) extras.getParcelable("notification_file");
                // Observers hear about a stop only when both the asset and a stop reason are
                // present and the reason is one of the listed codes; any other reason is dropped
                // here.
                if (asset != null && containsReason) {
                    if ((failureReason == 8
                            || failureReason == 10
                            || failureReason == 9
                            || failureReason == 6
                            || failureReason == 12
                            || failureReason == 14
                            || failureReason == 22
                            || failureReason == 20
                            || failureReason == 21
                            || failureReason == 19
                            || failureReason == 24
                            || failureReason == 23
                            || failureReason == 27)){
                        synchronized (queueLock)
                        {
                            for(IQueueObserver observer : queueObservers)
                            {
                                observer.onDownloadStopped(asset);
                            }
                        }
                    }
                }
            }
            else if (action.equals(".NOTIFICATION_DOWNLOAD_UPDATE"))
            {
                // As with start and complete, a missing notification_file reaches observers as
                // null.
                IAsset item = (IAsset) extras.getParcelable("notification_file");

                synchronized (queueLock)
                {
                    for(IQueueObserver observer : queueObservers)
                    {
                        observer.onDownloadUpdate(item);
                    }
                }
            }
            else if (action.equals(".NOTIFICATION_DOWNLOADS_PAUSED"))
            {
                // Paused downloads are only logged at VERBOSE level; no observer is told.
                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Intent notification downloads paused");
                }
            }
            else if (action.equals(".NOTIFICATION_MANIFEST_PARSE_FAILED"))
            {
                // The notification_file extra here is read as a string, and nothing is sent when
                // it is absent.
                String uri = extras.getString("notification_file", null);
                if (uri != null)
                {
                    for(IQueueObserver observer : queueObservers)
                    {
                        observer.onManifestParseFailed(uri);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE"))
            {
                // A missing engineStatus extra means nothing is stored and no observer is called.
                if (extras.containsKey("engineStatus"))
                {
                    int status = extras.getInt("engineStatus");
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "Received status " + status + " current Status " + engineStatus);
                    }
                    synchronized (engineLock)
                    {
                        // Observers are notified even when the status repeats; the repeat is only
                        // logged as a warning.
                        if (engineStatus != status)
                        {
                            engineStatus = status;
                        }
                        else
                        {
                            CnCLogger.Log.log(CnCLogLevel.WARN, "!!!!Received status change for same state!!!!");
                        }

                        for(IEngineObserver observer : engineObservers)
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.log(CnCLogLevel.DEBUG, "downloadEngineStatusDidChange sent to observer");
                            }
                            observer.onEngineStatusChanged(engineStatus);
                        }
                    }

                }
            }
            else if (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"))
            {
                int failureType = extras.getInt("failure_reason_code");
                // The failure code is mapped to a backplane result only when did_fail is set; a
                // success always reports 0.
                int backplaneResult = extras.getBoolean("did_fail") ? CommonUtil.mapBackplaneResult(failureType) : 0;
                int callback = extras.getInt("backplane_callback_type");
                String callbackMessage = extras.getString("failure_reason", null);
                synchronized(backplaneLock)
                {
                    for(IBackplaneObserver observer : backplaneObservers)
                    {
                        observer.onBackplaneCallback(callback, backplaneResult, callbackMessage);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION")
                    || action.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE")
                    || action.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE")
                    || action.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE")
                    || action.equals("virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED")
                    || action.equals("virtuoso.intent.action.DEVICE_REGISTRATION"))
            {
                // These six actions build the same three values as BACKPLANE_SYNC_COMPLETE and
                // deliver them through the same onBackplaneCallback.
                int failureType = extras.getInt("failure_reason_code");
                int backplaneResult = extras.getBoolean("did_fail") ? CommonUtil.mapBackplaneResult(failureType) : 0;
                int callback = extras.getInt("backplane_callback_type");
                String callbackMessage = extras.getString("failure_reason", null);
                synchronized(backplaneLock)
                {
                    for(IBackplaneObserver observer : backplaneObservers)
                    {
                        observer.onBackplaneCallback(callback, backplaneResult, callbackMessage);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.REMOTE_KILL"))
            {
                // send killed callback, then the completion callback
                synchronized(backplaneLock)
                {
                    for(IBackplaneObserver observer : backplaneObservers)
                    {
                        // The two loops run in turn under one lock, so every observer gets
                        // callback type 1 before any observer gets type 0.
                        observer.onBackplaneCallback(1, 0, null);
                    }
                    for(IBackplaneObserver observer : backplaneObservers)
                    {
                        observer.onBackplaneCallback(0, 0, null);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"))
            {
                synchronized(subscriptionLock)
                {
                    // resultCode is the failure code only when did_fail is set; uuid stays empty
                    // when the extra is absent, but becomes null if the extra is present with a
                    // null value.
                    int resultCode = extras.getBoolean("did_fail") ? extras.getInt("failure_reason_code") : 0;
                    String uuid = "";
                    if (extras.containsKey("uuid"))
                    {
                        uuid = extras.getString("uuid");
                    }

                    for(ISubscriptionObserver observer : subscriptionObservers)
                    {
                        observer.onSubscribed(resultCode, uuid);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"))
            {
                synchronized(subscriptionLock)
                {
                    // Same result and uuid rules as the subscribe branch, delivered through
                    // onUnsubscribed.
                    int resultCode = extras.getBoolean("did_fail") ? extras.getInt("failure_reason_code") : 0;
                    String uuid = "";
                    if (extras.containsKey("uuid"))
                    {
                        uuid = extras.getString("uuid");
                    }

                    for(ISubscriptionObserver observer : subscriptionObservers)
                    {
                        observer.onUnsubscribed(resultCode, uuid);
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action._SUBSCRIPTIONS"))
            {
                synchronized(subscriptionLock)
                {
                    int resultCode = extras.getBoolean("did_fail") ? extras.getInt("failure_reason_code") : 0;
                    String extra = "";
                    if (extras.containsKey("uuid"))
                    {
                        extra = extras.getString("uuid");
                    }

                    List<String> uuids = new ArrayList<String>();
                    // An empty or null string skips parsing and observers receive an empty array.
                    if (extra != null && extra.length() > 0)
                    {
                        try
                        {
                            // The uuid extra holds a JSON array here; each element is converted
                            // with toString. A malformed string leaves the list empty, and
                            // observers are still called.
                            JSONArray array = new JSONArray(extra);
                            for(int i = 0; i < array.length(); i++)
                            {
                                uuids.add(array.get(i).toString());
                            }
                        }
                        catch(JSONException e)
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                            {
                                CnCLogger.Log.logException("Exception while parsing subscription list ",e);
                            }
                        }
                    }
                    for(ISubscriptionObserver observer : subscriptionObservers)
                    {
                        observer.onSubscriptionsListed(resultCode, uuids.toArray(new String[0]));
                    }
                }
            }
            else if (action.equals("virtuoso.intent.action.SEVICE_STARTUP_FAILED")) {
                // Clearing serviceStarting lets the next constructed instance look for the service
                // again and resend the start broadcast.
                serviceStarting = false;
                // Observers are told only when a failure_reason extra is present; the flag is
                // cleared either way.
                if (extras.containsKey("failure_reason")) {
                    String reason = extras.getString("failure_reason");
                    synchronized(engineLock)
                    {
                        for(IEngineObserver observer : engineObservers)
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.log(CnCLogLevel.DEBUG, "engineDidNotStart sent to observer");
                            }
                            observer.onEngineStartFailed(reason);
                        }
                    }
                }
            }
            else if (action.equals(".PROXY_PORT_UPDATE"))
            {
                // No extras are read; observers only learn that the proxy port changed and have to
                // query it themselves.
                synchronized(engineLock) {
                    for(IEngineObserver observer : engineObservers) {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "proxy port changed sent to observer");
                        }
                        observer.onProxyPortChanged();
                    }
                }
            }
            else
            {
                // Logs the stripped action after the prefix, so the message shows the whole action
                // as received for the prefixed cases.
                CnCLogger.Log.log(CnCLogLevel.WARN, ClientMessageReceivedHandler.class.getName(), "Unhandled action " + mActionPrefix + action);
            }
        }
    }

    /**
     * This is the receiver that receives intent broadcasts from the service
     * and passes them to the shared message handler for handling.
     */
    public static final class ClientMessageReceiver extends BroadcastReceiver
    {
        public ClientMessageReceiver()
        {
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Instantiatiating");
            }

        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent is dropped before goAsync, so no pending result is created for it.
            if (intent == null)
            {
                if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "received message, intent is null - returning");
                }

                return;
            }
            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE)) {
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "received message");
            }

            // goAsync keeps the broadcast open after onReceive returns; the PendingResult passed
            // on has to be finished once handling ends, or the system treats the broadcast as
            // still running.
            PendingResult result = goAsync();
            sharedMessageHandler.onReceive(context, intent, result);
        }
    }
}
