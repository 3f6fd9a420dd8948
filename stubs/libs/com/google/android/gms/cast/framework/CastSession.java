// Stand-in for play-services-cast-framework's CastSession: a session with the stand-in cast receiver (CastReceiverDevice); its media client hands load requests to that device.
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.LinkedHashSet;
import java.util.Set;

public class CastSession extends Session {
    private final CastReceiverDevice device;
    private final Set<Cast.Listener> castListeners = new LinkedHashSet<>();
    private final RemoteMediaClient remoteMediaClient;

    CastSession(Context context, String category, String sessionId, CastReceiverDevice device) {
        super(context, category, sessionId);
        this.device = device;
        this.remoteMediaClient = new RemoteMediaClient(device);
    }

    void connected() {
        state = CONNECTED;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    public void addCastListener(Cast.Listener listener) {
        if (listener != null) {
            castListeners.add(listener);
        }
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    /**
     * Reads the device's volume without checking the session state, unlike the library, which
     * throws IllegalStateException when the session is not connected; the mute and volume setters
     * below skip that check too.
     */
    public double getVolume() throws IllegalStateException {
        return device.volume;
    }

    public void setVolume(double volume) throws IllegalStateException {
        device.volume = volume;
        for (Cast.Listener l : castListeners.toArray(new Cast.Listener[0])) {
            l.onVolumeChanged();
        }
    }

    public boolean isMute() throws IllegalStateException {
        return device.muted;
    }

    public void setMute(boolean mute) throws IllegalStateException {
        device.muted = mute;
    }

    @Override
    protected void end(boolean stopCasting) {
        if (stopCasting) {
            device.playing = false;
        }
        state = ENDED;
    }
}
