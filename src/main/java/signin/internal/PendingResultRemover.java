/*
 * Status listener attached to a pending result; on completion, whatever the status, it removes
 * that result from the owning registry's pendingResults.
 */
package signin.internal;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultRemover implements PendingResult.StatusListener {
    public final PendingResultRegistry owner;
    public final BasePendingResult result;

    @Override
    public final void onComplete(Status status) {
        owner.pendingResults.remove(result);
    }

    public PendingResultRemover(PendingResultRegistry owner, BasePendingResult result) {
        this.owner = owner;
        this.result = result;
    }
}
