// Stand-in for play-services-cast-framework's CastContext: the real one runs in Play services' cast module, which this device does not have. It reads the app's OptionsProvider as the real one does, finds receivers through the media router and keeps the session manager.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CredentialsData;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext instance;

    private final Context context;
    private final CastOptions options;
    private final MediaRouteSelector selector;
    private final SessionManager sessionManager;
    private final List<CastStateListener> stateListeners = new ArrayList<>();
    private int lastState = -1;
    private CredentialsData credentials;
    /** The router keeps its callbacks only while someone holds it. */
    private final MediaRouter router;

    private CastContext(Context context, CastOptions options) {
        this.context = context;
        this.options = options;
        this.selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId())).build();
        CastReceiverDevice.attach(context, options.getReceiverApplicationId());
        this.sessionManager = new SessionManager(context, this);
        router = MediaRouter.getInstance(context);
        router.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                notifyCastState();
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                notifyCastState();
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                notifyCastState();
            }
        }, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /**
     * No main-thread check is made here, unlike the real CastContext, which throws
     * IllegalStateException when called off the main thread.
     */
    public static CastContext getSharedInstance(Context context) throws IllegalStateException {
        if (instance == null) {
            Context app = context.getApplicationContext();
            OptionsProvider provider = optionsProvider(app);
            instance = new CastContext(app, provider.getCastOptions(app));
        }
        return instance;
    }

    public static CastContext getSharedInstance() {
        return instance;
    }

    /** The shared instance, or null where it cannot be made (the name the framework's own widgets call). */
    public static CastContext zza(Context context) throws IllegalStateException {
        try {
            return getSharedInstance(context);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static OptionsProvider optionsProvider(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String name = meta == null ? null : meta.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (name == null) {
                throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
            }
            return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public CastOptions getCastOptions() {
        return options;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    public int getCastState() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null && session.isConnected()) {
            return CastState.CONNECTED;
        }
        if (session != null && session.isConnecting()) {
            return CastState.CONNECTING;
        }
        return router.isRouteAvailable(selector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)
                ? CastState.NOT_CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        stateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * The credentials are only stored and nothing in this stub reads them, unlike the real class,
     * which uses them when it launches the receiver app.
     */
    public void setLaunchCredentialsData(CredentialsData credentialsData) {
        this.credentials = credentialsData;
    }

    void notifyCastState() {
        int state = getCastState();
        if (state != lastState) {
            lastState = state;
            for (CastStateListener l : new ArrayList<>(stateListeners)) {
                l.onCastStateChanged(state);
            }
        }
    }
}
