/*
 * Sends a PAUSE message for the channel's current media session, with optional custom data, and
 * tracks the caller's callback on the pause tracker under the new request id.
 */
package app.cast.media;

import com.google.android.gms.cast.internal.zzan;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.cast.AccountWithSubscription;
import app.cast.MediaChannel;

public final class PauseRequest extends BannerSource {

    /**
     * When null, the message has no customData key at all.
     */
    public final JSONObject customData;
    public final DownloadCardModel session;

    public PauseRequest(DownloadCardModel session, JSONObject customData) {
        // Passes false to the parent, whereas the queue fetch requests pass true.
        super(session, false);
        this.session = session;
        this.customData = customData;
    }

    @Override
    public final void execute() throws zzan {
        MediaChannel channel = this.session.mediaChannel;
        AccountWithSubscription callback = createCallback();
        JSONObject customData = this.customData;
        // A null channel fails here, before any request id is taken.
        Objects.requireNonNull(channel);
        JSONObject data = new JSONObject();
        long requestId = channel.nextRequestId();
        try {
            data.put("requestId", requestId);
            data.put("type", "PAUSE");
            data.put("mediaSessionId", channel.getMediaSessionId());
            if (customData != null) {
                data.put("customData", customData);
            }
        } catch (JSONException ignored) {
        }
        channel.sendMessage(data.toString(), requestId, null);
        // Registered after sending, under the same request id written into the message.
        channel.pauseTracker.track(requestId, callback);
    }
}
