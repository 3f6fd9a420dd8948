/*
 * Keeps two weak, synchronized maps of in-flight results and task sources, each flagged by a
 * boolean. Calls add entries through trackPending, completion listeners remove them, and
 * cancelPending fails whatever is still present.
 */
package signin.internal;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Weakly tracks pending results and task sources so they can be failed together with a status.
 */
public final class PendingResultRegistry {
    /**
     * Weak keys let a result that is no longer referenced elsewhere drop out without explicit
     * removal.
     */
    public final Map<BasePendingResult<?>, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap<>());
    public final Map<TaskCompletionSource<?>, Boolean> pendingTasks = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Both maps are copied under their own locks first, so listeners that remove entries while
     * failures are delivered do not modify the maps being iterated. With fullCancel false, only
     * entries flagged true are failed.
     */
    public final void cancelPending(boolean fullCancel, Status status) {
        HashMap<BasePendingResult<?>, Boolean> resultsCopy;
        synchronized (this.pendingResults) {
            resultsCopy = new HashMap<>(this.pendingResults);
        }
        HashMap<TaskCompletionSource<?>, Boolean> tasksCopy;
        synchronized (pendingTasks) {
            tasksCopy = new HashMap<>(pendingTasks);
        }
        for (Map.Entry<BasePendingResult<?>, Boolean> entry : resultsCopy.entrySet()) {
            if (fullCancel || entry.getValue()) {
                entry.getKey().forceFailureUnlessReady(status);
            }
        }
        for (Map.Entry<TaskCompletionSource<?>, Boolean> entry : tasksCopy.entrySet()) {
            if (fullCancel || entry.getValue()) {
                entry.getKey().trySetException(new ApiException(status));
            }
        }
    }
}
