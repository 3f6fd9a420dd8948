package app.callbacks;

import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.Objects;

import player.CastManager;

/**
 * Cast-state listener registered by CastManager on the cast context. State changes are only
 * logged; sessions and playback reach CastManager through its session and client callbacks.
 */
public final class CastStateCallback implements CastStateListener {
    public final CastManager manager;

    public CastStateCallback(CastManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCastStateChanged(int newState) {
        Objects.toString(manager);
        CastState.toString(newState);
    }
}
