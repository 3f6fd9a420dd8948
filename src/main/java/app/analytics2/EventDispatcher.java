/*
 * Keeps listener sets per key and, when built above API 30, pushes session settings into the
 * shared state reached through k_2.d. That push swaps in new options, may wake the discovery
 * handler, enables feature flags and can install a SessionListener. notifyListeners and
 * removeListeners pass each listener of a key's set to the manager.
 */
package app.analytics2;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import k1.g_2;
import k1.j_2;
import k1.k_2;
import k1.z_2;

public final class EventDispatcher extends EventSourceBase {
    /**
     * The HashMap is not synchronized itself; callers that need exclusion lock on this map, as
     * DispatchTask does.
     */
    public final Map<j_2, Set<k_2.b_2>> listenersByKey = new HashMap<j_2, Set<k_2.b_2>>();
    public final k_2 manager;
    /**
     * Stays null unless the constructor ran above API 30 with transfer to local enabled.
     */
    public TransferState handler;

    public EventDispatcher(k_2 router, u5.c_2 sessionConfig) {
        this.manager = router;
        FeatureFlag transferToLocalFlag;
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 30 and below the constructor only stores the manager and changes no shared state.
        if (sdkInt > 30) {
            boolean outputSwitcherEnabled = sessionConfig.x;
            boolean transferToLocalEnabled = sessionConfig.y;
            z_2.a_2 builder = new z_2.a_2();
            boolean atLeastApi30 = true;
            int SDK = Build.VERSION.SDK_INT;
            if (SDK >= 30) {
                builder.a = outputSwitcherEnabled;
            }
            if (SDK < 30) {
                atLeastApi30 = false;
            }
            if (atLeastApi30) {
                builder.b = transferToLocalEnabled;
            }
            z_2 castOptions = new z_2(builder);
            k_2.b();
            k_2.e_2 castContextState = k_2.d;
            FeatureFlag outputSwitcherFlag;
            z_2 previousOptions = castContextState.n;
            castContextState.n = castOptions;
            if (castContextState.b) {
                // A null previous options object counts as false, so first options with c set to
                // true differ and reach the handler.
                boolean discoveryEnabled = previousOptions != null ? previousOptions.c : false;
                if (discoveryEnabled != castOptions.c) {
                    g_2 discoveryHandler = castContextState.c;
                    discoveryHandler.e = castContextState.w;
                    // While f stays true, further changes only update e and send no message.
                    if (!discoveryHandler.f) {
                        discoveryHandler.f = true;
                        discoveryHandler.c.sendEmptyMessage(2);
                    }
                }
            }
            if (outputSwitcherEnabled) {
                outputSwitcherFlag = FeatureFlag.CAST_OUTPUT_SWITCHER_ENABLED;
                FeatureFlags.enable(outputSwitcherFlag);
            }
            if (transferToLocalEnabled) {
                this.handler = new TransferState();
                TransferState state = this.handler;
                SessionListener sessionListener = new SessionListener(state);
                k_2.b();
                k_2.e_2 currentState = k_2.d;
                currentState.y = sessionListener;
                transferToLocalFlag = FeatureFlag.CAST_TRANSFER_TO_LOCAL_ENABLED;
                FeatureFlags.enable(transferToLocalFlag);
            }
        }
    }

    public final void notifyListeners(j_2 sessionKey, int i) {
        // The key must already have a set in the map: get returns null for an absent key, and the
        // loop then throws NullPointerException.
        for (k_2.b_2 castListener : this.listenersByKey.get(sessionKey)) {
                this.manager.a(sessionKey, castListener, i);
        }
    }

    public final void removeListeners(j_2 sessionKey) {
        for (k_2.b_2 castListener : this.listenersByKey.get(sessionKey)) {
                this.manager.i(castListener);
        }
    }
}
