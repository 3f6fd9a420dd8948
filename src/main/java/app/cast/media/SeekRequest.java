/*
 * Sends a SEEK message built from SeekOptions: the target time, an optional resume state and
 * optional custom data. It then records the sent position on the channel and tracks the caller's
 * callback, wrapped in SeekCallback, under the same request id.
 */
package app.cast.media;

import com.google.android.gms.cast.internal.zzan;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.cast.AccountWithSubscription;
import app.cast.CastUtils;
import app.cast.MediaChannel;
import app.cast.SeekCallback;
import app.cast.core.SeekOptions;

public final class SeekRequest extends BannerSource {

    public final DownloadCardModel session;
    /**
     * Must not be null; execute reads it before building the message.
     */
    public final SeekOptions seekInfo;

    public SeekRequest(DownloadCardModel session, SeekOptions seekInfo) {
        super(session, false);
        this.session = session;
        this.seekInfo = seekInfo;
    }

    @Override
    public final void execute() throws zzan {
        MediaChannel channel = this.session.mediaChannel;
        AccountWithSubscription callback = createCallback();
        SeekOptions seekInfo = this.seekInfo;
        Objects.requireNonNull(channel);
        JSONObject data = new JSONObject();
        long requestId = channel.nextRequestId();
        // sentinel position used for an infinite seek
        long position = seekInfo.seekToInfinite ? 4294967296000L : seekInfo.position;
        try {
            data.put("requestId", requestId);
            data.put("type", "SEEK");
            data.put("mediaSessionId", channel.getMediaSessionId());
            // The position is converted with toProtocolTime before it is stored as currentTime.
            data.put("currentTime", CastUtils.toProtocolTime(position));
            // Only 1 and 2 add a resumeState; any other value leaves the key out.
            int resumeState = seekInfo.resumeState;
            if (resumeState == 1) {
                data.put("resumeState", "PLAYBACK_START");
            } else if (resumeState == 2) {
                data.put("resumeState", "PLAYBACK_PAUSE");
            }
            final JSONObject customData = seekInfo.customData;
            if (customData != null) {
                data.put("customData", customData);
            }
        } catch (JSONException ignored) {
        }
        channel.sendMessage(data.toString(), requestId, null);
        // Set after sending to the same position used for currentTime, including the infinite-seek
        // value when seekToInfinite is set.
        channel.seekPosition = position;
        // The channel and the caller's callback are wrapped together in SeekCallback, unlike the
        // other requests, which track the callback directly.
        channel.seekTracker.track(requestId, new SeekCallback(channel, callback));
    }
}
