/*
 * Wires the shared TuneEventHelper into the app with a null advertiser id and a null conversion
 * key. Its synchronized prepare runs the base setup only after the Performance cookie category has
 * been accepted.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import app.tune.TuneEventHelper;

import app.account.AppConfig;

@SuppressWarnings("deprecation")
public class TuneReporting extends TuneEventHelper {
    public TuneReporting(Application appContext) {
        super(appContext);
    }

    public static synchronized TuneReporting getInstance() {
        return (TuneReporting) TuneEventHelper.getInstance();
    }

    @Override
    public String getAdvertiserId() {
        return null;
    }

    @Override
    public String getConversionKey() {
        return null;
    }

    @Override
    public synchronized void prepare() {
        // When consent is missing the call returns without preparing the helper.
        if (AppConfig.CookiesCategory.Performance.accepted) {
            super.prepare();
        }
    }
}
