/*
 * Coordinates offline downloads of catalog content. It decides whether a title may be downloaded,
 * records the download item, launches the playback operation that fetches a download session, and
 * removes files and cache entries when a download fails or is gone from the server. A start runs
 * through startDownload, which calls checkDownloadStatus for a status code (1 proceed, 2 already
 * downloading or queued, 3 deferred for lack of space, 5 tier prompt shown, -1 refused) and then
 * startOperation. The session arrives in playSessionCallback, and processDownloadResponse hands
 * the item to the subclass's startDownloadTask. The fields selectedContent, activeContent,
 * shownDialogs and dismissedDialogs carry state between these steps, and a launch waits until
 * every shown dialog is dismissed.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

import app.account.BaseModel;
import app.account.CatalogContent;
import app.account.ContentRegistry;
import app.account.DownloadFeasibility;
import app.account.DownloadItem;
import model.PlaySession;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.norvefen.catalog.ContentType;
import app.config.AuthManager;
import app.config.AppConfig;
import app.config.ContentRequest;
import app.config.ContentState;
import app.config.UserCache;
import app.debugsettings.DebugSettingsManager;
import app.events.DeletionRunnable;
import app.events.TaskRunnable;
import app.tasks.WorkRunnable;
import app.update.AppPrefs;
import analytics.AnalyticsTracker;
import user.DownloadFeasibilityRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Abstract base holding the shared decision and cleanup logic. Subclasses supply the per-state
 * item lists (stored, queued, active, pending, finished), lookup, persistence, free space and the
 * engine object.
 */
public abstract class BaseDownloadManager {
    public static final String TAG = BaseDownloadManager.class.getSimpleName() + "-2";
    /**
     * Static singleton reference; getDownloadItem reads it, not this, when it builds the fallback
     * item for the current content.
     */
    public static BaseDownloadManager instance;
    public static final Object LOCK = new Object();

    /**
     * Guarded by synchronizing on the list itself in addListener and removeListener.
     */
    public final List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Content waiting for a dialog answer (tier prompt or no-space prompt). startOperation clears
     * it on every path, and onTierSelected clears it on cancel.
     */
    public CatalogContent selectedContent = null;
    /**
     * Content whose playback operation has been launched and whose session is awaited.
     * startDownload refuses to start the same or a sibling content while it is set.
     */
    public CatalogContent activeContent = null;

    /**
     * Tri-state result of updateHasPendingItems: null when there are no active downloads,
     * otherwise true if at least one qualifying item was found.
     */
    public Boolean hasPendingItems = null;

    /**
     * Read only through isPaused.
     */
    public boolean started = false;
    /**
     * Names of dialogs shown and dismissed during the current start. allDialogsDismissed compares
     * only their sizes, and startDownload clears both sets.
     */
    public final Set<String> shownDialogs = new HashSet<>(), dismissedDialogs = new HashSet<>();

    /**
     * The content awaiting a dialog takes precedence over the one already launched.
     */
    public CatalogContent getCurrentContent() {
        return (selectedContent == null) ? activeContent : selectedContent;
    }

    /**
     * observeForever keeps loginStateObserver attached for the manager's lifetime, independent of
     * any lifecycle owner.
     */
    public BaseDownloadManager() {
        UserCache.getInstance().userInfo.observeForever(loginStateObserver);
    }

    public abstract void setFullyLoaded(boolean loaded);

    /**
     * Loads the DownloadFeasibility model and throws NullPointerException if loading yields null;
     * otherwise it always returns true, so callers use it only for its side effect.
     */
    @Deprecated
    public boolean ensureUserConfigLoaded() {
        Objects.requireNonNull(BaseModel.loadInstance(DownloadFeasibility.class, false, null, null));
        return true;
    }

    public final List<DownloadItem> downloads = new ArrayList<>();

    /**
     * Both this list and removedDownloads are guarded by synchronizing on pendingRemovals.
     * removeFromPending drains removedDownloads once this list becomes empty.
     */
    public final List<DownloadItem> pendingRemovals = new ArrayList<>();
    public final List<DownloadItem> removedDownloads = new ArrayList<>();

    /**
     * Returns true when the content's item is among the active downloads. With released set, the
     * current content also counts, and an item that is neither active nor finished has its files
     * deleted as stale. A deferred item always yields false, even after that deletion. Example:
     * released is true, the item is not active, not finished and not current, so its files are
     * deleted and false is returned.
     */
    public boolean isDownloadingOrQueued(CatalogContent content, boolean released) {
        DownloadItem item = null;
        if (content != null) {
            item = getDownloadItem(content);
        }

        if (item == null) {
            return false;
        }

        List<DownloadItem> active = getActiveDownloads();
        // Passing null asks the subclass for a fresh list, and the returned list is used.
        List<DownloadItem> finished = appendFinishedItems(null);
        boolean downloading = active.contains(item);
        downloading |= released && item.getContent() == getCurrentContent();
        if (released && !downloading && !finished.contains(item)) {
            deleteDownloadFiles(item, "isDownloadAlreadyStarted");
        }

        // Checked after the stale-file cleanup, so deferred items are still cleaned up but never
        // reported as downloading.
        if (item.deferDownload) {
            return false;
        }

        return downloading;
    }

    /**
     * Reference comparison, not equals.
     */
    public boolean isActiveDownload(DownloadItem item) {
        return (item.getContent() == getCurrentContent());
    }

    public abstract void updateDownloadState(DownloadItem downloadItem, String reason);

    public abstract boolean isDownloadAllowed();

    public abstract boolean canDownloadNow();

    public abstract void applyRequirements(boolean allowMetered);

