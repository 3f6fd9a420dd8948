/*
 * Runs ad refresh work under WorkManager. The static enqueue methods build one-time requests, and
 * in doWork their tags and input data choose between applying a downloaded server-side ad update,
 * refreshing every active ad, refreshing one asset's ad, or refreshing ads whose refreshTime has
 * passed. Ad rows come from the ads content provider and assets are loaded by id. Client-side ads
 * go through AdRefreshTask, while server-side ads reparse the manifest with AssetUpdateObserver
 * and wait on its latch. AssetAdState objects from adStateManager are changed and saved back, and
 * doWork normally ends by queuing the next timed run at the earliest active refreshTime.
 */
package com.briridor.virtuososdk.ads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.db.content.uris.ContentUris2;
import sdk.core.internal.ads.AdRecord;
import sdk.core.internal.ads.server.AdCueBuilder;
import sdk.core.internal.ads.server.AdCueCollector;
import sdk.core.internal.ads.server.AdCuePoint;
import sdk.core.internal.ads.server.AssetAdState;
import sdk.core.internal.ads.refresh.AdRefreshTask;
import sdk.core.internal.ads.refresh.metrics.AdRefreshMetrics;
import sdk.core.internal.database.tables.columns.AdColumns;
import sdk.core.internal.database.tables.columns.AssetColumns;
import sdk.core.internal.model.files.FileSegment;
import sdk.core.internal.model.files.SegmentStateManager;
import sdk.core.internal.model.files.parsed.SegmentFilter;
import sdk.core.internal.parser.SegmentObserver;
import sdk.core.internal.parser.SegmentParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AdRefreshWorker is a Worker that serves the job of updating ads on the defined criteria.
 */
public class AdRefreshWorker extends VirtuosoBaseWorker {
    /**
     * Projection for scheduleNextRefresh; refreshTime must stay first because that method reads
     * column 0.
     */
    public static final String[] queryColumns = { "refreshTime", "modifyTime" };
    /**
     * Asset ids already refreshed by this worker instance; refreshAdsFromCursor checks it so
     * several ad rows of one asset refresh that asset only once per run.
     */
    public ArrayList<Integer> refreshedAssetIds = new ArrayList<Integer>();

