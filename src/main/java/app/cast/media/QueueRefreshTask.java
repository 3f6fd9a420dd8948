/*
 * Timer task that sends the owner's pending item ids as one queue items request, records that
 * request on the owner, and attaches QueueItemsCallback so the slot is freed when a result
 * arrives.
 */
package app.cast.media;

import java.util.Objects;
import java.util.TimerTask;

import app.cast.CastUtils;
import app.common.Preconditions;
import app.results.PendingCall;

public final class QueueRefreshTask extends TimerTask
{
    public final ModalInfo owner;
    
    public QueueRefreshTask(final ModalInfo owner) {
        this.owner = owner;
    }
    
    public final void run() {
		final ModalInfo owner = this.owner;
		// Does nothing unless ids are waiting, no items request is in flight and sessionId is
		// non-zero; in that case the ids stay queued.
		if (!owner.pendingItemIds.isEmpty() && owner.itemsRequest == null && owner.sessionId != 0L) {
			final DownloadCardModel session = owner.session;
			// The pending ids are copied to an array before being cleared below, so the request
			// keeps them.
			final int[] itemIds = CastUtils.toIntArray(owner.pendingItemIds);
			Objects.requireNonNull(session);
			// The task must be running on the main thread when this check is reached.
			Preconditions.checkMainThread("Must be called from the main thread.");
			PendingCall pendingCall;
			if (!session.isReady()) {
				// A session that is not ready gets an already failed call with code 17, so the
				// callback still runs and clears itemsRequest.
				pendingCall = DownloadCardModel.createFailedCall(17, null);
			}
			else {
				final GetQueueItemsRequest request = new GetQueueItemsRequest(session, itemIds);
				DownloadCardModel.submit(request);
				pendingCall = request;
			}
			owner.itemsRequest = pendingCall;

			pendingCall.setCallback(new QueueItemsCallback(owner));
			// Ids are cleared whether the request was sent or failed, so a session that is not
			// ready drops them.
			owner.pendingItemIds.clear();
        }
    }
}
