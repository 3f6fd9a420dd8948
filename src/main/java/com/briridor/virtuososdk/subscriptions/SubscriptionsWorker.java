/*
 * Runs the subscription background work on WorkManager. One worker class handles three jobs,
 * chosen by the tag on the request: seeding subscriptions once, syncing them, or scanning every
 * feed to move deferred items into the download queue. The static enqueue methods build one-time
 * requests with those tags and their constraints, and doWork dispatches on the tag after checking
 * the enabled flag read at construction. Seeding and syncing build a SubscriptionsManager from the
 * base worker's state and the provider obtained from the background processing manager. The queue
 * scan reads each feed's limits, trims its downloaded, pending and deferred items in processFeed2,
 * queues the survivors through the provider, and then reports whether deferred items remain.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.manager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import internal.content.provider.uris.ContentUris2;
import internal.engine.core.data.queries.DownloadedFeedQuery;
import internal.engine.core.data.queries.FeedQueuedQuery;
import internal.engine.core.data.queries.PendingFeedQuery;
import internal.engine.core.data.queries.accessors.DownloadedItemsAccessor;
import internal.engine.core.data.queries.accessors.QueuedItemsAccessor;
import internal.engine.core.feeds.state.notify.FeedQueueNotifier;

import java.util.List;

/**
 * Virtuoso Subscription job - job for seeding and syncing subscriptions and processing feeds
 */
public class SubscriptionsWorker extends VirtuosoBaseWorker
{
    /** Should the subscriptions service be running. */
    public boolean enabled = false;

    /** Provider used to prepare feed items before they are added to the queue. */
    public ISubscriptionsProvider subscriptionsProvider = null;
    /**
     * Source of the subscriptions provider. It is set in the constructor and can be null, in which
     * case the queue scan, seeding and syncing all return without doing anything.
     */
    public IBackgroundProcessingManager backgroundManager = null;


    /**
     * Instantiates a new subscriptions queue worker.
     * @param context Application context.
     * @param params This workers params.
     */
    public SubscriptionsWorker(Context context, WorkerParameters params)
    {
        super(context, params);
        // this.context is the field filled by the base constructor, so this lookup depends on
        // super having run first.
        backgroundManager = CommonUtil.getBackgroundProcessingManager(this.context);
        // Read once per worker instance. doWork checks it before looking at any tag, so while it
        // is false every request finishes as a success without running.
        enabled = CommonUtil.getManifestConfig().enabled;
    }

    /**
     * Immediately enqueues work to this worker with the "seed" tag, requiring an unmetered network.
     */
    public static void enqueueSeedWork()
    {
        // The no-argument getInstance needs WorkManager to be already initialized for the process.
        // No unique work name is used, so repeated calls enqueue separate seed requests.
        WorkManager workManager = WorkManager.getInstance();
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints constraints = constraintsBuilder.build();
        WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class);
        requestBuilder.setConstraints(constraints);
        requestBuilder.addTag("seed");
        // The builder is held as the generic WorkRequest.Builder, so it is cast back to
        // OneTimeWorkRequest.Builder for build() to give a OneTimeWorkRequest.
        workManager.enqueue((OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build());
    }

    /**
     * Triggers a subscriptions seed by updating the seed content uri.
     */
    public static void notifyChange(Context context) {
        ContentResolver resolver = null;
        try
        {
            resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The update carries empty ContentValues, so only the change on the seed URI matters.
            // Any exception, such as a failing resolver, is logged as a warning and swallowed, and
            // the caller never sees it.
            resolver.update(ContentUris2.getSeedUri(context), values, null, null);
        }
        catch (Exception e)
        {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Issue scheduling subs seed");
        }
    }

    /**
     * Immediately enqueues work to this worker with the "queue" tag.
     */
    public static void enqueueQueueWork()
    {
        WorkManager workManager = WorkManager.getInstance();
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // Unlike seed and subs work, the queue request sets no network type; only the
        // battery-not-low constraint applies.
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints constraints = constraintsBuilder.build();
        WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class);
        requestBuilder.setConstraints(constraints);
        requestBuilder.addTag("queue");
        workManager.enqueue((OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build());
    }

    /**
     * Immediately enqueues work to this worker with the "subs" tag, requiring an unmetered network.
     */
    public static void enqueueSubsWork()
    {
        WorkManager workManager = WorkManager.getInstance();
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        // Same constraints as seed work: an unmetered network and a battery that is not low.
        constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED);
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints constraints = constraintsBuilder.build();
        WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(SubscriptionsWorker.class);
        requestBuilder.setConstraints(constraints);
        requestBuilder.addTag("subs");
        workManager.enqueue((OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build());
    }

