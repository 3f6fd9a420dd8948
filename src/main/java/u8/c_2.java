package u8;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Shrinker-made helper of the home-screen channel code (ChannelHelper): tells whether the device
 * has a TV home screen that shows app channels (a leanback device).
 */
public final class c_2 {
    private final Context context;

    public c_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean a() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
