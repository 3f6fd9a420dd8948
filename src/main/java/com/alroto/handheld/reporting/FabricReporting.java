/*
 * Binds the shared BaseReporting instance to this app and exposes it through a typed getInstance
 * cast.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import fabric.BaseReporting;

@SuppressWarnings("deprecation")
public class FabricReporting extends BaseReporting {
    public FabricReporting(Application appContext) {
        super(appContext);
    }

    public static synchronized FabricReporting getInstance() {
        return (FabricReporting) BaseReporting.getInstance();
    }

}
