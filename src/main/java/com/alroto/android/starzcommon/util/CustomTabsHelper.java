/*
 * The browser is chosen through PackageManager: the apps that can view a web URL are listed, only
 * those exporting a Custom Tabs connection service are kept, and the system default is preferred
 * among them. prepare, isSupported and getBrowserPackageName all delegate to findPackageName and
 * share the two static fields it caches.
 */
package com.alroto.android.starzcommon.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser that serves Custom Tabs: the default browser when it supports them, otherwise
 * the first installed one that does. The answer is cached after the first look-up.
 */
public final class CustomTabsHelper {
    /**
     * Used only to ask which apps handle web links; it is never opened.
     */
    private static final String PROBE_URL = "http://www.example.com";

    private static String packageNameToUse;
    /**
     * A separate flag because null is a valid cached answer (no supporting browser), which a null
     * check on packageNameToUse could not tell apart from "not looked up yet".
     */
    private static boolean resolved;

    /**
     * Service the Custom Tab is told to keep bound, so this app stays alive while the tab is in
     * front.
     */
    public static class KeepAliveService extends Service {
        private static final Binder BINDER = new Binder();

        @Override
        public IBinder onBind(Intent intent) {
            return BINDER;
        }
    }

    /**
     * Warms the cache ahead of use; the result is discarded.
     */
    public static void prepare(Context context) {
        findPackageName(context);
    }

    public static boolean isSupported(Context context) {
        return findPackageName(context) != null;
    }

    public static String getBrowserPackageName(Context context) {
        return findPackageName(context);
    }

    /**
     * Synchronized so concurrent first calls do one query; after that, browsers installed or a
     * default changed later are not seen while the process lives.
     */
    public static synchronized String findPackageName(Context context) {
        if (resolved)
            return packageNameToUse;

        final PackageManager pm = context.getPackageManager();
        final Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PROBE_URL));
        final ResolveInfo defaultViewHandler = pm.resolveActivity(activityIntent, 0);
        final String defaultPackage = defaultViewHandler == null || defaultViewHandler.activityInfo == null
                ? null : defaultViewHandler.activityInfo.packageName;

        final List<String> supporting = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(activityIntent, 0)) {
            final Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // A browser counts only if its own package resolves the Custom Tabs connection service
            // intent.
            if (pm.resolveService(serviceIntent, 0) != null)
                supporting.add(info.activityInfo.packageName);
        }

        // With supporting [A, B]: default B gives B; a default outside the list, or none, gives A;
        // an empty list gives null.
        if (supporting.isEmpty())
            packageNameToUse = null;
        else if (!TextUtils.isEmpty(defaultPackage) && supporting.contains(defaultPackage))
            packageNameToUse = defaultPackage;
        else
            packageNameToUse = supporting.get(0);
        resolved = true;
        return packageNameToUse;
    }
}
