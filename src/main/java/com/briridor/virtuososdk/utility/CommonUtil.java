/*
 * Collects the SDK's shared process-wide helpers as static members and nested classes. They cover
 * release info and logger setup, cookie handling, manifest meta-data, lazily built singletons,
 * storage paths, broadcasts, TLS sockets, license checks, log levels and an atomic double. Many
 * members read the static appContext, which initReleaseVersion sets on its first call, so it has
 * to run before ManifestConfig, getDiComponent, initCookies or BroadcastHelper rely on it. The
 * lazy singletons (ManifestConfig, SdkConfig, DiComponent) use double-checked locking on the
 * looperThread monitor. That same thread starts in the static initialiser and runs posted work
 * such as the delayed settings-error broadcast. Package-manager lookups are cached in
 * AtomicReference and AtomicBoolean fields so later calls skip the query.
 */
package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.engine.ReleaseInfo;
import sdk.engine.core.ReleaseDefaults;
import sdk.engine.core.ResourceIds;
import sdk.engine.core.di.AndroidModule;
import sdk.engine.core.di.DaggerAppComponent;
import sdk.engine.core.di.DiComponent;
import sdk.engine.core.di.SdkConfig;
import sdk.engine.core.license.LicenseStatus;
import sdk.engine.core.network.connectivity.NetworkUtil;
import sdk.engine.core.persistence.store.KeyValueStore;
import sdk.engine.core.persistence.store.LicenseStore;
import sdk.engine.core.storage.MediaStorageState;
import sdk.engine.core.util.DataStore;
import sdk.engine.core.util.PersistentCookieStore;
import sdk.engine.core.util.ReadyGuard;
import sdk.engine.core.util.SystemTimeTracker;
import sdk.engine.security.tls.socket.ClientCertSslContext;
import sdk.engine.security.tls.socket.LegacySocketFactory;
import sdk.engine.security.tls.socket.TlsConfig;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides helper utilities internal to the SDK.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class CommonUtil {

    /**
     * Common initialisation is done here.
     *
     * @param context android context.
     */
    public static void initReleaseVersion(Context context) {
        // appContext is only set on the first call with it still null, so a later call with a
        // different context keeps the first one.
        if (appContext == null) {
            appContext = context;
        }
        // Resource lookup runs once per process because ReleaseInfo.initialised guards it; later
        // calls only re-initialise the logger.
        if (!ReleaseInfo.initialised) {
            final Resources res = context.getResources();

            int id=0;
            int id_int=0;

            // getIdentifier returns 0 when the app defines no resource by that name, so each id >
            // 0 test falls back to the SDK's default resource id.
            id = res.getIdentifier("release_version", "string", context.getPackageName());
            ReleaseInfo.version = res.getString(id > 0 ? id : ResourceIds.default_version);

            id_int = res.getIdentifier("release_version_code", "integer", context.getPackageName());
            int version_code = res.getInteger(id_int > 0 ? id_int : ReleaseDefaults.default_version_code);

            id = res.getIdentifier("release_full_version", "string", context.getPackageName());
            ReleaseInfo.fullVersion = res.getString(id > 0 ? id : ResourceIds.default_full_version);

            id = res.getIdentifier("release_build_version", "string", context.getPackageName());
            String build_version = res.getString(id > 0 ? id : ResourceIds.default_build_version);

            String build_date = "Unknown";
            id = res.getIdentifier("release_build_date", "string", context.getPackageName());
            if (id > 0) {
                build_date = res.getString(id);
            } else {
                DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                build_date = df.format(new Date(System.currentTimeMillis()));
            }

            id = res.getIdentifier("release_comment", "string", context.getPackageName());
            String comment = res.getString(id > 0 ? id : ResourceIds.default_comment);

            ReleaseInfo.initialised = true;
        }
        // The logger is initialised on every call, outside the once-only block.
        CnCLogger.Log.init(context);
    }

    /**
     * Installs a persistent cookie store as the process-wide CookieHandler unless the manifest
     * disables it; the manifest flag is read once and cached in cookieState.
     */
    public static void initCookies(Context context) {
        //lazy init of cookie state
        int disabled = 0;
        // cookieState starts at -1; the first call stores 0 or 1 from the manifest, and later
        // calls reuse it without touching ManifestConfig.
        if (cookieState >= 0) {
            disabled = cookieState;
        } else {
            disabled = getManifestConfig().persistentCookieManagerDisabled ? 1 : 0;
            cookieState = disabled;
        }
        try {
            if (disabled == 1) return;
            // The handler is (re)installed when no store has been built yet or when the default
            // handler has been cleared since.
            if (cookieManager == null || CookieHandler.getDefault() == null) {
                CookieHandler default_handler = CookieHandler.getDefault();
                CookieStore previous_cookie_store = null;
                // The cookie store of an existing java.net.CookieManager is handed to the new
                // store; other handler types expose no store, so nothing is passed on and only a
                // warning is logged.
                if (default_handler != null) {
                    if (default_handler instanceof CookieManager) {
                        previous_cookie_store = ((CookieManager) default_handler).getCookieStore();
                    } else {
                        Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.WARN, "Cannot extract cookie store from previous cookie manager as it is not derived from java.net.CookieManager", args);
                    }
                }
                Context appContext = CommonUtil.appContext;
                String authority = getClientPackage(appContext);
                // A store still held by the soft reference is reused instead of built again, so
                // repeated calls share one store while it stays reachable; once the garbage
                // collector clears it, a new one is made.
                SoftReference<PersistentCookieStore> cached = PersistentCookieStore.cachedInstance;
                PersistentCookieStore store = cached != null ? cached.get() : null;
                if (store == null) {
                    store = new PersistentCookieStore(appContext, authority, previous_cookie_store);
                    PersistentCookieStore.cachedInstance = new SoftReference<>(store);
                }
                cookieManager = store;
                // ACCEPT_ALL stays the policy unless the previous CookieManager's private
                // policyCallback field can be read through reflection; any failure there keeps
                // ACCEPT_ALL and logs a warning.
                CookiePolicy cp = CookiePolicy.ACCEPT_ALL;
                if (default_handler != null && default_handler instanceof CookieManager) {
                    try {
                        final Field f = default_handler.getClass().getDeclaredField("policyCallback");
                        f.setAccessible(true);
                        cp = (CookiePolicy)f.get(default_handler);
                    } catch (Exception eReflection) {
                        Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.WARN, "Could not extract cookie policy from existing CookieManager", args);
                    }
                }
                CookieHandler.setDefault(new CookieManager(cookieManager, cp));
            }
        } catch (SecurityException e) {
            Object[] args = {};
            CnCLogger.Log.log(CnCLogLevel.WARN, "Cookies unavailable due to security exception", args);
        }
    }

    /**
     * Maps an HTTP 401 response to the unauthorised error code when authorization is required.
     * Returns -1 otherwise.
     */
    public static int mapHttpResponseCode( HttpURLConnection connection ) {
        // Example: a 401 with settings whose isAuthorizationRequired is true gives 7; a 401
        // without settings, any other status, or an IOException reading the status gives -1.
        int result = -1;
        int code = 0;
        try {
            code = connection.getResponseCode();
            if (code ==  HttpURLConnection.HTTP_UNAUTHORIZED) {
                ISettings settings = getConfig().settings;
                boolean isAuth = (settings != null && settings.isAuthorizationRequired());
                if (isAuth) {
                    result = 7;
                }
            }
        } catch (IOException e) {
            // if for whatever reason we cannot retrieve response code,
            // we return -1 below
        }
        return result;
    }

    /**
     * Builds the playlist location for an asset from the base url and the file path.
     */
    public static String createPlaylistFile(String baseUrl, String filePath, String assetId, String manifestName, int contentType) {
        // A null path still yields a URL built from the empty string, so callers get a value
        // instead of an exception.
        if (filePath == null) {
            final Object[] args = {};
            CnCLogger.Log.log(CnCLogLevel.ERROR, "createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ", args);
            filePath = "";
        }
        if (baseUrl == null) {
            baseUrl = "";
        }
        if (!filePath.endsWith("/") && 1 != contentType) {
            filePath = filePath + "/";
        }
        if (!baseUrl.endsWith("/") && !filePath.startsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        // avoid a double separator between the two parts
        if (baseUrl.endsWith("/") && filePath.startsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
        }
        // Types 6, 7 and 8 append an asset folder and a manifest file name; any other type returns
        // only the joined base and path.
        if (6 == contentType) {
            filePath = filePath + assetId + "/playlist.m3u8";
        } else if (7 == contentType) {
            filePath = filePath + assetId + "/" + manifestName + ".ism/Manifest";
        } else if (8 == contentType) {
            filePath = filePath + assetId + "/playlist.mpd";
        }
        return baseUrl + filePath;
    }

    /**
     * Resolves a class name taken from the manifest in up to four Class.forName attempts with the
     * context's class loader, without running static initialisers. A leading dot is expanded with
     * the package name, then the name is tried as given, then as "<package>/<name>" when it
     * doesn't already start with the package; the last attempt lets ClassNotFoundException reach
     * the caller.
     */
    public static Class<?> loadClassByName(Context context, String name) throws ClassNotFoundException {
        final String packageName = context.getPackageName();
        Class cls;

        try {
            //if the class name starts with '.' then pre-pend the package name
            if (name.startsWith(".")) {
                // name keeps the expanded form after a failure, so the later attempts use it: for
                // ".Foo" in package p they retry "p.Foo" and skip the path form because the name
                // now starts with p.
                name = packageName + name;
                cls = Class.forName(name, false, context.getClassLoader());
                return cls;
            }
        } catch (ClassNotFoundException e) {

        }

        //Handle when the name is already fully qualified
        try {
            if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Do not need packaged name FQN: " + name, args);
            }
            cls = Class.forName(name, false, context.getClassLoader());
            return cls;
        } catch (ClassNotFoundException e) {}

        //Handle when the name is written as a path, i.e. <package>/<class>
        try {
            if (!name.startsWith(packageName))
            {
                name = packageName + "/" + name;
                if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                    Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "FQN: " + name, args);
                }
                cls = Class.forName(name, false, context.getClassLoader());
                return cls;
            }
        } catch (ClassNotFoundException e) {}
        // Runs with whatever name the steps above left, which may be the "<package>/<name>" form,
        // and throws ClassNotFoundException if that fails too.
        cls = Class.forName(name, false, context.getClassLoader());
        return cls;
    }

    /**
     * Converts bytes to mebibytes, so 1048576 bytes gives 1.0. Negative inputs are codes, not
     * sizes: -1000 is passed through unchanged and every other negative becomes -1.
     */
    public static double bytesToMb(double bytes) {
        if (bytes < 0) {
            if ((int)bytes == -1000) return -1000; // map back to this value
            else return -1; // map any unknown to this value
        }
        return (bytes / 1024.0) / 1024.0;
    }

    /**
     * Multiplies by 1048576, so 5 gives 5242880; negatives give -1. Inputs above Long.MAX_VALUE /
     * 1048576 wrap around in long arithmetic.
     */
    public static long mbToBytes(long mb) {
        if (mb < 0) return -1;
        return mb * 1024 * 1024;
    }

    /**
     * Computes the remaining cellular allowance: the settings quota in MB turned into bytes, minus
     * the stored used amount. Anything under 1 MiB is reported as 0. Example: a 10 MB quota with
     * 9961472 used leaves 524288, which returns 0. A negative quota becomes -1 bytes and so also
     * returns 0.
     */
    public static double getCellQuotaRemaining(KeyValueStore storage, ISettings s) {
        double cell_quota = CommonUtil.mbToBytes(s.getCellQuota());
        cell_quota -= CommonUtil.getCellQuotaUsed(storage);
        if (Double.compare(cell_quota, 1024.0 * 1024.0) < 0) return 0;
        return cell_quota;
    }

    /**
     * A missing or empty cell_quota_used entry is written back as "0" so later reads find a
     * number. A stored value that isn't numeric makes Double.parseDouble throw
     * NumberFormatException to the caller.
     */
    public static double getCellQuotaUsed(KeyValueStore storage) {
        String used = storage.get("cell_quota_used");
        if ( TextUtils.isEmpty(used)) {
            storage.put("cell_quota_used", "0");
            return 0;
        } else {
            return Double.parseDouble(used);
        }
    }

    /**
     * map backplane response errors into internal error code
     */
    public static int mapBackplaneResult(int backplaneResultOrdinal) {
        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG))
        {
            final Object[] args = {};
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "backplaneResultOrdinal " + backplaneResultOrdinal , args);
        }

        // 0 and 5 map to themselves, -5 to 2, -3 to 4, -6 to 3 and -11 to 6; every other value,
        // positive or negative, maps to 1.
        switch(backplaneResultOrdinal) {
            case 0:
                return 0;
            case 5:
                return 5;
            case -5:
                return 2;
            case -3:
                return 4;
            case -6:
                return 3;
            case -11:
                return 6;
            default:
                return 1;
        }
    }

    /**
     * Only 7 maps to 27; every other code, including 0, maps to 14.
     */
    public static int mapErrorCode(int code) {
        switch (code) {
            case 7:
                return 27;
            default:
                return 14;
        }
    }

    /**
     * Double-checked creation under the looperThread monitor, so concurrent first callers
     * construct one ManifestConfig. Its constructor reads appContext, so initReleaseVersion must
     * have run first.
     */
    public static ManifestConfig getManifestConfig() {
        if (manifestConfig == null) {
            synchronized (looperThread) {
                if (manifestConfig == null) {
                    manifestConfig = new ManifestConfig();
                }
            }
        }
        return manifestConfig;
    }

    // this is a single access point to make the config instance for the SDK.  Other accesses should go through this method
    public static SdkConfig getConfig() {
        // Same double-checked pattern on the looperThread monitor; initSocketFactory and
        // LicenseValidator read their stores and context from this instance.
        if (sdkConfig == null) {
            synchronized (looperThread) {
                if (sdkConfig == null) {
                    sdkConfig = new SdkConfig();
                }
            }
        }
        return sdkConfig;
    }

    public static DiComponent getDiComponent() {
        if (diComponent == null) {
            synchronized (looperThread) {
                if (diComponent == null) {
                    // Without appContext nothing is built and null is returned; because
                    // diComponent stays null, a call made after initReleaseVersion will try again.
                    if (appContext != null) {
                        AndroidModule androidModule = new AndroidModule(appContext);
                        diComponent = new DaggerAppComponent(androidModule, null);
                    } else {
                        final Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "Cannot construct DI Component as applicationContext is not available", args);
                    }
                }
            }
        }
        return diComponent;
    }

    /**
     * Returns a string describing the device upon which the SDK is running.
     */
    public static String getDeviceDescription() {
        // Produces "Android(<model>)" from Build.MODEL.
        StringBuilder sb = new StringBuilder();
        sb.append("Android(");
        sb.append(Build.MODEL);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns the current connection type, either "cellular" or "wifi".
     */
    public static String getConnectionType() {
        // Whenever NetworkUtil.isCellularConnected returns false the answer is "wifi", without a
        // separate Wi-Fi check.
        return NetworkUtil.isCellularConnected(appContext) ? "cellular" : "wifi";
    }

    /**
     * Checks that external storage is mounted and has enough space available.
     */
    public static boolean hasSufficientStorage(DataStore storage) {
        // Refreshes the store before reading its free space, so the figure reflects the current
        // state.
        storage.refresh();

        boolean enough_storage = false;
        String diskStatus = Environment.getExternalStorageState();
        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
            final Object[] args = {};
            CnCLogger.Log.log(CnCLogLevel.DEBUG, "com.briridor.virtuososdk.disk.check diskStatus is " + diskStatus, args);
        }

        // Only mounted external storage counts; read-only and every other state give false. The
        // 0.008 MB threshold is about 8389 bytes, so any free space above that passes.
        if (diskStatus.equals(Environment.MEDIA_MOUNTED)) {
            if (bytesToMb(storage.getAvailableSpace()) > 0.008) enough_storage = true;
        }
        return enough_storage;
    }

    public static void postToLooper(Runnable r) {
        // Null runnables are dropped; others go through LooperThread.post, which first waits for
        // the looper's handler if it isn't created yet.
        if (r != null) LooperThread.post(r);
    }

    /**
     * Helper to retrieve manifest details of the SDK configuration
     */
    public static class ManifestConfig {
        /**
         * Each field is filled once by the constructor from the application's manifest meta-data;
         * a boolean falls back to the default given there, or to false where none is given.
         */
        public boolean subscriptionsEnabled;
        public boolean adSupportEnabled;
        public boolean persistentCookieManagerDisabled;
        public boolean clientHttpServiceEnabled;
        public boolean backplaneDisabled;
        public boolean blockOnErrorEnabled;
        public boolean duplicateAllowed;
        public String licenseManagerClassKey;
        public String backgroundManagerClassKey;
        public String authority;

        /**
         * Reads appContext, so it must be set before the first getManifestConfig call.
         * info.metaData is dereferenced directly, which requires the application element to
         * declare meta-data. A missing own package becomes a RuntimeException that stops SDK
         * start.
         */
        public ManifestConfig() {
            try {
                ApplicationInfo info = appContext.getPackageManager().
                        getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                authority = metaData.getString("com.briridor.virtuososdk.client.pckg");
                subscriptionsEnabled = metaData.getBoolean("com.briridor.virtuososdk.subscriptions.enabled", false);
                adSupportEnabled = metaData.getBoolean("com.briridor.virtuososdk.adsupport.enabled", false);
                // The key names for the two class lookups come from the static fields
                // defaultLicenseManagerClass and backgroundManagerClassName; the meta-data values
                // under those keys are the class names.
                licenseManagerClassKey = metaData.getString(defaultLicenseManagerClass);
                backgroundManagerClassKey = metaData.getString(backgroundManagerClassName);
                persistentCookieManagerDisabled = metaData.getBoolean("com.briridor.virtuososdk.persistentcookiemanager.disabled", false);
                // Client HTTP service defaults to enabled, while backplane and block-on-error use
                // Bundle.getBoolean without a default, which gives false when the key is absent.
                clientHttpServiceEnabled = metaData.getBoolean("com.briridor.virtuososdk.clienthttpservice.enabled", true);
                backplaneDisabled = metaData.getBoolean("com.briridor.virtuososdk.backplane.disabled");
                blockOnErrorEnabled = metaData.getBoolean("com.briridor.virtuososdk.queue.blockonerror.enabled");
                duplicateAllowed = metaData.getBoolean("com.briridor.virtuososdk.asset.duplicate_allowed", false);
                metaData.getBoolean("com.briridor.virtuososdk.client.drm.android_o_license_allowed", false);
            } catch (PackageManager.NameNotFoundException ex) {
                final Object[] args = new Object[0];
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Could not get manifest details to start SDK " + ex.getMessage(), args);
                throw new RuntimeException("Cannot retrieve SDK authority", ex);
            }
        }
    }

    public static boolean isBackplaneDisabled() {
        return getManifestConfig().backplaneDisabled;
    }

    /**
     * Finds the first manifest-declared broadcast receiver whose class extends
     * VirtuosoServiceStarter and caches it in serviceStarterClass. When none is found the cache
     * stays null, so the next call scans the receivers again.
     */
    public static Class<? extends VirtuosoServiceStarter> findServiceStarterClass(Context context) {
        if (serviceStarterClass.get() == null) {
            Class<? extends VirtuosoServiceStarter> ssc = null;
            PackageManager pm = context.getPackageManager();
            ActivityInfo[] receivers;
            try {
                // GET_RECEIVERS fills info.receivers with this package's declared receivers; if
                // the package can't be found, the loop runs over an empty array.
                PackageInfo info = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_RECEIVERS);
                if (CnCLogger.Log.isLoggable(CnCLogLevel.INFO)) {
                    final Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.INFO, "Package name: " + info.packageName, args);
                    CnCLogger.Log.log(CnCLogLevel.INFO, "Context Package name: " + context.getPackageName(), args);
                }
                receivers = info.receivers;
            } catch (PackageManager.NameNotFoundException e) {
                final Object[] args = {e};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "cannot find own package", args);
                receivers = new ActivityInfo[0];
            }
            for( ActivityInfo receiver : receivers) {
                try {
                    // Receivers whose class can't be loaded are skipped, including
                    // NoClassDefFoundError from missing dependencies, so one bad entry doesn't
                    // stop the scan.
                    Class cls = loadClassByName( context,receiver.name );
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG) ) {
                        final Object args[] = {receiver.name};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "checking %s ", args);
                    }
                    if (cls != null && VirtuosoServiceStarter.class.isAssignableFrom(cls)) {
                        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                            final Object args[] = {receiver.name};
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "Found ServiceStarter for %s handled ", args);
                        }
                        ssc = (Class<? extends VirtuosoServiceStarter>)cls; //found it
                        break;
                    }
                } catch (ClassNotFoundException ex) {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG) ) {
                        final Object args[] = {receiver.name};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "ClassNotFoundException for %s handled ", args);
                    }
                } catch (NoClassDefFoundError ex) {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG) ) {
                        final Object args[] = {receiver.name};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "NoClassDefFoundError for %s handled ", args);
                    }
                }
            }
            if (ssc == null) {
                final Object args[] = {};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "ServiceStarter Not Found", args);
            }
            // compareAndSet keeps a value another thread stored first, and the method returns the
            // cached value, which may differ from ssc.
            serviceStarterClass.compareAndSet(null, ssc);
        }
        return serviceStarterClass.get();
    }

    /**
     * Checks whether the application is currently in the background.
     */
    public static boolean isAppInBackground(final Context context) {
        // Starts as background and flips to foreground only when a process at
        // IMPORTANCE_FOREGROUND lists this package in its pkgList. A NullPointerException, such as
        // from a null process list, is logged and leaves the answer as background.
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procm = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo p : procm) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] pkgList = p.pkgList;
                    for (String pkg : pkgList) {
                        if (pkg.equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                    }
                }
            }
        } catch(NullPointerException n) {
            final Object[] args2 = {};
            CnCLogger.Log.log(CnCLogLevel.ERROR, "Exception determining if app is in background: " + n, args2);
        }

        return isInBackground;
    }

    /**
     * Retrieves the client package declared in the manifest meta-data.
     * @return The package name
     */
    public static String getClientPackage(final Context context) {
        // The manifest is queried only while the cache reads empty or null; the first lookup
        // replaces the initial empty string, so later calls return the cached value without asking
        // the package manager.
        String clientPackage = clientPackageCache.get();
        if (TextUtils.isEmpty(clientPackage)) {
           try {
                ApplicationInfo info = context.getPackageManager().
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                clientPackage = metaData.getString("com.briridor.virtuososdk.client.pckg");
                // compareAndSet only replaces the initial empty string, so a value stored first by
                // a concurrent caller wins; this call still returns its own lookup result.
                clientPackageCache.compareAndSet("",clientPackage);
            } catch (PackageManager.NameNotFoundException ex) {
                // When the own package can't be found, the method logs at verbose level and
                // returns the empty or null value it started with.
                final Object[] args = {ex};
                if (CnCLogger.Log.isLoggable(CnCLogLevel.VERBOSE)) {
                    CnCLogger.Log.log(CnCLogLevel.VERBOSE, "This exception was handled gracefully.  It is logged here for tracking purposes.", args);
                }
            }
        }
        return clientPackage;
    }

    /**
     * Looks up the background processing manager class named in the manifest once and returns a new
     * instance of it, or null.
     */
    public static IBackgroundProcessingManager getBackgroundProcessingManager(Context context) {
        Class<? extends IBackgroundProcessingManager> bm = null;
        // backgroundLookupFailed marks that the one-time lookup has run, whether or not it found a
        // class; after that, calls only read backgroundManagerClass.
        if (!backgroundLookupFailed.get()) {
            String keyName = backgroundManagerClassCache.get();
            // The class name comes from the cache when present, otherwise from the manifest
            // meta-data entry named by backgroundManagerClassName.
            if (TextUtils.isEmpty(keyName)) {
                keyName = getManifestConfig().backgroundManagerClassKey;
                if (keyName != null) {
                    backgroundManagerClassCache.compareAndSet("", keyName);
                } else {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                        final Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "getBackgroundProcessingManager was null. Handled gracefully.  It is logged here for tracking purposes.", args);
                    }
                    // With no name in the manifest the flag is set while backgroundManagerClass
                    // stays null, so every later call returns null without looking again.
                    backgroundLookupFailed.compareAndSet(false, true);
                }
            }
            if (!TextUtils.isEmpty(keyName)) {
                try {
                    // A failure to load the class, or the ClassCastException that asSubclass
                    // throws for a class not implementing IBackgroundProcessingManager, is
                    // swallowed and leaves backgroundManagerClass null.
                    Class<?> cls = loadClassByName(context, keyName);
                    bm = cls.asSubclass(IBackgroundProcessingManager.class);
                    backgroundManagerClass.compareAndSet(null, bm);
                } catch (Exception ex) {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                        final Object[] args = {ex};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "getBackgroundProcessingManager exception was handled gracefully and is reported for tracking.", args);
                    }
                }
                // The flag is set after the attempt whatever its outcome, so a failed load isn't
                // retried in this process.
                backgroundLookupFailed.compareAndSet(false, true);
            }
        }
        else {
            bm = backgroundManagerClass.get();
        }
        // Each call builds a new instance through the class's no-argument constructor; a class
        // without an accessible one, or a constructor that throws, gives null.
        if (bm != null) {
            try {
                return bm.newInstance();
            } catch (Exception ex) {
                if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                    final Object[] args = {ex};
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "getBackgroundProcessing exception was handled. Logged here for tracking purposes.", args);
                }
            }
        }
        return null;
    }

    /**
     * Reports whether this package declares the VirtuosoService class with exported set to true.
     * Only the first entry matching the class name is checked; a missing package or no matching
     * entry gives false.
     */
    public static boolean isVirtuosoServiceExported( final Context context ) {
        boolean exported = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SERVICES);
            if (CnCLogger.Log.isLoggable(CnCLogLevel.INFO)) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.INFO, "Package name: " + info.packageName, args);
            }
            ServiceInfo[] services = info.services;
            for( ServiceInfo service:services) {
                if (TextUtils.equals(service.name, "com.briridor.virtuososdk.service.VirtuosoService")) {
                    if (!service.exported) {
                        if (CnCLogger.Log.isLoggable(CnCLogLevel.INFO)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.INFO, "Not Exported: " + info.packageName, args);
                        }
                    }
                    else {
                        exported = true;
                        if (CnCLogger.Log.isLoggable(CnCLogLevel.INFO)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.INFO, "Exported: " + info.packageName, args);
                        }
                    }
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            final Object[] args = {e};
            CnCLogger.Log.log(CnCLogLevel.ERROR, "cannot find own package", args);
            exported = false;
        }
        return exported;
    }

    public static final class StorageUtil {

        /**
         * Returns the directory for subFolder only when MediaStorageState reports the media
         * mounted and writable, otherwise null. With useCustom the shared instance from
         * getInstance is switched to path before the refresh, so that change stays on the instance
         * after this call.
         */
        public static File getRootPath(Context context, String path, boolean useCustom, String subFolder) {

            File retval = null;

            MediaStorageState mss = MediaStorageState.getInstance();
            if (useCustom) {
                mss.rootPath = path;
                mss.useDefaultRoot = false;
            }
            // need to check where we are writing
            mss.refresh();
            if (!mss.isMounted()) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.WARN, "Issue Retrieving ROOT path . media not mounted. ", args);
            } else if (!mss.isWritable(context)) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.WARN, "Issue Retrieving ROOT path . media not writable. ", args);
            } else {
                if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                    final Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Storage is okay", args);
                }
                // Only builds the path; the directory isn't created here.
                retval = getExternalPath(context, path, useCustom, subFolder);
            }
            return retval;
        }


        /**
         * Joins a base directory and optional subFolder into a path ending in a separator.
         * Example: custom root "/data/x" with subFolder "virtuoso/media" gives
         * "/data/x/virtuoso/media/". Returns null for an empty custom root, a null context, or
         * when getExternalFilesDir returns null.
         */
        public static File getExternalPath(Context context, String rootPath, boolean useCustom, String subFolder) {
            File discCacheDir = null;
            StringBuilder buffer = new StringBuilder();
            if (useCustom) {
                // if we have a root path from settings then we use this
                if (TextUtils.isEmpty(rootPath)) {
                    final Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "getExternalPath set for absolute path but is null", args);
                    return null;
                }

                if (!rootPath.endsWith("/")) {
                    rootPath = rootPath + "/";
                }
                discCacheDir = new File(rootPath);

            } else {
                // if we don't have a root path then we use the app's external files dir
                if (context == null) {
                    final Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.ERROR, "getExternalPath: context is null", args);
                    return null;
                }
                if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                    final Object[] args = {};
                    CnCLogger.Log.log(CnCLogLevel.DEBUG, "Trying to use external cache", args);
                }
                // getExternalFilesDir(null) is the app-specific directory on external storage; it
                // can be null when that storage isn't available.
                discCacheDir = context.getExternalFilesDir(null);

                if (discCacheDir == null) {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                        final Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "getExternalFilesDir no access to root..", args);
                    }
                    return null;
                }
                rootPath = null;
            }

            buffer.append(discCacheDir.getAbsolutePath());
            buffer.append("/");

            if (subFolder != null) {
                buffer.append(subFolder);
                buffer.append("/");
            }

            rootPath = buffer.toString();
            if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Attempt to use path " + rootPath, args);
            }
            return new File(rootPath);
        }


        /**
         * Creates the root dir if needed and reports whether it exists
         *
         * @param absolute the absolute root to construct the path from
         */
        public static boolean isRootDirReady(Context context, String absolute, boolean useCustomPath) {
            // Checks the "virtuoso" folder under the chosen root, creating it and any missing
            // parents when absent.
            boolean is_root_ok = true;
            final String subFolder = "virtuoso";
            File cacheDir = getExternalPath( context, absolute, useCustomPath, subFolder);

            if (cacheDir == null) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Retrieving ROOT path failed. ", args);
                is_root_ok = false;
            } else {
                if (!cacheDir.exists()) {
                    is_root_ok = ensureDirectory(cacheDir);
                    if (!is_root_ok) {
                        // When ensureDirectory reports failure the folder is checked again, so one
                        // that exists anyway still counts as ready; only a custom root that is
                        // still missing triggers the settings-error broadcast.
                        is_root_ok = cacheDir.exists();
                        // send back settings error as we know this is a custom/absolute holder
                        if (!is_root_ok && useCustomPath) {
                            sendSettingsError( context, absolute );
                        }
                    }
                } else {
                    is_root_ok = true;
                }
            }

            return is_root_ok;
        }

        /**
         * Path and time of the last settings-error broadcast, used by sendSettingsError to
         * suppress repeats; they are plain static fields with no locking.
         */
        public static String cachedRootPath = null;
        public static long lastRequestTime = 0;

        /**
         * Broadcasts a settings error for an unusable root path, at most once per path every 6 minutes.
         */
        public static void sendSettingsError( final Context context, final String absolutePath ) {
            // only invoke this if the path is different or if the time since the last broadcast > 6 minutes
            if (cachedRootPath != null && cachedRootPath.contentEquals(absolutePath)) {
                // 6 * 60 * 1000 = 360000 ms. Example: a broadcast for "/x" at time t suppresses
                // another for "/x" until t + 360000 ms, while a different path goes out at once
                // and becomes the new cached path.
                if (System.currentTimeMillis() - lastRequestTime <= 6 * 60 * 1000l) return;
            }
            cachedRootPath = absolutePath;
            lastRequestTime = System.currentTimeMillis();

            // The broadcast is built inside a FutureTask posted with a 2000 ms delay to the looper
            // thread, so this method returns before anything is sent.
            FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Both branches send the same SETTINGS_ERROR action, prefixed with the client
                    // package, to the service and client message receivers; only the flags value
                    // differs, 16 when WRITE_EXTERNAL_STORAGE is denied and 8 otherwise.
                    if (androidx.core.content.ContextCompat.checkSelfPermission( context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                        String authority = CommonUtil.getClientPackage(context);
                        Bundle b = new Bundle();
                        b.putString("com.briridor.virtuososdk.client.pckg", authority);
                        b.putInt("flags", 16);
                        String broadcastAction = authority + "." + "virtuoso.intent.action.SETTINGS_ERROR";
                        BroadcastHelper.sendBroadcast(broadcastAction, b, null, null,
                                VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                    else {
                        String authority = CommonUtil.getClientPackage(context);
                        Bundle b = new Bundle();
                        b.putString("com.briridor.virtuososdk.client.pckg", authority);
                        b.putInt("flags", 8);
                        String broadcastAction = authority + "." + "virtuoso.intent.action.SETTINGS_ERROR";
                        BroadcastHelper.sendBroadcast(broadcastAction, b, null, null,
                                VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                    return null;
                }
            });
            // Uses the handler created in LooperThread.run on the shared looper thread.
            CommonUtil.looperThread.handler.postDelayed(future, 2000L);
        }


        /**
         * Get the ad media path for this Android environment
         */
        public static String getAdMediaPath(Context context, String rootPath, boolean useCustom) {
            // Returns the absolute path of "virtuoso/media/admedia" under the chosen root only
            // when storage is usable and the directory already exists, otherwise the empty string;
            // nothing is created here.
            File f =  StorageUtil.getRootPath( context, rootPath, useCustom, "virtuoso/media/admedia"); //absolute path is passed in here if it is used and explicit
            if (f != null && f.exists()) return f.getAbsolutePath();
            return "";
        }

        /**
         * Unlike the media paths, creates the keystore directory "virtuoso/ks" when missing, after
         * making sure the root "virtuoso" folder is ready. Returns null when the root isn't ready,
         * the path can't be built, or creation fails. A creation failure under a custom root also
         * sends a settings error.
         */
        public static String getKeystorePath(Context context, String rootPath, boolean useCustom) {
            if (!isRootDirReady(context, rootPath, useCustom)) return null;
            File f = getExternalPath(context, rootPath, useCustom, "virtuoso/ks/");
            if (f == null) return null;
            if (!f.exists()) {
                if (!ensureDirectory( f )) {
                    // send back settings error as we know this is a custom/absolute holder
                    if (useCustom) {
                        sendSettingsError(context, rootPath);
                    }
                }
                else {
                    return f.getAbsolutePath();
                }
            }
            else {
                return f.getAbsolutePath();
            }
            return null;
        }

        /**
         * Get the media path for this Android environment
         */
        public static String getMediaPath(Context context, String rootPath, boolean useCustom) {
            // Same rules as getAdMediaPath for "virtuoso/media": an existing directory's absolute
            // path, else the empty string.
            File f =  StorageUtil.getRootPath(context, rootPath, useCustom, "virtuoso/media"); //absolute path is passed in here if it is used and explicit
            if (f != null && f.exists()) return f.getAbsolutePath();
            return "";
        }

        /**
         * Creates dir and any missing parents, recursing up to the first existing ancestor.
         * Example: for /a/b/c where only /a exists, the recursion returns true for /a, then makes
         * /a/b and then /a/b/c. Returns true when dir already exists; returns false for null, when
         * no ancestor exists, or when any mkdir fails.
         */
        public static boolean ensureDirectory( File dir ) {
            boolean done =false, parent_created = false;
            if (dir == null) return done;
            if (!dir.exists()) {
                parent_created = ensureDirectory(dir.getParentFile());
                if (parent_created) {
                    done = dir.mkdir();
                }
            }
            else {
                done = true;
            }

            if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                final Object[] args = {dir.getAbsolutePath(), done, parent_created};
                CnCLogger.Log.log(CnCLogLevel.DEBUG, "mkdir of %s resulted in created: %s && parent_created: %s", args);
            }
            return done;
        }
    }

    /**
     * Sends broadcasts as explicit intents to each matching receiver in this package, caching the
     * package-manager query per intent filter.
     */
    public final static class BroadcastHelper {
        /**
         * We cache the receivers for a broadcast so that we don't have to query the package manager on each invocation
         */
        public static final ConcurrentHashMap<Integer, Set<ComponentName>> receiverCache = new ConcurrentHashMap<Integer, Set<ComponentName>>();
        /**
         * Serialises cache misses, so only one thread queries the package manager for a given key.
         */
        public static final Object cacheLock = new Object();

        /**
         * Register the specified broadcast receiver into the application context
         * @param receiver a reference to the receiver to register into the broadcast system
         * @param filter the intent filter to use to identify this receiver during broadcasts
         */
        public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            // Uses appContext directly, so initReleaseVersion must have run before any receiver is
            // registered.
            CommonUtil.appContext.registerReceiver(receiver, filter);
        }

        /**
         * Unregister the broadcast receiver from app context
         * @param receiver a reference to the broadcast receiver to remove from the registry
         */
        public static void unregisterReceiver(BroadcastReceiver receiver) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
                // registered; ignoring it makes repeated unregisters harmless.
                CommonUtil.appContext.unregisterReceiver(receiver);
            }
            catch(IllegalArgumentException e) {
                // receiver not registered
            }
        }

        /**
         * Send a broadcast explicitly to each receiver in this package that matches the intent, plus any
         * receiver classes given.  If no receivers are found the method will not launch the broadcast.
         *
         * @param action the broadcast action to set for the intent
         * @param extras any bundled data to include with the broadcast
         * @param mimeType the mime type to include with the intent as a broadcast discriminator
         * @param context the context to use for the broadcast.  If null, it will use CommonUtil.appContext
         * @param receiverClassArgs any broadcast receiver classes you wish to send to explicitly
         */
        @SafeVarargs
        public static void sendBroadcast(String action, Bundle extras, String mimeType, Context context, Class<? extends BroadcastReceiver>... receiverClassArgs) {
            // Falls back to appContext; if both are null, nothing is sent and a warning is logged.
            if (context == null) context = appContext;
            Intent i = new Intent();
            i.setAction(action);
            if (extras != null) i.putExtras(extras);
            if (mimeType != null) i.setType(mimeType);
            if (context != null) {
                Set<ComponentName> set = null;
                // The key is computed before the AUTHORITY extra is added, and extras don't change
                // filterHashCode in any case.
                int hashCode = i.filterHashCode();
                set = receiverCache.get(hashCode);
                if (set == null) {
                    set = new HashSet<>();
                    String packageName = context.getPackageName();
                    // Second check under cacheLock: a thread that lost the race reuses the set
                    // another thread stored.
                    synchronized (cacheLock) {
                        if (receiverCache.containsKey(hashCode)) {
                            set = receiverCache.get(hashCode);
                        } else {
                            List<ResolveInfo> infoList = context.getPackageManager().queryBroadcastReceivers(i, 0);
                            if (infoList != null) {
                                for (ResolveInfo info : infoList) {
                                    // Only receivers from this app's own package are cached;
                                    // matching receivers of other apps are left out.
                                    if (info.activityInfo.applicationInfo.packageName.equals(packageName)) {
                                        set.add(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                                    }
                                }
                            }
                            // An empty set is cached too, so an action with no manifest receivers
                            // isn't queried again.
                            receiverCache.putIfAbsent(hashCode, set);
                        }
                    }
                }
                if (receiverClassArgs != null) {
                    // The cached set is copied before the explicit receiver classes are added, so
                    // the shared entry keeps only the queried receivers. A varargs call with no
                    // classes passes an empty array, which still makes a copy.
                    set = new HashSet<>(set);
                    for (int i1 = 0; i1 < receiverClassArgs.length; i1++) {
                        if (receiverClassArgs[i1] != null) {
                            set.add(new ComponentName(context, receiverClassArgs[i1]));
                        }
                    }
                }
                // An action with neither matching manifest receivers nor explicit classes is
                // dropped here.
                if (set.isEmpty()) {
                    if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                        final Object[] args = {};
                        CnCLogger.Log.log(CnCLogLevel.DEBUG, "Could not send broadcast for action: " + action + " - no receivers found", args);
                    }
                    return;
                }
                // send the intent only to the found receivers
                String clientPackage = CommonUtil.getClientPackage(context);
                if (clientPackage != null) {
                    i.putExtra("virtuoso.intent.extra.AUTHORITY", clientPackage);
                }
                // One copy of the intent per receiver, each with an explicit component, so
                // delivery doesn't depend on implicit-broadcast matching.
                for (ComponentName name : set) {
                    context.sendBroadcast(new Intent(i).setComponent(name));
                }
            } else {
                final Object[] args = {"Could not send broadcast with null context"};
                CnCLogger.Log.log(CnCLogLevel.WARN, BroadcastHelper.class.getName(), args);
            }
        }

    }
    // this is a single point from which to return the socket factory and socket factory creation should go through here
    public static SSLSocketFactory getSocketFactory() {
        // Builds the shared factory through initSocketFactory on first use.
        if (socketFactory == null) {
            initSocketFactory();
        }
        return socketFactory;
    }

    // this is a single point from which to return the trust manager for this configured socket factory
    public static X509TrustManager getTrustManager() {
        // Triggers the same initialisation as getSocketFactory because the trust manager is chosen
        // there; it stays null if initialisation failed before a manager was picked.
        if (socketFactory == null) {
            initSocketFactory();
        }
        return trustManager;
    }

    /**
     * Initialises the socket factory for all SSL connections from the TLS configuration found in the keystore
     * directory.  If this fails the default socket factory is used.
     */
    public static synchronized void initSocketFactory() {
        SocketFactory factory=null;
        try {
            SdkConfig config = getConfig();
            Context appContext = config.context;
            String packageName = config.packageName;
            KeyValueStore keyValStore = config.keyValueStore;
            String keystoreDir = null;
            try {
                // A missing or failing key-value store only logs a warning; TlsConfig then gets a
                // null keystore directory.
                keystoreDir = keyValStore.get("root_keystore_dir_path");
            } catch (Exception ignored) {
                CnCLogger.Log.log(CnCLogLevel.WARN, "Could not retrieve root security path for SSL", new Object[0]);
            }

            final TlsConfig tlsConfig = new TlsConfig(keystoreDir, packageName);
            TrustManagerFactory tmf = tlsConfig.getTrustManagerFactory();
            TrustManager[] managers = tmf.getTrustManagers();
            // trustManager takes the first X509TrustManager from the factory, and getTrustManager
            // returns it.
            if (managers.length > 0) {
                for (int i = 0; i < managers.length; i++) {
                    if (managers[i] instanceof X509TrustManager) {
                        trustManager = (X509TrustManager)managers[i];
                        break;
                    }
                }
            }
            // client keystore
            if (tlsConfig.clientCertificates.size() > 0) {
                // With client certificates, the factory comes from ClientCertSslContext and the
                // process default SSLContext is left unchanged.
                ClientCertSslContext tlsContext = new ClientCertSslContext(tlsConfig.keystoreDirPath, tlsConfig.packageName,
                        tlsConfig.getKeyManagers(false),
                        tlsConfig.clientCertificates);
                factory = tlsContext.sslContext.getSocketFactory();
            } else {
                // Without client certificates, a TLSv1.2 context is built with the configured
                // trust managers and also installed as the process default SSLContext.
                String protocol = "TLSv1.2";
                SSLContext sslContext = SSLContext.getInstance(protocol);
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key manager factory is initialised with a null key store and password, so
                // this path supplies no client key material of its own.
                keyFactory.init(null, null);

                tmf = tlsConfig.getTrustManagerFactory();
                sslContext.init(keyFactory.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                SSLContext.setDefault(sslContext);
                factory = sslContext.getSocketFactory();
                // Below API 22 (LOLLIPOP_MR1), the factory is wrapped in LegacySocketFactory.
                if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.LOLLIPOP_MR1) {
                    factory = new LegacySocketFactory((SSLSocketFactory) factory);
                }
            }
        } catch( Exception e) {
            // Any failure falls back to the platform default SSLSocketFactory, so callers get a
            // factory instead of an exception.
            final Object[] args = {e};
            CnCLogger.Log.log(CnCLogLevel.ERROR, "problem loading socket factory for common use", args);
            factory= SSLSocketFactory.getDefault();
        }
        socketFactory = (SSLSocketFactory)factory;
    }

    /**
     * Computes the HMAC-SHA256 of the data with the given key as a hex string.
     */
    public static String hmacSha256Hex(String key, String data) throws NoSuchAlgorithmException,
            UnsupportedEncodingException, InvalidKeyException {
        // Both key and data are encoded as UTF-8 before hashing.
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] keyBytes = key.getBytes("UTF-8");
        mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
        byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
        char[] digits = org.apache.commons.codec.binary.Hex.DIGITS_LOWER;
        int length = digest.length;
        char[] out = new char[length << 1];
        int pos = 0;
        // two hex characters per byte, high nibble first
        for (int idx = 0; idx < length; idx++) {
            // SHA-256 gives 32 bytes, so out holds 64 lowercase hex characters. Example: byte -85
            // (0xAB) gives (0xAB & 0xf0) >>> 4 = 10, which is 'a', then 0xB = 11, which is 'b';
            // the masks keep the sign bit out of the index.
            out[pos++] = digits[(digest[idx] & 0xf0) >>> 4];
            out[pos++] = digits[digest[idx] & 0xf];
        }
        return new String(out);
    }

    /**
     * One shared LooperThread, started when CommonUtil is first loaded; its monitor also serves as
     * the lock for the lazy singletons.
     */
    public static final LooperThread looperThread = LooperThread.InstanceHolder.instance;
    static {
        looperThread.start();
    }
    /**
     * Application context set by initReleaseVersion on its first call; many helpers read it
     * without a null check.
     */
    public static Context appContext;
    public static String dataSourceName;
    // this is the cookie state - -1 is uninitialised, 0 is persistent cookie manager is installed, 1 it is not
    public static int cookieState = -1;

    /**
     * Serialize Bundle data to JSON.
     * If bundle object is null or empty this returns null.
     * @param bundle the bundle to serialize
     * @param arrayName as {"arrayName":[{"key":"value"}]}; if not present "woop" is used
     * @return the JSON string
     */
    public static String bundleToJson(Bundle bundle, String arrayName){
        // Example: a Bundle holding a=1 and b=null with arrayName "x" gives
        // {"x":[{"a":"1"},{"b":"null"}]}. Every value is written as its toString text, so types
        // aren't kept, and a null value becomes the string "null".
        if (TextUtils.isEmpty(arrayName)){
            arrayName = "woop";
        }

        String data = null;

        if(bundle != null && !bundle.isEmpty()){
            Set<String> keys = bundle.keySet();

            StringBuilder sb = new StringBuilder();

            if(!keys.isEmpty()) {
                sb.append("{\"" + arrayName+"\":[");
            }

            boolean isFirst = true;

            // Key order follows the Bundle's keySet iteration, which need not match the order the
            // keys were put in.
            for (String key : keys) {
                if( !isFirst){
                    sb.append(",");
                }
                Object o = bundle.get(key);
                String value = o != null ? o.toString() : null;
                sb.append("{")
                    .append(JSONObject.quote(key))
                    .append(":")
                    .append(value != null ? JSONObject.quote(value) : "\"null\"")
                    .append("}");
                isFirst=false;
            }

            if (sb.length() > 0) {
                sb.append("]}");
            }

            data = sb.toString();
        }

        return data;
    }

    /**
     * Deserialize JSON data to Bundle object.
     * If data object is null or empty, or the JSON is invalid, this returns null.
     * @param data should be in {"arrayName":[{"key":"value"}]}
     * @param arrayName If data specifies valid array, use the same name,
     *                  Otherwise by default passes arrayName as "woop"
     * @return the bundle
     */
    public static Bundle parseBundleFromJson(String data, String arrayName){
        // Reverses bundleToJson: every key of every object in the named array is put back as a
        // String.
        if(TextUtils.isEmpty(data)){
            return null;
        }
        if(TextUtils.isEmpty(arrayName)){
            arrayName = "woop";
        }
        Bundle bundle = null;
        try{
            JSONObject jsonObject = new JSONObject(data);
            // getJSONArray throws JSONException when the array is missing or stored under another
            // name, which makes the method log and return null.
            JSONArray array = jsonObject.getJSONArray(arrayName);

            Bundle result = new Bundle();
            for (int i = 0; i < array.length(); i++){
                JSONObject objInner = array.getJSONObject(i);
                Iterator<String> keys  = objInner.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    String value = objInner.optString(key);
                    // Any value spelled "null" in any letter case becomes null, matching how
                    // bundleToJson writes nulls; a genuine string "null" therefore also comes back
                    // as null.
                    if(value != null && "null".equalsIgnoreCase(value)){
                        value = null;
                    }
                    // A key repeated across objects keeps the value from the last object.
                    result.putString(key, value);
                }
            }
            bundle = result;
        }catch(JSONException e){
            final Object[] args = {"Invalid JSON object for conversion", e};
            CnCLogger.Log.log(CnCLogLevel.ERROR, CommonUtil.class.getName(), args);
        }
        return bundle;
    }

    /**
     * Empty generic base type with no members; UtilityToken extends it.
     */
    public abstract static class TypeHolder<T> {}

    /**
     * Below API 22, restricts the OkHttp builder to three connection specs in order: modern TLS
     * limited to TLS 1.2, the compatible TLS spec, and cleartext. From API 22 on, the builder is
     * returned unchanged. An error while building the specs is logged and the builder is still
     * returned.
     */
    public static OkHttpClient.Builder applyTlsCompat(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                builder.connectionSpecs(specs);
            } catch (Exception e) {
                final Object[] args = {"Error while setting TLS 1.2", e};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "OkHttpTLSCompat", args);
            }
        }

        return builder;
    }

    /**
     * Singleton thread running a Looper so that runnables can be posted to its Handler.
     */
    public static class LooperThread extends Thread {

        /**
         * Holder idiom: the instance is created when InstanceHolder is first loaded, which
         * CommonUtil's looperThread field triggers.
         */
        public static class InstanceHolder {
            public static final LooperThread instance = new LooperThread();
        }

        public static void post(Runnable r) {
            LooperThread thread = InstanceHolder.instance;
            // While no handler exists, the caller starts the thread (a no-op once started) and
            // waits on ready, which run signals after creating the handler.
            if (thread.handler == null) {
                try {
                    // lock, start the thread and wait until the handler has been created
                    thread.lock.lock();
                    thread.start();
                    thread.ready.await();
                }
                catch(InterruptedException e) {
                    // An interrupt is only printed; the post below then uses whatever handler
                    // exists.
                    e.printStackTrace();
                }
                finally {
                    thread.lock.unlock();
                }
            }
            thread.handler.post(r);
        }

        /**
         * lock guards handler creation and the ready condition; the condition's guard is a
         * ReadyGuard built with this thread.
         */
        public CnCReentrantLock lock = new CnCReentrantLock();
        public CnCReentrantLock.GuardedCondition ready = lock.newGuardedCondition(new ReadyGuard(this));

        public Handler handler;
        /**
         * Makes start idempotent: CommonUtil's static block and post can both call it, and
         * Thread.start throws IllegalThreadStateException on a second call.
         */
        public final AtomicBoolean started = new AtomicBoolean(false);

        private LooperThread() {
        }

        @Override
        public void run() {
            try {
                // Looper.prepare binds a looper to this thread, so the Handler created next posts
                // to it.
                Looper.prepare();
                try {
                    lock.lock();
                    handler = new Handler();
                }
                finally {
                    // signalAll sits in the finally block, so waiters in post are woken even if
                    // creating the Handler throws.
                    ready.signalAll();

                    lock.unlock();
                }
                // loop blocks until the looper quits; a Throwable escaping from posted work ends
                // the thread and is logged.
                Looper.loop();
            } catch (Throwable t) {
                final Object[] args = {t};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Looper died", args);
            }
            if (CnCLogger.Log.isLoggable(CnCLogLevel.VERBOSE)) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.VERBOSE, "Looper finished", args);
            }
        }

        @Override
        public synchronized void start() {
            if (started.compareAndSet(false, true))
                super.start();
        }
    }

    /**
     * Meta-data key under which the manifest names the license manager class; ManifestConfig reads
     * it.
     */
    public static String defaultLicenseManagerClass = "com.briridor.virtuososdk.license.manager.impl";

    /**
     * Client package cache for getClientPackage; the empty string means not yet looked up.
     */
    public static final AtomicReference<String> clientPackageCache = new AtomicReference<>("");

    public static final AtomicReference<String> licenseManagerClassName = new AtomicReference<>("");
    public static final AtomicReference<Class<? extends ILicenseManager>> licenseManagerClass = new AtomicReference<>(null);
    public static final AtomicBoolean licenseLookupDone = new AtomicBoolean(false);
    /**
     * Meta-data key under which the manifest names the background processing manager class.
     */
    public static String backgroundManagerClassName = "com.briridor.virtuososdk.background.manager.impl";
    /**
     * Cached class name, loaded class and one-time lookup flag used by
     * getBackgroundProcessingManager.
     */
    public static final AtomicReference<String> backgroundManagerClassCache = new AtomicReference<>("");
    public static final AtomicReference<Class<? extends IBackgroundProcessingManager>> backgroundManagerClass = new AtomicReference<>(null);
    public static final AtomicBoolean backgroundLookupFailed = new AtomicBoolean(false);
    /**
     * Lazily created by getDiComponent, getConfig and getManifestConfig under the looperThread
     * monitor; read them through those methods.
     */
    public static DiComponent diComponent = null;
    public static SdkConfig sdkConfig = null;
    public static ManifestConfig manifestConfig = null;
    /**
     * Cache for findServiceStarterClass; it stays null until a starter receiver is found.
     */
    public static final AtomicReference<Class<? extends VirtuosoServiceStarter>> serviceStarterClass = new AtomicReference<>(null);
    /**
     * Store installed by initCookies; null means no persistent store has been set up yet.
     */
    public static PersistentCookieStore cookieManager = null;
    /**
     * Filled by initSocketFactory; getSocketFactory and getTrustManager build them on first use.
     */
    public static SSLSocketFactory socketFactory = null;
    public static X509TrustManager trustManager = null;

    /**
     * Result of a license validation.
     */
    public static final class ValidationResult {
        /**
         * setResultCode writes both this field and status.code and returns this, so a check can
         * set the code and return the result in one step.
         */
        public int resultCode = -1;
        public final LicenseStatus status = new LicenseStatus();

        public ValidationResult() {
            status.code = resultCode;
        }

        public ValidationResult setResultCode(int code) {
            resultCode = code;
            status.code = code;
            return this;
        }
    }

    /**
     * Validation mechanism for host device licenses.  Validates the encoded license details against their signature,
     * checks the allowed SDK version and the expiry of the license.
     */
    public static final class LicenseValidator {
        /**
         * Salt mixed into the hash that getIdsValue checks.
         */
        private static final String MD5_SALT = "SALT_PLACEHOLDER";
        /**
         * Taken from SdkConfig and the SystemTimeTracker singleton when the validator is built.
         */
        public final LicenseStore secureStorage;
        public final KeyValueStore keyValueStore;
        public final SystemTimeTracker timeKeeper;

        public ValidationResult validateLicense() {
            // Runs the checks in a fixed order and returns the first failing code. The codes are 4
            // for a missing payload or signature, 3 for a missing salt or key, 1 for a signature
            // mismatch, 2 for an error while signing, 5 for unparsable JSON and 6 for an SDK
            // version check failure. After those come 10 for an invalid clock, 7 for past
            // expire_date, 9 for an unreadable ids value, 8 for past expire_days, and 0 when all
            // checks pass.
            ValidationResult result = new ValidationResult();

            // The signature is the HMAC-SHA256 of the base64 encoded payload with the salt appended

            String payload = secureStorage.getLicensePayload();
            String signature = secureStorage.getLicenseSignature();

            if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(signature)) {
                result.setResultCode(4);
                return result;
            }

            // get the salt and signing key referenced in this payload
            String salt = secureStorage.getSalt();
            String key = secureStorage.getSigningKey();
            if (salt == null || key == null) {
                result.setResultCode(3);
                return result;
            }

            // The message is payload plus salt, Base64-encoded without line wraps before the HMAC.
            // hmacSha256Hex yields lowercase hex and equals is case-sensitive, so the stored
            // signature has to be lowercase to match.
            String message = payload + salt;
            try {
                String encodedResult = CommonUtil.hmacSha256Hex(
                        key, //signing key
                        Base64.encodeToString(message.getBytes(), Base64.NO_WRAP) //message to encode
                );
                if (!encodedResult.equals(signature)) {
                    result.setResultCode(1);
                    return result;
                }
            }
            catch(Exception e) {
                // Any exception from hashing, such as an unavailable algorithm or a rejected key,
                // ends validation with 2.
                final Object[] args2 = {};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Caught " + e.getClass().getSimpleName() + " during license validation", args2);
                result.setResultCode(2);
                return result;
            }

            // we have a compatible payload.
            // base64 decode it and extract the information we need
            String payloadStr = null;
            // Only the payload, without the salt, is decoded for its fields; max_sdk, expire_date
            // and expire_days must all be present, or getString or getLong throws and the result
            // is 5.
            payloadStr = new String(Base64.decode(payload, Base64.NO_WRAP));
            try {
                JSONObject payloadJSON = new JSONObject(payloadStr);
                String maxSdk = payloadJSON.getString("max_sdk");
                long expireDate = payloadJSON.getLong("expire_date");
                long expireDays = payloadJSON.getLong("expire_days");

                // check the SDK validity
                if (maxSdk.equals("0.0") == false) {
                    // Only major and minor parts are compared, as strings with String.compareTo.
                    // Example: release "4.2.1" against max_sdk "4.1": majors "4" and "4" are
                    // equal, minor "1" sorts before "2", so the result is 6.
                    String currVersion[] = ReleaseInfo.version.split("\\.");
                    String allowedVersion[] = maxSdk.split("\\.");
                    int i;
                    // check major
                    i = 0;
                    // The two blocks below only log; the decision is made by the combined
                    // condition after them.
                    if( allowedVersion.length > i && currVersion.length > i ) {
                        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "Has Major. allowed: " + allowedVersion[i] + " current " + currVersion[i], args);
                        }
                        if (allowedVersion[i].compareTo(currVersion[i]) < 0) {
                            if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                                final Object[] args = {};
                                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Allowed Major is Less", args);
                            }
                        } else if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "Allowed Major OK", args);
                        }
                    }
                    // check minor
                    i = 1;
                    if( allowedVersion.length > i && currVersion.length > i ) {
                        if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "Has Minor. allowed: " + allowedVersion[i] + " current " + currVersion[i], args);
                        }
                        if (allowedVersion[i].compareTo(currVersion[i]) < 0) {
                            if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                                final Object[] args = {};
                                CnCLogger.Log.log(CnCLogLevel.DEBUG, "Allowed Minor is Less", args);
                            }
                        } else if (CnCLogger.Log.isLoggable(CnCLogLevel.DEBUG)) {
                            final Object[] args = {};
                            CnCLogger.Log.log(CnCLogLevel.DEBUG, "Allowed Minor OK", args);
                        }
                    }

                    // Fails when the allowed major or the allowed minor compares below the current
                    // one; a version string lacking a part skips that comparison.
                    if ((allowedVersion.length > 0 && currVersion.length > 0 && allowedVersion[0].compareTo(currVersion[0]) < 0) ||
                            (allowedVersion.length > 1 && currVersion.length > 1 && allowedVersion[1].compareTo(currVersion[1]) < 0) ) {
                        final Object[] args3 = {};
                        CnCLogger.Log.log(CnCLogLevel.ERROR, "License sdk version failed " + maxSdk + " < " + ReleaseInfo.version, args3);
                        result.setResultCode(6);
                        return result;
                    }
                }

                // check if the system time is valid
                timeKeeper.refresh();
                // isTimeValid is read right after a refresh, so the decision uses the tracker's
                // current state.
                if (!timeKeeper.isTimeValid()) {
                    result.setResultCode(10);
                    return result;
                }

                timeKeeper.refresh();
                // currTime comes from the tracker rather than the system clock; an expire_date of
                // 0 or below means no fixed expiry date.
                long currTime = timeKeeper.getCurrentTime();
                if (expireDate > 0 && currTime > expireDate) {
                    result.setResultCode(7);
                    return result;
                }

                if (expireDays > 0) {
                    // expire_days becomes seconds: 30 days gives 30 * 86400 = 2592000. The check
                    // fails with 8 when currTime > ids + expireSeconds, which treats currTime and
                    // the ids value as seconds.
                    long expireSeconds = expireDays * 24 * 60 * 60;
                    long idsValue = getIdsValue();
                    // A negative value means the ids entry is missing, malformed, fails its hash
                    // check or isn't numeric, and gives 9.
                    if (idsValue < 0) {
                        result.setResultCode(9);
                        return result;
                    }
                    if (currTime - expireSeconds > idsValue) {
                        result.setResultCode(8);
                        return result;
                    }
                }
            }
            catch(JSONException ex) {
                result.setResultCode(5);
                return result;
            }
            result.setResultCode(0);
            return result;
        }

        /**
         * Returns the number stored under "ids" only when it carries a matching hash, else -1. The
         * entry has to be exactly "<value>:<hash>"; any other count of colon-separated parts is
         * rejected.
         */
        public final long getIdsValue() {
            String idsValue = keyValueStore.get("ids");
            // the stored value is <value>:<hash of salted value>
            if (TextUtils.isEmpty(idsValue)) return -1;

            String splitResult[] = idsValue.split(":");
            if( splitResult.length != 2 ) return -1;

            // The hash input puts the value on both sides of the salt. The digest is SHA-256
            // rendered by BigInteger as lowercase hex without leading zeros, so the stored hash
            // has to use the same form to compare equal.
            String valueToHash = splitResult[0] + MD5_SALT + splitResult[0];
            String md5Str = "0";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                md5Str = new BigInteger(1, digest.digest(valueToHash.getBytes())).toString(16);
            } catch (NoSuchAlgorithmException e) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Caught NoSuchAlgorithmException during ids validation", args);
            }

            if ( !splitResult[1].equals( md5Str ) ) {
                return -1;
            }
            long iValue = -1;
            try {
                // A hash match with a non-numeric value still returns -1, after logging.
                iValue = Long.parseLong( splitResult[0]);
            } catch (NumberFormatException ex) {
                final Object[] args = {};
                CnCLogger.Log.log(CnCLogLevel.ERROR, "Caught NumberFormatException whilst retrieving ids", args);
            }
            return iValue;
        }

        /**
         * Pulls both stores from the shared SdkConfig, so its fields need to be filled before a
         * validator is created; the time tracker is refreshed here and again inside
         * validateLicense.
         */
        public LicenseValidator() {
            // init the parts we need
            SdkConfig config = getConfig();
            secureStorage = config.secureStorage;
            keyValueStore = config.keyValueStore;
            SystemTimeTracker tracker = SystemTimeTracker.getInstance();
            tracker.refresh();
            timeKeeper = tracker;
        }
    }

    /**
     * java.util.logging levels that also carry an Android Log priority, so one level value can
     * drive both logging systems.
     */
    public static final class CnCLogLevel extends Level {

        /**
         * Each level reuses a standard Level's number: VERBOSE is FINEST 300, DEBUG is CONFIG 700,
         * INFO is 800, WARN is WARNING 900, ERROR is SEVERE 1000 and ASSERT is 1100. ALWAYS sits
         * one below OFF (Integer.MAX_VALUE), and both have Android priority 0.
         */
        public static final CnCLogLevel VERBOSE = new CnCLogLevel("VERBOSE", Level.FINEST.intValue(), Log.VERBOSE);
        public static final CnCLogLevel DEBUG = new CnCLogLevel("DEBUG", Level.CONFIG.intValue(), Log.DEBUG);
        public static final CnCLogLevel INFO = new CnCLogLevel("INFO", Level.INFO.intValue(), Log.INFO);
        public static final CnCLogLevel WARN = new CnCLogLevel("WARN", Level.WARNING.intValue(), Log.WARN);
        public static final CnCLogLevel ERROR = new CnCLogLevel("ERROR", Level.SEVERE.intValue(), Log.ERROR);
        public static final CnCLogLevel ASSERT = new CnCLogLevel("ASSERT", Level.SEVERE.intValue() + 100, Log.ASSERT);
        public static final CnCLogLevel ALWAYS = new CnCLogLevel("ALWAYS", 2147483646, 0);
        public static final CnCLogLevel OFF = new CnCLogLevel("OFF", Level.OFF.intValue(), 0);

        /**
         * Being transient, the Android priority is not written when a level is serialised.
         */
        public transient int androidPriority = 0;

        public CnCLogLevel(String name, int intLevel, int androidLevel) {
            super(name, intLevel);
            androidPriority = androidLevel;
        }

        public static final int toAndroidPriority(Level level){
            // Maps any Level, standard or not, through fromIntValue; for example, Level.FINE (500)
            // falls in the DEBUG band and gives Log.DEBUG.
            CnCLogLevel virtuosoLevel = fromIntValue(level.intValue());
            return virtuosoLevel.androidPriority;
        }

        public static final CnCLogLevel fromIntValue(int iValue){
            // Bands are inclusive upper bounds checked from the lowest: up to 300 is VERBOSE, 700
            // DEBUG, 800 INFO, 900 WARN, 1000 ERROR and 1100 ASSERT. Above that, exactly
            // Integer.MAX_VALUE is OFF and everything else is ALWAYS; for example, 1200 gives
            // ALWAYS.
            if(iValue <= VERBOSE.intValue()){
                return VERBOSE;
            }else if(iValue <= DEBUG.intValue()){
                return DEBUG;
            }else if (iValue <= INFO.intValue()){
                return INFO;
            }else if (iValue <= WARN.intValue()){
                return WARN;
            }else if (iValue <= ERROR.intValue()){
                return ERROR;
            }else if(iValue <= ASSERT.intValue()){
                return ASSERT;
            }else if(iValue == OFF.intValue()){
                return OFF;
            }else{
                return ALWAYS;
            }
        }

    }

    /**
     * Stores the double's raw IEEE 754 bits in an AtomicLong and retries compare-and-set until no
     * other thread has changed the value in between.
     */
    public static class AtomicDouble extends Number implements Serializable {
        public static final long serialVersionUID = 3237917533316037535L;
        public AtomicDouble(double value) {
            long valueAsLong = Double.doubleToRawLongBits(value);
            this.value = new AtomicLong(valueAsLong);
        }
        public AtomicLong value;
        public final double addAndGet(double offset) {
            for (; ; ) {
                double currentValue = get();
                // Example: a current value of 1.5 with offset 2.25 stores the bits of 3.75 and
                // returns 3.75.
                double newValue = currentValue + offset;
                // retry if the value was changed concurrently
                if (value.compareAndSet(Double.doubleToRawLongBits(currentValue), Double.doubleToRawLongBits(newValue))) {
                    return newValue;
                }
            }
        }

        public final double get() {
            return Double.longBitsToDouble(value.get());
        }

        public final void set(double newValue) {
            long valueAsLong = Double.doubleToRawLongBits(newValue);
            value.set(valueAsLong);
        }

        public final double getAndSet(double newValue) {
            for (; ; ) {
                double currentValue = get();
                // Returns the value that was replaced; set, by contrast, overwrites without
                // reading the old value.
                if (value.compareAndSet(Double.doubleToRawLongBits(currentValue), Double.doubleToRawLongBits(newValue))) {
                    return currentValue;
                }
            }
        }

        @Override
        public double doubleValue() {
            return get();
        }

        @Override
        public float floatValue() {
            return (float)get();
        }

        @Override
        public int intValue() {
            // Narrowing casts truncate toward zero, so 3.75 gives 3 and -3.75 gives -3.
            return (int)get();
        }

        @Override
        public long longValue() {
            return (long)get();
        }

        @Override
        public String toString()
        {
            return Double.toString(get());
        }
    }
}