    public abstract boolean startDownloadTask(DownloadItem item, boolean justStarted);

    public abstract void showDownloadDialog(Fragment cur, Observer<OperationViewModel.OperationStateItem> observer, boolean checkSpecial);

    /**
     * The partner attribute is in hours and is converted to milliseconds; the default 48 gives 48
     * × 60 × 60 × 1000 = 172,800,000 ms. A value of zero or less schedules nothing.
     */
    public void scheduleExpirationWarning() {
        long delay = AppConfig.getInstance().partnerProperties.getData()
                .getIntAttribute("warnDownloadExpirationAt", 48) * 60 * 60 * 1000L;

        if (delay > 0) {
            AppUtils.backgroundExecutor.execute(new FetchTask(this, delay));
        }
    }

    /**
     * Diagnostic string only; it changes no state.
     */
    public String describeDialogState() {
        return "dialogShown:" + shownDialogs + " <> dialogDismissed:" + dismissedDialogs;
    }

    /**
     * Acts only on sessions requested for download. It saves the item, then starts the engine task
     * unless the item has already started. Any path that ends without a download resets the item,
     * reports it deleted and removes its files. The early returns leave activeContent set; only
     * the paths that reach the end clear it.
     */
    public void processDownloadResponse(PlaySession response) {
        if (response == null || !response.forDownload) {
            return;
        }

        DownloadItem item = getDownloadItem(response.content);
        if (item == null) {
            return;
        }

        JsonCache.saveToCache(AppUtils.appContext, item);

        if (item.isDownloadStarted()) {
            return;
        }

        if (item.tier == null) {
            createDownloadItem(item.getContent(), false);
            JsonCache.saveToCache(AppUtils.appContext, item);
        }

        // No fragment or activity is passed, so the top fragment is used only if it happens to be
        // a prompt host, and no stale-file check runs.
        int status = checkDownloadStatus(item.getContent(), null, null, false);

        boolean download = true;
        // Status -1 or 2 cancels the download. Status 5 or 4 keeps download true without starting
        // a task. Status 3 (deferred for space) and any other code start the task, and only codes
        // other than 3 are tracked.
        if (status == -1 || status == 2) {
            download = false;
        } else if (status != 5 && status != 4) {
            // No tracking when the download is deferred for lack of space
            boolean track = status != 3;
            if (track) {
                AnalyticsTracker.instance.trackEvent("DOWNLOAD_STARTED", null,
                        "content_id", item.getContent() == null ? "" : item.getContent().id,
                        "content_quality", item.tier.name,
                        "target_quality_resolution", "na",
                        "target_quality_bitrate", Integer.toString(item.tier.value));
                BaseEventStream.getInstance().sendStartedDownloadEvent(item.getContent(),
                        item.tier.name,
                        EventStreamProperty.n_a.getTag(),
                        Integer.toString(item.tier.value));

                FirebaseTracker.getInstance().sendCustomTagNameEvent(item.getContent(), "_Download");
            }

            // The metered-network requirement follows the user's wifi-only preference before the
            // task is started.
            applyRequirements(!AppPrefs.isWifiOnly(AppUtils.appContext));
            // A false return from the subclass falls into the failure cleanup below.
            download = startDownloadTask(item, track);
        }

        if (!download) {
            item.resetProgress();
            refreshProgressUI(item, "processDownloadRequest-downloadItemFail");
            FirebaseTracker.getInstance().sendDownloadDeletedEvent(item.getContent(), false, FirebaseProperty.delete_reason_download_process_fail.getTag());
            deleteDownloadFiles(item, "processDownloadRequest-downloadItem-failed");
        }
        activeContent = null;
    }

    /**
     * Deferred or expired items survive a failed session request: they are reset, saved and
     * rebroadcast. Any other item is reported deleted and scheduled for background deletion, and a
     * feasibility request for its content is sent without a listener.
     */
    public void processDownloadFailure(DownloadItem item) {
        if (item != null) {
            item.resetProgress();
        }

        if (item == null || item.deferDownload || item.isExpired2()) {
            if (item != null) {
                JsonCache.saveToCache(AppUtils.appContext, item);
                notifyDownloadChanged(item, "processDownloadRequestFailure");
            }
        } else {
            FirebaseTracker.getInstance().sendDownloadDeletedEvent(item.getContent(), false, FirebaseProperty.delete_reason_download_process_fail.getTag());
            // The deletion runs on the background executor because the one-argument overload
            // passes run = true.
            scheduleDeletion(Arrays.asList(item));

            DownloadFeasibilityRequest request
                    = new DownloadFeasibilityRequest(AppUtils.appContext, (ResponseListener<List<DownloadItem>>) null,
                    DownloadFeasibilityRequest.DownloadKey
                            .forContents(Arrays.asList(item.getContent())));

            RequestManager.instance.enqueue(null, request);
        }

        activeContent = null;
    }

    /**
     * Handles the tier prompt's answer, which counts as dismissing that dialog. A null tier means
     * cancel: the selected item is reset and its files are removed. Otherwise the item is created
     * with the chosen tier, saved, and launched only if no other dialog is open and the status
     * re-check returns 1.
     */
    public void onTierSelected(Fragment cur, Observer<OperationViewModel.OperationStateItem> observer, DownloadItem.DownloadTier tier) {
        dismissedDialogs.add("ChooseDownloadTier");
        if (tier == null) {
            // Cancelled: drop the pending item
            if (selectedContent != null) {
                DownloadItem item = getDownloadItem(selectedContent);
                selectedContent = null;
                item.resetProgress();
                deleteDownloadFiles(item, "processTierSelection");
            }
        } else {
            // Stores whether the lowest tier was chosen; getPreferredTier consults the low-quality
            // preference for later items.
            AppPrefs.setLowQuality(AppUtils.appContext, (tier == getLowestTier()));

            DownloadItem item = DownloadItem.startDownload(selectedContent, tier, true);
            JsonCache.saveToCache(AppUtils.appContext, item);

            // selectedContent is checked after startDownload has already used it, because the
            // status re-check below needs a non-null target.
            if (allDialogsDismissed()
                    && selectedContent != null
                    && checkDownloadStatus(selectedContent, cur, null, false) == 1) {
                startOperation(cur, selectedContent, observer);
            }
        }
    }

