/*
 * Terminates the process when the app itself declares a service answering the service action while
 * the service is not exported. If the service is exported, no check is made.
 */
package com.briridor.virtuososdk.service;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import internal.sdk.engine.IntentActions;

import java.util.List;

/**
 * Check if clients do not illegally include VirtuosoService
 * intent filter declaration in application.
 * If they do, the app is terminated.
 */
public class VirtuosoService$IntentFilterCheck implements Runnable {

    public final VirtuosoService service;
    public VirtuosoService$IntentFilterCheck(VirtuosoService service) {
        this.service = service;
    }

    @Override
    public void run() {

        if (!CommonUtil.isVirtuosoServiceExported(service.getApplicationContext())) {
            Intent intent = new Intent();
            intent.setAction(IntentActions.SERVICE_ACTION);
            // Flag 0 asks the package manager for every service resolving the bare action intent,
            // from any installed package.
            List<ResolveInfo> services = service.getApplicationContext().getPackageManager().queryIntentServices(intent, 0);
            for (ResolveInfo info :  services) {
                // A match with a null package name is skipped; only an entry from this app's own
                // package triggers the exit.
                if (info.serviceInfo.packageName != null) {
                    if (info.serviceInfo.packageName.equals(service.getApplicationContext().getPackageName())) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                            CnCLogger.Log.log(CommonUtil.CnCLogLevel.INFO, new StringBuilder()
                            .append("Illegal: private virtuoso must not declare intent filter action + : ")
                            .append(IntentActions.SERVICE_ACTION).toString());
                        }
                        // Exits the whole process at once; later entries in the list are not
                        // examined.
                        System.exit(0);
                    }
                }
            }
        }
    }
}
