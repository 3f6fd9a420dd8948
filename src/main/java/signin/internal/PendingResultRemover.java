package signin.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import results.PendingOperation;

/**
 * Removes a result from the registry's pending map once its status arrives, so cancelPending no
 * longer reaches it.
 */
public final class PendingResultRemover implements PendingOperation.StatusCallback {
    public final PendingResultRegistry owner;
    public final BasePendingResult result;

    @Override
    public final void onStatus(Status status) {
        owner.pendingResults.remove(result);
    }

    public PendingResultRemover(PendingResultRegistry owner, BasePendingResult result) {
        this.owner = owner;
        this.result = result;
    }
}
