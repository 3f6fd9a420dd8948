/*
 * Drives offline media downloads through the ExoPlayer download library and keeps the app's own
 * DownloadItem records, stored as one JSON file per item, in step with the library's download
 * index. Requests go out as add, remove and set-stop-reason commands to ExoDownloaderService.
 * Their effects come back through downloadListener, which restores the matching DownloadItem from
 * its JSON, updates its flags, progress and expiration, saves it and posts UI work to the main
 * thread. Expiration works by removing a download and re-adding it with a stop reason; activeItems
 * and completedItems track items in that cycle, while queuedItems and queueWaitStart track a
 * migration that ends once every queued download reports removal. The query methods read the index
 * by state and stop reason to fill the lists the base class asks for, and a one-second
 * DownloadPoller keeps status fresh until the library reports idle.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.downloads.ExoDownloaderService;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;

import analytics.AnalyticsTracker;

import app.account.CatalogContent;
import app.account.DownloadItem;
import app.api.PlaybackRequest;
import app.api.RequestManager;
import app.config2.DeferredAction;
import app.config.AuthManager;
import app.debugsettings.DebugSettingsManager;
import reporting.ErrorReporter;
import app.tasks.EventRunnable;
import app.update.AppPrefs;

import player.BasePlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Supplies the engine-specific half of BaseDownloadManager; inherited state such as downloads,
 * pendingRemovals, removedDownloads, selectedContent and started is read and written here.
 */
public class ExoDownloadManager extends BaseDownloadManager {

    /**
     * The one library manager, built in the constructor over the same database provider and cache,
     * and handed out by getDownloadEngine.
     */
    public final DownloadManager downloadManager;
    /**
     * Download store shared with createCacheDataSourceFactory, so playback of a downloaded title
     * reads the segments this manager wrote.
     */
    public final Cache cache;
    /**
     * Used twice: by DownloadManager to fetch segments, and as the upstream of the playback cache
     * factory when a read misses the cache.
     */
    public final HttpDataSource.Factory httpFactory;
    /**
     * Single timer thread for the status poller; restartStatusTimer schedules new tasks on it, and
     * the Timer itself is never cancelled.
     */
    public final Timer timer = new Timer();
    /**
     * The poller currently scheduled through this field; every restart cancels the previous one
     * first, and onIdle cancels it and clears the field.
     */
    public TimerTask idleTimerTask = null;
    /**
     * Set false each time polling restarts and true when the library reports it has nothing left
     * to do.
     */
    public boolean idle = false;

    /**
     * Guarded by synchronizing on the list itself; while an item is in it, onDownloadRemoved skips
     * deleting its files and a removal callback is not reported as unexpected.
     */
    public final List<DownloadItem> activeItems = new ArrayList<>();//items being downloaded again after expiring
    /**
     * Only changed while holding the activeItems lock, and cleared when the last active item
     * finishes.
     */
    public final List<DownloadItem> completedItems = new ArrayList<>();//items from activeItems that finished
    /**
     * Guarded by its own lock; filled by needsMigration and drained one entry per removal
     * callback.
     */
    public final List<DownloadItem> queuedItems = new ArrayList<>();//items still to be removed by the migration
    /**
     * Time the first item entered activeItems in the current expiration cycle; 0 means no cycle is
     * running, and it goes back to 0 when activeItems empties.
     */
    public long expiringSince = 0;
    /**
     * A non-zero value turns on the migration bookkeeping in onDownloadChanged; it goes back to 0
     * once queuedItems drains.
     */
    public long queueWaitStart = 0;

    public ExoDownloadManager() {
        // A single database provider backs both the cache index and the download index, so both
        // describe the same stored data.
        ExoDatabaseProvider exoDatabaseProvider = new ExoDatabaseProvider(AppUtils.appContext);

        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is the fallback; getAvailableSpace makes the same choice, so the free space it reports
        // is for the directory downloads really use.
        File file = AppUtils.appContext.getExternalFilesDir(null);
        if (file == null) {
            file = AppUtils.appContext.getFilesDir();
        }
        File cacheDirectory = new File(file, "media_downloads");

        // A download cache should not evict media, so should use a NoopCacheEvictor.
        cache = new SimpleCache(cacheDirectory, new NoOpCacheEvictor(), exoDatabaseProvider);

        // Create a factory for reading the data from the network.
        httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(AppUtils.getUserAgent(TAG, " ExoPlayerLib/2.16.1"));

        // Polling starts at once with a zero delay; it only touches timer fields, which are
        // already set by their initializers.
        restartStatusTimer("ExoDownloader");

        // Create the download manager.
        downloadManager = new DownloadManager(
                AppUtils.appContext,
                exoDatabaseProvider,
                cache,
                httpFactory,
                Executors.newFixedThreadPool(6));

        // Optionally, setters can be called to configure the download manager.
        downloadManager.setMaxParallelDownloads(3);
        // downloadListener is a field initializer, which Java runs before this constructor body,
        // so it is already non-null here and will receive onInitialized.
        downloadManager.addListener(downloadListener);

        downloadManager.isInitialized();
        downloadManager.isIdle();
    }

    @Override
    public boolean canDownloadNow() {
        // Always false for this engine.
        return false;
    }

    //flush in memory changes to db that are not already saved
    @Override
    public void persistDownload(DownloadItem itemToSave) {
        // Reads the stored download only to describe it; if the index read fails, nothing is sent.
        // Otherwise the stop reason is cleared to STOP_REASON_NONE, so a download held stopped,
        // for example by an expiration status, may be queued again.
        Download exoDownload = null;
        try {
            exoDownload = downloadManager.getDownloadIndex().getDownload(itemToSave.id);
        } catch (IOException e) {
            return;
        }
        String exoDownloadDescription = describeDownload(exoDownload);
        exoDownloadDescription += " VS\n";
        exoDownloadDescription += itemToSave;
        sendStopReason(itemToSave.id, Download.STOP_REASON_NONE, "unexpire");
    }

    @Override
    public void clearCache() {
        // A null id makes sendRemove issue remove-all, so every download in the index is removed,
        // not a single one.
        sendRemove(null, "deleteAll");
    }

    @Override
    public DownloadItem getDownloadIfAvailable(DownloadItem itemToDownload) {
        // The base class decides availability first; the index check below can only turn a found
        // item into null, never the reverse.
        DownloadItem result = super.getDownloadIfAvailable(itemToDownload);
        if (result == null) {
            return null;
        }
        //make sure exo still knows about the download
        try {
            Download exoDownload = downloadManager.getDownloadIndex().getDownload(result.id);
            // The library no longer knows this id, so the stored record is not offered as
            // playable.
            if (exoDownload == null) {
                String tmp2 = result.toString();
                return null;
            }
        } catch (Throwable e) {
            // If reading the index throws, the base result is returned unchanged.
            String tmp = result.toString();
        }
        String tmp = result.toString();
        return result;
    }

    @Override
    public void deleteDownloadFiles(DownloadItem download, String reason) {
        // The remove command goes to the service before the base class deletes the item's files.
        sendRemove(download.id, "deleteDownload");
        super.deleteDownloadFiles(download, reason);
    }

