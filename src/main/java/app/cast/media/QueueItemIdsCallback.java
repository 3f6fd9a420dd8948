/*
 * Handles the result of an item-id fetch. It logs any non-zero status, clears the owner's item-id
 * request, and schedules the fetch runnable again if ids are still waiting.
 */
package app.cast.media;

import com.google.android.gms.common.api.Status;

import java.util.Objects;

import app.results.Result;
import app.results.ResultCallback;

public final class QueueItemIdsCallback implements ResultCallback 
{
    public final ModalInfo owner;
    
    public QueueItemIdsCallback(final ModalInfo owner) {
        this.owner = owner;
    }
    
    public final void onResult(final Result result) {
        final ModalInfo owner = this.owner;
        // A result that is not a MediaChannelResult throws ClassCastException here.
        final Result channelResult = (DownloadCardModel.MediaChannelResult)result;
        Objects.requireNonNull(owner);
        final Status status = channelResult.getStatus();
        final int statusCode = status.b;
        // Only a non-zero code is logged; the remaining steps run on success and failure alike.
        if (statusCode != 0) {
            owner.logger.log(String.format("Error fetching queue item ids, statusCode=%s, statusMessage=%s", statusCode, status.c));
        }

        owner.itemIdsRequest = null;
        if (!owner.pendingItemIds.isEmpty()) {
            // Removing before posting leaves at most one queued copy of fetchRunnable from this
            // path, and that copy runs 500 ms later.
            owner.handler.removeCallbacks(owner.fetchRunnable);
            owner.handler.postDelayed(owner.fetchRunnable, 500L);
        }
    }
}
