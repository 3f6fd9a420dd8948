package com.briridor.virtuososdk.backplane;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.StatusRunnable;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import sdk.support.content.uris.ContentUris2;
import sdk.core.backplane.requests.BackplaneRequest;
import sdk.core.backplane.requests.EndPermissionRequest;
import sdk.core.backplane.requests.RemovedRequest;
import sdk.core.backplane.requests.ViewedRequest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Work manager based worker to schedule certain backplane requests in the background
 */
public class ScheduledRequestWorker extends Worker {
    /**
     * Creates a work manager worker to run a request
     * @param context The application context
     * @param workerParams Parameters for the worker
     */
    public ScheduledRequestWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Cancels any work queued for a backplane sync
     */
    public static void cancelSyncSchedule(Context context) {
        WorkManager manager = WorkManagerImpl.getInstance(context);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Cancelling sync schedule with workmanager");
        // RUN_SYNC is the same name scheduleSync enqueues and tags its periodic work under.
        manager.cancelAllWorkByTag("RUN_SYNC");
    }

    /**
     * Requests the sync lock through the content provider.
     * @param context The application context
     * @return True if lock acquired, false otherwise
     */
    public static boolean acquireSyncLock(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("lock", true);
            Uri lock = ContentUris2.getSyncLockUri(context);
            cr.update(lock, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Requesting sync lock");
            // True means only that the update did not throw. The number of rows it returns is not
            // checked.
            return true;
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not get sync lock: " + e);
        }
        return false;
    }

    /**
     * Releases the sync lock if acquired
     * @param context The application context
     * @return True if lock released, false otherwise
     */
    public static boolean releaseSyncLock(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("lock", false);
            Uri lock = ContentUris2.getSyncLockUri(context);
            cr.update(lock, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Requesting sync lock");
            // True means only that the update did not throw. The number of rows it returns is not
            // checked.
            return true;
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not get sync lock: " + e);
        }
        return false;
    }

    /**
     * Sets up the given tagged request to run when connected, retrying with a linear backoff.
     * @param context The application context
     * @param tag The tag to configure the request with
     */
    public static void scheduleBackoffRequest(Context context, String tag) {
        WorkManager manager = WorkManagerImpl.getInstance(context);

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        WorkRequest.Builder<?, ?> builder = new OneTimeWorkRequest.Builder(ScheduledRequestWorker.class);
        builder.setConstraints(constraints);

        // linear backoff of five minutes, clamped to the range the work spec accepts
        // Five minutes is 300000 ms, inside the accepted range of 10000 ms (10 seconds) to
        // 18000000 ms (5 hours), so neither clamp below changes it.
        long backoffDelay = TimeUnit.MINUTES.toMillis(5L);
        if (backoffDelay > 18000000L) {
            Logger.get().warning(Logger.tagWithPrefix("WorkSpec"), "Backoff delay duration exceeds maximum value");
            backoffDelay = 18000000L;
        }
        if (backoffDelay < 10000L) {
            Logger.get().warning(Logger.tagWithPrefix("WorkSpec"), "Backoff delay duration less than minimum value");
            backoffDelay = 10000L;
        }
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, backoffDelay, TimeUnit.MILLISECONDS);
        // doWork() chooses the request by tag, so this must be END_PERMISSION, REMOVED, VIEWED or
        // RUN_SYNC. With any other tag every run fails.
        builder.addTag(tag);
        OneTimeWorkRequest request = (OneTimeWorkRequest) builder.build();

