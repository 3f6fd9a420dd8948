package com.briridor.virtuososdk.ads.googledai;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import e.d.c.u.h_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sets the refresh time of an ad in the assets table so that it is refreshed,
 * then triggers the ad refresh rescheduling.
 * See {@link AdRefreshWorker}
 */
public class AdPlayRefreshWorker extends Worker {

    /**
     * Read once when the worker is built. When false, doWork reports success without touching the
     * database, so WorkManager does not retry the request.
     */
    public boolean enabled = CommonUtil.getManifestConfig().enabled;
    public AdPlayRefreshWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Is there an existing request to refresh this ad
     * @param adId Ad Id
     * @return true if there is an existing non completed request.
     */
    @WorkerThread
    public static boolean hasPendingRefresh(int adId) {
        // This tag must match the one ScheduleTask adds with addTag(id). For example, ad 42 gives
        // "adreset42".
        String id = "adreset" + Integer.toString(adId);
        try {
            WorkManager workManager = WorkManager.getInstance();
            ListenableFuture<List<WorkInfo>> queries;
            queries = workManager.getWorkInfosByTag(id);
            // get() blocks until WorkManager answers, which is why this must run off the main
            // thread. Any exception, including an interrupt, falls through to false, so a failed
            // lookup lets a new request be scheduled.
            List<WorkInfo> queryList = queries.get();
            // if exists and NOT finished then return true
            if (queryList.size() > 0) {
                for (WorkInfo query : queryList) {
                    // Only unfinished requests count. Succeeded, failed or cancelled requests with
                    // this tag do not block a new one.
                    if (!query.getState().isFinished()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Exception while checking for existing ad play refresh work items", e);
        }
        return false;
    }

    /**
     * Schedule an update of the assets table to mark the ad represented by the supplied Ad Id
     * as available for refresh in the given time.
     * @param adId the ad id
     * @param assetId asset Id the ad is associated with.
     * @param delay time in ms from now to refresh the ad.
     */
    @AnyThread
    public static void scheduleRefresh(int adId, int assetId, long delay) {
        // The ids are widened to long so that all three values fit the Long varargs, and
        // doInBackground narrows them back with intValue. The task runs in the background because
        // hasPendingRefresh blocks.
        new ScheduleTask().execute((long) (adId), (long) (assetId), delay);
    }

    /**
     * Perform the schedule of the update.
     */
    public static class ScheduleTask extends AsyncTask<Long, Void, Void> {
        @Override
        public Void doInBackground(Long... params) {
            WorkManager workManager = WorkManager.getInstance();
            int adId = params[0].intValue();
            int assetId = params[1].intValue();
            long delay = params[2];
            String id = "adreset" + Integer.toString(adId);
            // Scheduling is skipped while an unfinished request for this ad id exists, even if the
            // new delay differs.
            if (hasPendingRefresh(adId)) {
                if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "adid already flagged for refresh");
                return null;
            }

            // A zero or negative delay becomes one second. For example, -5 ms gives 1000 ms.
            if (delay <= 0) delay = 1000;
            // we can schedule the ad refresh task
            if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Adding refresh task for asset " + assetId + " and ad " + adId + " with delay " + delay);

            // The request also waits until the battery is not low, so it can run later than the
            // delay.
            Constraints constraints = new Constraints.Builder().setRequiresBatteryNotLow(true).build();

            Map<String, Object> builder = new HashMap<>();
            builder.put("adid", adId);
            builder.put("assetid", assetId);
            Data inputData = new Data(builder);
            // checks that the input data can be serialized
            Data.toByteArrayInternal(inputData);

            // The shared "adreset" tag groups every such request. The per-ad tag is the one
            // hasPendingRefresh queries.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AdPlayRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .addTag("adreset")
                    .addTag(id).build();

            workManager.enqueue(request);

            return null;
        }
    }
    @WorkerThread
    @NonNull
    @Override
    public Result doWork() {
        if (!enabled) return Result.success(); // always success
        Result res = Result.failure();
        Data input = getInputData();
        // A missing key reads as -1. Any non-positive id leaves the result as failure, and the
        // database is not touched.
        int adId = input.getInt("adid", -1);
        int assetId = input.getInt("assetid", -1);
        if (adId > 0 && assetId > 0) {
            // update the record
            ContentValues update_vals = new ContentValues();
            // set refresh time to one second from now
            update_vals.put("refreshTime", System.currentTimeMillis() + 1000);
            Context context = getApplicationContext();
            try {
                int rows_updated = context.getContentResolver().update(
                        ContentUris.withAppendedId(h_2.n(CommonUtil.getClientPackage(context)), adId),
                        update_vals,null,null);
                // Exactly one row must change. Zero rows, meaning no row for this ad id, or more
                // than one row counts as failure, and no reschedule is triggered.
                if (rows_updated == 1) {
                    if (CnCLogger.Log.isLoggable(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Updating ad refresh time for adid " + adId + " to now");
                    // Rescheduling is triggered only after a successful update, so it sees the new
                    // refresh time.
                    res = Result.success();
                    // trigger the ad refresh rescheduling
                    AdRefreshWorker.triggerReschedule(context);
                } else {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Update failed on updating refresh time, rows updated: " + rows_updated);
                }
            } catch (Exception e) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.WARN, "Error while updating ad refresh time " + e);
                res = Result.failure();
            }
        }
        return res;
    }
}
