/*
 * Handles the result of a queue items fetch. It logs any non-zero status, releases the owner's
 * items request, and schedules another fetch when ids are still pending.
 */
package app.cast.media;

import com.google.android.gms.common.api.Status;

import java.util.Objects;

import app.results.Result;
import app.results.ResultCallback;

public final class QueueItemsCallback implements ResultCallback 
{
    public final ModalInfo owner;
    
    public QueueItemsCallback(final ModalInfo owner) {
        this.owner = owner;
    }
    
    public final void onResult(final Result result) {
        final ModalInfo owner = this.owner;
        final Result channelResult = (DownloadCardModel.MediaChannelResult)result;
        Objects.requireNonNull(owner);
        final Status status = channelResult.getStatus();
        // Status code 0 counts as success and is not logged.
        final int statusCode = status.b;
        if (statusCode != 0) {
            owner.logger.log(String.format("Error fetching queue items, statusCode=%s, statusMessage=%s", statusCode, status.c));
        }

		// Clearing itemsRequest reopens the check QueueRefreshTask makes before sending a new
		// batch.
		owner.itemsRequest = null;
		if (!owner.pendingItemIds.isEmpty()) {
			owner.handler.removeCallbacks(owner.fetchRunnable);
			// Any earlier post of the runnable is dropped first, so the next fetch runs 500 ms
			// after this result.
			owner.handler.postDelayed(owner.fetchRunnable, 500L);
		}
    }
}
