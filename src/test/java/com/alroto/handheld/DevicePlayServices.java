package com.alroto.handheld;

import android.content.Context;
import android.content.res.Configuration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUIModeManager;

/**
 * A phone with Play services, as the app's cast and other Play-services features need it: its Play services are
 * signed by Google (the package AppDriver installs carries no signature, so the library's check finds it invalid),
 * and its UI mode is a phone's (Robolectric's UiModeManager reports none, which the app takes for a VR headset).
 * Used by tests through {@code @Config(shadows = {DevicePlayServices.class, DevicePlayServices.PhoneUiMode.class},
 * instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")}.
 */
@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class DevicePlayServices {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return 0;
    }

    @Implements(android.app.UiModeManager.class)
    public static class PhoneUiMode extends ShadowUIModeManager {
        @Implementation
        @Override
        protected int getCurrentModeType() {
            return Configuration.UI_MODE_TYPE_NORMAL;
        }
    }
}
