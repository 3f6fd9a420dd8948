package player;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Result of loading content on the cast device; it goes to the command listeners, where the
 * playback operation opens the cast screen on success.
 */
public final class CastVideoStarter implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public static final CastVideoStarter INSTANCE = new CastVideoStarter();

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        final CastManager manager = CastManager.instance;
        if (manager != null) {
            manager.createErrorRunnable(result.getStatus(), "StartCastVideo").run();
        }
    }
}
