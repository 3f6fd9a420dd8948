package com.alroto.android.starzcommon.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.alroto.android.starzcommon.util.ui.WidgetCardView;

import app.account.CatalogContent;
import app.dialog.WidgetSpec;
import app.ui.Callbacks;

/**
 * Sharing a content item with another app: the apps offered in the share dialog and the send
 * itself.
 */
public class ShareUtil {

    /**
     * One app the share dialog offers. An installed app takes its label from the package manager;
     * a fallback entry (an app that is not installed) has no label and gets a bundled icon from
     * the view. The icon is resolved lazily by the view and cached here.
     */
    public static class ShareApp extends WidgetSpec {
        public final String packageName;
        public final String appName;
        public final boolean fallback;
        public final Class<? extends WidgetCardView> viewClass;
        public final Object tag;
        public Drawable icon;

        public ShareApp(String packageName, PackageManager packageManager, Class<? extends WidgetCardView> viewClass, Object tag)
                throws PackageManager.NameNotFoundException {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            CharSequence label = packageManager.getApplicationLabel(info);
            this.packageName = packageName;
            this.appName = label == null ? null : label.toString();
            this.fallback = false;
            this.viewClass = viewClass;
            this.tag = tag;
        }

        public ShareApp(String packageName, Class<? extends WidgetCardView> viewClass, Object tag) {
            this.packageName = packageName;
            this.appName = null;
            this.fallback = true;
            this.viewClass = viewClass;
            this.tag = tag;
        }

        @Override
        public Class<? extends WidgetCardView> getViewClass() {
            return viewClass;
        }

        @Override
        public String toString() {
            return "ShareApp{" + packageName + "," + appName + ",fallback?" + fallback + "}";
        }
    }

    /**
     * Sends the content's name as plain text to the chosen app. An app that cannot take it (for
     * example a fallback entry for an app that is not installed) gets the system chooser instead.
     */
    public static void share(CatalogContent content, ShareApp target, Activity activity, Callbacks.Callback callback) {
        if (content == null || target == null || activity == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getName());
        send.putExtra(Intent.EXTRA_TEXT, content.getName());
        Intent targeted = new Intent(send).setPackage(target.packageName);
        if (targeted.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(targeted);
        } else {
            activity.startActivity(Intent.createChooser(send, content.getName()));
        }
    }
}
