/*
 * Configures the shared FirebaseTracker for this app: the package name is its data source id, and
 * defaultProperties adds no properties. The carousel engagement event reads the current A/B test
 * setting and passes it to the base method.
 */
package com.alroto.handheld.reporting;

import android.app.Application;

import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.handheld.util.FirebaseABTest;

import app.account.CachedModel;

public class Firebase extends FirebaseTracker {
    public Firebase(Application appContext) {
        super(appContext);
    }

    public static synchronized Firebase getInstance() {
        return (Firebase) FirebaseTracker.getInstance();
    }

    @Override
    public String getDataSourceId() {
        return app.getPackageName();
    }

    @Override
    public PropertyBuilder defaultProperties() {
        return new PropertyBuilder();
    }

    public void sendEngagedWithCarouselEvent(CachedModel contentItem, int index, boolean isLast, FirebaseProperty engagedFromPropVal){
        // Asks FirebaseABTest on each call whether carousel tracking should cover only the first
        // item, and passes that flag to the base method.
        super.sendEngagedWithCarouselEvent(contentItem, index, isLast, engagedFromPropVal, FirebaseABTest.getInstance().isCarouselTrackFirstOnly());
    }
}
