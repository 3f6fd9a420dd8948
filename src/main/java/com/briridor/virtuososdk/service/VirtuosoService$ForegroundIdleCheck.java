/*
 * Asks the service whether the current downloader still has an item bundle and logs at debug level
 * whether foreground would be kept or stopped. It only logs and changes no state.
 */
package com.briridor.virtuososdk.service;

import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Checks whether the downloader still has an item bundle and logs the outcome.
 */
public class VirtuosoService$ForegroundIdleCheck implements Runnable {

    public final VirtuosoService service;
    public VirtuosoService$ForegroundIdleCheck(VirtuosoService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // A non-null bundle means there is still work, logged as keeping foreground; null is
            // logged as stopping on idle.
            Bundle bundle = service.getItemBundle(service.mDownloader);
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                if (bundle != null) {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): getItemBundle - not stop foreground", new Object[0]);
                } else {
                    CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "-onStart(): stop foreground on idle", new Object[0]);
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup is caught and logged with the exception as argument,
            // so the check never propagates a failure.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.log(CommonUtil.CnCLogLevel.DEBUG, "Exception encountered while checking for next bundle", new Object[] {e});
            }
        }
    }
}
