/*
 * Finds and expires downloaded assets whose expiry rules have been met, and keeps one
 * self-rescheduling WorkManager job under the unique name "expiry_work" running. WorkManager calls
 * doWork, which reads the provider's expiry rows in pages of 250 through expireOldContent and
 * marks expired rows through the inherited AssetStore. doWork then calls scheduleExpiry, which
 * scans the same rows for the earliest future expiry and start window, notifies queue observers of
 * windows that have just opened, and enqueues the next run. The static lastRunTime links the two
 * halves: expireOldContent stamps it, and scheduleExpiry uses it to keep runs at least 600 seconds
 * apart.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import e.d.c.u.ContentUris2;
import e.e.e.m.b.AssetStore;
import e.e.e.n.ExpiryCalculator;
import e.e.e.t.SystemTimeTracker;

import java.util.concurrent.TimeUnit;

/**
 * {@link VirtuosoBaseWorker} that looks for expired content
 */
public class ExpiryWorker extends VirtuosoBaseWorker {

    /**
     * Set by doWork just before expireOldContent runs, so expireOldContent must not be called on a
     * worker before doWork has assigned this and clock.
     */
    public ContentResolver contentResolver;
    public SystemTimeTracker clock;
    /**
     * Epoch seconds of the last expireOldContent pass, shared by every worker in the process; it
     * stays 0 until the first pass, so the first scheduling after a process start is never
     * throttled.
     */
    public static long lastRunTime = 0;

    //region Constants
    public static final String[] expiryColumns = {
            BaseColumns._ID,
            "errorType",
            "uuid",
            "completeTime",
            "firstPlayTime",
            "ead",
            "eap",
            "startWindow",
            "endWindow",
            "expectedSize",
            "contentLength",
            "filePath",
            "downloadPermissionCode",
            "assetId"
    };

    /**
     * Construct a new worker.  Called by Android WorkManager framework when ready to do work
     */
    @SuppressWarnings("WeakerAccess")//Called internally by android APIs
    public ExpiryWorker(Context context, WorkerParameters workerParams) {
        // The base constructor fills ownerUuid, contentUris and eventLog, which doWork and
        // expireOldContent rely on.
        super(context, workerParams);
    }

