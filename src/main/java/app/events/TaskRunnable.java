package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.account.ContentItem2;
import app.account.DownloadItem;
import app.dialog.BaseViewModel;
import app.download.DownloadManager2;
import app.tasks.ActionRunnable;
import app.ui.DownloadsFragment;
import app.ui.SettingsFragment;
import app.update.PausableExecutor;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Objects;

import app.events.o_2;

/**
 * Runs one of several unrelated actions chosen by kind. Fields primary and secondary are cast to
 * different types per branch, so pairing the wrong objects with a kind throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * The first argument becomes primary, the second secondary and the third selects the branch,
     * whatever the parameter names say.
     */
    public TaskRunnable(Object runnable, Object application, int executor) {
        this.kind = executor;
        this.primary = runnable;
        this.secondary = application;
    }

    @Override
    public final void run() {
        int index;
        switch (this.kind) {
            case 0:
                Context callback = (Context)this.primary;
                o_2 graphUtil = (o_2)this.secondary;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$context");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(graphUtil, "$logger");
                Bundle filter = new Bundle();
                // One bit per SDK kit found on the classpath
                int bitmask = 0;
                String[] classNames = new String[] {
                        "com.facebook.core.Core",
                        "com.facebook.login.Login",
                        "com.facebook.share.Share",
                        "com.facebook.places.Places",
                        "com.facebook.messenger.Messenger",
                        "com.facebook.applinks.AppLinks",
                        "com.facebook.marketing.Marketing",
                        "com.facebook.gamingservices.GamingServices",
                        "com.facebook.all.All",
                        "com.android.billingclient.api.BillingClient",
                        "com.android.vending.billing.IInAppBillingService"
                };
                // Must stay index-aligned with classNames: entry i of both arrays maps to bit i of
                // the mask.
                String[] paramKeys = new String[] {
                        "core_lib_included",
                        "login_lib_included",
                        "share_lib_included",
                        "places_lib_included",
                        "messenger_lib_included",
                        "applinks_lib_included",
                        "marketing_lib_included",
                        "gamingservices_lib_included",
                        "all_lib_included",
                        "billing_client_lib_included",
                        "billing_service_lib_included"
                };
                index = 0;
                // Runs for index 0 to 10, one pass per array entry. Adding a class means raising
                // this bound too. With only the first two kits present the mask is 0b11 = 3.
                do {
                    String str = classNames[index];
                    String str2 = paramKeys[index];
                    int fact = 1;
                    try {
                        // Only ClassNotFoundException is swallowed, so an absent kit just leaves
                        // its bit clear and its key out of the bundle.
                        Class.forName(str);
                        filter.putInt(str2, 1);
                        bitmask |= fact << index;
                    } catch (ClassNotFoundException unused) {
                    }
                    index += 1;
                } while (index <= 10);
                SharedPreferences sharedPreferences = callback.getSharedPreferences("com.facebook.sdk.appEventPreferences", 0);
                int kitsBitmask = sharedPreferences.getInt("kitsBitmask", 0);
                // Logs only when the set of kits differs from the stored value. The stored default
                // is 0, so a first run that finds no kits logs nothing.
                if (kitsBitmask != bitmask) {
                    // apply() writes asynchronously; the event is logged without waiting for the
                    // write.
                    sharedPreferences.edit().putInt("kitsBitmask", bitmask).apply();
                    graphUtil.h("fb_sdk_initialize", null, filter);
                }
                return;
            case 1:
                AudioRendererEventListener.EventDispatcher.d((AudioRendererEventListener.EventDispatcher)this.primary,
                        (Exception)this.secondary);
                return;
            case 2:
                VideoRendererEventListener.EventDispatcher.h((VideoRendererEventListener.EventDispatcher)this.primary,
                        (VideoSize)this.secondary);
                return;
            case 3:
                q9.o_2 callContext = (q9.o_2)this.primary;
                oa.b_2 repository = (oa.b_2)this.secondary;
                // Under this lock, repositories are queued in a until b exists. After that each
                // one is resolved with get() and added to b straight away.
                synchronized (callContext) {
                    if (callContext.b == null) {
                        callContext.a.add(repository);
                    } else {
                        callContext.b.add(repository.get());
                    }
                    return;
                }
            case 4:
                ya.t_2 until = (ya.t_2)this.secondary;
                Context context = (Context)this.primary;
                // Sets the preferences only once; later runs, or runs with a null context, keep
                // what is there.
                if (until.a == null && context != null) {
                    until.a = context.getSharedPreferences("FirebasePerfSharedPrefs", 0);
                    return;
                }
                return;
            case 5:
                gb.d_2 searchFragment = (gb.d_2)this.primary;
                gb.b_2 shardValue = (gb.b_2)this.secondary;
                ab.a_2 ignored = gb.d_2.F;
                Objects.requireNonNull(searchFragment);
                searchFragment.e(shardValue.a, shardValue.b);
                return;
            case 6:
                DownloadManager2 dataManager = (DownloadManager2)this.primary;
                DownloadItem layoutParams = (DownloadItem)this.secondary;
                // Only the list change is under the lock; updateDownloadState runs outside it.
                synchronized (dataManager.downloads) {
                    dataManager.downloads.add(layoutParams);
                }
                dataManager.updateDownloadState(layoutParams, "addListener");
                return;
            case 7:
                BaseViewModel viewmodelbase = (BaseViewModel)this.primary;
                BaseViewModel.DataSource2 source2 = (BaseViewModel.DataSource2)this.secondary;
                Objects.requireNonNull(viewmodelbase);
                Objects.toString(source2);
                try {
                    source2.data = source2.load();
                    Object businessData = viewmodelbase.state.getValue();
                    BaseViewModel.StateMachine stateMachine2 = viewmodelbase.state;
                    // Refreshes only when neither the current state nor the last state is
                    // waitReadiness.
                    if (businessData != stateMachine2.waitReadiness && stateMachine2.lastState != stateMachine2.waitReadiness) {
                        viewmodelbase.refreshState(false);
                    }
                } catch (Exception businessData2) {
                    // Any exception from load() sends the state machine to errorPromptNeeded. data
                    // keeps its previous value because the assignment never happened.
                    BaseViewModel.StateMachine stateMachine = viewmodelbase.state;
                    stateMachine.transition(businessData2, stateMachine.errorPromptNeeded, false);
                }
                Objects.toString(source2);
                Objects.toString(viewmodelbase.state.getValue());
                BaseViewModel.State state = viewmodelbase.state.lastState;
                return;
            case 8:
                DownloadsFragment.ItemListener adapterposition = (DownloadsFragment.ItemListener)this.primary;
                ContentItem2 item = (ContentItem2)this.secondary;
                Objects.requireNonNull(adapterposition);
                // Failures from startDownload are caught here and not rethrown.
                try {
                    DownloadManager2 notificationHelper = DownloadManager2.instance;
                    DownloadsFragment tabVH = adapterposition.fragment;
                    notificationHelper.startDownload(item, tabVH, tabVH.operationObserver);
                    Objects.requireNonNull(adapterposition.fragment);
                    return;
                } catch (Exception e) {
                    Objects.requireNonNull(adapterposition.fragment);
                    Objects.toString(item);
                    return;
                }
            default:
                // Handles every kind other than 0 to 8.
                SettingsFragment settingsFragment = (SettingsFragment)this.primary;
                FragmentTransaction rateViewObserver = (FragmentTransaction)this.secondary;
                String profileActivity = SettingsFragment.TAG;
                Objects.requireNonNull(settingsFragment);
                // Runs before the title update and before the follow-up action is queued.
                rateViewObserver.commit();
                settingsFragment.updateHostTitle();
                PausableExecutor pausableExecutor = settingsFragment.pendingActions;
                pausableExecutor.dispatch(new ActionRunnable(settingsFragment, 6), pausableExecutor.owner, true, -1L);
                return;
        }
    }

    /**
     * Always uses branch 4; unlike the general constructor, the context goes to primary and the
     * installation to secondary.
     */
    public TaskRunnable(ya.t_2 installation, Context context) {
        this.kind = 4;
        this.secondary = installation;
        this.primary = context;
    }
}