    /*
    Queues the download together with the stream keys of the selected video, audio and subtitle tracks.
     */
    @Override
    public boolean startDownloadTask(DownloadItem downloadItem, boolean background) {
        List<StreamKey> streamKeys = null;
        // Stream keys are built only when a video track and at least one audio track are selected;
        // subtitles are optional. Example: video at group 0 index 2, one audio at group 1 index 0
        // and one subtitle at group 2 index 1 give the keys (0,2), (1,0), (2,1) in that order.
        if (downloadItem.parentListener != null && downloadItem.contentListeners != null && !downloadItem.contentListeners.isEmpty()) {
            streamKeys = new ArrayList<>();
            {
                //video track
                int groupId = downloadItem.parentListener.getGroupIndex();
                int trackId = downloadItem.parentListener.getIndexInGroup();
                streamKeys.add(new StreamKey(groupId, trackId));
            }
            //audio tracks
            for (BasePlayer.AudioTrack contentListener : downloadItem.contentListeners) {
                int groupId = contentListener.getGroupIndex();
                int trackId = contentListener.getIndexInGroup();
                streamKeys.add(new StreamKey(groupId, trackId));
            }
            //subtitle tracks
            if (downloadItem.dataListeners != null) {
                for (BasePlayer.SubtitleTrack contentListener : downloadItem.dataListeners) {
                    int groupId = contentListener.getGroupIndex();
                    int trackId = contentListener.getIndexInGroup();
                    streamKeys.add(new StreamKey(groupId, trackId));
                }
            }
            String tmp3 = downloadItem.toString();
            String tmp4 = streamKeys.toString();
        } else {
            // With no track selection, debug builds throw at once, while release builds report the
            // case and go on with streamKeys left null.
            if (AppUtils.isDebug) {
                isDeviceEnabled();
                String tmp5 = "DEV ERROR isDeviceEnabled?true ,,, " + downloadItem.parentListener + " ,,, " + downloadItem.contentListeners + " ,,, " + downloadItem.dataListeners + " ,,, " + downloadItem;
                throw new RuntimeException(tmp5);
            } else {
                ErrorReporter errorReporter = ErrorReporter.getInstance();
                isDeviceEnabled();
                String tmp5 = "DEV ERROR isDeviceEnabled?true ,,, " + downloadItem.parentListener + " ,,, " + downloadItem.contentListeners + " ,,, " + downloadItem.dataListeners + " ,,, " + downloadItem;
                errorReporter.reportException(new L.UnExpectedBehavior(TAG, tmp5));
            }
        }
        // Background adds use the item's tag as the URI; any other add, or a missing tag, uses an
        // https URI built from the app_name_com string resource.
        String uri = downloadItem.tag;
        if (!background || uri == null) {
            uri = "https://" + AppUtils.appContext.getString(R.string.app_name_com);
        }
        DownloadRequest downloadRequest = new DownloadRequest.Builder(downloadItem.id, Uri.parse(uri))
                .setStreamKeys(streamKeys)
                .build();
        // Background adds carry no stop reason and may start at once; all others are added with
        // stop reason 17, one of the two reasons appendQueuedItems collects under DEFERRED.
        sendAdd(downloadRequest, background ? Download.STOP_REASON_NONE : 17, "downloadItem");
        FirebaseTracker.getInstance().sendDownloadStartedEvent(downloadItem, FirebaseProperty.downloader_exoplayer.getTag());
        return true;
    }

    /**
     * Compares the expiration status computed from the item with the stop reason in the index, and
     * when they disagree either sets the stop reason in place (flagged items) or runs the
     * remove-and-re-add cycle. freshDownload may be passed in by queryDownloads to avoid a second
     * index read.
     */
    public final void checkExpiration(DownloadItem item, String matchType, Download freshDownload) {
        //get the download
        if (freshDownload == null) {
            // Without a supplied download the index is read here; an IOException ends the check
            // with nothing changed.
            try {
                freshDownload = downloadManager.getDownloadIndex().getDownload(item.id);
            } catch (IOException e) {
                String exoDownloadDescription = describeDownload(freshDownload);
                exoDownloadDescription += " VS\n";
                String tmp = Objects.toString(item);
                return;
            }
        }

        //see if the status should be updated
        int stopStatus = item.computeStatus(true, false, false);
        String stopStatusTag = getExpirationTag(stopStatus);
        String exoStopStatusTag = null;
        if (freshDownload != null) {
            exoStopStatusTag = getExpirationTag(freshDownload.stopReason);
        }
        String exoDownloadDescription = describeDownload(freshDownload);
        exoDownloadDescription += " VS :\n";
        // Example: an item computing 21 against an index stop reason of 0 passes and is updated.
        // Status 23 is never pushed, items already stopped with 17 or 18 are left alone, and an
        // index that already shows the same reason needs nothing.
        if (stopStatus > 0 &&
                freshDownload != null &&
                freshDownload.stopReason != stopStatus &&
                stopStatus != 23 &&
                freshDownload.stopReason != 17 &&
                freshDownload.stopReason != 18) {
            // Flagged items keep their download; only the stop reason is changed.
            if (item.flagged) {
                FirebaseTracker.getInstance().sendDownloadExpiredEvent(item, true, stopStatus);
                sendStopReason(item.id, stopStatus, "checkExpiration-setStop");
            } else {
                synchronized (activeItems) {
                    // An item already in the cycle returns here, so one expiration triggers only
                    // one remove and re-add even if the index has not caught up.
                    if (!activeItems.contains(item)) {
                        activeItems.add(item);
                        int tmpSize = activeItems.size();
                        String tmp = item.toString();
                        // Only the first item of a cycle sets the start time; later items leave
                        // it.
                        if (expiringSince == 0) {
                            expiringSince = System.currentTimeMillis();
                        }
                    } else {
                        // already removed and re-added; exo's index may still show it unexpired
                        return;
                    }
                }
                // Membership in activeItems is set before the remove is sent, so the removal
                // callbacks see the item as expiring and neither report it nor delete its files.
                item.startExpiringTime = System.currentTimeMillis();
                // Remove comes first and the add with the same id follows; the re-added request
                // carries only the id and the tag URI, with no stream keys, and stops with the
                // expiration status as its reason.
                sendRemove(item.id, "checkExpiration-remove");
                FirebaseTracker.getInstance().sendDownloadExpiredEvent(item, false, stopStatus);
                //re-add the download with the expiration as its stop reason
                sendAdd(new DownloadRequest.Builder(item.id, Uri.parse(item.tag))
                                .build(),
                        stopStatus,
                        "checkExpiration-addWithStop");
            }
        }
    }

    /*
    A cache for DownloadService is written to an external storage directory, meaning that it can be accessed by other apps.
    Be careful not to persist any sensitive user data in the cache directory.
     */
    public DataSource.Factory createCacheDataSourceFactory() {
        // A null write sink makes the cache read-only for playback: hits are served from the
        // download cache and misses go to HTTP without being stored.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpFactory)
                .setCacheWriteDataSinkFactory(null);
    }

