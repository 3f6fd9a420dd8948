package com.briridor.virtuososdk.service;

/**
 * Retries the backplane sync after the earlier sync request was not accepted.
 */
public class VirtuosoService$ForceSyncTask$SyncRetryTask implements Runnable {
    /**
     * The parent task supplies every flag, so the retry repeats the original request unchanged.
     */
    public final VirtuosoService$ForceSyncTask task;

    public VirtuosoService$ForceSyncTask$SyncRetryTask(VirtuosoService$ForceSyncTask task) {
        this.task = task;
    }

    /**
     * Goes through startBackplaneSync with the same service, lock, syncNow and retry values.
     */
    @Override
    public void run() {
        VirtuosoService.startBackplaneSync(task.service, task.releaseLock, task.syncNow, task.retry);
    }
}
