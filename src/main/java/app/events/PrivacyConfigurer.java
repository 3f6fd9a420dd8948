/*
 * Callback for a fetch of app settings. When the fetch succeeds, it asks FeatureManager about five
 * features. For each feature reported enabled, it turns on the matching module: metadata indexing,
 * restrictive data filtering, model management, event deactivation or in-app purchase auto
 * logging.
 */
package app.events;

import com.facebook.appevents.aam.MetadataIndexer;
import com.facebook.appevents.eventdeactivation.EventDeactivationManager;
import com.facebook.appevents.iap.InAppPurchaseManager;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;

/**
 * onError() does nothing; only onSuccess() has an effect.
 */
public final class PrivacyConfigurer implements FetchedAppSettingsManager.FetchedAppSettingsCallback {
    public PrivacyConfigurer() {
    }

    @Override
    public void onError() {
    }

    /**
     * Registers one callback per feature flag; appSettings is not read. Each callback enables its
     * feature when the flag is on.
     */
    @Override
    public void onSuccess(FetchedAppSettings appSettings) {
        FeatureManager fbSdkExperiments = FeatureManager.INSTANCE;
        // Each enable call happens only inside its callback, so when it runs depends on when
        // FeatureManager invokes the callback, not on when onSuccess returns. A feature reported
        // disabled leaves its module untouched; nothing here turns a module off.
        FeatureManager.checkFeature(FeatureManager.Feature.AAM, enabled -> { if (enabled) MetadataIndexer.enable(); });
        FeatureManager.checkFeature(FeatureManager.Feature.RestrictiveDataFiltering, enabled -> { if (enabled) RestrictiveDataManager.enable(); });
        FeatureManager.checkFeature(FeatureManager.Feature.PrivacyProtection, enabled -> { if (enabled) ModelManager.enable(); });
        FeatureManager.checkFeature(FeatureManager.Feature.EventDeactivation, enabled -> { if (enabled) EventDeactivationManager.enable(); });
        FeatureManager.checkFeature(FeatureManager.Feature.IapLogging, enabled -> { if (enabled) InAppPurchaseManager.enableAutoLogging(); });
    }
}
