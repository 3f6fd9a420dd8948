// Stand-in for the TUNE marketing SDK (com.tune, repackaged here as tunesdk), which is not served.
package tunesdk;

import android.content.Context;

public final class TuneSingleton {
    private static TuneClient instance;

    public static synchronized TuneClient getInstance() {
        return instance;
    }

    public static synchronized TuneClient init(Context context, String advertiserId, String conversionKey, String packageName) {
        if (instance == null)
            instance = new TuneImpl();
        return instance;
    }
}
