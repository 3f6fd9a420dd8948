/*
 * Builds a list of apps that can share plain text and hands the chosen one back to the host's
 * ShareCallback. show sends the share-start analytics and screen events, creates the dialog titled
 * with the item, stores the item under the "SocialShareDialog" argument key and displays it.
 * onCreateView reads that item back and queries the package manager for SEND text/plain handlers.
 * It filters and de-duplicates them by app name, adds fallback entries for the two social packages
 * when they were not found, and feeds the list to a RowAdapter of ShareView rows. Tapping a row
 * reports completion, calls shareItem on the listener and dismisses; taps on the window, root or
 * close view only dismiss.
 */
package com.alroto.handheld.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.CatalogContent;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.dialog.BaseMessageDialog;
import app.dialog.RowAdapter;
import app.dialog.WidgetSpec;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.ShareUtil;
import com.alroto.android.starzcommon.util.ui.WidgetCardView;
import com.alroto.handheld.reporting.EventStream;

import java.util.ArrayList;


public class SocialShareDialog extends BaseMessageDialog<SocialShareDialog, SocialShareDialog.ShareCallback>
{
    public static final int NO_ARG = 0;

    /**
     * Four tracking calls run first, then the dialog is built and shown; contentItem must be
     * non-null because its title is read directly.
     */
    public static void show(Fragment fragment, CatalogContent contentItem) {
        EventStream.getInstance().sendStartedShareEvent(contentItem);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.share_screen);
        FirebaseTracker.getInstance().sendCustomTagNameEvent(contentItem, "_Share");
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.share_screen, false, contentItem);
        SocialShareDialog socialShareDialog = BaseMessageDialog.createDialog(SocialShareDialog.class, ShareCallback.class, contentItem.title, null, R.style.TOAST_DIALOG);
        // The item goes into the arguments bundle so onCreateView can read it back under the same
        // key, also after the fragment is recreated.
        socialShareDialog.getArguments().putParcelable("SocialShareDialog", contentItem);
        BaseMessageDialog.show(socialShareDialog, "SocialShareDialog", fragment, null);
    }

    public CatalogContent content;
    // Set once the user picks an app to share with.
    public boolean selectionMade;
    public RowAdapter adapter;
    /**
     * Handles both the three dismiss views and the share rows.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.dialog_window || view.getId() == R.id.dialog_root || view.getId() == R.id.dialog_close)
                dismiss();
            else if (view instanceof ShareView) {
                ShareUtil.ShareApp item = ((ShareView) view).model;
                if (item != null) {
                    if (listener != null) {
                        EventStream.getInstance().sendCompletedShareEvent(content, item.appName);
                        FirebaseTracker.getInstance().sendShareEvent(content.getName(), item.appName);
                        listener.shareItem(item, content);
                    }
                }
                selectionMade = true;
                dismiss();
            }
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.share_dialog, null, false);
    }

    @Override
    public int getBackgroundRes() {
        return R.color.color01_80;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // content must be read here before any row is tapped, because the click handler passes it
        // on to the listener.
        content = getArguments().getParcelable("SocialShareDialog");
        rootView.findViewById(R.id.dialog_window).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.dialog_root).setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.dialog_close).setOnClickListener(itemClickListener);
        RecyclerView rowHolder = (RecyclerView) rootView.findViewById(R.id.list);
        // The adapter builds the rows as ShareView instances and routes their clicks to
        // itemClickListener.
        adapter = new RowAdapter(getActivity(), null, itemClickListener, null, ShareView.class);
        rowHolder.setAdapter(adapter);
        rowHolder.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Launchable apps that accept plain text; Facebook and Twitter are always offered
        Context context = getActivity();
        ArrayList<WidgetSpec> shareApps = new ArrayList<>();
        ArrayList<String> appNames = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // The text extra only shapes the intent for the activity query; this intent is used for
        // nothing else.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", "dummy");
        intent.setType("text/plain");
        boolean hasFacebook = false;
        boolean hasTwitter = false;
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            boolean installed;
            try {
                // A failed lookup of any kind marks the package as not installed, and the package
                // is skipped.
                packageManager.getPackageInfo(packageName, 1);
                installed = true;
            } catch (Exception e) {
                installed = false;
            }
            // Apps without a launch intent are left out as well, so only launchable apps remain.
            if (!installed || packageManager.getLaunchIntentForPackage(packageName) == null) {
                continue;
            }
            try {
                ShareUtil.ShareApp app = new ShareUtil.ShareApp(packageName, context.getPackageManager(), ShareView.class, null);
                // Excludes packages containing "com.lge.smarttext", packages starting with
                // "com.android" and apps with an empty label.
                if (!packageName.contains("com.lge.smarttext") && !packageName.startsWith("com.android") && !TextUtils.isEmpty(app.appName)) {
                    // De-duplicates by app name, so two activities of one app, or two apps with
                    // the same label, give a single row, and the first one found wins.
                    if (!appNames.contains(app.appName)) {
                        appNames.add(app.appName);
                        shareApps.add(app);
                    }
                    // These flags are set for any matching package that passed the filter, even
                    // one dropped as a duplicate name.
                    if (packageName.contains("com.facebook.katana")) {
                        hasFacebook = true;
                    }
                    if (packageName.contains("com.twitter.android")) {
                        hasTwitter = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // app details unavailable, skip it
            }
        }
        // Fallback entries carry only a package name; ShareView.update gives them bundled icons
        // when their fallback flag is set.
        if (!hasFacebook) {
            shareApps.add(new ShareUtil.ShareApp("com.facebook.katana", ShareView.class, null));
        }
        if (!hasTwitter) {
            shareApps.add(new ShareUtil.ShareApp("com.twitter.android", ShareView.class, null));
        }
        adapter.setItems(shareApps, null);
        return rootView;
    }


    /**
     * Row view for one share app: shows its icon and label and keeps the model for the click
     * handler.
     */
    public static class ShareView extends WidgetCardView
    {

        private ShareUtil.ShareApp model;

        private TextView vTxt;
        private ImageView imgIcon;

        public ShareView(Context context) {
            super(context);
        }

        public ShareView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ShareView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public WidgetCardView init() {
            FrameLayout.inflate(getContext(), R.layout.social_share_item, this);
            setClipChildren(false);
            setClipToPadding(false);

            imgIcon = ((ImageView) findViewById(com.appsflyer.R.id.image));
            vTxt = ((TextView) findViewById(R.id.txt));
            return this;
        }

        @Override
        public void update(WidgetSpec model) {
            // The cast assumes the adapter supplies only ShareApp models.
            this.model = (ShareUtil.ShareApp) model;

            Context context = getContext();
            // The icon is resolved once and cached on the model, so later binds of the same entry
            // skip the lookup.
            if (this.model.icon == null) {
                try {
                    // Fallback entries use bundled drawables for the two known packages; other
                    // entries use the installed app's icon, and a package that can't be found
                    // leaves the icon null.
                    if (this.model.fallback) {
                        if (this.model.packageName.equalsIgnoreCase("com.facebook.katana")) {
                            this.model.icon = context.getResources().getDrawable(R.drawable.facebook_icon2, null);
                        }
                        if (this.model.packageName.equalsIgnoreCase("com.twitter.android")) {
                            this.model.icon = context.getResources().getDrawable(R.drawable.twitter_icon, null);
                        }
                    } else {
                        PackageManager packageManager = context.getPackageManager();
                        this.model.icon = packageManager.getApplicationInfo(this.model.packageName, 0).loadIcon(packageManager);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // icon stays empty
                }
            }
            imgIcon.setImageDrawable(this.model.icon);
            vTxt.setText(this.model.appName);
        }

        @Override
        public WidgetSpec getModel() {
            return model;
        }

        /**
         * Selection, refresh and unselection change nothing on a share row.
         */
        @Override
        public void select(boolean withAnimation) {

        }

        @Override
        public void refresh() {

        }

        @Override
        public void unselect(boolean withAnimation) {

        }
    }


    /**
     * Host contract: shareItem receives the chosen app and the item and is called just before the
     * dialog dismisses.
     */
    public interface ShareCallback extends BaseMessageDialog.DismissListener<SocialShareDialog> {
        public void shareItem(ShareUtil.ShareApp model, CatalogContent contentItem2);
    }
}
