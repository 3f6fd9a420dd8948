/*
 * Adjusts the shared AnalyticsHelper for this app: the flavor string comes from a resource and the
 * data source id is the package name. addDefaultProperties adds the current A/B test campaign,
 * experiment and variant ids from FirebaseABTest to each event's parameters before the base
 * defaults are applied. The helper also exposes the main-thread handler and application context
 * held in AppUtils.
 */
package com.alroto.handheld.reporting;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.util.FirebaseABTest;

import app.analytics.AnalyticsHelper;
import app.analytics.AnalyticsParam;

@SuppressWarnings("deprecation")
public class GoogleAnalytics extends AnalyticsHelper {
    public GoogleAnalytics(Application appContext) {
        super(appContext);
    }

    public static synchronized GoogleAnalytics getInstance() {
        return (GoogleAnalytics) AnalyticsHelper.getInstance();
    }

    @Override
    public String getFlavor() {
        // Reads the analytics_flavor string resource through the base class's appContext field.
        return appContext.getResources().getString(R.string.analytics_flavor);
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }

    @Override
    public void addDefaultProperties(EventParams params) {
        // Each test id is added only when non-empty, so an event outside any test has none of the
        // three keys. Each getter is called twice, once to check the value and once to store it.
        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestCampaign())) {
            params.putString(AnalyticsParam.optimizely_campaign_id.paramName, FirebaseABTest.getInstance().getTestCampaign());
        }

        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestExperiment())) {
            params.putString(AnalyticsParam.optimizely_experiment_id.paramName, FirebaseABTest.getInstance().getTestExperiment());
        }

        if (!TextUtils.isEmpty(FirebaseABTest.getInstance().getTestVariant())) {
            params.putString(AnalyticsParam.optimizely_variant_id.paramName, FirebaseABTest.getInstance().getTestVariant());
        }
        // The base defaults are added after the test ids, so any key they share ends up with the
        // base value if putString overwrites.
        super.addDefaultProperties(params);
    }

    public Handler getGlobalHandler() {
        return AppUtils.mainHandler;
    }

    public Context getGlobalAppContext() {
        return AppUtils.appContext;
    }
}
