/*
 * Receives the outcome of one AdRefreshTask.RefreshTask run for a single ad row and only writes
 * debug log lines. AdRefreshWorker.refreshAdRow creates one per row and also calls onRefreshError
 * itself, with reason 4, when the task throws.
 */
package com.briridor.virtuososdk.ads;

import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.core.internal.ads.refresh.AdRefreshTask;

import java.net.URL;
import java.util.List;

public class AdRefreshObserver implements AdRefreshTask.RefreshObserver {
    /**
     * The ad row's _id, used only to label log messages.
     */
    public final int adId;
    /**
     * Default constructor
     * @param adId id of ad to be refreshed
     */
    public AdRefreshObserver(int adId){
        this.adId = adId;
    }
    @Override
    public void onRefreshError(int reason, String message, IEngVAsset asset) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Refreshing ad error: " + adId + " : " + message);
        }
    }

    @Override
    public void onRefreshComplete(URL url, IEngVAsset asset, List<Object> resultData) {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Refreshing ad complete: " + adId);
        }

    }
}
