/*
 * Runs one of four deferred jobs chosen by caseIndex, casting up to three untyped arguments to
 * what each case expects. The jobs store a fetched JSON object in shared preferences, complete a
 * Facebook request, pass a Format and DecoderReuseEvaluation to an ExoPlayer audio event
 * dispatcher, or make a GaugeManager call. The typed constructors fix the index and place each
 * argument in the slot that run reads.
 */
package app.config2;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookServiceException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.firebase.perf.session.gauges.GaugeManager;

import org.json.JSONObject;

public final class DispatchingTask implements Runnable {
    public final int caseIndex;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchingTask(Object obj, Object obj2, Object obj3, int i) {
        this.caseIndex = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                String str = (String) this.first;
                Object obj = this.third;
                String str2 = (String) this.second;
                n3.v_2 cacheItem = n3.v_2.a;
                JSONObject fetchGatekeepers = cacheItem.a();
                // An empty object is neither passed on nor stored, so the saved string and
                // timestamp from an earlier run remain.
                if (fetchGatekeepers.length() != 0) {
                    n3.v_2.d(str, fetchGatekeepers);
                    ((Context) obj).getSharedPreferences("com.facebook.internal.preferences.APP_GATEKEEPERS", 0).edit().putString(str2, fetchGatekeepers.toString()).apply();
                    n3.v_2.e = System.currentTimeMillis();
                }
                // These two steps run whether or not anything was stored.
                cacheItem.e();
                n3.v_2.b.set(false);
                return;
            case 1:
                w3.y_2 requestHandler = (w3.y_2) this.first;
                w3.s_2.d_2 request = (w3.s_2.d_2) this.second;
                Bundle bundle = (Bundle) this.third;
                // If o throws, w is skipped and the error is reported through v instead.
                try {
                    requestHandler.o(request, bundle);
                    requestHandler.w(request, bundle);
                    return;
                } catch (FacebookServiceException e) {
                    y2.o_2 requestError = e.b;
                    requestHandler.v(request, requestError.d, requestError.a(), String.valueOf(requestError.b));
                    return;
                } catch (FacebookException e2) {
                    requestHandler.v(request, null, e2.getMessage(), null);
                    return;
                }
            case 2:
                AudioRendererEventListener.EventDispatcher.e((AudioRendererEventListener.EventDispatcher) this.first, (Format) this.second, (DecoderReuseEvaluation) this.third);
                return;
            // Handles index 3, which the GaugeManager constructor sets, and any index above 3.
            default:
                GaugeManager.c((GaugeManager) this.second, (String) this.first, (ib.d_2) this.third);
                return;
        }
    }

    public DispatchingTask(GaugeManager gaugeManager, String id, ib.d_2 data) {
        this.caseIndex = 3;
        // Arguments are stored out of order so that the default branch finds the GaugeManager in
        // second and the id in first.
        this.second = gaugeManager;
        this.first = id;
        this.third = data;
    }

    public DispatchingTask(String applicationId, Context context, String gateKeepersKey) {
        this.caseIndex = 0;
        this.first = applicationId;
        // The context goes in third and the key in second, matching the casts in case 0.
        this.third = context;
        this.second = gateKeepersKey;
    }
}
