package com.alroto.handheld.integration;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helper of the home-screen channel code (ChannelHelper): tells whether the device
 * has a TV home screen that shows app channels (a leanback device).
 */
public final class ChannelSupport {
    private final Context context;

    public ChannelSupport(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
