/*
 * Reports to the FacebookAnalytics base using the app's package name as its data source id, and
 * exposes the shared instance through a typed cast.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import facebook.FacebookAnalytics;

@SuppressWarnings("deprecation")
public class Facebook extends FacebookAnalytics {
    public Facebook(Application appContext) {
        super(appContext);
    }

    public static synchronized Facebook getInstance() {
        return (Facebook) FacebookAnalytics.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }
}
