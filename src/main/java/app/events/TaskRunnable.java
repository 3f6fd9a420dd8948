/*
 * Wraps one of ten unrelated deferred actions in a Runnable. The value of kind chooses a branch in
 * run, and that branch casts primary and secondary to the types it expects. A caller must
 * therefore pair kind with arguments of matching types, or a ClassCastException follows. Kinds 0
 * through 8 each have a case, and any other value reaches the default branch. The actions record
 * which SDK kits are present, forward audio and video events, add a provider to a lazy set, open a
 * preference file, log a performance event, register a download, load view-model data, start a
 * download and finish a settings transaction.
 */
package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.dialog.BaseViewModel;
import app.download.BaseDownloadManager;
import app.tasks.ActionRunnable;
import app.ui.DownloadsFragment;
import app.ui.SettingsFragment;
import app.update.PausableExecutor;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.Objects;

import com.facebook.appevents.InternalAppEventsLogger;
import com.google.firebase.inject.Provider;
import com.google.firebase.perf.config.DeviceCacheManager;
import com.google.firebase.perf.logging.AndroidLogger;
import com.google.firebase.perf.transport.PendingPerfEvent;
import com.google.firebase.perf.transport.TransportManager;

public final class TaskRunnable implements Runnable {
    /**
     * Values 0 to 8 select their own case; any other value, including a negative one, runs the
     * default branch.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * The first argument becomes primary, the second secondary and the third selects the branch.
     */
    public TaskRunnable(Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        int index;
        switch (this.kind) {
            case 0:
                Context appContext = (Context)this.primary;
                InternalAppEventsLogger logger = (InternalAppEventsLogger)this.secondary;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(appContext, "$context");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(logger, "$logger");
                Bundle params = new Bundle();
                // One bit per SDK kit found on the classpath
                int bitmask = 0;
                // classNames and paramKeys are parallel arrays of eleven entries. The same index
                // in each describes one kit, so both arrays must change together.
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
                // Visits indexes 0 to 10, one per kit. A class that loads sets its parameter to 1
                // and sets bit index in the mask. For example, if only the core and share classes
                // load, bits 0 and 2 give 1 | 4 = 5. A missing class is skipped and adds no
                // parameter.
                do {
                    String className = classNames[index];
                    String paramKey = paramKeys[index];
                    // Because fact is 1, fact << index sets exactly bit index.
                    int fact = 1;
                    try {
                        // Class.forName loads and initializes the class. Only
                        // ClassNotFoundException is caught, so any other error raised while
                        // loading propagates out of run.
                        Class.forName(className);
                        params.putInt(paramKey, 1);
                        bitmask |= fact << index;
                    } catch (ClassNotFoundException unused) {
                    }
                    index += 1;
                } while (index <= 10);
                SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE);
                // When the key is absent the stored mask defaults to 0. On a first run that finds
                // no kits, 0 equals 0 and nothing is logged.
                int kitsBitmask = sharedPreferences.getInt("kitsBitmask", 0);
                // The event is logged only when the set of kits differs from the one stored last
                // time, so repeated launches with the same kits log nothing. The new mask is saved
                // before the event is logged.
                if (kitsBitmask != bitmask) {
                    sharedPreferences.edit().putInt("kitsBitmask", bitmask).apply();
                    // params holds only the keys of kits that were found, each with the value 1.
                    logger.logEventImplicitly("fb_sdk_initialize", null, params);
                }
                return;
            case 1:
                ((AudioRendererEventListener.EventDispatcher)this.primary).audioSinkError(
                        (Exception)this.secondary);
                return;
            case 2:
                ((VideoRendererEventListener.EventDispatcher)this.primary).videoSizeChanged(
                        (VideoSize)this.secondary);
                return;
            case 3:
                // A com.google.firebase.components.LazySet, a package-private class.
                Object lazySet = this.primary;
                Provider provider = (Provider)this.secondary;
                // LazySet.add (package-private, synchronized) queues the provider until the set
                // exists; after that each one is resolved with get() and added straight away.
                try {
                    // Only methods declared by the set's own class are searched, not inherited
                    // ones. Any reflective failure, including an exception thrown inside add
                    // itself, is rethrown as IllegalStateException.
                    java.lang.reflect.Method add = lazySet.getClass().getDeclaredMethod("add", Provider.class);
                    add.setAccessible(true);
                    add.invoke(lazySet, provider);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            case 4:
                DeviceCacheManager cacheManager = (DeviceCacheManager)this.secondary;
                Context context = (Context)this.primary;
                // The preference file is opened at most once. If sharedPref is already set, or no
                // context was given, nothing changes.
                if (cacheManager.sharedPref == null && context != null) {
                    cacheManager.sharedPref = context.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE);
                    return;
                }
                return;
            case 5:
                TransportManager transportManager = (TransportManager)this.primary;
                PendingPerfEvent pendingEvent = (PendingPerfEvent)this.secondary;
                AndroidLogger ignored = TransportManager.logger;
                Objects.requireNonNull(transportManager);
                // syncLog is called directly with the pending event's metric builder and app
                // state, so it runs on whichever thread executes this runnable.
                transportManager.syncLog(pendingEvent.perfMetricBuilder, pendingEvent.appState);
                return;
            case 6:
                BaseDownloadManager dataManager = (BaseDownloadManager)this.primary;
                DownloadItem download = (DownloadItem)this.secondary;
                // The downloads collection is changed only while holding its own lock.
                // updateDownloadState is called after the lock is released, tagged "addListener".
                synchronized (dataManager.downloads) {
                    dataManager.downloads.add(download);
                }
                dataManager.updateDownloadState(download, "addListener");
                return;
            case 7:
                BaseViewModel viewModel = (BaseViewModel)this.primary;
                BaseViewModel.DataSource2 source = (BaseViewModel.DataSource2)this.secondary;
                Objects.requireNonNull(viewModel);
                Objects.toString(source);
                try {
                    // load runs on this thread and its result replaces source.data. An Exception
                    // from load or from the refresh is passed to transition together with
                    // errorPromptNeeded and false.
                    source.data = source.load();
                    Object currentState = viewModel.state.getValue();
                    BaseViewModel.StateMachine stateMachine = viewModel.state;
                    // The state is refreshed only when neither the current state nor the last
                    // state is waitReadiness. While either one is, the new data is kept without a
                    // refresh.
                    if (currentState != stateMachine.waitReadiness && stateMachine.lastState != stateMachine.waitReadiness) {
                        viewModel.refreshState(false);
                    }
                } catch (Exception loadError) {
                    BaseViewModel.StateMachine stateMachine = viewModel.state;
                    stateMachine.transition(loadError, stateMachine.errorPromptNeeded, false);
                }
                Objects.toString(source);
                Objects.toString(viewModel.state.getValue());
                BaseViewModel.State state = viewModel.state.lastState;
                return;
            case 8:
                // The fragment whose item listener asked for the download.
                DownloadsFragment fragment = (DownloadsFragment)this.primary;
                CatalogContent item = (CatalogContent)this.secondary;
                Objects.requireNonNull(fragment);
                try {
                    // The fragment is both the second argument and, through its operationObserver,
                    // the source of the third. An Exception is logged with the item and swallowed,
                    // so run ends normally. Throwables that are not Exceptions still propagate.
                    BaseDownloadManager.instance.startDownload(item, fragment, fragment.operationObserver);
                    Objects.requireNonNull(fragment);
                    return;
                } catch (Exception e) {
                    Objects.requireNonNull(fragment);
                    Objects.toString(item);
                    Log.e("TaskRunnable", "startDownload failed for " + item, e);
                    return;
                }
            default:
                // Reached for kind 9 and for any other value outside 0 to 8.
                SettingsFragment settingsFragment = (SettingsFragment)this.primary;
                FragmentTransaction transaction = (FragmentTransaction)this.secondary;
                Objects.requireNonNull(settingsFragment);
                // The transaction is committed before the host title is updated. After that, an
                // ActionRunnable built from the fragment and 6 is dispatched on the fragment's
                // pendingActions executor, with that executor's owner, true and -1L.
                transaction.commit();
                settingsFragment.updateHostTitle();
                PausableExecutor pausableExecutor = settingsFragment.pendingActions;
                pausableExecutor.dispatch(new ActionRunnable(settingsFragment, 6), pausableExecutor.owner, true, -1L);
                return;
        }
    }

    /**
     * Always uses branch 4; unlike the general constructor, the context goes to primary and the
     * cache manager to secondary.
     */
    public TaskRunnable(DeviceCacheManager cacheManager, Context context) {
        this.kind = 4;
        this.secondary = cacheManager;
        this.primary = context;
    }
}
