// Stand-in for a cast receiver on the local network (a TV with its receiver app), as Play services' cast discovery would publish it to the media router; it keeps what the sender handed it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaLoadRequestData;

import java.util.ArrayList;
import java.util.List;

public final class CastReceiverDevice extends MediaRouteProvider {
    public static final String NAME = "Living Room TV";
    private static CastReceiverDevice instance;

    /** Each load request the device was handed, in order. */
    public final List<MediaLoadRequestData> loads = new ArrayList<>();
    public boolean on;
    public boolean playing;
    public double volume = 0.5;
    public boolean muted;
    private final String receiverAppId;

    private CastReceiverDevice(Context context, String receiverAppId) {
        super(context);
        this.receiverAppId = receiverAppId;
    }

    static CastReceiverDevice attach(Context context, String receiverAppId) {
        if (instance == null) {
            instance = new CastReceiverDevice(context.getApplicationContext(), receiverAppId);
            MediaRouter.getInstance(context).addProvider(instance);
        }
        return instance;
    }

    /** The device on this network, or null while no app has looked for it. */
    public static CastReceiverDevice get() {
        return instance;
    }

    /** Switches the device on (it shows up as a route) or off. */
    public void power(boolean on) {
        this.on = on;
        MediaRouteProviderDescriptor.Builder b = new MediaRouteProviderDescriptor.Builder();
        if (on) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CastMediaControlIntent.categoryForCast(receiverAppId));
            b.addRoute(new MediaRouteDescriptor.Builder("standin-receiver", NAME)
                    .setDescription("Cast receiver")
                    .addControlFilter(filter)
                    .setEnabled(true)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(10)
                    .setVolume(5)
                    .build());
        }
        setDescriptor(b.build());
    }

    public void load(MediaLoadRequestData request) {
        loads.add(request);
        playing = request.getAutoplay() == null || request.getAutoplay();
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return new RouteController() {
        };
    }
}
