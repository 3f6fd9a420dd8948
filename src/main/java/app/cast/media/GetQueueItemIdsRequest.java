/*
 * Sends a QUEUE_GET_ITEM_IDS message for the channel's current media session and registers the
 * caller's callback under the new request id so the reply can be matched.
 */
package app.cast.media;

import com.google.android.gms.cast.internal.zzan;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.cast.AccountWithSubscription;
import app.cast.MediaChannel;

public final class GetQueueItemIdsRequest extends BannerSource {

    public final DownloadCardModel session;

    public GetQueueItemIdsRequest(DownloadCardModel session) {
        super(session, true);
        this.session = session;
    }

    @Override
    public final void execute() throws zzan {
        MediaChannel channel = this.session.mediaChannel;
        // The callback is built before sending but tracked only after sendMessage returns, so if
        // sending throws, the tracker never learns this request id.
        AccountWithSubscription callback = createCallback();
        Objects.requireNonNull(channel);
        JSONObject data = new JSONObject();
        long requestId = channel.nextRequestId();
        // A JSONException is swallowed, so the message carries whichever fields were put before
        // the failing one.
        try {
            data.put("requestId", requestId);
            data.put("type", "QUEUE_GET_ITEM_IDS");
            data.put("mediaSessionId", channel.getMediaSessionId());
        } catch (JSONException ignored) {
        }
        channel.sendMessage(data.toString(), requestId, null);
        channel.queueItemIdsTracker.track(requestId, callback);
    }
}