    /**
     * Request an immediate expiry check through the content provider
     * @param context An application context
     */
    public static void triggerRunNow(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("run_now", true);
        try {
            // Exceptions from the provider are swallowed and only logged at debug level, so
            // callers never see a failed request.
            resolver.update(ContentUris2.runNowUri(context), values, null, null);
        } catch (Exception e) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d ("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Signal the content provider that expiry data has changed
     * @param context An application context
     */
    public static void notifyExpiryChanged(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // Same update as triggerRunNow but with empty values, so no run_now flag reaches the
            // provider.
            resolver.update(ContentUris2.runNowUri(context), new ContentValues(), null, null);
        } catch (Exception e) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d ("Exception is gracefully handled.  Logging for tracking purposes.", e);
            }
        }
    }

    /**
     * Enqueues an immediate run with no initial delay; REPLACE drops any delayed request already
     * waiting under "expiry_work", so this run supersedes it.
     */
    public static void enqueueExpiryWork(){
        WorkManager workManager = WorkManager.getInstance();
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresBatteryNotLow(true);
        Constraints constraints = constraintsBuilder.build();
        WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(ExpiryWorker.class);
        requestBuilder.setConstraints(constraints);
        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build();
        workManager.enqueueUniqueWork("expiry_work", ExistingWorkPolicy.REPLACE, workRequest);
    }


    @Override
    public Result doWork() {
        Result retVal = new ListenableWorker.Result.Success();
        try {
            // Refreshes the inherited context from the application context; a null result returns
            // Retry before any rescheduling, so no follow-up job is queued in that case.
            context = getApplicationContext();
            if (null == context) {
                // no context available, retry later
                return new ListenableWorker.Result.Retry();
            }
            contentResolver = context.getContentResolver();
            clock = SystemTimeTracker.getInstance();
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Running expiry check");
            }
            // On an exception the result becomes Failure, but control still falls through to
            // scheduleExpiry, so a failed pass still queues the next one.
            expireOldContent();
        } catch (Exception e) {
            CnCLogger.Log.e("Error in expiry worker: " + e.getMessage(), e);
            retVal = new ListenableWorker.Result.Failure();
        }
        // schedule the next run regardless of success/failure
        scheduleExpiry(context, ownerUuid, contentUris, false);
        return retVal;
    }

    public final void expireOldContent() {
        // Rows are scoped to this SDK instance through ownerUuid.
        Uri uri = ContentUris2.expiryUri(ownerUuid);
        Cursor c = null;
        boolean expired = false;
        try {
            // The paging clause is passed as the sort order, giving "_id LIMIT offset, 250": rows
            // ordered by _id, 250 per query.
            String limit =  BaseColumns._ID + " LIMIT " + 0 + ", " + 250;
            clock.refresh();
            long now = clock.now();
            // Pre-filters candidates: rows whose errorType is not 11 and whose end window has
            // passed, or which have a play-based limit (eap >= 0) and have been played, or a
            // download-based limit (ead >= 0) and have completed. The calculator below makes the
            // final decision for each row.
            String selectString = "errorType" + "<>" + 11 + " AND (" + "endWindow" + "<" + Long.toString(now) + " OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
            c = this.contentResolver.query(uri, expiryColumns, selectString, null, limit);
            int offset = 0;
            // Paging stops when a query returns a null or empty cursor; with 600 matches, offsets
            // 0, 250 and 500 return 250, 250 and 100 rows, and offset 750 returns none.
            while (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String uuid = c.getString(c.getColumnIndex("uuid"));
                    long completeTime = c.getLong(c.getColumnIndex("completeTime"));
                    long firstPlayTime = c.getLong(c.getColumnIndex("firstPlayTime"));
                    long ead = c.getLong(c.getColumnIndex("ead"));
                    long eap = c.getLong(c.getColumnIndex("eap"));
                    long startWindow = c.getLong(c.getColumnIndex("startWindow"));
                    long endWindow = c.getLong(c.getColumnIndex("endWindow"));
                    // Use the expiry calculator to do the logic
                    ExpiryCalculator calculator = new ExpiryCalculator();
                    // The stored errorType, expectedSize and contentLength are first mapped
                    // through mapErrorState, and that mapped state is passed with the time fields
                    // and file path to evaluateState.
                    int newErrorState = calculator.evaluateState(ead, eap, startWindow, endWindow, completeTime, firstPlayTime,
                            calculator.mapErrorState((int) c.getLong(c.getColumnIndex("errorType")), c.getDouble(c.getColumnIndex("expectedSize")),
                                    c.getDouble(c.getColumnIndex("contentLength"))),
                            c.getString(c.getColumnIndex("filePath")));

                    // Only the calculator result 4 is treated as expired here; any other value
                    // leaves the row untouched.
                    boolean assetDataExpired = newErrorState == 4;
                    if (assetDataExpired) {
                        try {
                            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("Found expired content(" + uuid + ")");
                            }
                            int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                            // Each row has its own try, so a failure on one asset is logged and
                            // skipped without ending the scan, and it does not set expired.
                            contentUris.expireById(id);
                            // only reset integrity if we actually found something to process
                            expired = true;
                        } catch (Exception e) {
                            // If an exception is thrown during this processing, we'll not consider this expired
                            CnCLogger.Log.e("Could not expire content(" + uuid + ")");
                        }
                    }
                }
                // The old cursor is closed before the next page is queried, so at most one cursor
                // stays open at a time.
                offset += 250;
                limit = BaseColumns._ID + " LIMIT " + offset + ", " + 250;
                c.close();
                c = this.contentResolver.query(uri, expiryColumns, selectString, null, limit);
            }
            // The integrity reset is recorded at most once per pass and only when at least one row
            // was expired; failures to record are ignored.
            if (expired) {
                try {
                    //reset the integrity checking time since we have done action
                    eventLog.record("reset_integrity", "reset");
                } catch (Exception ignored) {}
            }
        } finally {
            // Closes the last cursor even when an exception escapes the paging loop.
            if (null!=c)
                c.close();
            // Stamped in finally, so even a pass that throws counts toward the 600-second spacing
            // enforced in scheduleExpiry.
            lastRunTime = System.currentTimeMillis() / 1000L;
        }
    }

    /**
     * Schedule the next expiry check and notify the queues of items whose start window has passed
     * @param context An application context
     * @param sdkUuid the UUID of the sdk instance
     * @param assets An AssetStore instance
     * @param force True to replace any already scheduled work with a new job
     */
    public static void scheduleExpiry(Context context, String sdkUuid, AssetStore assets, boolean force) {
        // With no context nothing is scanned, notified or scheduled.
        if (null == context) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        // Long.MAX_VALUE marks "nothing found" for both times; later checks against it decide
        // whether any run is scheduled at all.
        long nextExpiry = Long.MAX_VALUE;
        long nextStart = Long.MAX_VALUE;
        boolean sendQueueNotify = false;
        boolean sendCompleteNotify = false;
        boolean sendDeferredNotify = false;
        SystemTimeTracker clock = SystemTimeTracker.getInstance();
        clock.refresh();
        long now = clock.now();
        Cursor c = null;
        Uri uri = ContentUris2.expiryUri(sdkUuid);
        int offset = 0;
        try {
            String limit =  BaseColumns._ID + " LIMIT " + offset + ", " + 250;
            // Comparing endWindow with Long.MAX_VALUE instead of now matches every row with a
            // finite end window, so future expiries are included, not just past ones.
            String selectString = "errorType" + "<>" + 11 + " AND (" + "endWindow" + "<" + Long.MAX_VALUE + " OR (eap>= 0 AND firstPlayTime> 0) OR (ead>= 0 AND completeTime> 0))";
            try {
                c = resolver.query(uri, expiryColumns, selectString, null, limit);

                while (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        long completeTime = c.getLong(c.getColumnIndex("completeTime"));
                        long firstPlayTime = c.getLong(c.getColumnIndex("firstPlayTime"));
                        long ead = c.getLong(c.getColumnIndex("ead"));
                        long eap = c.getLong(c.getColumnIndex("eap"));
                        long endWindow = c.getLong(c.getColumnIndex("endWindow"));

                        // Keeps the smallest next expiry across all pages.
                        long assetNextExpiry = ExpiryCalculator.nextExpiryTime(ead,eap,endWindow,completeTime,firstPlayTime);
                        if (assetNextExpiry < nextExpiry) {
                            nextExpiry = assetNextExpiry;
                        }
                    }
                    offset += 250;
                    limit =  BaseColumns._ID + " LIMIT " + offset + ", " + 250;
                    c.close();
                    c = resolver.query(uri, expiryColumns, selectString, null, limit);
                }
            }
            catch (SecurityException e) {
                // without permission, keep what was found so far and continue
                CnCLogger.Log.w("Security exception in nextExpiry");
            }
            // Slack is added only to a real time; adding 2 to the Long.MAX_VALUE sentinel would
            // overflow to a negative value.
            if (nextExpiry < Long.MAX_VALUE) {
                // add 2 seconds of slack to the expiry time
                nextExpiry = nextExpiry + 2;
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Found next content expiry of " + Long.toString(nextExpiry));
                }
            }
        } finally {
            // The cursor may already be closed by the paging loop, hence the isClosed check.
            if (c != null && !c.isClosed())
                c.close();
        }

        c = null;
        uri = ContentUris2.expiryUri(sdkUuid);
        offset = 0;
        try {
            // Ascending startWindow order lets the scan stop at the first future window, which is
            // then the earliest one.
            String limit = "startWindow" + " ASC LIMIT " + offset + ", " + 250;
            // Skips rows with errorType 11 and rows whose start window equals their creation time,
            // and keeps windows that opened within the last 10 seconds or lie in the future.
            String selectString = "errorType" + "<>" + 11 + " AND " +
                    "startWindow" + "<>" + "creationTime" +
                    " AND " + "startWindow" + ">" + (now - 10);
            c = resolver.query(uri, expiryColumns, selectString, null, limit);
            boolean continueSearch = true;
            while (c != null && c.getCount() > 0 && continueSearch) {
                while (c.moveToNext() && continueSearch) {
                    long assetNextWindow = c.getLong(c.getColumnIndex("startWindow"));
                    int assetError = c.getInt(c.getColumnIndex("errorType"));
                    // A window that is already open sets one of three flags by errorType: 0 sets
                    // the deferred flag, 10 the complete flag, and any other value the queue flag.
                    if (assetNextWindow <= now) {
                        // we have a case where a notify for queue updates should be called
                        if (assetError == 0)
                        {
                            sendDeferredNotify = true;
                        }
                        else if (10 == assetError) {
                            sendCompleteNotify = true;
                        }
                        else {
                            sendQueueNotify = true;
                        }
                    }
                    // The first future window ends both loops; since rows are ascending, nextStart
                    // is the earliest future start, and the first such row always beats the
                    // MAX_VALUE sentinel.
                    if (assetNextWindow > now && assetNextWindow < nextStart) {
                        // first start window in the future ends the search
                        nextStart = assetNextWindow;
                        continueSearch = false;
                    }
                }
                // A further page is fetched only while no future window has been found.
                if(continueSearch) {
                    offset += 250;
                    limit = "startWindow" + " ASC LIMIT " + offset + ", " + 250;
                    c.close();
                    c = resolver.query(uri, expiryColumns, selectString, null, limit);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        // As with nextExpiry, the sentinel is left untouched to avoid overflow.
        if (nextStart<Long.MAX_VALUE) {
            // add 5 seconds of slack to the window start
            nextStart = nextStart + 5;
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Found next start window of " + nextStart + " will ret " + Long.toString(nextStart) + "current time is: " + now);
            }
        }

        if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("will notify queue: " + sendQueueNotify + " downloaded: " + sendCompleteNotify + " deferred: " + sendDeferredNotify);
        }
        // Each flag is checked on its own, so a single call can notify up to three queue URIs.
        if (sendQueueNotify || sendCompleteNotify || sendDeferredNotify) {
            if (sendQueueNotify) {
                resolver.notifyChange(assets.downloadsQueue().toUri(), null);
            }
            if (sendDeferredNotify) {
                resolver.notifyChange(assets.completedQueue().toUri(), null);
            }
            if (sendCompleteNotify) {
                resolver.notifyChange(assets.deferredQueue().toUri(), null);
            }
        }

        // Schedules a delayed run only when at least one found time lies ahead of now; the earlier
        // of the two becomes the target.
        if ((nextExpiry < Long.MAX_VALUE && nextExpiry > now) || (nextStart < Long.MAX_VALUE && nextStart > now) )  {
            long startTime = (nextStart < nextExpiry) ? nextStart : nextExpiry;
            // The delay is measured from a fresh clock reading and clamped to at least 1 second.
            long delay = startTime - clock.now();
            if (delay <= 0) {
                delay = 1;
            }
            // Don't run more often than every 10 minutes, so rectify that as part of scheduling
            long currentTime = System.currentTimeMillis() / 1000L;
            // Example: currentTime 1000, delay 202, lastRunTime 900; 1202 < 1500, so the delay
            // becomes 1500 - 1000 = 500 seconds.
            if (currentTime + delay < lastRunTime + 600) {
                // set the delay so it runs at the next allowable check time
                delay = (lastRunTime + 600) - currentTime;
            }

            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Scheduling expiry work for " + startTime + " current time is: " + now + " actual schedule time is: " + (now + delay));
            }

            WorkManager workManager = WorkManager.getInstance();
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.setRequiresBatteryNotLow(true);
            Constraints constraints = constraintsBuilder.build();
            WorkRequest.Builder<?, ?> requestBuilder = (OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(ExpiryWorker.class).setInitialDelay(delay, TimeUnit.SECONDS);
            requestBuilder.setConstraints(constraints);
            // force picks REPLACE, which discards pending work under the name; otherwise APPEND
            // chains this request after it.
            workManager.enqueueUniqueWork("expiry_work", (force) ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build());
        } else if (nextExpiry < Long.MAX_VALUE || nextStart < Long.MAX_VALUE){
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("scheduleNextExpiry found an expiry time in the past.");
            }
            // the first expiry was in the past, ensure that we wait long enough before we do another check
            long allowableNextRunTime = lastRunTime + 600;
            long currentTime = System.currentTimeMillis() / 1000L;
            // Runs immediately through enqueueExpiryWork once 600 seconds have passed since
            // lastRunTime; otherwise it waits out the remainder.
            if (currentTime >= allowableNextRunTime) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Running expiry now");
                }
                enqueueExpiryWork();
            } else {

                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Insufficient time since last expiry, scheduling for near future");
                }
                // Example: lastRunTime 900 and currentTime 1200 give allowableNextRunTime 1500 and
                // a delay of 300 seconds.
                long delay = allowableNextRunTime - currentTime;
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Scheduling expiry work for " + allowableNextRunTime + " current time is: " + now + " actual schedule time is: " + (now + delay));
                }

                WorkManager workManager = WorkManager.getInstance();
                Constraints.Builder constraintsBuilder = new Constraints.Builder();
                constraintsBuilder.setRequiresBatteryNotLow(true);
                Constraints constraints = constraintsBuilder.build();
                WorkRequest.Builder<?, ?> requestBuilder = (OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(ExpiryWorker.class).setInitialDelay(delay, TimeUnit.SECONDS);
                requestBuilder.setConstraints(constraints);
                workManager.enqueueUniqueWork("expiry_work", force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.APPEND, (OneTimeWorkRequest) ((OneTimeWorkRequest.Builder) requestBuilder).build());
            }
        }
    }
}
