// Stand-in for play-services-cast-framework's SessionManager: selecting a cast receiver's route in the media router starts a cast session with it, unselecting ends it; listeners hear what the real one tells them.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final Context context;
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessionCount;
    /** The router keeps its callbacks only while someone holds it. */
    private final MediaRouter router;

    SessionManager(Context context, CastContext castContext) {
        this.context = context;
        this.castContext = castContext;
        router = MediaRouter.getInstance(context);
        router.addCallback(castContext.getMergedSelector(), new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(castContext.getMergedSelector()) && current == null) {
                    start(route);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                if (current != null) {
                    endCurrentSession(true);
                }
            }
        });
    }

    private void start(MediaRouter.RouteInfo route) {
        String sessionId = "standin-session-" + (++sessionCount);
        CastSession session = new CastSession(context, route.getName(), sessionId, CastReceiverDevice.get());
        current = session;
        // Starting and started are both reported at once, inside the route-selected callback,
        // while the library reports started only after the receiver has connected.
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionStarting(session);
        }
        session.connected();
        castContext.notifyCastState();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionStarted(session, sessionId);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null) {
            throw new NullPointerException("SessionManagerListener can't be null");
        }
        if (!listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    public Session getCurrentSession() {
        return current;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionEnding(session);
        }
        session.end(stopCasting);
        current = null;
        castContext.notifyCastState();
        for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
            l.onSessionEnded(session, 0);
        }
        if (!router.getSelectedRoute().isDefault()) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }
}