    /**
     * Runs the work selected by the tag of this work request.
     *
     * @return success, or failure if the tag is unknown or the work threw.
     */
    @Override
    public ListenableWorker.Result doWork()
    {
        // When disabled, the request completes as a success instead of being reported as failed.
        if(!enabled)
            return new ListenableWorker.Result.Success();

        ListenableWorker.Result result;
        try
        {
            // Tags are checked in the fixed order seed, subs, queue, so a request carrying more
            // than one of them runs only the first match. A request carrying none of them ends in
            // failure.
            if(getTags().contains("seed") )
            {
                seedSubscriptions();
                result = new ListenableWorker.Result.Success();
            }
            else if(getTags().contains("subs"))
            {
                syncSubscriptions();
                result = new ListenableWorker.Result.Success();
            }
            else if(getTags().contains("queue"))
            {
                processQueue();
                result = new ListenableWorker.Result.Success();
            }
            else
                result = new ListenableWorker.Result.Failure();
        }
        catch (Exception e)
        {
            // Any exception, including the RuntimeExceptions that seeding and syncing wrap around
            // SubscriptionsManager errors, is logged and turned into a failure result.
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Error in worker for subscriptions: " + e.getMessage(), e);
            result = new ListenableWorker.Result.Failure();
        }
        return result;
    }

    /**
     * Brings one feed within maxItems and then queues its deferred items. Every list is loaded
     * oldest first by creationTime, so removing at index 0 takes the oldest item and removing at
     * the end takes the newest. For sequential feeds, deferred items removed from the list are not
     * deleted and stay deferred for a later scan; for non-sequential feeds they are deleted.
     * canDeleteItems allows deleting downloaded items, and canDeletePreDownload allows deleting
     * them to make room before new items are added.
     */
    public final void processFeed2(String feedUuid, int maxItems, boolean canDeleteItems, boolean canDeletePreDownload, boolean isSequential)
    {

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "processFeed(" + feedUuid + ")- maxItems:" + maxItems + ", autoDelete: " + canDeleteItems + ", deleteItemsBeforeDownload: " + canDeletePreDownload + ", isSequential: " + isSequential);

        // 1. Queued items is deferred items from the last update. They are items that were received but the app was not
        // able to delete items from the feed to be able to add the items to the queue
        QueuedItemsAccessor queuedAccessor = (QueuedItemsAccessor) contentUris.getDeferredAccessor();
        // Deferred items for this feed, oldest first. Whatever is left in this list at the end is
        // what gets added to the queue.
        List<IIdentifier> queuedItemList = queuedAccessor.query(new FeedQueuedQuery(queuedAccessor, feedUuid), "creationTime ASC");
        int queuedItemCount = queuedItemList.size();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid: " + feedUuid + ", deferredCount = " + queuedItemCount);

        if (queuedItemCount > maxItems)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Received a larger number of new assets than max for the feed.");

            // We must drop some downloads out.
            while (queuedItemList.size() > maxItems)
            {
                // Example with maxItems 3 and five deferred items: a non-sequential feed removes
                // and deletes the two oldest, while a sequential feed drops the two newest from
                // the list only and keeps the three oldest in order.
                IAsset asset = (IAsset) queuedItemList.remove(isSequential ? queuedItemList.size() - 1 : 0);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "removed from deferred listing item: " + asset.getAssetId());