    /**
     * Only counts are compared. Example: shown {ChooseDownloadTier} with dismissed {} gives false;
     * after onTierSelected adds the name, both sizes are 1 and it gives true.
     */
    public boolean allDialogsDismissed() {
        return (shownDialogs.size() == dismissedDialogs.size());
    }

    /**
     * Only onResult does work; success and error callbacks are ignored, and accept takes both
     * model and non-model responses.
     */
    public ResponseListener<PlaySession> playSessionCallback = new ResponseListener<PlaySession>() {
        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
        }

        @Override
        public void onSuccess(PlaySession response, boolean isModel, BaseApiRequest.RequestParams params) {
        }

        @Override
        public void onResult(PlaySession response, boolean isModel, BaseApiRequest.RequestParams params) {
            processDownloadResponse(response);
        }

        @Override
        public boolean accept(boolean isModel) {
            return true;
        }
    };

    /**
     * Reconciles the server's download list with local items after each load. Local items missing
     * from the server and not queued are deleted. Server items missing locally trigger a
     * feasibility request whose success reloads this operation, so the reconciliation repeats.
     */
    public final ContentState<List<DownloadItem>, DownloadFeasibilityRequest> checkDownloadListOperation
            = new ContentState<List<DownloadItem>, DownloadFeasibilityRequest>("checkDownloadList") {
        @Override
        public boolean isPersistent() {
            return true;
        }

        @Override
        public void onLoaded(Object completeData
                , Object cacheLoad, BaseApiRequest.RequestParams requestParams, boolean hasCompletedResponse) {
            List<DownloadItem> complete = (List<DownloadItem>) completeData;
            boolean exoDone =
                    AppPrefs.getBool(AppUtils.appContext, null, "com.alroto.downloads.flag.exo.migration.newrules.done", false);
            // While the migration flag is unset, an authenticated user with items needing
            // migration stops reconciliation here, and the flag is not set, so the check repeats
            // on the next load.
            if (!exoDone
                    && AuthManager.getInstance().isAuthenticated()
                    && needsMigration(complete)
                    ) {
                return;
            }
            AppPrefs.setExoMigrationDone(AppUtils.appContext);

            List<DownloadItem> downloads = BaseDownloadManager.this.getAllDownloadItems();
            List<DownloadItem> pending = BaseDownloadManager.this.appendQueuedItems((List<DownloadItem>) null);
            List<DownloadItem> started = BaseDownloadManager.this.appendFinishedItems((List<DownloadItem>) null);

            /**
             * Downloads in cache but none on the server: report them as bumped from the device
             */
            if (complete.isEmpty() && downloads.size() > started.size()) {
                // One aggregate event with null content is sent, not one per item.
                FirebaseTracker.getInstance().sendDownloadDeletedEvent(null, false,
                        FirebaseProperty.delete_reason_device_bump.getTag());
            }

            /***
             * Items in cache, but not in downloads list, deleted on backend or bumped
             */
            List<DownloadItem> display = new ArrayList<>(downloads);
            // Removal relies on DownloadItem equality between server and local items.
            display.removeAll(complete);
            display.removeAll(pending);
            if (!display.isEmpty()) {
                // With run = false the runnable comes back unexecuted and is run here on the
                // calling thread instead of the background executor.
                scheduleDeletion(display, false).run();
            }

            // Server items with no local counterpart; null entries are skipped when collecting
            // their contents.
            List<DownloadItem> pending2 = new ArrayList<>(complete);
            pending2.removeAll(downloads);
            if (!pending2.isEmpty()) {
                List<CatalogContent> contents = new ArrayList<>();
                for (DownloadItem item : pending2) {
                    if (item != null) {
                        contents.add(item.getContent());
                    }
                }

                DownloadFeasibilityRequest request
                        = new DownloadFeasibilityRequest(AppUtils.appContext, listCallback,
                        DownloadFeasibilityRequest.DownloadKey
                                .forContents(contents));
                // listCallback reloads this operation on success, which brings the newly fetched
                // items into the next reconciliation.
                RequestManager.instance.enqueue(null, request);
            }
        }

        @Override
        public ContentRequest createRequest(RequestFuture rqBuilder, BaseApiRequest.RequestParams requestParams) {
            // Both overloads build the same full-list request, one bound to a synchronous future
            // and one to a listener.
            return new DownloadFeasibilityRequest(AppUtils.appContext, rqBuilder,
                    new DownloadFeasibilityRequest.DownloadKey(2, null, null, null));
        }

        @Override
        public ContentRequest createRequest(ResponseListener<List<DownloadItem>> rqBuilder
                , BaseApiRequest.RequestParams requestParams, ContentRequest<List<DownloadItem>> request) {
            return new DownloadFeasibilityRequest(AppUtils.appContext, rqBuilder,
                    new DownloadFeasibilityRequest.DownloadKey(2, null, null, null));
        }
    };

    /**
     * Only onSuccess acts: it reloads checkDownloadListOperation with the same arguments the login
     * observer uses.
     */
    public ResponseListener<List<DownloadItem>> listCallback = new ResponseListener<List<DownloadItem>>() {
        @Override
        public boolean accept(boolean isModel) {
            return true;
        }

        @Override
        public void onResult(List<DownloadItem> response, boolean isModel, BaseApiRequest.RequestParams params) {
        }

        @Override
        public void onSuccess(List<DownloadItem> response, boolean isModel, BaseApiRequest.RequestParams params) {
            ensureUserConfigLoaded();
            checkDownloadListOperation.load(null, null, true);
        }

        @Override
        public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
        }
    };

    /**
     * commit writes synchronously, so the unseen badge set is gone before the state below is
     * recomputed.
     */
    public void clearOnLogout() {
        // Hide unseen badge on logout.
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().remove("com.alroto.mobile.downloads.unseen").commit();

        // Reset download complete flag
        AppPrefs.setDisplayComplete(AppUtils.appContext, false);

        // The change flag it returns is ignored here.
        updateHasPendingItems("logout");

        AppUtils.runOnMainThread(new ManagerRunnable(this, 0));
    }

    /**
     * The reason argument is not used. The notification is always posted to the main thread
     * through ProgressOrAdIdTask.
     */
    public void notifyDownloadChanged(DownloadItem item, String reason) {
        AppUtils.isMainThread();
        AppUtils.runOnMainThread(new ProgressOrAdIdTask(this, item, 1));
    }

    /**
     * Decides what a start request may do and returns a status code: -1 refused, 2 already
     * downloading or queued, 5 tier prompt shown, 3 deferred for lack of space, 1 proceed. Checks
     * run in that order, and each prompt is shown only when the host is a DownloadPromptHost that
     * reports isSafe. checkSelected doubles as the released flag of isDownloadingOrQueued.
     */
    public int checkDownloadStatus(final CatalogContent target, Fragment cur2
            , FragmentActivity activity, boolean checkSelected) {
        ensureUserConfigLoaded();

        boolean hasHost = !(cur2 == null && activity == null);

        if (checkSelected && System.currentTimeMillis() - 0L < 10000L) {
            return -1;
        }
        // A fragment passed explicitly must be able to show prompts, or the start is refused.
        if (cur2 != null
                && !(cur2 instanceof DownloadPromptHost)) {
            return -1;
        }
        // With no fragment, the top tracked fragment is used without requiring it to be a prompt
        // host; with an activity, the fragment found there must be one.
        if (cur2 == null) {
            cur2 = (activity == null) ? getTopFragment() : AppUtils.findFragmentMatching(activity, null, null, 0);

            if (hasHost && !(cur2 instanceof DownloadPromptHost)) {
                return -1;
            }
        } else {
            if (activity == null) {
                activity = cur2.getActivity();
            }
        }

        if (isDownloadingOrQueued(target, checkSelected)) {
            return 2;
        }
        // The message is the brief title, else the name, else an empty string.
        if (!isDownloadAllowed()) {
            if (cur2 instanceof DownloadPromptHost) {
                if (((DownloadPromptHost) cur2).isSafe()) {
                    String msg;
                    if (TextUtils.isEmpty(target.titleBrief)) {
                        msg = (TextUtils.isEmpty(target.getName())) ? "" : target.getName();
                    } else {
                        msg = target.titleBrief;
                    }
                    ((DownloadPromptHost) cur2).showNotAllowed(msg);
                }
            }
            return -1;
        }
        // Without a saved quality choice, the user is asked first. The content is remembered in
        // selectedContent so onTierSelected can finish the start, and status 5 stops the flow
        // until then.
        if (!AppPrefs.hasLowQualitySetting(AppUtils.appContext)
                && cur2 instanceof DownloadPromptHost
                && ((DownloadPromptHost) cur2).isSafe()) {
            // Ask for the download tier first
            shownDialogs.add("ChooseDownloadTier");
            ((DownloadPromptHost) cur2).showTierPrompt(target.duration);
            selectedContent = target;
            return 5;
        }

        // Compares the preferred tier's estimated size plus the bytes still to come for stored and
        // pending items against free space. Example: expected 800 MB, one pending item with 500 MB
        // expected and 200 MB already present (adding 300 MB), and 1,000 MB free gives 1,100 >
        // 1,000, so the download is deferred.
        boolean noSpace = false;
        // When DebugSettingsManager.instance is set and the debug preference is on, the space
        // check is skipped and lack of space is forced.
        if (DebugSettingsManager.instance == null
                || !PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("download_simulate_bad_space", false)) {
            DownloadItem.DownloadTier pref = getPreferredTier();
            // Without a preferred tier no estimate is possible, and the download is treated as
            // fitting.
            if (pref != null) {
                float expected = DownloadItem.bytesForBitrate(pref.value, target.duration);
                List<DownloadItem> pending = new ArrayList<>();
                appendStoredItems(pending);
                appendPendingItems(pending);

                float pendingBytes = 0.0f;
                for (DownloadItem pending2 : pending) {
                    pendingBytes += pending2.expectedSize - pending2.currentSize;
                }
                float available = getAvailableSpace();
                noSpace = (expected + pendingBytes) > available;
            }
        } else {
            noSpace = true;
        }

        // Defer the download if there is not enough space
        if (noSpace) {
            // The item is saved as deferred whether or not a dialog can be shown, and status 3 is
            // returned either way.
            DownloadItem defered = DownloadItem.createWithId(target.id);
            if (defered != null) {
                defered.setDeferDownload(true);
            }
            JsonCache.saveToCache(AppUtils.appContext, defered);

            if (cur2 instanceof DownloadPromptHost) {
                if (((DownloadPromptHost) cur2).isSafe()) {
                    // The no-space prompt is shown at most once per start, since startDownload
                    // clears dismissedDialogs.
                    if (!dismissedDialogs.contains("DeferredDownload")) {
                        FirebaseTracker.getInstance().sendDownloadErrorEvent(target, FirebaseProperty.error_not_enough_space.getTag());
                        shownDialogs.add("DeferredDownload");
                        String msg;
                        if (TextUtils.isEmpty(target.titleBrief)) {
                            msg = (TextUtils.isEmpty(target.getName())) ? "" : target.getName();
                        } else {
                            msg = target.titleBrief;
                        }

                        ((DownloadPromptHost) cur2).showNoSpace(msg);
                        selectedContent = target;
                        BaseEventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.downloads_no_space);
                    }
                }
            }
            return 3;
        }

        return 1;
    }

    /**
     * Removes a content's files, its registry entry and its unseen-badge entry.
     */
    public void deleteDownloadFiles(final DownloadItem item, String from) {
        String cid = item.getContent().id;

        Context context = AppUtils.appContext;
        File dirFile = context.getFilesDir();
        File[] files = dirFile.listFiles();
        // Removes every .cc, .json and .jpg file in the app files directory whose name begins with
        // the content id followed by a character that is neither a letter nor a digit.
        for (File file : files) {
            String name = file.getName();
            // Example with cid "123": "123.json" and "123_cover.jpg" pass; "1234.json" is skipped
            // because '4' is a digit, and "123" alone is skipped by the length test.
            if (!name.startsWith(cid) || name.length() <= cid.length()
                    || Character.isLetterOrDigit(name.charAt(cid.length()))) {
                continue;
            }
            if (name.startsWith(cid) && name.endsWith(".cc")) {
                context.deleteFile(name);
            }
            if (name.startsWith(cid) && name.endsWith(".json")) {
                context.deleteFile(name);
            }
            if (name.startsWith(cid) && name.endsWith(".jpg")) {
                context.deleteFile(name);
            }
        }
        // A fresh item with the same id is built for unregistering, so equality by id is what
        // matches the registry entry.
        DownloadItem di = DownloadItem.createWithId(cid);
        ContentRegistry.getInstance().unregister(di);

        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("com.alroto.mobile.downloads.unseen", null);
        // The stored set is copied before editing, since a set returned by SharedPreferences must
        // not be modified in place.
        Set<String> pending = stored == null ? new HashSet<>() : new HashSet<>(stored);
        if (pending.contains(item.id)) {
            pending.remove(item.id);
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("com.alroto.mobile.downloads.unseen", pending).commit();
    }

    public Runnable scheduleDeletion(List<DownloadItem> task) {
        return scheduleDeletion(task, true);
    }

    public Runnable scheduleDeletion(List<DownloadItem> task, boolean run) {
        // Deletion is done by WorkRunnable; run decides whether it goes to the background executor
        // now or is left to the caller.
        Runnable r = new WorkRunnable(this, task, 4);
        if (run) {
            AppUtils.backgroundExecutor.execute(r);
        }
        return r;
    }

    /**
     * Returns the lowest tier when the low-quality preference is set, otherwise the tier with the
     * highest value. Example: values 500, 1500, 3000 give index 2. On ties the first wins because
     * the comparison is strict, and an empty tier list makes get(0) throw.
     */
    public DownloadItem.DownloadTier getPreferredTier() {
        // Get user's saved preference
        if (AppPrefs.isLowQuality(AppUtils.appContext)) {
            return getLowestTier();
        } else {
            int index = 0;
            int max = 0;
            for (DownloadItem.DownloadTier tier : DownloadItem.tiers) {
                if (max < tier.value) {
                    index = DownloadItem.tiers.indexOf(tier);
                    max = tier.value;
                }
            }
            return DownloadItem.tiers.get(index);
        }
    }

    /**
     * Recomputes hasPendingItems under the manager's monitor and returns true only when its value
     * changed. An item qualifies when it was requested but not yet started, is not deferred, is
     * not expired and is active. Example: old null with one qualifying item becomes true and
     * returns true; with no active downloads the value becomes null and the method returns true
     * only if it was set before.
     */
    public boolean updateHasPendingItems(String from) {
        synchronized (this) {
            List<DownloadItem> items = getActiveDownloads();
            Boolean old = hasPendingItems;
            if (!items.isEmpty()) {
                hasPendingItems = false;
                for (DownloadItem item : items) {
                    hasPendingItems =
                            (!item.isDownloadStarted() && !item.deferDownload)
                                    && !item.isExpired2() && item.isActive()
                                    && item.startedDownload
                    ;
                    if (hasPendingItems) {
                        break;
                    }
                }
                // Reference comparison of Boolean works here because both values come from
                // autoboxing, which yields the canonical TRUE and FALSE.
                if (old == null || old != hasPendingItems) {
                    return true;
                }
            } else {
                hasPendingItems = null;
                if (old != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Active, stored and queued items without finished ones; an item present in several lists
     * appears several times.
     */
    public List<DownloadItem> getActiveDownloads() {
        List<DownloadItem> items = new ArrayList<>();
        appendActiveItems(items);
        appendStoredItems(items);
        appendQueuedItems(items);
        return items;
    }

    /**
     * Null items are ignored, so callers may pass a lookup result directly.
     */
    public void refreshProgressUI(DownloadItem dItem, String reason) {
        if (dItem == null) {
            return;
        }
        notifyDownloadChanged(dItem, "updateProgressUI-" + reason);
    }

    /**
     * Duplicates are not added. If a content is given and its item is not among removed downloads,
     * the listener immediately gets the current state, or a background refresh is started when the
     * item needs one.
     */
    public void addListener(final DownloadListener listener, final CatalogContent c) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        if (c != null) {
            DownloadItem item = getDownloadItem(c);
            boolean present;
            // The lock on pendingRemovals also guards removedDownloads.
            synchronized (pendingRemovals) {
                present = item != null && !removedDownloads.contains(item);
            }
            if (present) {
                if (!item.needsRefresh()) {
                    notifyDownloadChanged(item, "addListener-" + listener);
                } else {
                    AppUtils.backgroundExecutor.execute(
                            new TaskRunnable(this, item, 6)
                    );
                }
            }
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public DownloadItem createDownloadItem(CatalogContent content, boolean justStarted) {
        return DownloadItem.startDownload(content, getPreferredTier(), justStarted);
    }

    /**
     * Membership uses DownloadItem equality across all four lists; expired items count as
     * unavailable.
     */
    public DownloadItem getDownloadIfAvailable(DownloadItem item) {
        if (item == null) {
            return null;
        }
        boolean hasItem = getAllDownloadItems().contains(item);
        if (hasItem && !item.isExpired2()) {
            return item;
        }
        return null;
    }

    /**
     * Deletes every download and returns the list taken before deleting. With no known items, it
     * sweeps leftover files named as digits, a dot and a .json, .jpg or .cc ending (for example
     * "4821.json" goes, "cover.jpg" and "12a.json" stay), then reloads the registry's item types.
     * The cache is cleared in both cases.
     */
    public List<DownloadItem> deleteAllDownloads() {
        List<DownloadItem> allDownloads = getAllDownloadItems();
        if (allDownloads.isEmpty()) {
            // Remove leftover download files
            Context context = AppUtils.appContext;
            File dirFile = context.getFilesDir();
            File[] files = dirFile.listFiles();
            for (File file : files) {
                String name = file.getName();
                if (name.matches("[0-9]+\\..*")
                        && (name.endsWith(".json") || name.endsWith(".jpg") || name.endsWith(".cc"))) {
                    context.deleteFile(name);
                }
            }
            ContentRegistry.getInstance().reloadTypes(AppUtils.appContext, DownloadItem.class);
        } else {
            for (DownloadItem item : allDownloads) {
                deleteDownloadFiles(item, "deleteAllDownloads");
            }
        }

        clearCache();
        return allDownloads;
    }

    public abstract DownloadItem findDownloadItem(CatalogContent content);

    /**
     * When the subclass finds nothing and the content is the current one, an item is built from
     * the singleton's current content id.
     */
    public DownloadItem getDownloadItem(CatalogContent content) {
        DownloadItem item = findDownloadItem(content);

        // Fall back to the stored item of the content currently being started
        if (item == null && getCurrentContent() == content) {
            item = (BaseDownloadManager.instance != null && BaseDownloadManager.instance.getCurrentContent() != null)
                    ? DownloadItem.createWithId(BaseDownloadManager.instance.getCurrentContent().id)
                    : null;
        }
        return item;
    }

    /**
     * Returns true only for status 2. The guard on activeContent above has already returned when
     * activeContent equals content, so that comparison is true there. Every other path returns
     * false, even when the operation launches. The item is saved before launching, and if the
     * launch fails and the item is not expired, its files are removed.
     */
    public boolean startDownload(CatalogContent content, Fragment cur
            , Observer<OperationViewModel.OperationStateItem> observer) {
        // The same content is already waiting on an open dialog.
        if (!allDialogsDismissed()
                && selectedContent == content) {
            // We're waiting for the same download to finish
            return false;
        }
        // A launched content, or another item with the same top content, blocks a new start until
        // its session result clears activeContent.
        if (activeContent != null
                && (activeContent == content
                || activeContent.getTopContent() == content.getTopContent())) {
            return false;
        }

        // Each start begins with no open dialogs, so allDialogsDismissed is true until a prompt is
        // shown.
        dismissedDialogs.clear();
        shownDialogs.clear();
        int status;
        if (AuthManager.getInstance().isAuthenticated()) {
            status = checkDownloadStatus(content, cur, null, true);

            if (status == 2) {
                return activeContent != content;
            } else if (status != 1) {
                if (status == -1) {
                    FirebaseTracker.getInstance().sendDownloadErrorEvent(content, FirebaseProperty.error_cannot_proceed.getTag());
                }
                return false;
            }
        } else {
            // Unauthenticated users skip every status check.
            status = 1;
        }

        final DownloadItem di = DownloadItem.startDownload(content, getPreferredTier(), true);
        JsonCache.saveToCache(AppUtils.appContext, di);
        if (allDialogsDismissed()
                && status == 1
                && !startOperation(cur, content, observer)
                && !di.isExpired2()
        ) {
            deleteDownloadFiles(di, "startDownload-Operation Halted");
        }
        return false;
    }

    /**
     * Removes all entries equal to the given id. Once no removals are pending, the collected
     * removed downloads are moved out under the lock and handed to a DeletionRunnable on the main
     * thread, outside the lock.
     */
    public void removeFromPending(String item) {
        List<DownloadItem> pendingLists = null;
        synchronized (pendingRemovals) {
            DownloadItem pending = DownloadItem.createWithId(item);
            pendingRemovals.removeAll(Collections.singleton(pending));

            if (!pendingRemovals.isEmpty()) {
                return;
            }

            pendingLists = new ArrayList<>(removedDownloads);
            removedDownloads.clear();
        }
        Runnable deletetask = new DeletionRunnable(this, pendingLists, 6);
        AppUtils.runOnMainThread(deletetask);
    }

    /**
     * @return whether operation was launched or not
     */
    public boolean startOperation(LifecycleOwner lifecycleOwner, CatalogContent content,
                                  final Observer<OperationViewModel.OperationStateItem> observer) {
        // Proceeds for a non-null content when the user is signed out or the content is not
        // already downloading. After a dismissed no-space prompt the existing item is marked
        // deferred and saved, its covers are stored, and true is returned. Otherwise, once all
        // dialogs are closed, the playback operation is launched. selectedContent is cleared on
        // every path except that deferred return.
        boolean started = false;
        if (content != null && (!AuthManager.getInstance().isAuthenticated() || !isDownloadingOrQueued(content, false))) {
            if (shownDialogs.contains("DeferredDownload") && allDialogsDismissed()) {
                // deferred download
                DownloadItem found = findDownloadByContent(content);
                if (found != null) {
                    selectedContent = null;
                    found.setDeferDownload(true);
                    JsonCache.saveToCache(AppUtils.appContext, found);
                    refreshProgressUI(found, "startOperation-deferred");
                    ensureUserConfigLoaded();
                    ImageHelper.saveCoverToFile(found, AppUtils.appContext, TAG);
                    // A content with a top id also gets the linked item's cover saved.
                    if (!TextUtils.isEmpty(found.getContent().topId)) {
                        ImageHelper.saveCoverToFile(found.getLinkedItem(), AppUtils.appContext, TAG);
                    }
                    return true;
                }
            }
            if (allDialogsDismissed()) {
                CatalogContent resolved = OperationPlayback.resolveContent(content, true);
                if (resolved != null) {
                    OperationPlayback.PlaybackRequest
                            playRequest = new OperationPlayback.PlaybackRequest(resolved, Boolean.FALSE, 1, null, -1, null);
                    started = OperationViewModel.launchWithParam(lifecycleOwner, observer, OperationPlayback.class, playRequest);
                }
                if (started) {
                    // Setting activeContent lets processDownloadResponse or processDownloadFailure
                    // clear it later and lets startDownload block duplicates meanwhile.
                    activeContent = content;
                    refreshProgressUI(getDownloadItem(content), "startOperation");
                }
                selectedContent = null;
                return started;
            }
        }

        selectedContent = null;
        return false;
    }

    public abstract List<DownloadItem> appendStoredItems(List<DownloadItem> out);
    public abstract List<DownloadItem> appendQueuedItems(List<DownloadItem> items);
    public abstract List<DownloadItem> appendActiveItems(List<DownloadItem> items);
    public abstract List<DownloadItem> appendPendingItems(List<DownloadItem> items);
    public abstract List<DownloadItem> appendFinishedItems(List<DownloadItem> items);

    public abstract boolean hasPendingSync();

    public abstract boolean needsMigration(List<DownloadItem> items);

    public abstract List<DownloadItem> loadAllDownloads();

    public abstract DownloadItem getDownloadByItem(DownloadItem item);

    public abstract DownloadItem findDownloadByContent(CatalogContent content);

    public abstract void persistDownload(DownloadItem item);

    public abstract long getAvailableSpace();

    public abstract Object getDownloadEngine();

    /**
     * Prunes the list in place, recursively, and returns the same list. A leaf is removed when it
     * is below 100 percent or expired; a group is removed once all its children are pruned.
     * Example: a series with episodes at 100 and 40 percent keeps only the first; if both were at
     * 40, the series itself goes.
     */
    public final List<DownloadItem> pruneEmptyDownloads(List<DownloadItem> items) {
        for (Iterator<DownloadItem> it = items.iterator(); it.hasNext(); ) {
            DownloadItem item = it.next();

            // Prune empty series items and empty downloads
            if (item.subItems.isEmpty()) {
                // Incomplete and expired downloads are pruned
                if (item.progressPercent < 100 || item.isExpired2()) {
                    it.remove();
                }
            } else {
                pruneEmptyDownloads(item.subItems);
                if (item.subItems.isEmpty()) {
                    it.remove();
                }
            }
        }
        return items;
    }

    public List<DownloadItem> getAllDownloadItems() {
        List<DownloadItem> items = new ArrayList<>();
        appendActiveItems(items);
        appendStoredItems(items);
        appendQueuedItems(items);
        appendFinishedItems(items);
        return items;
    }

    /**
     * With no series, episodes are grouped under their linked item (episodes without one are
     * dropped), and other content is added as-is. With a series, only its episodes are returned,
     * ungrouped, matched by reference to the looked-up series content.
     */
    public List<DownloadItem> getGroupedDownloads(CatalogContent seriesContent) {
        List<DownloadItem> items = getAllDownloadItems();
        List<DownloadItem> results = new ArrayList<>();
        for (DownloadItem item : items) {
            if (item.getContent().contentType == ContentType.Episode) {
                if (seriesContent == null) {
                    DownloadItem linked = item.getLinkedItem();
                    if (linked != null) {
                        if (!results.contains(linked)) {
                            // Create new download master
                            linked.subItems.clear();
                            if (!linked.subItems.contains(item)) {
                                linked.subItems.add(item);
                            }
                            results.add(linked);
                        } else {
                            // Another episode of the same series
                            DownloadItem master = results.get(results.indexOf(linked));
                            if (!master.subItems.contains(item)) {
                                master.subItems.add(item);
                            }
                        }
                    }
                } else if (DownloadItem.findContent(true, item.getContent().topId) == seriesContent) {
                    results.add(item);
                }
            } else if (seriesContent == null) {
                results.add(item);
            }

        }
        return results;
    }

    /**
     * Returns complete, non-retrying, unexpired items whose earliest expiration is at most
     * threshold milliseconds away. Example: threshold 172,800,000 ms (48 h) includes an item
     * expiring in 30 hours but not one expiring in 3 days.
     */
    public final List<DownloadItem> getExpiringDownloads(long threshold) {
        List<DownloadItem> allItems = getAllDownloadItems();
        List<DownloadItem> expiringItems = new ArrayList<>();
        Date now = new Date();
        for (DownloadItem item : allItems) {
            if (item.isDownloadComplete(true) && !item.hasRetries() && !item.isExpired2()) {
                Date earliest = item.getEarliestExpiration();
                if (earliest != null && (earliest.getTime() - now.getTime()) <= threshold) {
                    expiringItems.add(item);
                }
            }
        }
        return expiringItems;
    }

    public Fragment getTopFragment() {
        // The application context must implement AppUtils.TrackerHost, or the cast throws.
        Activity act = ((AppUtils.TrackerHost) AppUtils.appContext).getTracker().getTrackedActivity();
        return (act instanceof FragmentActivity) ? AppUtils.findFragment((FragmentActivity) act) : null;
    }

    /**
     * An item counts as ready only when it carries a non-empty result message.
     */
    public DownloadItem getReadyDownload(CatalogContent content) {
        DownloadItem item = getDownloadItem(content);
        boolean found = item != null && !TextUtils.isEmpty(item.resultMessage);
        if (found) {
            return item;
        }
        return null;
    }

    /**
     * Mirror of the highest-tier search: a strict comparison keeps the first of equal values, and
     * an empty tier list makes get(0) throw.
     */
    public DownloadItem.DownloadTier getLowestTier() {
        int index = 0;
        int min = Integer.MAX_VALUE;
        for (DownloadItem.DownloadTier tier : DownloadItem.tiers) {
            if (min > tier.value) {
                index = DownloadItem.tiers.indexOf(tier);
                min = tier.value;
            }
        }
        return DownloadItem.tiers.get(index);
    }

    /**
     * Reacts only to finished loads, successful or failed. Signed-out users mark the manager not
     * fully loaded. Signed-in users trigger a list reconciliation and are marked fully loaded,
     * unless an exception (such as ensureUserConfigLoaded's null check) skips that last step.
     */
    public Observer<ContentState.Result> loginStateObserver = new Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result state) {
            if (state.isLoaded() || state.isFailed()) {
                try {
                    if (!AuthManager.getInstance().isAuthenticated()) {
                        setFullyLoaded(false);
                    } else {
                        ensureUserConfigLoaded();
                        checkDownloadListOperation.load(null, null, true);
                        setFullyLoaded(true);
                    }

                } catch (Exception e) {
                    // Errors while reloading are ignored
                }
            }
        }
    };

    public abstract void clearCache();

    /** True until the download engine has reported itself initialized (started). */
    public boolean isPaused() {
        return !started;
    }

    /** After downloads were removed: recomputes the pending flag and has the download lists reloaded. */
    public void notifyChanged(String reason) {
        // Uses the same main-thread ManagerRunnable as clearOnLogout.
        updateHasPendingItems(reason);
        AppUtils.runOnMainThread(new ManagerRunnable(this, 0));
    }

    /** The download engine needs no device registration, so the device is always enabled. */
    public boolean isDeviceEnabled() {
        return true;
    }

    /**
     * Every registered listener reports whether UI work is safe; prompts are shown only when
     * isSafe is true.
     */
    public interface DownloadListener {
        boolean isSafe();
    }

    /**
     * checkDownloadStatus requires the host fragment to implement this before it shows any prompt.
     */
    public interface DownloadPromptHost extends DownloadListener {
        void showTierPrompt(long videoDuration);

        void showNotAllowed(String title);
        void showNoSpace(String title);
    }

    public interface ProgressListener extends DownloadListener {
        void onDownloadProgress(DownloadItem downloadItem);
    }

    public interface DownloadStateListener extends DownloadListener {
        void onDownloadsChanged(List<DownloadItem> items);
    }

    public interface DownloadsChangedListener extends DownloadListener {
        void onDownloadsChanged(List<DownloadItem> before, List<DownloadItem> after);
    }

    public interface ExpiringDownloadsListener extends DownloadListener {
        void onExpiringDownloads(List<DownloadItem> items, long delay);
    }

    public interface PlayProgressListener extends DownloadListener {
        void onDownloadPlayProgress(DownloadItem item);
    }

    public interface DownloadDeletedListener extends DownloadListener {
        void onDownloadDeleted(List<DownloadItem> items);
    }

    public interface DownloadRefreshListener extends DownloadListener {
        void refreshDownloads();
    }

    /**
     * Maps an expiration reason code to a label. Unknown codes keep their number, for example 26
     * gives "NAExpired-26".
     */
    public static String getExpirationTag(int expirationReason) {
        final String cause;
        switch (expirationReason) {
            case 23:
                cause = "DRMExpired";
                break;
            case 24:
                cause = "OfflineExpired";
                break;
            case 20:
                cause = "MigratedExpired";
                break;
            case 21:
                cause = "AfterDownloadExpired";
                break;
            case 22:
                cause = "AfterPlayExpired";
                break;
            case 25:
                cause = "3rdExpired";
                break;
            case 0:
                cause = "NotExpired";
                break;
            case -1:
                cause = "UNKnownExpired";
                break;
            default:
                cause = "NAExpired-" + expirationReason;
        }
        return cause;
    }
}