        // The tag is also the unique work name, so with REPLACE a second call with the same tag
        // discards the pending request and restarts its backoff.
        manager.enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * <p>A single sync request that will occur at some future point for the given initial delay</p>
     * <p>A periodic schedule will be set up for subsequent syncs with a 12 hours period</p>
     *
     * @param context The application context
     * @param initialDelay An initial delay in seconds before the first request
     */
    public static void scheduleSync(Context context, long initialDelay) {
        WorkManagerImpl manager = WorkManagerImpl.getInstance(context);

        // check for an existing worker
        if(initialDelay == 0) {
            try {
                StatusRunnable<List<WorkInfo>> statusRunnable = StatusRunnable.forTag(manager, "RUN_SYNC");
                ((WorkManagerTaskExecutor) manager.getWorkTaskExecutor()).getBackgroundExecutor().execute(statusRunnable);
                // Only sync work that has finished lets a zero delay go on to reschedule.
                List<WorkInfo> result = (List<WorkInfo>) statusRunnable.getFuture().get();

                if(result.size() > 0) {
                    for (WorkInfo r : result) {
                        // sync work that has not finished yet is left in place
                        if(!r.getState().isFinished()) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Future work already scheduled for sync, not rescheduling");
                            return;
                        }
                    }
                }

            } catch (Exception e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Issue checking existing worker for sync scheduling");
            }
            // 43200 seconds is 12 hours, the same length as the periodic interval below, so the
            // first run comes one full period after scheduling.
            initialDelay = 43200;
        }

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Scheduling sync worker with initial delay: " + initialDelay + " seconds");
        WorkRequest.Builder<?, ?> builder = new PeriodicWorkRequest.Builder(ScheduledRequestWorker.class, 12L, TimeUnit.HOURS)
                .setInitialDelay(initialDelay, TimeUnit.SECONDS);
        builder.setConstraints(constraints);
        builder.addTag("RUN_SYNC");
        PeriodicWorkRequest request = (PeriodicWorkRequest) builder.build();
        // REPLACE under the unique name RUN_SYNC means a nonzero delay always discards existing
        // sync work, finished or not, and starts the schedule over.
        new WorkContinuationImpl(manager, "RUN_SYNC", ExistingWorkPolicy.REPLACE, Collections.singletonList(request), null).enqueue();

    }

    /**
     * Requests a download end permission request be scheduled through the content provider.
     * @param context The application context
     */
    public static void scheduleDownloadEndPermissionRequest(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri endPermission = ContentUris2.getEndPermissionUri(context);
            ContentValues cv = new ContentValues();
            // The values are empty. Which request is meant comes from the URI alone. Errors are
            // logged and never reported to the caller.
            cr.update(endPermission, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Scheduling download end permission request");
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not schedule download end permission request" + e);
        }
    }

    /**
     * Requests a download removed request be scheduled through the content provider.
     * @param context The application context
     */
    public static void scheduleDownloadRemovedRequest(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri endPermission = ContentUris2.getRemovedUri(context);
            ContentValues cv = new ContentValues();
            // The values are empty. Which request is meant comes from the URI alone. Errors are
            // logged and never reported to the caller.
            cr.update(endPermission, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Scheduling download removed request");
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not schedule download removed request" + e);
        }
    }

    /**
     * Requests a backplane sync now through the content provider.
     * @param context The application context
     * @param reinforce Value passed as the force flag of the request
     * @param forceBackground Value passed as the remind flag of the request
     * @return True if the request was posted, false otherwise
     */
    public static boolean requestSyncNow(Context context, boolean reinforce, boolean forceBackground) {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // -1 is sent as the interval here, while scheduleSyncReminder sends the caller's value
            // on the same URI.
            cv.put("sync_interval", -1);
            cv.put("force", reinforce);
            cv.put("remind", forceBackground);
            Uri sync = ContentUris2.getSyncUri(context);
            cr.update(sync, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Requesting backplane sync now");
            return true;
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not run backplane sync now: " + e);
            return false;
        }
    }

    /**
     * Posts a request to schedule a backplane sync with the given interval
     *
     * @param context The application context
     * @param reminder the sync interval to post
     * @return True if the request was posted, false otherwise
     */
    public static boolean scheduleSyncReminder(Context context, long reminder) {
        try {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            // The value is posted unchecked. Zero, negative and -1 values go through as given.
            cv.put("sync_interval", reminder);
            Uri sync = ContentUris2.getSyncUri(context);
            cr.update(sync, cv, null, null);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Scheduling backplane sync with interval " + reminder);
            return true;
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARNING, "Could not schedule backplane sync reminder " + e);
            return false;
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data outputData = Data.EMPTY;
        ListenableWorker.Result retResult;
        try {
            Context context = getApplicationContext();
            CommonUtil.initReleaseVersion(context.getApplicationContext());
            boolean result = false;
            JSONObject response = null;
            BackplaneRequest req = null;
            // Exactly one request runs per execution. The tags are tested in this order, so work
            // tagged with more than one of these names runs only the first match. A tag matching
            // none leaves result false.
            if (getTags().contains("END_PERMISSION")) {
                // Synchronizing on a string literal locks the one interned instance, so runs of
                // the same request type in this process are serialized, and so is any other code
                // that locks the same literal.
                synchronized ("END_PERMISSION") {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Running scheduled download end permission request");
                    req = new EndPermissionRequest();
                    response = req.execute(context, new Bundle());
                }
            } else if (getTags().contains("REMOVED")) {
                synchronized ("REMOVED") {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Running scheduled download removed request");
                    req = new RemovedRequest();
                    response = req.execute(context, new Bundle());
                }
            } else if (getTags().contains("VIEWED")) {
                synchronized ("VIEWED") {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Running scheduled asset viewed request");
                    req = new ViewedRequest();
                    response = req.execute(context, new Bundle());
                }
            } else if (getTags().contains("RUN_SYNC")) {
                synchronized ("RUN_SYNC") {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Running sync" + System.currentTimeMillis());
                    // A sync run always counts as done. No request object is set, so the result
                    // check below is skipped.
                    CommonUtil.getConfig().syncManager.sync(false, true);
                    result = true;
                }
            }

            if (req != null) {
                if (getTags().contains("END_PERMISSION")) {
                    // a failed end permission request still counts as done for these error codes
                    if (req.success==true) {
                        result = true;
                    } else {
                        EndPermissionRequest endPermissionRequest = (EndPermissionRequest)req;
                        // A failed end permission request still finishes the work when its error
                        // code is 0, -61, -62 or -64. Any other code gives the same outcome as a
                        // failure.
                        switch (endPermissionRequest.errorCode) {
                            case 0:
                            case -61:
                            case -62:
                            case -64:
                                result = true;
                                break;
                            default:
                                result = false;
                                break;
                        }
                    }
                } else {
                    // A non-end-permission request counts as done if it flagged success, or if its
                    // response passes the shared result check.
                    result = req.success || BackplaneRequest.checkResult(response);
                }
            }
            if (result) {
                retResult = new ListenableWorker.Result.Success();
            } else {
                retResult = new ListenableWorker.Result.Retry();
            }
        }
        catch (Exception e) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Error in scheduled request worker: " + e, e);
            retResult = new ListenableWorker.Result.Retry();
        }
        return retResult;
    }
}
