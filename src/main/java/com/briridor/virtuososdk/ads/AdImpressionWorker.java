/*
 * Runs as a WorkManager job that, when ad impressions are enabled in the manifest config, loads
 * the stored ad impressions and marks each as sent or failed according to the manager's readiness
 * check. The outcome is success when disabled or when none was marked failed, retry when any was
 * marked failed, and failure when an exception is thrown.
 */
package com.briridor.virtuososdk.ads;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import e.e.e.d.AdImpression;
import e.e.e.d.AdImpressionManager;

import java.util.List;

public class AdImpressionWorker extends Worker {

    public boolean enabled;

    public AdImpressionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Read once at construction, so doWork uses this value for the whole run.
        enabled = CommonUtil.getManifestConfig().adImpressionsEnabled;
    }

    @Override
    public ListenableWorker.Result doWork() {
        if(!enabled) {
            return new ListenableWorker.Result.Success();
        }
        // Defaults to Retry, so only a pass with no failed impression reports success.
        ListenableWorker.Result result = new ListenableWorker.Result.Retry();
        try {
            CommonUtil.CnCLogLevel level = CommonUtil.CnCLogLevel.DEBUG;
            Context context = CommonUtil.applicationContext;
            if (CnCLogger.Log.isLoggable(level)) {
                CnCLogger.Log.log(level, "Running worker for ad impressions");
            }

            boolean allCompleted = true;
            AdImpressionManager manager = new AdImpressionManager(context);
            List<AdImpression> impressions = AdImpression.loadAll();
            // With an empty list or a disabled manager nothing is marked and allCompleted stays
            // true, so the worker succeeds.
            if(impressions.size() > 0 && manager.enabled) {
                for (AdImpression impression : impressions) {
                    if (manager.isReady(impression)) {
                        impression.markSent();
                    } else {
                        impression.markFailed();
                        allCompleted = false;
                    }
                }
            }
            if(allCompleted) {
                result = new ListenableWorker.Result.Success();
            }
            if (CnCLogger.Log.isLoggable(level)) {
                CnCLogger.Log.log(level, "Completed worker for ad impressions");
            }
        } catch (Exception ex) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.ERROR, "Error in worker for ad impressions: " + ex.getMessage());
            // An exception yields Failure, not Retry.
            result = new ListenableWorker.Result.Failure();
        }
        return result;
    }

}