                if (!isSequential)
                {

                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Not a sequntial feed. deleting old item: " + asset.getAssetId());

                    deleteAsset(asset);
                }
            }
        }

        // Downloaded items associated with the feed, oldest first
        DownloadedItemsAccessor downloadedAccessor = (DownloadedItemsAccessor) contentUris.getDownloadedAccessor();
        // Downloaded items for the feed, used only by the auto-delete step below. The later steps
        // re-query because that step can delete rows.
        List<IIdentifier> downloadedFeedItems = downloadedAccessor.query(new DownloadedFeedQuery(downloadedAccessor, feedUuid), "creationTime ASC");

        if (canDeleteItems)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " deleteItemsAfterDownload: can delete downloaded size = " + downloadedFeedItems.size());

            // Deletes the oldest downloaded items until at most maxItems remain; with maxItems 2
            // and four downloaded, the two oldest go. Deferred items are not counted here.
            while (downloadedFeedItems.size() > maxItems)
            {
                deleteAsset(downloadedFeedItems.remove(0));
            }
        }
        else
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " deleteItemsAfterDownload: cannot auto delete");
        }

        // Now re-query the database as we may have deleted items.
        downloadedAccessor = (DownloadedItemsAccessor) contentUris.getDownloadedAccessor();
        // Pending items are those queued or downloading for the feed, read after any deletes
        // above.
        List<IIdentifier> pendingDownloadList = downloadedAccessor.query(new PendingFeedQuery(downloadedAccessor, feedUuid), "creationTime ASC");

        downloadedAccessor = (DownloadedItemsAccessor) contentUris.getDownloadedAccessor();
        List<IIdentifier> downloadedItemsList = downloadedAccessor.query(new DownloadedFeedQuery(downloadedAccessor, feedUuid), "creationTime ASC");

        // Now we work out if we can process all queued items, or if we need to delete some items first.
        if (queuedItemList.size() > 0)
        {
            int queuedItemsToAdd = queuedItemList.size();
            int queuedOrDownloadingCount = pendingDownloadList.size();
            // totalQueued is the size the feed would reach if every deferred item were added:
            // downloaded plus pending plus deferred.
            int totalQueued = downloadedItemsList.size() + queuedOrDownloadingCount + queuedItemsToAdd;
            if (canDeleteItems && totalQueued > maxItems)
            {
                // This flag is true when the feed row's deleteItemsAfter column is 0, as mapped in
                // processQueue.
                if (canDeletePreDownload)
                {
                    // Can try and remove download items now
                    queuedOrDownloadingCount = pendingDownloadList.size();
                    // Example with maxItems 5, three downloaded, two pending and two deferred: the
                    // total is 7, so the two oldest downloaded items are deleted, the total drops
                    // to 5, and both deferred items are added later.
                    while (downloadedItemsList.size() > 0 && totalQueued > maxItems)
                    {
                        IAsset assetToRemove = (IAsset) downloadedItemsList.remove(0);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " pre deleting downloaded asset: " + assetToRemove.getAssetId());
                        deleteAsset(assetToRemove);
                        totalQueued = downloadedItemsList.size() + queuedOrDownloadingCount + queuedItemsToAdd;
                    }

                    // Then remove queued or downloading items, unless the feed is sequential
                    int downloadedItemCount = downloadedItemsList.size();
                    // Pending items are deleted oldest first only for non-sequential feeds, so a
                    // sequential feed keeps all its pending items even while over the limit. The
                    // recount uses downloadedItemCount captured before the loop, because the
                    // downloaded list no longer changes.
                    while (!isSequential && pendingDownloadList.size() > 0 && totalQueued > maxItems)
                    {
                        IAsset assetToRemove = (IAsset) pendingDownloadList.remove(0);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " pre deleting queued asset: " + assetToRemove.getAssetId());
                        deleteAsset(assetToRemove);
                        totalQueued = pendingDownloadList.size() + downloadedItemCount + queuedItemsToAdd;
                    }

                    if(totalQueued > maxItems)
                    {
                        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " pre deleted what we can. can not add more yet");
                        // Clearing only empties this run's list. The deferred rows are not
                        // deleted, so the same items are tried again on a later scan.
                        queuedItemList.clear();
                    }

                }
                else
                {
                    // Cannot delete completed items, so delete queued or downloading items, unless the feed is sequential
                    int downloadedItemCount = downloadedItemsList.size();
                    // Downloaded items are left alone in this branch, so only pending items of
                    // non-sequential feeds are deleted, oldest first.
                    while (!isSequential && pendingDownloadList.size() > 0 && totalQueued > maxItems)
                    {
                        IAsset assetToRemove = (IAsset) pendingDownloadList.remove(0);
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid" + feedUuid + " pre deleting queued asset: " + assetToRemove.getAssetId());
                        deleteAsset(assetToRemove);
                        totalQueued = pendingDownloadList.size() + downloadedItemCount + queuedItemsToAdd;
                    }

                    // If we do not have enough space, remove items from the deferred list.
                    if (totalQueued > maxItems)
                    {
                        // First trims the deferred list down to the number of downloaded items.
                        // Non-sequential feeds delete the oldest; sequential feeds drop the newest
                        // from the list only.
                        while (queuedItemList.size() > downloadedItemCount)
                        {
                            IAsset asset = (IAsset) queuedItemList.remove(isSequential ? queuedItemList.size() - 1 : 0);
                            if (!isSequential)
                            {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Not a sequntial feed. 2 deleting older item : " + asset.getAssetId());
                                deleteAsset(asset);
                            }
                        }

                        // Then keeps removing deferred items the same way until deferred plus
                        // pending fit within maxItems, and stops as soon as they do.
                        while (queuedItemList.size() > 0)
                        {
                            if (queuedItemList.size() + pendingDownloadList.size() <= maxItems)
                                break;
                            IAsset asset = (IAsset) queuedItemList.remove(isSequential ? queuedItemList.size() - 1 : 0);
                            if (!isSequential)
                            {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Not a sequntial feed. 3 deleting older item : " + asset.getAssetId());
                                deleteAsset(asset);
                            }
                        }

                        totalQueued = downloadedItemCount + queuedItemList.size() + pendingDownloadList.size();
                    }
                }
            }
            else if (totalQueued > maxItems)
            {
                // Without auto-delete nothing downloaded or pending is removed, so only the
                // deferred list shrinks, down to whatever room is left.
                if (pendingDownloadList.size() + downloadedItemsList.size() < maxItems)
                {
                    // Example with maxItems 5, two downloaded, one pending and four deferred: the
                    // room is 2, so two deferred items are removed. A non-sequential feed deletes
                    // the oldest; a sequential feed drops the newest.
                    int itemCanBeAdded = maxItems - (downloadedItemsList.size() + pendingDownloadList.size());
                    while (queuedItemList.size() > itemCanBeAdded)
                    {
                        IAsset asset = (IAsset) queuedItemList.remove(isSequential ? queuedItemList.size() - 1 : 0);
                        if (!isSequential)
                        {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Not a sequntial feed. 4 deleting older item : " + asset.getAssetId());
                            deleteAsset(asset);
                        }
                    }

                    totalQueued = downloadedItemsList.size() + queuedItemList.size() + pendingDownloadList.size();
                }
                else
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "CANNOT KEEP ANY ITEMS");
                    // Downloaded plus pending already reach maxItems, so there is no room.
                    // Clearing the list queues nothing this run and leaves the deferred rows in
                    // place.
                    queuedItemList.clear();
                    totalQueued = downloadedItemsList.size() + queuedItemList.size() + pendingDownloadList.size();
                }
            }
            else
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Keeping all items in deferred list");
                // Everything fits, so every deferred item is kept and the total is simply
                // recounted.
                totalQueued = downloadedItemsList.size() + queuedItemList.size() + pendingDownloadList.size();
            }
            // Reached when no branch could bring the feed under its limit. Example: a sequential
            // feed with maxItems 2, three pending and one deferred item keeps all pending items,
            // so the total stays at 4. This is only logged, and whatever remains in the deferred
            // list is still added below.
            if (totalQueued > maxItems)
            {
                // the feed has more queued items than the feeds max.
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Feed " + feedUuid + " has more items than max! - " + totalQueued);
            }
        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Attempting to add items to queue for Feed " + feedUuid + " downloaded: " + downloadedItemsList.size() + " queued: " + pendingDownloadList.size() + " deferred: " + queuedItemList.size());

        IIdentifier assetIdentifier = null;
        // assetIdentifier starts as the unprepared identifier on each pass, so if the provider
        // call throws, the original item is queued instead.
        for (IIdentifier identifier : queuedItemList)
        {
            assetIdentifier = identifier;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "For feedUuuid: " + feedUuid + ", adding item:" + ((IAsset) identifier).getAssetId());
            try
            {
                // The provider is fetched lazily once and reused for later items and feeds in the
                // same scan. processQueue clears it in its finally block.
                if (subscriptionsProvider == null)
                    subscriptionsProvider = backgroundManager.getSubscriptionsProvider();
                assetIdentifier = subscriptionsProvider.prepareForQueue(identifier);
            }
            catch (Exception e)
            {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Caught an exception calling into subscription service", e);
            }
            // Items reach the queue in the list's oldest-first order.
            contentUris.getQueue().add((IAsset) assetIdentifier);
        }
    }

    /**
     * Deletes the asset.
     */
    public final boolean deleteAsset(IIdentifier assetIdentifier)
    {
        boolean retVal = true;
        try
        {
            // Any exception from the delete becomes a false result instead of propagating, so one
            // failed delete does not stop the trimming loops that call this.
            contentUris.delete(assetIdentifier.getId());
        } catch (Exception e)
        {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Scans every feed of this owner, oldest first, and runs processFeed2 on each one using the
     * settings from its row.
     */
    public final void processQueue()
    {
        // Without a background manager there is no provider for prepareForQueue, so the whole scan
        // is skipped.
        if (backgroundManager == null)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "No background processing manager, not processing subscriptions queue");
            return;

        }

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Scanning unqueued root list");

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            // Find all subscription feeds.
            cursor = resolver.query(ContentUris2.getFeedsUri(ownerUuid), null, null, null, "creationTime ASC");

            // A null or empty cursor means there are no feeds, and nothing is processed or
            // notified.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    final String feedUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
                    int maxItems = cursor.getInt(cursor.getColumnIndex("maxItems"));

                    // A maxItems of -1 in the row means the default limit from timeSource is used.
                    if (maxItems == -1)
                    {
                        maxItems = timeSource.getDefaultMaxItems();
                    }

                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Max items set to: " + maxItems);

                    int deleteItems = cursor.getInt(cursor.getColumnIndex("deleteItems"));
                    boolean allow = timeSource.isAutoDeleteEnabled();

                    // A deleteItems of 0 forces auto-delete off and 1 forces it on; any other
                    // value, for example -1, keeps the timeSource default.
                    if(deleteItems == 0)
                        allow = false;
                    else if(deleteItems == 1)
                        allow = true;

                    int preDelete = cursor.getInt(cursor.getColumnIndex("deleteItemsAfter"));
                    int isSequential = cursor.getInt(cursor.getColumnIndex("downloadSequentially"));

                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Delete items set to: " + deleteItems + ", sequential: " + isSequential + ", canDelete: " + allow + ", predelete: " + preDelete);

                    // A preDelete of 0 becomes canDeletePreDownload true, and a
                    // downloadSequentially of 1 marks the feed sequential; any other values give
                    // false.
                    processFeed2(feedUuid, maxItems, allow, preDelete == 0, isSequential == 1);

                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "processed pending items in feed ID: " + feedUuid);

                    //Check for remaining items in the feed
                    QueuedItemsAccessor queuedAccessor = (QueuedItemsAccessor) contentUris.getDeferredAccessor();
                    // Deferred items are read again because processFeed2 may have deleted some.
                    // The notifier is told whether any remain for this feed.
                    List<IIdentifier> queuedItems = queuedAccessor.query(new FeedQueuedQuery(queuedAccessor, feedUuid), "creationTime ASC");

                    FeedQueueNotifier.notifyFeedState(context, ownerUuid, feedUuid, !queuedItems.isEmpty());
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            // An exception on one feed ends the whole scan, so later feeds wait for the next queue
            // run. It is not rethrown, so doWork still reports success.
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Issue during subscriptions queue scan, caught", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();

            // Clearing the cached provider makes the next scan fetch it again from the background
            // manager.
            subscriptionsProvider = null;

            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "Finished scanning unqueued root list");
        }
    }

    public final void seedSubscriptions()
    {
        //check for a subscription last update time
        long last = SubscriptionsManager.getLastUpdateTime(eventLog);
        // Any positive last update time means subscriptions have already been updated, so seeding
        // only happens before the first update.
        if(last > 0)
        {
            return;
        }

        //reg check
        if(1 != queue.getRegistrationStatus())
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "App is not registered, not seeding subscriptions");
            return;
        }

        if(backgroundManager == null)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "No background processing manager, not seeding subscriptions");
            return;
        }

        // The provider is fetched fresh here rather than through the cached field that
        // processFeed2 uses.
        ISubscriptionsProvider pManager = backgroundManager.getSubscriptionsProvider();
        if(pManager == null)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "No subscriptions provider, not seeding subscriptions");
            return;
        }
        try
        {
            // Exceptions from the manager are passed on, so doWork() logs them and reports
            // failure for the seed tag.
            final SubscriptionsManager manager = new SubscriptionsManager(context, ownerUuid, queue, eventLog, contentUris, pManager);
            manager.seedSubscriptions();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public final void syncSubscriptions()
    {
        // Uses the same registration, manager and provider checks as seeding but has no
        // last-update-time check, so a sync runs on every subs request that passes them.
        if(1 != queue.getRegistrationStatus())
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "App is not registered, not processing subscriptions sync");
            return;
        }

        if(backgroundManager == null)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "No background processing manager, not processing subscriptions sync");
            return;
        }

        // A null provider means there is nothing to build the SubscriptionsManager with, so the
        // sync is skipped and doWork still reports success.
        ISubscriptionsProvider pManager = backgroundManager.getSubscriptionsProvider();
        if(pManager == null)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, "No subscriptions provider, not processing subscriptions sync");
            return;
        }
        try
        {
            // As with seeding, failures here are passed on and the worker reports failure.
            final SubscriptionsManager manager = new SubscriptionsManager(context, ownerUuid, queue, eventLog, contentUris, pManager);
            manager.syncSubscriptions();
        }
        catch(Exception e) { throw new RuntimeException(e); }
    }
}
