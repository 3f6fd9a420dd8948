/*
 * Starts the download service explicitly by component inside the client app, choosing between a
 * foreground start and a plain start from the API level, the app's background state, whether a
 * foreground notification exists and a force flag. Boot handling sends a boot-completed intent
 * through the same path without force. A SecurityException from the start is logged and reported
 * through a StartFailureTask posted one second later. A separate check compares the intent's
 * authority extra with the client package.
 */
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import internal.client.app.service.notification.ForegroundNotificationProvider;
import internal.sdk.engine.starter.BaseServiceStarter;
import internal.sdk.engine.starter.StartFailureTask;

public abstract class VirtuosoServiceStarter extends BaseServiceStarter {

    public final void handleBoot(Context context) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, ">>> getServiceBootIntent");
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_BOOT_COMPLETED);
        // force is false here, so on O or later a backgrounded app with no notification does not
        // start the service at boot.
        startServiceIntent(context, intent, false);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "handleBoot: complete");
        }
    }


    /**
     * Start the VirtuosoService after adding the foreground notification and the
     * notification provider class as extras.
     */
    public final void startServiceIntent(Context context, Intent serviceIntent, boolean force) {
        // Fetched first because its presence decides both whether to start and which start call is
        // used.
        Notification foregroundNotice = getForegroundNotification(context, null);

        // The class name extra is added only when the provider implements the interface and has a
        // canonical name; otherwise a warning is logged and the intent goes out without it.
        if (IForegroundNotificationProvider.class.isAssignableFrom(ForegroundNotificationProvider.class)) {
            String noticeClass = ForegroundNotificationProvider.class.getCanonicalName();
            if (noticeClass != null) {
                serviceIntent.putExtra("com.briridor.virtuoso.ForegroundNotificationClass", noticeClass);
            } else {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Class provided as notification provider does not provide a java canonical name");
            }
        } else {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Class provided as notification provider does not implement IForegroundNotificationProvider");
        }

        // Any one condition is enough. For example, on O or later with the app in the background
        // and no notification, only force makes this true.
        boolean startService =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                        || !CommonUtil.isAppInBackground(context)
                        || foregroundNotice != null
                        || force);
        if (startService) {
            try {
                ComponentName name = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
                // An explicit component targets the service class inside the app's own package,
                // whatever the intent's action.
                serviceIntent.setComponent(name);
                // A SecurityException from starting the service is caught below so the client app does not crash.
                serviceIntent.putExtra("com.briridor.virtuoso.ForegroundNotice", foregroundNotice);
                // On O and later, a null notification means the service is started only while the
                // app is in the foreground.
                if (foregroundNotice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Start foreground service");
                    }
                    context.startForegroundService(serviceIntent);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !CommonUtil.isAppInBackground(context)){
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Start legacy service");
                    }
                    context.startService(serviceIntent);
                }
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "ComponentName:PackageName= %s , ComponentName:toString= %s ", name.getPackageName(), name.toString());
                }
            } catch (SecurityException se) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Download service could not be started due to security exception. Downloads will not progress", se);
                String excMsg = se.getLocalizedMessage();
                try {
                    // The handler field is created on the main looper the first time it is needed
                    // and reused afterwards.
                    if(mainHandler == null) {
                        mainHandler = new Handler(Looper.getMainLooper());
                    }
                    // The failure report runs one second later on the main thread; any error while
                    // posting it is discarded.
                    mainHandler.postDelayed(new StartFailureTask(context, excMsg), 1000L);
                } catch (Exception ignored) {}
            }
        }

    }

    /**
     * Checks that the authority extra of the intent matches the client package.
     *
     * @param intent the Intent starting the downloader
     */
    public final boolean checkAuthority(Context context, Intent intent) {
        // Returns true when the authority extra equals the client package, or when there is no
        // client package at all.
        String pkg = CommonUtil.getClientPackage(context);
        String authority = intent.getStringExtra("virtuoso.intent.extra.AUTHORITY");
        boolean ok = false;
        // With both present, content must match exactly; for example, package "a.b" and authority
        // "a.b" give true.
        if (pkg != null && authority != null) {
            ok = pkg.contentEquals(authority);
        } else {
            // With the package non-null and the authority missing, the result is false; with the
            // package null, it is true whatever the authority holds.
            ok = (pkg == null);
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.VERBOSE, "ServiceStarter(): authorities ok: " + ok);
        return ok;
    }
    
}
