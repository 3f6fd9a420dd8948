package com.google.android.exoplayer2.audio;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Shrinker-made Runnable group (it only shares the package with the player's audio classes).
 * Kind 2 (BaseEventStream, on the background executor): reads the device's advertising id and
 * its limit-ad-tracking flag, then hands both to the callback; when they can't be read, both
 * are null.
 */
public final class c_2 implements Runnable {

    public interface AdIdCallback {
        void onAdId(String adId, Boolean isLimitedAdTracking);
    }

    private final Context context;
    private final AdIdCallback callback;
    private final int kind;

    public c_2(Context context, AdIdCallback callback, int kind) {
        this.context = context;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 2) {
            return;
        }
        String adId = null;
        Boolean limited = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = info.getId();
            limited = info.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            e.getMessage();
        }
        callback.onAdId(adId, limited);
    }
}
