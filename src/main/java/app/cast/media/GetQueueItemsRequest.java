/*
 * Asks the receiver for the full queue items behind a set of item ids by sending a QUEUE_GET_ITEMS
 * message, then tracks the caller's callback under the new request id. The id array is copied into
 * a JSON list in its given order.
 */
package app.cast.media;

import com.google.android.gms.cast.internal.zzan;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cast.AccountWithSubscription;
import app.cast.MediaChannel;

public final class GetQueueItemsRequest extends BannerSource {

    public final DownloadCardModel session;
    /**
     * Held as passed in; later changes to the caller's array show up in the message.
     */
    public final int[] itemIds;

    public GetQueueItemsRequest(DownloadCardModel session, int[] itemIds) {
        super(session, true);
        this.session = session;
        this.itemIds = itemIds;
    }

    @Override
    public final void execute() throws zzan {
        MediaChannel channel = this.session.mediaChannel;
        AccountWithSubscription callback = createCallback();
        int[] itemIds = this.itemIds;
        Objects.requireNonNull(channel);
        JSONObject data = new JSONObject();
        long requestId = channel.nextRequestId();
        try {
            data.put("requestId", requestId);
            data.put("type", "QUEUE_GET_ITEMS");
            data.put("mediaSessionId", channel.getMediaSessionId());
            final JSONArray jsonArray = new JSONArray();
            // Ids keep their array order, e.g. {4, 9} becomes [4,9]; an empty array sends an empty
            // list, and a null array throws NullPointerException, which the JSONException catch
            // does not catch.
            for (int i : itemIds) {
                jsonArray.put(i);
            }
            data.put("itemIds", jsonArray);
        } catch (JSONException ignored) {
        }
        channel.sendMessage(data.toString(), requestId, null);
        // Tracking happens after the send, under the same request id written into the message.
        channel.queueItemsTracker.track(requestId, callback);
    }
}
