/*
 * Handler with no extra behavior; its messages run on the Looper passed to the constructor.
 */
package app.analytics2;

import android.os.Handler;
import android.os.Looper;

public final class AnalyticsHandler extends Handler {
    public AnalyticsHandler(Looper looper) {
        super(looper);
    }
}