    public DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onInitialized(DownloadManager downloadManager) {
            String tmp = Objects.toString(downloadManager);
            // Marks the engine as started in the inherited flag before asking the service to
            // resume downloads.
            started = true;
            try {
                // startService can throw IllegalStateException while the app may not start
                // background services, so the command is retried as a foreground start; a second
                // failure is ignored.
                DownloadService.sendResumeDownloads(AppUtils.appContext, ExoDownloaderService.class, false);
            } catch (IllegalStateException e) {
                try {
                    DownloadService.sendResumeDownloads(AppUtils.appContext, ExoDownloaderService.class, true);
                } catch (IllegalStateException e2) {
                }
            }
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            // Null when the id is empty, no JSON file exists, the content cannot be found or the
            // JSON fails to parse; every flag below requires a non-null item.
            DownloadItem tmpItem = restoreItem(download, null);
            int state = download.state;
            // Example: an item with no retries and startedDownload false whose download reaches
            // DOWNLOADING, COMPLETED or RESTARTING counts as started; QUEUED, STOPPED, FAILED and
            // REMOVING do not.
            boolean startedDownloading = tmpItem != null && !tmpItem.hasRetries() && !tmpItem.startedDownload
                    && state != Download.STATE_QUEUED && state != Download.STATE_STOPPED
                    && state != Download.STATE_FAILED && state != Download.STATE_REMOVING;
            // These two flags pick out the first QUEUED and the first FAILED update for an item
            // not yet marked queued.
            boolean newlyQueued = tmpItem != null && !tmpItem.queued && download.state == Download.STATE_QUEUED;
            boolean failedBeforeQueued = tmpItem != null && !tmpItem.queued && download.state == Download.STATE_FAILED;
            boolean expiring;
            synchronized (activeItems) {
                // Expiring items are in the middle of a deliberate remove and re-add, which
                // changes how a removal is treated below.
                expiring = tmpItem != null && activeItems.contains(tmpItem);
            }
            // A removal of a known item outside an expiration cycle is reported and its files are
            // deleted through the superclass, which skips this class's override so no second
            // remove command is sent.
            if (download.state == Download.STATE_REMOVING && tmpItem != null && !expiring) {
                ErrorReporter.getInstance().reportException(new L.UnExpectedBehavior(TAG,
                        "onDownloadChanged " + describeDownload(download) + " UNEXPECTEDLY FOUND NONNULL " + tmpItem));
                ExoDownloadManager.super.deleteDownloadFiles(tmpItem, "onDownloadChanged-" + describeStates(download.state));
            }
            String tmpDescription = describeStates(download.state) + ":" + describeDownload(download) + ":" + tmpItem + ":" + downloadManager;
            // Removals only clear the pending entry and advance the migration, then return before
            // any save or progress handling.
            if (download.state == Download.STATE_REMOVING) {
                removeFromPending(download.request.id);
                if (queueWaitStart > 0) {
                    synchronized (queuedItems) {
                        // The lookup uses an item created from the id alone, so it relies on
                        // DownloadItem.equals matching that item to the queued one.
                        queuedItems.remove(DownloadItem.createWithId(download.request.id));
                        // Example: with three items queued by needsMigration, the third removal
                        // empties the list, marks the migration done and stops the bookkeeping.
                        if (queuedItems.isEmpty()) {
                            AppPrefs.setExoMigrationDone(AppUtils.appContext);
                            String elapsed = DateUtils.formatElapsedTime((System.currentTimeMillis() - queueWaitStart) / 1000);
                            queueWaitStart = 0;
                        }
                    }
                }
                return;
            }
            // Polling restarts whenever a download begins, is newly queued or makes progress, so
            // the UI keeps updating after an idle period.
            if (startedDownloading || newlyQueued || download.state == Download.STATE_DOWNLOADING) {
                restartStatusTimer("downloadListener.onDownloadChanged-" + describeStates(download.state));
            }
            if (startedDownloading) {
                // Entering an active state clears any deferral and expiration, and marks the item
                // as both queued and started.
                tmpItem.deferDownload = false;
                tmpItem.queued = true;
                tmpItem.startedDownload = true;
                tmpItem.expiredReason = null;
            }
            if (newlyQueued) {
                final boolean resetItem;
                // The item enters with queued false, so its progress and download flags are
                // cleared before it is marked queued, and the UI is told to reset it.
                if (!tmpItem.queued) {
                    tmpItem.startedDownload = false;
                    tmpItem.downloaded = false;
                    tmpItem.deferDownload = false;
                    tmpItem.expiredReason = null;
                    tmpItem.progressPercent = 0;
                    tmpItem.queued = true;
                    resetItem = true;
                } else {
                    resetItem = false;
                }
                final List<DownloadItem> queuedList = Arrays.asList(tmpItem);
                // NotifyUpdate runs on the main thread with a one-item list.
                AppUtils.runOnMainThread(new NotifyUpdate(ExoDownloadManager.this, resetItem, queuedList, false));
            }
            if (failedBeforeQueued) {
                // A download that fails before ever being queued is deferred and given stop reason
                // 18, so the library holds it stopped instead of retrying.
                tmpItem.setDeferDownload(true);
                sendStopReason(download.request.id, 18, "onDownloadChanged-" + describeStates(download.state));
                ErrorReporter.getInstance().reportException(new L.UnExpectedBehavior(TAG,
                        "onDownloadChanged detected STATE_FAILED " + describeDownload(download)));
            }
            // The updated flags are written back to the item's JSON file before
            // handleDownloadState reads the item again.
            JsonCache.saveToCache(AppUtils.appContext, tmpItem);
            handleDownloadState(ExoDownloadManager.this, download, "downloadListener.onDownloadChanged-" + (describeStates(download.state)));
            // The result drives the UI-wide notification posted at the end of this method.
            boolean noChargedItems = updateHasPendingItems("downloadListener.onDownloadChanged-" + (describeStates(download.state)));
            synchronized (activeItems) {
                // An expiration cycle ends for an item when its re-added download settles in
                // STOPPED and the item reports itself expired; it moves from activeItems to
                // completedItems and leaves the inherited downloads list after a change
                // notification.
                if (tmpItem != null && activeItems.contains(tmpItem) && download.state == Download.STATE_STOPPED && tmpItem.isExpired2()) {
                    activeItems.remove(tmpItem);
                    completedItems.add(tmpItem);
                    tmpItem.startExpiringTime = 0;
                    JsonCache.saveToCache(AppUtils.appContext, tmpItem);
                    synchronized (downloads) {
                        if (downloads.contains(tmpItem)) {
                            notifyDownloadChanged(tmpItem, "concernGettingExpired-done");
                            downloads.remove(tmpItem);
                        }
                    }
                    String tmp2 = describeStates(download.state);
                    String tmp = tmpItem.toString();
                    // Copies are handed to the main thread so it never reads lists that this lock
                    // still guards and changes.
                    final List<DownloadItem> completedCopy = new ArrayList<>(completedItems);
                    final List<DownloadItem> activeCopy = new ArrayList<>(activeItems);
                    AppUtils.runOnMainThread(new DeferredAction(ExoDownloadManager.this, completedCopy, activeCopy, 2));
                    // Once the last expiring item finishes, the cycle's start time and finished
                    // list are reset for the next cycle.
                    if (activeItems.isEmpty()) {
                        long tmpTime = System.currentTimeMillis();
                        tmp2 = describeStates(download.state);
                        String tmp4 = completedItems.toString();
                        expiringSince = 0;
                        completedItems.clear();
                    }
                }
            }
            if (startedDownloading) {
                // Runs only on an item's first start, after the UI flags above are set, and posts
                // event 5 for it.
                AppPrefs.setDisplayComplete(AppUtils.appContext, true);
                AppUtils.runOnMainThread(new EventRunnable(ExoDownloadManager.this, tmpItem, 5));
            }
            if (noChargedItems) {
                //notify UIs about change in state
                AppUtils.runOnMainThread(new ManagerRunnable(ExoDownloadManager.this, 0));
            }
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            // The item is restored from JSON because the library has already dropped the download.
            DownloadItem tmpItem = restoreItem(download, null);
            String exoDownloadDescription = describeDownload(download);
            String itemDescription = Objects.toString(tmpItem);
            String managerDescription = Objects.toString(downloadManager);
            String contentPlayingDescription = Objects.toString(activeContent);
            String selectedDownloadDescription = Objects.toString(selectedContent);
            boolean contains;
            synchronized (activeItems) {
                contains = activeItems.contains(tmpItem);
            }
            // Files are kept when there is no stored item, when the item's content is the one
            // currently in use (a reference comparison), or when the item is mid-expiration and
            // about to be re-added.
            if (tmpItem != null && tmpItem.getContentMetadata() != getCurrentContent() && !contains) {
                //remove the files on disk making sure we are not accidentally removing expired downloads
                scheduleDeletion(Arrays.asList(tmpItem));
            }
        }