    /**
     * Read once when the worker is constructed and used to load the AssetAdState of an asset.
     */
    public SegmentStateManager adStateManager = CommonUtil.getComponents().adStateManager;
    /**
     * Captured from settings at construction; when false, doWork returns success at once and
     * queues no further timed refresh.
     */
    public boolean enabled = CommonUtil.getSettings().adRefreshEnabled;
    /**
     * Standard constructor.
     * @param context the application context
     * @param workerParams this class' params
     */
    public AdRefreshWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues a single item asset update request.
     * @param assetId id of the update asset
     */
    public static void enqueueAssetUpdate(int assetId) {
        // Tagged adupdate, with no constraints and without cancelling other work, so doWork routes
        // it to processUpdatedAsset; the asset id travels under the key assetid.
        WorkManager workManager = WorkManager.getInstance();
        Map<String, Object> stuff = new HashMap<String, Object>();
        stuff.put("assetid", assetId);
        Data input = new Data.Builder().putAll(stuff).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AdRefreshWorker.class);
        builder.addTag("adupdate");
        builder.setInputData(input);
        workManager.enqueue(builder.build());
    }
    /**
     * Enqueues a full update of all ad tags.
     */
    public static void enqueueFullRefresh() {
        WorkManager workManager = WorkManager.getInstance();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();
        Map<String, Object> stuff = new HashMap<String, Object>();
        // doWork only checks that this key exists, not its value.
        stuff.put("refreshallads", true);
        Data input = new Data.Builder().putAll(stuff).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AdRefreshWorker.class);
        builder.setConstraints(constraints);
        builder.addTag("adrefresh");
        builder.setInputData(input);

        OneTimeWorkRequest work = builder.build();

        // Cancels every adrefresh-tagged request, including a timed one queued by
        // scheduleNextRefresh, so this becomes the only pending request with that tag.
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(work);
    }
    /**
     * Enqueues an ad refresh request for the provided asset.
     * @param assetId id of the asset
     */
    public static void enqueueAssetRefresh(int assetId) {
        WorkManager workManager = WorkManager.getInstance();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();
        Map<String, Object> stuff = new HashMap<String, Object>();
        // Without the adupdate tag, doWork treats assetid as a single-asset ad refresh through
        // refreshSingleAsset rather than a post-download update.
        stuff.put("assetid", assetId);
        Data input = new Data.Builder().putAll(stuff).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AdRefreshWorker.class);
        builder.setConstraints(constraints);
        builder.addTag("adrefresh");
        builder.setInputData(input);

        OneTimeWorkRequest work = builder.build();

        // Same replacement as in enqueueFullRefresh: a pending full or timed refresh is cancelled
        // in favour of this request.
        workManager.cancelAllWorkByTag("adrefresh");
        workManager.enqueue(work);
    }
    /**
     * Update the ad table to trigger a reschedule of the next update.
     * @param context the application context
     */
    public static void triggerReschedule(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Passes empty ContentValues and no selection; a provider that cannot be found
            // surfaces as IllegalArgumentException, which is logged here rather than thrown to the
            // caller.
            contentResolver.update(ContentUris2.getBaseUri(context), new ContentValues(), null, null);
        }catch (IllegalArgumentException e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "AdRefresh reschedule failed to locate content provider", e);
        }

    }

    /**
     * Schedule the next refresh of ads, this is done by querying the time
     * of the earliest refresh required for an ad tag and scheduling an update
     * attempt at that time.
     */
    public static void scheduleNextRefresh(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String client = CommonUtil.getClientPackage(context);
        // Stays 0 when no active ad row exists, which leads to the else branch and no scheduling.
        long refreshTime = 0;
        Cursor cursor = null;
        try {
            Uri uri = ContentUris2.getAdsUri(client);
            // Sorting ascending and reading only the first row gives the earliest refreshTime
            // among active ads; column 0 is refreshTime from queryColumns.
            cursor = contentResolver.query(uri, queryColumns, "inactive=0", null, "refreshTime ASC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                refreshTime = cursor.getLong(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (refreshTime > 0) {
            // Delay until the earliest refresh; for example, a refreshTime 90000 ms ahead of now
            // gives a 90000 ms initial delay.
            long t =  refreshTime - System.currentTimeMillis();
            if (t <= 0) {
                //the refresh time is in the past so just check back in a second
                t = 1000;
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Rescheduling refresh task with delay " + t);
            }
            WorkManager workManager = WorkManager.getInstance();
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .setRequiresBatteryNotLow(true)
                    .build();

            // No input data is set, so doWork takes the empty-map path and calls refreshDueAds.
            // The unmetered-network and battery constraints can hold the run back past the delay.
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AdRefreshWorker.class)
                    .setInitialDelay(t, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag("adrefresh")
                    .build();
            // Cancelling before enqueueing replaces any other pending adrefresh request, including
            // a full or single-asset refresh.
            workManager.cancelAllWorkByTag("adrefresh");
            workManager.enqueue(work);
        } else {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Not rescheduling ad refresh because there are no ads to refresh");
            }
        }
    }


    @Override
    public Result doWork() {
        // Returns before the final scheduleNextRefresh, so while refresh is disabled this worker
        // queues no follow-up run.
        if (!enabled) {
            return new Result.Success();
        }
        Result result = new Result.Success();
        try {
            Data input = getInputData();
            // The adupdate tag, set only by enqueueAssetUpdate, takes priority over the input
            // keys.
            if (getTags().contains("adupdate")) {
                //single asset update
                int assetId = input.getInt("assetid", -1);
                // -1 is the default when assetid is absent; this early Failure also skips the
                // rescheduling at the end.
                if (assetId < 0) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Missing assetId for server side ad post-download processing");
                    return new Result.Failure();
                }
                processUpdatedAsset(assetId);
            } else {
                // Empty input comes from requests queued by scheduleNextRefresh; refreshallads
                // wins if both keys are present.
                Map<String, Object> values = input.getKeyValueMap();
                if (values.size() > 0) {
                    if (values.containsKey("refreshallads")) {
                        refreshAllAds();
                    } else if (values.containsKey("assetid")) {
                        // A missing key yields -1, which refreshSingleAsset logs and ignores.
                        int assetId = input.getInt("assetid", -1);
                        refreshSingleAsset(assetId);
                    } else {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Unrecognized input data in ad refresh");
                    }
                } else {
                    refreshDueAds();
                }
            }
        } catch (Exception e) {
            // Any exception from the branches, such as the IllegalArgumentException for a missing
            // asset or refresh url, becomes Failure but still reaches the rescheduling below.
            result = new Result.Failure();
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Error in worker for ad refresh: " + e.getMessage(), e);
        }

        //always schedule the next refresh
        scheduleNextRefresh(getApplicationContext());
        return result;
    }

    /**
     * Builds the asset from the single row under the asset's id. The return value is constructed
     * before the finally block closes the cursor, so the file is read from an open cursor. Returns
     * null after a warning when no row is found.
     */
    public final IEngVAsset loadAsset(int assetId, ContentResolver contentResolver, String client) {
        Cursor assetsCursor = null;
        try{
            //try to load asset
            Uri uri = ContentUris.withAppendedId(ContentUris2.getAssetsUri(client), assetId);
            assetsCursor = contentResolver.query(uri, AssetColumns.PROJECTION, null, null, null);
            if (assetsCursor != null && assetsCursor.moveToFirst()) {
                return new VirtuosoSegmentedFile(assetsCursor);
            } else {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not find asset for refreshing related ads, skipping. Asset id: " +assetId);
            }

        }finally {
            if (assetsCursor != null && !assetsCursor.isClosed()) {
                assetsCursor.close();
            }
        }
        return null;
    }

    /**
     * Purges stale inactive ad rows, then refreshes rows with allowMulti=0 whose refreshTime is
     * earlier than the time captured at the start; the second query does not filter on inactive.
     */
    public final void refreshDueAds() {
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        String client = CommonUtil.getClientPackage(context);
        //capture the current time to reference when deciding which ads need a refresh
        long currentTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            //first clear out old inactive ads
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Removing old inactive ads");
            }
            // Removes inactive rows last modified more than 172800000 ms (48 hours) ago; a row
            // inactive for 50 hours is deleted, while one inactive for 47 hours stays.
            contentResolver.delete(ContentUris2.getAdsUri(client),
                    "inactive=1 AND modifyTime<?",
                    new String[] {Long.toString(System.currentTimeMillis() - 172800000L)});

            //now get the current list of ads to be refreshed and process.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Running ad refresh");
            }
            // currentTime was read before the delete, so rows that fall due while it runs are left
            // for the next run.
            cursor = contentResolver.query(ContentUris2.getAdsUri(client), AdColumns.PROJECTION, "refreshTime<? AND allowMulti=0",
                    new String[]{Long.toString(currentTime)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Refresh required on " + cursor.getCount() + " ads");
                }
                // The finally block closes the cursor after this call, even when the call returns
                // early or throws.
                refreshAdsFromCursor(cursor, contentResolver, client);
            } else {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "No ads to refresh at limit time " + currentTime);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Applies downloaded replacement ad segments to the asset's segment rows, then rotates the
     * AssetAdState lists. Synchronized on the worker instance. A missing asset throws
     * IllegalArgumentException, which doWork turns into Failure.
     */
    public final synchronized void processUpdatedAsset(int assetId) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "+processUpdatedAsset");
        }
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        String client = CommonUtil.getClientPackage(context);
        //get the asset object
        IEngVSegmentedFile segmentedFile = (IEngVSegmentedFile)loadAsset(assetId, contentResolver, client);
        if (segmentedFile == null) {
            throw new IllegalArgumentException("Invalid asset for processing server side ads");
        }
        // States -1, 1, 2 and 15 return untouched. States 4, 5, 6, 11 to 14, 16 and 17 drop the
        // pending replacements through removeAdSegments. Any other state falls through and applies
        // them.
        switch(segmentedFile.getState()) {
            case -1:
            case 1:
            case 2:
            case 15:
                //ignore if the initial download is not complete yet
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-processUpdatedAsset: skipping: asset not download complete");
                }
                return;
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
                removeAdSegments(segmentedFile);
                return;
            default:
            //run the checks below
                break;
        }

        //get the current state of the asset
        AssetAdState adState = (AssetAdState)adStateManager.getAdState(segmentedFile);
        //nothing to do if there are no pending ads
        if (!adState.pendingAds.isEmpty()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "+processUpdatedAsset: updating ads exist");
            }
            // containsAd=1 marks the current ad segments and containsAd=2 marks replacements.
            List<ISegment> adSegments = segmentedFile.querySegments(context, "containsAd=1", new String[]{});
            int count = segmentedFile.deleteSegments(context, "containsAd=2", new String[]{});
            //check if we need to swap in just individual segments
            if (adSegments.size() == count) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "+processUpdatedAsset: swapping individual ads");
                }
                // pending is indexed in step with adSegments, so replacement i overwrites current
                // ad segment i through copyFrom; the pairing relies on both queries returning rows
                // in the same order.
                List<ISegment> pending = segmentedFile.querySegments(context, "containsAd=2", new String[]{});
                int downloadedCount = 0;
                int downloadedMediaSegments = 0;
                for (int i = 0; i < count; i++) {
                    FileSegment fs = (FileSegment) pending.get(i);
                    FileSegment target = (FileSegment) adSegments.get(i);
                    // Counts replacements in state 10, and separately those of type 2, to correct
                    // the totals below.
                    if (fs.getState() == 10) {
                        downloadedCount++;
                        if (fs.getType() == 2) {
                            downloadedMediaSegments++;
                        }
                    }

                    target.copyFrom(context, fs);
                }
                //set the correct segment count which will only be those that are complete
                segmentedFile.setSegmentCount(segmentedFile.countSegments(context) - downloadedCount);
                segmentedFile.setVersion(segmentedFile.getSegmentIndex() - downloadedMediaSegments);
                // Replacement rows are removed only after their contents have been copied into the
                // current ad rows.
                segmentedFile.deleteMatching(context, "containsAd=2", new String[]{});
            } else {
                //we need to swap the entire manifest, update the rows in the table and delete all replacements
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "+processUpdatedAsset: swapping complete manifest");
                }
                // For a full swap, the counts returned for non-raw replacement rows, and for
                // non-raw fileType=2 replacement rows, become the new segment count and version.
                int segCount = segmentedFile.deleteSegments(context,
                        "containsAd=2 AND isRaw=0",
                        null);
                int version = segmentedFile.deleteSegments(context,
                        "containsAd=2 AND fileType=2 AND isRaw=0",
                        new String[]{});
                segmentedFile.setSegmentCount(segCount);
                segmentedFile.setVersion(version);
                //now delete all segments which are not replacements
                segmentedFile.deleteMatching(context, "containsAd!=2", new String[]{});
                //finally reset the segment ad status to normal
                ContentValues values = new ContentValues();
                values.put("containsAd", Integer.valueOf(0));
                // The update uri is the asset uri prefix with the uuid appended directly; every
                // remaining containsAd=2 row is reset to 0.
                Uri uri = Uri.parse(ContentUris2.getAssetUriPrefix(client));
                uri = Uri.parse(uri + segmentedFile.getUuid());
                contentResolver.update(uri, values, "containsAd=2", null );
                //build the ad cues into the segment file and update the table
                AdCueBuilder adCueBuilder = new AdCueBuilder();
                // adState still holds the pending ads here, because the lists are rotated only
                // after this call.
                adCueBuilder.replaceAds(adState, segmentedFile, context);
            }
            // Current ads are archived before pending ads replace them, and pending is cleared
            // last, so each ad ends up in exactly one list; updatePending false and save persist
            // the applied state.
            adState.archivedAds.addAll(adState.currentAds);
            adState.currentAds.clear();
            adState.currentAds.addAll(adState.pendingAds);
            adState.pendingAds.clear();
            adState.updatePending = false;
            adState.save();
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-processUpdatedAsset");
        }

    }
    /**
     * Walks the ad rows from the start of the cursor and dispatches on asset status. Status 2
     * refreshes the row with a shared AdRefreshTask. Status 1 reparses the asset's manifest for
     * server-side ads and ends the walk. Any other status is logged and skipped.
     */
    public final void refreshAdsFromCursor(Cursor cursor, ContentResolver contentResolver, String client) {
        // Created on the first status-2 row and reused for later rows.
        AdRefreshTask refreshTask = null;
        boolean hasData = cursor.moveToFirst();
        while (hasData) {
            //get the data for this row
            int assetId = cursor.getInt(cursor.getColumnIndex("assetid"));
            //skip assets which have already been refreshed
            if (!refreshedAssetIds.contains(assetId)) {
                IEngVAsset asset = loadAsset(assetId, contentResolver, client);
                if (asset == null) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Skipping ad refresh - missing asset");
                    }
                    // A row whose asset cannot be loaded gets its refreshTime moved 21600000 ms
                    // later. The cursor is advanced here because continue skips the moveToNext at
                    // the bottom of the loop.
                    AdRecord adBuilder = new AdRecord();
                    adBuilder.load(cursor);
                    //push the next poll time back by 6 hours
                    adBuilder.refreshTime += 21600000L;
                    adBuilder.save();
                    hasData = cursor.moveToNext();
                    continue;
                }
                if (asset.getStatus() == 2) {
                    //re-use if it exists
                    if (refreshTask == null) {
                        refreshTask = new AdRefreshTask();
                    }
                    refreshAdRow(cursor, refreshTask, asset, contentResolver, client);
                    // Recorded even when refreshAdRow reported an error, so this worker instance
                    // does not try the asset again.
                    refreshedAssetIds.add(assetId);
                } else if (asset.getStatus() == 1) {
                    //There may be new pending ads but we should not replace them until any existing update has been applied
                    AssetAdState adState = (AssetAdState)adStateManager.getAdState(asset);
                    if (!adState.pendingAds.isEmpty()) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Not refreshing server ads as existing updated ads exist for asset " + asset.getAssetId());
                        }
                        // Queues an adupdate run to apply the pending ads and ends the whole walk,
                        // leaving later rows for a later run.
                        enqueueAssetUpdate(asset.getId());
                        return;
                    }
                    //refresh using the stored url
                    URL url = null;
                    try {
                        if (!TextUtils.isEmpty(adState.refreshUrl)) {
                            url = new URL(adState.refreshUrl);
                        }
                    }catch (MalformedURLException eat){}
                    if (url == null) {
                        //the asset is marked for server side ads but has no url to refresh from
                        asset.setRetryCount(0);
                        assetManager.updateAsset(asset);
                        throw new IllegalArgumentException("Asset missing url, cannot be refreshed");
                    } else {
                        //parse the updated manifest with an observer which collects the new ad segments
                        //without persisting them to the asset
                        IEngVSegmentedFile segment = (IEngVSegmentedFile)asset;
                        AdCueBuilder adCueBuilder = new AdCueBuilder();
                        String parsedAssetId = asset.getAssetId();
                        String assetUrl = asset.getAssetUrl();
                        boolean downloadEncryption = segment.getDownloadEncryption();
                        int bitrate = (int) segment.getDesiredBitrate();
                        // An empty asset id aborts with HLSAssetParamsException before any network
                        // request.
                        if (TextUtils.isEmpty(parsedAssetId)) {
                            throw new HLSAssetBuilder.HLSAssetParamsException("assetId", null);
                        }
                        // Only the asset id, url, bitrate and download encryption come from the
                        // asset; every other argument is a fixed null, false or 0.
                        HLSAssetBuilder.HLSAssetParams params = new HLSAssetBuilder.HLSAssetParams(parsedAssetId, assetUrl,
                                bitrate, null, false, downloadEncryption, null, false, 0, null, null, null, null, null);
                        // config.result is set by AssetUpdateObserver.onCuePointsReceived and read
                        // below as updatedAdState.
                        SegmentObserver.Config config = new SegmentObserver.Config(params, segment.getManifestUrl());
                        AssetUpdateObserver updateObserver = new AssetUpdateObserver(config,
                                segment,
                                adCueBuilder,
                                adState,
                                segmentParser);
                        // The request runs through segmentParser while this thread blocks on the
                        // observer's latch.
                        segmentParser.requestUrl(updateObserver, url, 2, null, null);
                        //wait for completion
                        boolean processingPassed = true;
                        try {
                            // await returns false if 120 seconds pass without a countDown; an
                            // interrupt is also treated as failure.
                            processingPassed = updateObserver.completionLatch.await(120, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Wait on ad refresh failed: " + e.getMessage());
                            }
                            processingPassed = false;
                        }
                        if (!processingPassed || updateObserver.errorReported) {
                            //we have failed to update, so mark for retry later
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Could not complete server ad refresh, retry later");
                            // A timeout or error pushes the stored refreshTime 21600000 ms (6
                            // hours) later and stops the walk; no segment rows have been touched
                            // yet.
                            adState.refreshTime = adState.refreshTime + 21600000L;
                            adState.save();
                            return;
                        }
                        Context context = getApplicationContext();
                        AssetAdState updatedAdState = config.result;
                        // The writes below happen only when the reparsed state or the stored state
                        // has current ads.
                        if (updatedAdState.currentAds.size() > 0 || adState.currentAds.size() > 0) {
                            //determine if we are replacing individual ad segments or all segments. Individual
                            //segments are replaced unless a segment duration differs
                            boolean replaceAds = true;
                            if (updateObserver.durationsMatch) {
                                //compare the segments
                                List<ISegment> oldSegments = segment.querySegments(context, "containsAd=1", new String[]{});
                                List<FileSegment> newSegments = updateObserver.newAdSegments;
                                if (oldSegments.size() == newSegments.size()) {
                                    for (int i = 0; i < oldSegments.size(); i++) {
                                        FileSegment oldSegment = (FileSegment) oldSegments.get(i);
                                        FileSegment newSegment = newSegments.get(i);
                                        if (oldSegment.getDuration() != newSegment.getDuration()) {
                                            replaceAds = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            //persist the ad updates
                            updatedAdState.updatePending = true;
                            updatedAdState.assetId = segment.getId();
                            updatedAdState.save();
                            //begin an update to the asset by either replace all segments or just individual ads
                            if (!replaceAds) {
                                //delete the old ads in the asset
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Recreating full asset on update as new ad segments do not match old ad segments");
                                }
                                // Full path: each segment filter collected during parsing is
                                // removed from the asset through removeSegment.
                                for (SegmentFilter sf : updateObserver.downloadedSegments) {
                                    segment.removeSegment(context, sf);
                                }
                            } else {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Replacing ad segments in update");
                                }
                                List<FileSegment> newSegmentUpdates = updateObserver.newAdSegments;
                                if (newSegmentUpdates.size() > 0) {
                                    for (FileSegment fs: newSegmentUpdates) {
                                        // Replacement path: each new ad segment is flagged as
                                        // replacing and handed to matchesSegment.
                                        fs.setReplacing(true);
                                        segment.matchesSegment(fs, context);
                                    }
                                }
                            }
                            //update the time on the ad row
                            adState.refreshTime = updatedAdState.refreshTime;
                            adState.save();
                            //reset the expiry time and attempts and update the asset
                            segment.setExpiryTime(0);
                            segment.setHidden(true);
                            segment.setAttempts(0);
                            try {
                                int updatedRows = context.getContentResolver().update( ContentUris.withAppendedId(assetManager.getFileStore().getContentUri(), segment.getId()), segment.toContentValues(), null, null);
                                if (updatedRows != 1) {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Could not update file on ad refresh");
                                    }
                                }
                            } catch (Exception e) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Failed to update file on ad refresh, " + e.getMessage());
                                }
                            }
                            // Listeners are notified even when the row update failed.
                            assetManager.getFileStore().notifyFileUpdated(segment);

                        }

                    }
                    //only one server side ad asset is refreshed per run
                    return;
                } else{
                    // Assets with a status other than 1 or 2 keep their ad rows untouched and are
                    // not added to refreshedAssetIds.
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Skipping ad refresh - associated with asset which is not marked for ads");
                }
            }
            hasData = cursor.moveToNext();
        }
    }


    /**
     * Runs the RefreshTask synchronously on the worker thread by calling doInBackground and
     * onPostExecute directly. Errors go to the observer with reason 4. A malformed ad url skips
     * the row and pushes its refresh time back by 6 hours.
     */
    public final void refreshAdRow(Cursor cursor, AdRefreshTask refreshTask,  IEngVAsset asset,ContentResolver contentResolver, String client) {
        try {
            // Reads _id and url from the cursor's current row; the caller is responsible for
            // positioning the cursor.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String url =  cursor.getString(cursor.getColumnIndex("url"));
            // Only this URL constructor can raise the MalformedURLException handled below, because
            // the inner block catches everything the task throws.
            URL u = new URL(url);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Refreshing ad for asset id: " + asset.getId() + " on url " + url + " with ad id: " + id);
            }
            //execute the request
            AdRefreshObserver observer = new AdRefreshObserver(id);
            // RefreshTask is an inner class, so it is created on the shared refreshTask instance,
            // with an observer labelled by this row's _id.
            AdRefreshTask.RefreshTask task = refreshTask.new RefreshTask(CommonUtil.appContext, asset, observer);
            try {
                // The result is handled before the next row is processed. A failure goes to the
                // observer, which only logs it, and leaves refreshTime unchanged.
                Object result = task.doInBackground(u);
                task.onPostExecute(result);
            } catch (Exception e) {
                observer.onRefreshError(4, e.getMessage(), asset);
            }
        } catch(MalformedURLException e){
            //an invalid ad url skips this row
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Skipping ad refresh - invalid ad url", e);
            AdRecord adBuilder = new AdRecord();
            adBuilder.load(cursor);
            //push the next poll time back by 6 hours
            adBuilder.refreshTime += 21600000L;
            adBuilder.save();
        }

    }

    /**
     * Discards downloaded replacement segments for an asset in one of the states routed here by
     * processUpdatedAsset, correcting counts the same way. Pending ads move straight to
     * archivedAds and current ads stay in place. Nothing happens when no ads are pending.
     */
    public final void removeAdSegments(IEngVSegmentedFile segmentedFile) {
        Context context = getApplicationContext();
        AssetAdState adState = (AssetAdState)adStateManager.getAdState(segmentedFile);
        //do a simple check for replacement ads and remove them all.
        if (!adState.pendingAds.isEmpty()) {
            List<ISegment> downloadedSegments = segmentedFile.querySegments(context, "containsAd=2", new String[]{});
            int ds = 0;
            int da = 0;
            // For example, 5 replacement rows with 3 in state 10, 2 of those type 2, give ds 3 and
            // da 2, so the segment count drops by 3 and the version by 2.
            for (int i = 0, e = downloadedSegments.size(); i < e; i++) {
                FileSegment fs = (FileSegment) downloadedSegments.get(i);
                if (fs.getState() == 10) {
                    ds++;
                    if( fs.getType() == 2) {
                        da++;
                    }
                }
            }
            //set the correct segment count which will only be those that are complete
            segmentedFile.setSegmentCount(segmentedFile.countSegments(context) - ds);
            segmentedFile.setVersion(segmentedFile.getSegmentIndex() - da);
            segmentedFile.deleteMatching(context, "containsAd=2", new String[]{});
            adState.archivedAds.addAll(adState.pendingAds);
            adState.pendingAds.clear();
            adState.save();
        }
    }

    /**
     * Same walk as refreshDueAds, but over every row with inactive=0 regardless of refreshTime or
     * allowMulti; refreshedAssetIds still limits each asset to one refresh, and a status-1 asset
     * still ends the walk.
     */
    public final void refreshAllAds() {
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        String client = CommonUtil.getClientPackage(context);
        AdRefreshMetrics metrics = new AdRefreshMetrics();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ContentUris2.getAdsUri(client), AdColumns.PROJECTION, "inactive=0", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                refreshAdsFromCursor(cursor, contentResolver, client);

            }
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Refreshes only the first active ad row of the asset through a new AdRefreshTask; unlike
     * refreshAdsFromCursor, it checks neither the asset status nor refreshedAssetIds.
     */
    public final void refreshSingleAsset(int assetId) {
        // -1 is the default doWork passes when assetid is missing.
        if (assetId == -1) {
            //we have a problem
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "refreshSingleAsset called with no asset id");
            return;
        }
        Context context = getApplicationContext();
        ContentResolver contentResolver = context.getContentResolver();
        String client = CommonUtil.getClientPackage(context);
        AdRefreshTask refreshTask = new AdRefreshTask();
        //load the asset
        IEngVAsset asset = loadAsset(assetId, contentResolver, client);
        Cursor cursor = null;
        //now try to find some ads for the assetId
        try {
            cursor = contentResolver.query(
                    ContentUris2.getAdsUri(client),
                    AdColumns.PROJECTION,
                    "assetid=? AND inactive=0",
                    new String[]{Integer.toString(assetId)},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                refreshAdRow(cursor, refreshTask, asset, contentResolver, client);
            }
        }finally{
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Observer class to handle parsing when updating server side ads
     */
    public static class AssetUpdateObserver extends SegmentObserver  {
        /**
         * Count of one, released by onError or onSegmentParsed; refreshAdsFromCursor waits up to
         * 120 seconds on it before reading newAdSegments, downloadedSegments, durationsMatch and
         * errorReported.
         */
        public CountDownLatch completionLatch = new CountDownLatch(1);
        public final IEngVSegmentedFile segmentedFile;
        public final SegmentParser parser;
        public final AdCueBuilder adCueBuilder;
        public final AssetAdState adState;
        /**
         * Starts with the new cue points and gains gap cue points for the parts of stored cue
         * points the new ones do not cover.
         */
        public List<IServerDAICuePoint> cuePoints;
        /**
         * Ad segments collected across parsed segment filters; compared index by index with the
         * asset's current ad segments.
         */
        public List<FileSegment> newAdSegments;
        public List<SegmentFilter> downloadedSegments;
        /**
         * Stays false unless onCuePointsReceived finds the merged cue list equal to the stored one
         * in count, start times and durations.
         */
        public boolean durationsMatch;
        /**
         * Set on the parser callback and read by the waiting worker thread.
         */
        public volatile boolean errorReported;

        /**
         * Standard constructor
         * @param config the configuration for this parsing operation
         */
        public AssetUpdateObserver(Config config, IEngVSegmentedFile existingAsset, AdCueBuilder adCueBuilder, AssetAdState initialAdState, SegmentParser parser) {
            super(config);
            this.segmentedFile = existingAsset;
            this.parser = parser;
            this.adCueBuilder = adCueBuilder;
            this.adState = initialAdState;
            cuePoints = new ArrayList<IServerDAICuePoint>();
            newAdSegments = new ArrayList<>();
            downloadedSegments = new ArrayList<>();
            durationsMatch = false;
        }

        @Override
        public boolean isEnabled(String segmentType) {
            // Segment type filtering is delegated to the same parser that performs the requests.
            return parser.isSegmentTypeEnabled(segmentType);
        }

        @Override
        public boolean isEnabledWithDefault(String segmentType, boolean isDefault) {
            return parser.isSegmentTypeEnabledWithDefault(segmentType, isDefault);
        }

        @Override
        public void onAssetParsed(ISegmentedAssetFromParserObserver asset, IEngVSegmentedFile file, int fSize, String fName, boolean preChecked, boolean rewrittenContent) {
        }

        @Override
        public void onError(int errorCode, String reason) {
            // An error releases the latch at once with errorReported set, so the worker does not
            // wait for the full timeout.
            errorReported = true;
            completionLatch.countDown();
        }

        @Override
        public void onCuePointsReceived(AssetAdState cuePointResult) {
            // Storing the result in config makes it the updatedAdState read by
            // refreshAdsFromCursor.
            config.result = cuePointResult;
            cuePoints.addAll(cuePointResult.getCuePoints());
            List<IServerDAICuePoint> newCuePoints = config.result.getCuePoints();
            ArrayList<IServerDAICuePoint> overlapping = new ArrayList<IServerDAICuePoint>();
            // For each stored cue point, collects the new cue points that overlap it and checks
            // whether they cover it exactly.
            for (IServerDAICuePoint existing : adState.getCuePoints()) {
                AdCuePoint cp = (AdCuePoint) existing;
                overlapping.clear();
                boolean totallyFilled = false;
                for (IServerDAICuePoint np : newCuePoints) {
                    if (!cp.overlaps(np)) {
                        continue;
                    }
                    AdCuePoint fullExtents = (AdCuePoint) np;
                    overlapping.add(fullExtents);
                    // With two or more overlaps the list is sorted and merged from the first
                    // entry; later entries are folded in through extend only if they overlap the
                    // running extents.
                    if (overlapping.size() > 1) {
                        //make a single cue point
                        if ( overlapping.size() <= 1) {
                            if (overlapping.isEmpty()) {
                                fullExtents = new AdCuePoint(0L, 0L);
                            } else {
                                fullExtents = (AdCuePoint) overlapping.get(0);
                            }
                        } else {
                            //sort the entries and then combine them all into a single one
                            sortCuePoints(overlapping);
                            IServerDAICuePoint start = overlapping.get(0);
                            fullExtents = new AdCuePoint(start.getStartTime(), start.getDuration());
                            for (int i = 1; i < overlapping.size(); i++) {
                                IServerDAICuePoint c = overlapping.get(i);
                                //we only combine overlapping, no gaps are accepted
                                if (fullExtents.overlaps(c)) {
                                    fullExtents.extend(c.getStartTime(), c.getDuration());
                                }
                            }
                        }
                    }
                    // An exact match of start and end with the stored cue point means no gap needs
                    // filling.
                    if (fullExtents.startTime == cp.startTime && fullExtents.endTime == cp.endTime) {
                        totallyFilled = true;
                        break;
                    }
                }
                if (totallyFilled) {
                    continue;
                }
                //fill the gaps which are not covered by the new cue points
                long expStart = cp.getStartTime();
                long expEnd = cp.getEndTime();
                long start = expStart;
                sortCuePoints(overlapping);
                for (int i = 0; i < overlapping.size(); i++) {
                    IServerDAICuePoint current = overlapping.get(i);
                    long curStart = current.getStartTime();
                    if (curStart > start) {
                        cuePoints.add(new AdCuePoint(start, curStart - start));
                    }
                    start = current.getEndTime();
                    //break out early if the ends match as we will skip creating
                    //the end gap
                    if (current.getEndTime() >= expEnd) {
                        break;
                    }

                }
                if (start < expEnd) {
                    cuePoints.add(new AdCuePoint(start, expEnd - start));
                }
            }
            // Sorting puts new and gap cue points in start order before the index-wise comparison
            // with the stored list.
            sortCuePoints(cuePoints);
            //check the sizes
            if (cuePoints.size() == adState.getCuePoints().size()) {
                //check durations match
                boolean match = true;
                // In the example above the stored list has one entry and the merged list three, so
                // durationsMatch stays false; a single new cue with the stored start and duration
                // gives a match.
                for (int i=0, e=cuePoints.size(); i< e; i++) {
                    IServerDAICuePoint c1 = cuePoints.get(i);
                    IServerDAICuePoint c2 = adState.getCuePoints().get(i);
                    if (c1.getStartTime() != c2.getStartTime() || c1.getDuration() != c2.getDuration()) {
                        match = false;
                        break;
                    }
                }
                durationsMatch = match;
            }
        }

        @Override
        public void requestUrl(Config config, URL url, int size, String segType, Object additionalParams) {
            // Further requests made during parsing go back through the parser with this observer,
            // so their callbacks arrive here too.
            parser.requestUrl(this, url, size, segType, additionalParams);
        }

        @Override
        public void onSegmentParsed(SegmentFilter segment) {
            // Every parsed filter is kept; the full-swap path in refreshAdsFromCursor removes
            // these from the asset.
            downloadedSegments.add(segment);
            IEngVSegmentedFile segmentedFile = config.segmentedFile;
            // The model is built on the first parsed segment from the existing asset's id, url and
            // format fields plus the encryption flag in config.params, then cached in config for
            // later calls.
            if (segmentedFile == null) {
                //build the model
                String assetId = this.segmentedFile.getAssetId();
                String assetUrl = this.segmentedFile.getAssetUrl();
                boolean downloadEncryption = config.params.downloadEncryption;
                String formatType = this.segmentedFile.getFormatType();
                String formatVersion = this.segmentedFile.getFormatVersion();
                VirtuosoSegmentedFile file = new VirtuosoSegmentedFile(6);
                if (TextUtils.isEmpty(assetId)) {
                    throw new IllegalArgumentException("aAssetId must be provided");
                }
                file.assetId = assetId;
                file.assetUrl = assetUrl;
                file.downloadEncryption = downloadEncryption;
                file.formatType = formatType;
                file.formatVersion = formatVersion;
                file.fileState = new VirtuosoSegmentedFile.SegmentedFileState();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "created new HLS asset with download encryption [" + file.downloadEncryption
                            + "] type [" + file.formatType + "] version [" + file.formatVersion + "]");
                }
                config.segmentedFile = file;
                segmentedFile = file;

            }
            // Segments for this filter are matched against cuePoints as they stand at this call,
            // and any ad segments the builder emits are appended to newAdSegments.
            List<ISegment> segmentList = segmentedFile.listSegments(segment, config.params.trackSelection, config.manifestUrl);
            ArrayList<FileSegment> adSegments = new ArrayList<>();
            adCueBuilder.buildCues(cuePoints, segmentList, new AdCueCollector(adSegments));
            if (adSegments.size() > 0) {
                newAdSegments.addAll(adSegments);
            }
            // The latch is released here only when isFinished() returns false; once it reaches
            // zero, further countDown calls have no effect.
            if (!isFinished()){
                completionLatch.countDown();
            }

        }

        public final void sortCuePoints(List<IServerDAICuePoint> cuePoints) {
            // Sorts in place by start time.
            Collections.sort(cuePoints,new CuePointComparator() );
        }
    }


}