        @Override
        public void onDownloadsPausedChanged(DownloadManager downloadManager, boolean downloadsPaused) {
            String tmp = Objects.toString(downloadManager);
            // Only a resume restarts polling; a pause leaves the current poller running until the
            // library reports idle.
            if (!downloadsPaused) {
                //downloads were resumed
                restartStatusTimer("onDownloadsPausedChanged-" + downloadsPaused);
            }
        }

        @Override
        public void onIdle(DownloadManager downloadManager) {
            String tmp = "\nREMOVING?:" + idle + " downloadManager:" + downloadManager;
            // With nothing left to do the poller is cancelled and idle is set; the next download
            // change restarts it.
            if (idleTimerTask != null) {
                idleTimerTask.cancel();
            }
            idleTimerTask = null;
            idle = true;
        }

        @Override
        public void onWaitingForRequirementsChanged(DownloadManager downloadManager, boolean waitingForRequirements) {
            String tmp = "\nwaitingForRequirements:" + waitingForRequirements + " downloadManager:" + downloadManager;
        }

        @Override
        public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int stopReason) {
            String tmp = "\nstopReason:" + stopReason + " downloadManager:" + downloadManager;
            boolean chargingRequired = requirements.isChargingRequired();
            boolean idleRequired = requirements.isIdleRequired();
            boolean networkRequired = requirements.isNetworkRequired();
            boolean storageLowRequired = requirements.isStorageNotLowRequired();
            boolean unmeteredRequired = requirements.isUnmeteredNetworkRequired();
            boolean unmeteredRequired2 = requirements.isUnmeteredNetworkRequired();
        }
    };

    /**
     * Updates a restored item from one index entry: it clears deferral unless the download is held
     * by stop reason 17 or 18, copies the byte count, finishes completed items once, updates
     * progress for other states and refreshes the UI while downloading.
     */
    public static void handleDownloadState(ExoDownloadManager downloadManager, Download exoDownload, String caller) {
        if (exoDownload != null && exoDownload.state == Download.STATE_REMOVING) {
            String exoDownloadDescription = downloadManager.describeDownload(exoDownload);
        } else {
            // The cast truncates, so 57.9 percent is treated as 57.
            int percent = (int) exoDownload.getPercentDownloaded();
            final DownloadItem tmpItem = downloadManager.restoreItem(exoDownload, null);
            int exoDownloadState = exoDownload.state;
            if (tmpItem != null) {
                // Downloads held by stop reason 17 or 18 stay deferred; any other state or reason
                // clears deferral.
                if (exoDownloadState == Download.STATE_STOPPED && (exoDownload.stopReason == 17 || exoDownload.stopReason == 18)) {
                    //keep manually stopped downloads deferred
                } else {
                    tmpItem.setDeferDownload(false);
                }
                long currentSize = exoDownload.getBytesDownloaded();
                String exoDownloadDescription = downloadManager.describeDownload(exoDownload);
                // A zero byte count, as on a fresh entry, never overwrites a known size.
                if (currentSize > 0) {
                    tmpItem.currentSize = currentSize;
                }
                if (exoDownloadState == Download.STATE_COMPLETED) {
                    // Items already marked complete take no action, so the completion work below
                    // runs once per download.
                    if (tmpItem.isDownloadComplete(true)) {
                        String tmp = exoDownloadDescription + ":" + tmpItem;
                    } else {
                        tmpItem.progressPercent = 100;
                        tmpItem.queued = true;
                        tmpItem.startedDownload = true;
                        tmpItem.downloaded = true;
                        tmpItem.deferDownload = false;
                        tmpItem.expiredReason = null;
                        tmpItem.downloadedTime = System.currentTimeMillis();
                        // When this is the item's first key set, the first download time is this
                        // download's finish time.
                        if (tmpItem.keysetCount == 1) {
                            tmpItem.firstDownloadedTime = tmpItem.downloadedTime;//the first download happened during this download
                        }
                        String tmp = (downloadManager.describeStates(exoDownloadState) + ":" + tmpItem);
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
                        Set<String> storedUnseenSet = preferences.getStringSet("com.alroto.mobile.downloads.unseen", null);
                        // The stored set is copied because a set returned by SharedPreferences
                        // must not be modified; commit writes before the method continues.
                        Set<String> unseenContentSet = storedUnseenSet == null ? new HashSet<>() : new HashSet<>(storedUnseenSet);
                        unseenContentSet.add(tmpItem.id);
                        preferences.edit().putStringSet("com.alroto.mobile.downloads.unseen", unseenContentSet).commit();
                        JsonCache.saveToCache(AppUtils.appContext, tmpItem);
                        downloadManager.refreshProgressUI(tmpItem, "DOWNLOAD_COMPLETE");
                        PlaybackRequest request = new PlaybackRequest(
                                AppUtils.appContext, downloadManager.playSessionCallback,
                                PlaybackRequest.PlaybackParams.forDownload(
                                        tmpItem.getContentMetadata(), tmpItem.pin, 2));
                        // Queues a playback request for the finished download with RequestManager,
                        // using the item's content and pin.
                        RequestManager.instance.enqueue(null, request);

                        // Elapsed time since the item was last queued; if no start time was
                        // stored, restoreItem set it ten minutes back, so such a download reports
                        // at least 600000 ms.
                        long downloadTime = new Date().getTime() - new Date(tmpItem.lastQueuedTime).getTime();
                        BaseEventStream.getInstance().sendCompletedDownloadEvent(tmpItem.getContentMetadata(), true, Long.toString(downloadTime), Long.toString(currentSize), 1, -1, "Media");
                        FirebaseTracker.getInstance().sendDownloadCompletedEvent(tmpItem, FirebaseProperty.downloader_exoplayer.getTag());
                        CatalogContent content = tmpItem.getContentMetadata();
                        AnalyticsTracker.instance.trackEvent("DOWNLOAD_FINISHED", null,
                                "content_id", content != null ? content.id : "",
                                "success", Boolean.TRUE,
                                "download_time", downloadTime,
                                "size", currentSize,
                                "download_type", "Media",
                                "attempt", 1,
                                "max_attempts", -1);
                    }
                } else if (exoDownloadState != Download.STATE_DOWNLOADING) {
                    String downloadDescription = downloadManager.describeStates(exoDownloadState);
                    tmpItem.setProgressPercent(percent);
                    //a queued download can't continue while the battery is too low
                    if (exoDownloadState == Download.STATE_QUEUED && !downloadManager.isDownloadAllowed()) {
                        Fragment activeFragment = downloadManager.getTopFragment();
                        if (activeFragment instanceof BaseDownloadManager.DownloadPromptHost) {
                            BaseDownloadManager.DownloadPromptHost dialogHost = ((BaseDownloadManager.DownloadPromptHost) activeFragment);
                            if (dialogHost.isSafe()) {
                                // The title falls back from the brief title to the name, and to an
                                // empty string when both are empty.
                                dialogHost.showNotAllowed(TextUtils.isEmpty(tmpItem.getContentMetadata().titleBrief) ?
                                        TextUtils.isEmpty(tmpItem.getContentMetadata().getName()) ? "" : tmpItem.getContentMetadata().getName()
                                        : tmpItem.getContentMetadata().titleBrief);
                            }
                        }
                    }
                } else if (AuthManager.getInstance().isAuthenticated() && percent != tmpItem.progressPercent) {
                    String tmp = (downloadManager.describeStates(exoDownloadState) + ":" + percent + ":" + AuthManager.getInstance().isAuthenticated() + ":" + tmpItem);
                    // The stored percent is written only while isDownloadStarted is false; the
                    // refresh below runs in both cases.
                    if (!tmpItem.isDownloadStarted()) {
                        tmpItem.setProgressPercent(percent);
                    }
                    downloadManager.refreshProgressUI(tmpItem, "DOWNLOADING-downloaded?" + tmpItem.isDownloadStarted());
                } else {
                    String tmp = (downloadManager.describeStates(exoDownloadState) + ":" + AuthManager.getInstance().isAuthenticated() + ":" + tmpItem);
                }
            } else {
                String tmp = downloadManager.describeDownload(exoDownload);
            }
        }
    }

    /**
     * One-line text of a download, used in the diagnostic strings; null input gives null, and
     * request data is decoded with the platform default charset.
     */
    public final String describeDownload(Download download) {
        if (download == null) {
            return null;
        } else {
            return download.request.id
                    + " , mimeType:" + download.request.mimeType
                    + " , stop:" + getExpirationTag(download.stopReason)
                    + " , state:" + describeStates(download.state)
                    + " , failure:" + download.failureReason
                    + " , bytesDownloaded:" + download.getBytesDownloaded()
                    + " , percentDownloaded:" + download.getPercentDownloaded()
                    + " , startTime:" + new Date(download.startTimeMs)
                    + " , updateTime:" + new Date(download.updateTimeMs)
                    + " , uri:" + download.request.uri
                    + " , MediaItem:" + describeMediaItem(download.request.toMediaItem())
                    + " , customCacheKey:" + download.request.customCacheKey
                    + " , data:" + new String(download.request.data);
        }
    }

    public final String describeMediaItem(MediaItem item) {
        if (item == null) {
            return null;
        } else {
            // Nested local configuration fields are printed only when the item has one; otherwise
            // that part reads null.
            return item.mediaId
                    + " , mediaMetadata:" + item.mediaMetadata.title
                    + " , playbackProperties:" + (
                    item.localConfiguration == null ? null :
                            item.localConfiguration.uri
                                    + " , mimeType:" + item.localConfiguration.mimeType
                                    + " , tag:" + item.localConfiguration.tag
                                    + " , streamKeys:" + item.localConfiguration.streamKeys
                                    + " , drm:" + item.localConfiguration.drmConfiguration
                                    + " , subtitles:" + item.localConfiguration.subtitleConfigurations
            );
        }
    }

    /**
     * Each state adds a comma and a label, so (STATE_DOWNLOADING, STATE_COMPLETED) gives
     * ",Downloading,Completed", an unknown value gives ",NA", and no arguments give "".
     */
    public final String describeStates(int... states) {
        StringBuilder builder = new StringBuilder();
        for (int state : states) {
            switch (state) {
                case Download.STATE_QUEUED:
                    builder.append(",Queued");
                    break;
                case Download.STATE_STOPPED:
                    builder.append(",Stopped");
                    break;
                case Download.STATE_DOWNLOADING:
                    builder.append(",Downloading");
                    break;
                case Download.STATE_COMPLETED:
                    builder.append(",Completed");
                    break;
                case Download.STATE_FAILED:
                    builder.append(",Failed");
                    break;
                case Download.STATE_REMOVING:
                    builder.append(",Removing");
                    break;
                case Download.STATE_RESTARTING:
                    builder.append(",Restarting");
                    break;
                default:
                    builder.append(",NA");
                    break;
            }
        }
        return builder.toString();
    }

    /*
    Checks the downloads in exo with the given states and appends the matching items to the target list
     */
    public final List<DownloadItem> queryDownloads(List<DownloadItem> target, String tag, Integer[] stopReasons, int... states) {
        // Results are appended to target when one is given, so several queries can fill one list;
        // with no manager the list is returned untouched.
        List<DownloadItem> result = target == null ? new ArrayList<>() : target;
        if (downloadManager == null) {
            return result;
        }
        ArrayList<DownloadItem> tmpDownloads = new ArrayList<>();
        // The tag "EXPIRED", in any case, selects expired items; every other tag selects
        // non-expired ones.
        final boolean onlyExpired = "EXPIRED".equalsIgnoreCase(tag);
        DownloadCursor exoDownloads = null;
        String exoDownloadDescription;
        // A null array means no stop-reason filter.
        List<Integer> stopReasonList = stopReasons == null ? null : Arrays.asList(stopReasons);
        try {
            // The cursor holds every index entry in any of the given states.
            exoDownloads = downloadManager.getDownloadIndex().getDownloads(states);
            if (exoDownloads == null || exoDownloads.getCount() <= 0) {
                exoDownloadDescription = describeStates(states);
            } else {
                exoDownloadDescription = describeStates(states);
                int tmpDownloadsCount = exoDownloads.getCount();
                //iterate through all the downloads and find the matching ones
                for (boolean hasMoreDownloads = exoDownloads.moveToFirst(); !exoDownloads.isAfterLast(); hasMoreDownloads = exoDownloads.moveToNext()) {
                    int tmpDownloadsPosition = exoDownloads.getPosition();
                    Download exoDownloadListItem = exoDownloads.getDownload();
                    exoDownloadDescription = describeStates(states);
                    exoDownloadDescription += " VS ";
                    exoDownloadDescription += describeDownload(exoDownloadListItem);
                    DownloadItem cached;
                    // Entries being removed, and items already listed as removed, are skipped
                    // under the pendingRemovals lock so a removal in progress cannot slip into the
                    // results.
                    synchronized (pendingRemovals) {
                        if (exoDownloadListItem.state == Download.STATE_REMOVING) {
                            continue;
                        }
                        cached = restoreItem(exoDownloadListItem, null);
                        if (cached != null && removedDownloads.contains(cached)) {
                            continue;
                        }
                    }
                    String itemFileId = exoDownloadListItem.request.id;
                    // An item seen twice in the cursor is handled only once.
                    if (cached != null && !tmpDownloads.contains(cached)) {
                        exoDownloadDescription += " VS ";
                        exoDownloadDescription += describeDownload(exoDownloadListItem);

                        //update the size on disk
                        if (exoDownloadListItem.getBytesDownloaded() > 0) {
                            cached.currentSize = exoDownloadListItem.getBytesDownloaded();
                        }

                        Integer matchStatus;
                        // Entries stopped with reason 20 only have their status recomputed and are
                        // matched on the index stop reason alone.
                        if (exoDownloadListItem.stopReason == 20) {
                            exoDownloadDescription = describeDownload(exoDownloadListItem);
                            cached.computeStatus(false, false, true);
                            matchStatus = null;
                        } else {
                            // Items with retries in a restarting state are matched on their
                            // expiration type as well; every other item goes through
                            // checkExpiration, which may change the stop reason or re-add the
                            // download.
                            if (cached.hasRetries() && (exoDownloadListItem.state == Download.STATE_REMOVING || exoDownloadListItem.state == Download.STATE_RESTARTING)) {
                                matchStatus = cached.getExpirationType(true);
                                String expirationTag = getExpirationTag(matchStatus);
                                exoDownloadDescription = describeDownload(exoDownloadListItem);
                            } else {
                                checkExpiration(cached, "get-" + tag, exoDownloadListItem);
                                matchStatus = null;
                            }
                        }
                        JsonCache.saveToCache(AppUtils.appContext, cached);
                        // Example: with tag "EXPIRED", an expired item is accepted and a
                        // non-expired one is dropped; with "DOWNLOADS" it is the reverse.
                        boolean acceptedItem = (cached.isExpired2() && onlyExpired)
                                || (!cached.isExpired2() && !onlyExpired);
                        // Example: with filter {20, 21, 22, 23}, an entry stopped with 21 matches,
                        // and so does an entry whose computed expiration type is 22 even though
                        // the index shows another reason.
                        if (acceptedItem && (stopReasonList == null || (stopReasonList.contains(exoDownloadListItem.stopReason) || (matchStatus != null && stopReasonList.contains(matchStatus))))) {
                            String tmpSize = cached.toString();
                            exoDownloadDescription += " VS ";
                            exoDownloadDescription += describeDownload(exoDownloadListItem);
                            tmpDownloads.add(cached);
                        } else {
                            String tmpSize = cached.toString();
                            exoDownloadDescription += " VS ";
                            exoDownloadDescription += describeDownload(exoDownloadListItem);
                        }
                    } else if (cached != null && tmpDownloads.contains(cached)) {
                        String tmp2 = tmpDownloads.toString();
                        if (result.contains(cached)) {
                            String tmpSize = result.toString();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            exoDownloadDescription = describeStates(states);
        } finally {
            // The cursor is closed whether the scan finishes or fails, and a failure in closing is
            // ignored.
            if (exoDownloads != null) {
                try {
                    exoDownloads.close();
                } catch (Throwable e) {
                    exoDownloadDescription = describeStates(states);
                }
            }
        }
        // Matches are appended in the reverse of cursor order.
        Collections.reverse(tmpDownloads);
        exoDownloadDescription = describeStates(states);
        int tmpDownloadsCount = tmpDownloads.size();
        result.addAll(tmpDownloads);
        return result;
    }

    /**
     * Builds a DownloadItem from the JSON file named after the download id, returning null when
     * the id is empty, the file is absent, the content cannot be found or parsing fails. The
     * contentItem argument is only used in the diagnostic string.
     */
    public final DownloadItem restoreItem(Download download, CatalogContent contentItem) {
        DownloadItem result;
        if (!TextUtils.isEmpty(download.request.id)) {
            Context tmpContext = AppUtils.appContext;
            String itemFileId = download.request.id;
            final long t0 = System.currentTimeMillis();
            AppUtils.isMainThread();
            // Item JSON lives in internal storage as <id>.json, apart from the media cache.
            final File itemFile = new File(tmpContext.getFilesDir(), itemFileId + ".json");
            JSONObject jsonCachedItem = JsonCache.readJson(itemFile);
            if (jsonCachedItem != null) {
                try {
                    result = DownloadItem.createWithId(jsonCachedItem.getString("id"));
                    // An item already active in memory keeps its current state; the file is not
                    // applied over it.
                    if (result.isActive()) {
                        //already restored, keep the in-memory state
                        String tmp = result + " VS " + jsonCachedItem;
                    } else {
                        // Without matching content the item is not restored and null is returned.
                        CatalogContent content = DownloadItem.findContent(true, result.id);
                        if (content != null) {
                            String downloadUrl = jsonCachedItem.optString("downloadUrl");
                            String pin = jsonCachedItem.optString("pin");
                            long resume = jsonCachedItem.optLong("resume", 0L);
                            result.tag = downloadUrl;
                            result.resumePosition = resume;
                            result.pin = pin;
                            if (jsonCachedItem.has("keysetId")) {
                                // The key set ID is stored as Base64 text and decoded back to
                                // bytes.
                                result.setKeysetId(Base64.decode(jsonCachedItem.getString("keysetId"), Base64.DEFAULT), true);
                            }
                            if (jsonCachedItem.has("expiration")) {
                                result.expiration = new Date(jsonCachedItem.getLong("expiration"));
                            }
                            if (jsonCachedItem.has("expirationAfterDownload")) {
                                result.expirationAfterDownload = new Date(jsonCachedItem.getLong("expirationAfterDownload"));
                            }
                            if (jsonCachedItem.has("expirationAfterPlay")) {
                                result.expirationAfterPlay = new Date(jsonCachedItem.getLong("expirationAfterPlay"));
                            }
                            if (jsonCachedItem.has("lastPlayed")) {
                                result.lastPlayed = new Date(jsonCachedItem.getLong("lastPlayed"));
                            }
                            if (jsonCachedItem.has("lastInitiatedPlay")) {
                                result.lastInitiatedPlay = new Date(jsonCachedItem.getLong("lastInitiatedPlay"));
                            }
                            if (jsonCachedItem.has("expectedSize")) {
                                result.expectedSize = jsonCachedItem.getLong("expectedSize");
                            }
                            if (jsonCachedItem.has("currentSize")) {
                                result.currentSize = jsonCachedItem.getLong("currentSize");
                            }
                            if (jsonCachedItem.has("secondsToExpireAfterPlay")) {
                                result.secondsToExpireAfterPlay = jsonCachedItem.getLong("secondsToExpireAfterPlay");
                            }
                            if (jsonCachedItem.has("secondsToExpireLicense")) {
                                result.secondsToExpireLicense = jsonCachedItem.getLong("secondsToExpireLicense");
                            }
                            result.flagged = jsonCachedItem.optBoolean("expireMild", false);
                            // A missing or zero start time is replaced by ten minutes before now,
                            // so time measured from it stays positive.
                            if ((result.lastQueuedTime = jsonCachedItem.optLong("start", 0L)) == 0L) {
                                result.lastQueuedTime = System.currentTimeMillis() - 600000L;
                            }
                            result.firstDownloadedTime = jsonCachedItem.optLong("firstDownloaded", 0L);
                            result.keysetIdTime = jsonCachedItem.optLong("keysetIdTime", 0L);
                            result.keysetCount = jsonCachedItem.optInt("keysetIdCount", 0);
                            result.downloadedTime = jsonCachedItem.optLong("finish", 0L);
                            result.lastExpirationRefresh = jsonCachedItem.optLong("lastExpirationRefresh", 0L);
                            result.progressPercent = jsonCachedItem.optInt("percent", 0);
                            result.queued = jsonCachedItem.optBoolean("queued", false);
                            result.downloaded = jsonCachedItem.optBoolean("downloaded", false);
                            result.startedDownload = jsonCachedItem.optBoolean("startedDownload", false);
                            result.deferDownload = jsonCachedItem.optBoolean("isDeferred", false);
                            // A stored expired flag forces expiredReason 25; otherwise the stored
                            // reason is used, defaulting to 0.
                            if (jsonCachedItem.optBoolean("expired", false)) {
                                result.expiredReason = 25;
                            } else {
                                result.expiredReason = jsonCachedItem.optInt("expiredReason", 0);
                            }
                            result.startExpiringTime = jsonCachedItem.optLong("startExpiring", 0L);
                            result.bitrate = jsonCachedItem.optInt("bitrate", 0);
                            // getJSONObject throws when "content" is absent, and the catch below
                            // then returns null for the whole item.
                            JSONObject contentJson = jsonCachedItem.getJSONObject("content");
                            //fill in the content metadata from the cached copy
                            if (!content.hasType() && contentJson != null) {
                                HashMap<String, Object> fields = new HashMap<>();
                                if (contentJson.has("contentType")) {
                                    fields.put(CatalogContent.ContentField.Type.key, contentJson.getString("contentType"));
                                }
                                if (contentJson.has("isDownloadable")) {
                                    fields.put(CatalogContent.ContentField.IsDownloadable.key, contentJson.getBoolean("isDownloadable"));
                                }
                                if (contentJson.has("title")) {
                                    fields.put(CatalogContent.ContentField.Title.key, contentJson.getString("title"));
                                }
                                if (contentJson.has("titlePCase")) {
                                    fields.put(CatalogContent.ContentField.TitlePCase.key, contentJson.getString("titlePCase"));
                                }
                                if (contentJson.has("titleBrief")) {
                                    fields.put(CatalogContent.ContentField.TitleBriefed.key, contentJson.getString("titleBrief"));
                                }
                                if (contentJson.has("duration")) {
                                    fields.put(CatalogContent.ContentField.Duration1.key, contentJson.getLong("duration"));
                                }
                                if (contentJson.has("topContentID")) {
                                    fields.put(CatalogContent.ContentField.TopID.key, contentJson.getString("topContentID"));
                                }
                                if (contentJson.has("nextContentID")) {
                                    fields.put(CatalogContent.ContentField.NextID.key, contentJson.getString("nextContentID"));
                                }
                                if (contentJson.has("creditTimeIn")) {
                                    fields.put(CatalogContent.ContentField.CreditTime.key, contentJson.getInt("creditTimeIn"));
                                }
                                if (contentJson.has("seriesName")) {
                                    fields.put(CatalogContent.ContentField.SeriesName.key, contentJson.getString("seriesName"));
                                }
                                // Applies all collected fields in one call.
                                content.applyFields(fields);
                            }
                        } else {
                            result = null;
                        }
                    }
                } catch (Exception e) {
                    String tmp = jsonCachedItem.toString();
                    result = null;
                }
            } else {
                result = null;
            }
            if (result != null) {
                String elapsed = DateUtils.formatElapsedTime((System.currentTimeMillis() - t0) / 1000L);
            }
        } else {
            result = null;
        }
        String tmp = Objects.toString(contentItem) + ":" + describeDownload(download) + ":" + result;
        return result;
    }

    public final void sendRemove(String itemFileId, String tag) {
        // A null id removes every download; otherwise only the given one. Each call retries as a
        // foreground start when the first start is refused with IllegalStateException.
        if (itemFileId == null) {
            try {
                DownloadService.sendRemoveAllDownloads(AppUtils.appContext, ExoDownloaderService.class, false);
            } catch (IllegalStateException e) {
                DownloadService.sendRemoveAllDownloads(AppUtils.appContext, ExoDownloaderService.class, true);
            }
        } else {
            try {
                DownloadService.sendRemoveDownload(AppUtils.appContext, ExoDownloaderService.class, itemFileId, false);
            } catch (IllegalStateException e2) {
                DownloadService.sendRemoveDownload(AppUtils.appContext, ExoDownloaderService.class, itemFileId, true);
            }
        }
    }

    public final void sendAdd(DownloadRequest request, int reason, String tag) {
        String tmp = Objects.toString(request);
        try {
            // The reason becomes the new download's stop reason, so a non-zero value adds the
            // download already stopped.
            DownloadService.sendAddDownload(AppUtils.appContext, ExoDownloaderService.class, request, reason, false);
        } catch (IllegalStateException e) {
            //retry as a foreground service start
            tmp = Objects.toString(request);
            DownloadService.sendAddDownload(AppUtils.appContext, ExoDownloaderService.class, request, reason, true);
        }
    }

    public final void sendStopReason(String itemFileIdStop, int reason, String tag) {
        try {
            // Any non-zero reason holds the download stopped; STOP_REASON_NONE lets it continue.
            DownloadService.sendSetStopReason(AppUtils.appContext, ExoDownloaderService.class, itemFileIdStop, reason, false);
        } catch (IllegalStateException e) {
            //retry as a foreground service start
            DownloadService.sendSetStopReason(AppUtils.appContext, ExoDownloaderService.class, itemFileIdStop, reason, true);
        }
    }

    public final void restartStatusTimer(String caller) {
        // The old task is cancelled before a new DownloadPoller is scheduled with no delay and a
        // 1000 ms period, so only the newest poller stays scheduled through idleTimerTask.
        idle = false;
        if (idleTimerTask != null) {
            idleTimerTask.cancel();
        }
        idleTimerTask = null;
        timer.schedule(idleTimerTask = new DownloadPoller(this), 0, 1000);
    }

    /**
     * @return the stopped downloads whose stop reason is 17 or 18
     */
    @Override
    public List<DownloadItem> appendQueuedItems(List<DownloadItem> result) {
        // Only STOPPED entries are read, and only non-expired items are kept.
        return queryDownloads(result, "DEFERRED", new Integer[]{17, 18}, Download.STATE_STOPPED);
    }

    /**
     * @return the downloads that are downloading or completed
     */
    @Override
    public List<DownloadItem> appendActiveItems(List<DownloadItem> result) {
        // Only non-expired items are kept.
        return queryDownloads(result, "DOWNLOADS", null, Download.STATE_DOWNLOADING, Download.STATE_COMPLETED);
    }

    /**
     * @return the downloads that are downloading
     */
    @Override
    public List<DownloadItem> appendPendingItems(List<DownloadItem> result) {
        // Only non-expired items are kept.
        return queryDownloads(result, "DOWNLOADS", null, Download.STATE_DOWNLOADING);
    }

    /**
     * @return the expired completed downloads and the expired downloads stopped for reasons 20 to 23
     */
    @Override
    public List<DownloadItem> appendFinishedItems(List<DownloadItem> result) {
        // The second query appends to the first, so completed matches come before stopped ones in
        // the result.
        result = queryDownloads(result, "EXPIRED", null, Download.STATE_COMPLETED);
        return queryDownloads(result, "EXPIRED"
                , new Integer[]{20, 21, 22, 23}
                , Download.STATE_STOPPED);
    }

    @Override
    public List<DownloadItem> appendStoredItems(List<DownloadItem> result) {
        // Non-expired queued items with any stop reason.
        List<DownloadItem> tmp = queryDownloads(result, "QUEUED", null, Download.STATE_QUEUED);
        return tmp;
    }

    @Override
    public boolean hasPendingSync() {
        // Always true for this engine.
        return true;
    }

    @Override
    public long getAvailableSpace() {
        // Same directory choice as the constructor, so the value reflects where downloads are
        // stored.
        File file = AppUtils.appContext.getExternalFilesDir(null);
        if (file == null) {
            file = AppUtils.appContext.getFilesDir();
        }
        return file.getFreeSpace();
    }

    @Override
    public Object getDownloadEngine() {
        return downloadManager;
    }

    @Override
    public boolean isDownloadAllowed() {
        // A debug setting can force the answer to false whenever the debug settings manager
        // exists.
        if (DebugSettingsManager.instance != null && PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).getBoolean("download_simulate_bad_battery", false)) {
            //returns false when the user emulated that the device won't have enough battery
            return false;
        }
        BatteryManager bm = (BatteryManager) AppUtils.appContext.getSystemService(Context.BATTERY_SERVICE);
        // Capacity is a percentage, so 20 percent or less refuses downloads and 21 percent allows
        // them.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) > 20;
    }

    /**
     * @param needsSync the items to keep, all others are removed
     * @return true while removed downloads are still pending
     */
    @Override
    public boolean needsMigration(List<DownloadItem> needsSync) {
        // Records when the migration wait began, then queues every stored item not in needsSync
        // for deletion; null or empty needsSync deletes all downloads. Example: stored A, B, C
        // with needsSync B leaves A and C queued, and the method returns true until both report
        // removal.
        synchronized (queuedItems) {
            queueWaitStart = System.currentTimeMillis();
            if (needsSync != null && !needsSync.isEmpty()) {
                queuedItems.addAll(getAllDownloadItems());
                //exclude the already synced ones
                queuedItems.removeAll(needsSync);
                scheduleDeletion(queuedItems);
            } else {
                queuedItems.addAll(deleteAllDownloads());
            }
            int tmpQueuedSize = queuedItems.size();
            // Nothing to wait for, so the migration is marked done at once.
            if (queuedItems.isEmpty()) {
                AppPrefs.setExoMigrationDone(AppUtils.appContext);
                return false;
            }
            return true;
        }
    }

    @Override
    public List<DownloadItem> loadAllDownloads() {
        // Returns a copy of the items in the current expiration cycle, taken under its lock.
        synchronized (activeItems) {
            return new ArrayList<>(activeItems);
        }
    }

    @Override
    public DownloadItem getDownloadByItem(DownloadItem item) {
        try {
            // Succeeds only when the stored request converts to a MediaItem with a local
            // configuration; its URI and the MediaItem are placed on the item. A missing entry or
            // any failure gives null.
            Download download = downloadManager.getDownloadIndex().getDownload(item.id);
            MediaItem localDecoded = download == null ? null : download.request.toMediaItem();
            String mediaItemDescription = describeMediaItem(localDecoded);
            if (localDecoded != null && localDecoded.localConfiguration != null) {
                item.setResultMessage(localDecoded.localConfiguration.uri.toString(), localDecoded);
                return item;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public void updateDownloadState(DownloadItem target, String tag) {
        // May change the stop reason or re-add the download, and the item is saved afterwards
        // either way.
        checkExpiration(target, tag, null);
        JsonCache.saveToCache(AppUtils.appContext, target);
    }

    @Override
    public void applyRequirements(boolean allowMetered) {
        if (downloadManager != null) {
            // Metered networks are allowed only when asked; otherwise the library waits for an
            // unmetered network.
            downloadManager.setRequirements(new Requirements(allowMetered ?
                    Requirements.NETWORK :
                    Requirements.NETWORK_UNMETERED
            ));
        }
    }

    @Override
    public void setFullyLoaded(boolean loaded) {

    }

    @Override
    public void showDownloadDialog(Fragment fragment, Observer<OperationViewModel.OperationStateItem> observer, boolean download) {
        String tmp = Objects.toString(fragment);
        String tmp3 = Objects.toString(observer);
        String tmp4 = Objects.toString(selectedContent);
        //reset the dialog
        shownDialogs.clear();
        dismissedDialogs.clear();
        dismissedDialogs.add("DeviceDisabled");
        // With no selection or observer, or with download false, the selection is cleared;
        // download false also schedules deletion with a null list.
        if (selectedContent == null || observer == null || !download) {
            selectedContent = null;
            if (!download) {
                scheduleDeletion(null);
            }
        } else {
            // The operation starts only when no dialog is left and the content's download status
            // check returns 1.
            if (allDialogsDismissed()) {
                CatalogContent content = selectedContent;
                if (content != null && checkDownloadStatus(content, fragment, null, false) == 1) {
                    startOperation(fragment, selectedContent, observer);
                }
            }
        }
    }

    @Override
    public DownloadItem findDownloadByContent(CatalogContent contentToDownload) {
        String tmp = Objects.toString(contentToDownload);
        // Adds a request for a new item with the placeholder https URI and stop reason 17, so it
        // enters the index deferred, without stream keys.
        DownloadItem downloadItem = createDownloadItem(contentToDownload, false);
        String urlTag = "https://";
        DownloadRequest request = new DownloadRequest.Builder(downloadItem.id,
                Uri.parse(urlTag + AppUtils.appContext.getString(R.string.app_name_com))).build();
        sendAdd(request, 17, "processDeferring");
        return downloadItem;
    }

    @Override
    public DownloadItem findDownloadItem(CatalogContent contentItem) {
        DownloadItem result;
        // Null content, a missing entry, an entry being removed or any failure gives null;
        // otherwise the item is restored from its JSON file.
        if (contentItem == null) {
            result = null;
        } else {
            try {
                Download download = downloadManager.getDownloadIndex().getDownload(contentItem.id);
                if (download == null || download.state == Download.STATE_REMOVING) {
                    result = null;
                    String tmp2 = contentItem.toString();
                } else {
                    String tmp = contentItem.toString();
                    result = restoreItem(download, contentItem);
                }
            } catch (Throwable e) {
                String tmp2 = contentItem.toString();
                result = null;
            }
        }
        return result;
    }
}
