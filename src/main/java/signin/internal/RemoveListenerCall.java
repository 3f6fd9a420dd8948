/*
 * Unregisters the listener stored under a key. execute removes the entry from the client's
 * listener map, invokes its unregister call with the api client and this call's task source, and
 * clears the registration's key. When no entry exists, it completes the task with false instead.
 */
package signin.internal;

import android.os.RemoteException;

import connection.ApiFeature;

import tasks.TaskSource;

/**
 * Represents an API call involving a {@link QueueItem}
 * and a {@link TaskSource}.
 */
public final class RemoveListenerCall extends TaskApiCall<Boolean> {
    public final DownloadCardModel.Key<?> key;

    public RemoveListenerCall(DownloadCardModel.Key<?> key, TaskSource<Boolean> taskCompletionSource) {
        super(4, taskCompletionSource);
        this.key = key;
    }

    @Override
    public final boolean shouldAutoResolve(AccountId<?> client) {
        // An unknown key means no auto-resolve, and getFeatures returns null for the same case.
        QueueItem item = client.listeners.get(key);
        return item != null && item.registration.autoResolve;
    }

    @Override
    public final ApiFeature[] getFeatures(AccountId<?> client) {
        QueueItem item = client.listeners.get(key);
        if (item == null) {
            return null;
        }
        return item.registration.features;
    }

    @Override
    public final void execute(AccountId<?> client) throws RemoteException {
        // Removing before the unregister call means a repeat with the same key finds nothing and
        // resolves false rather than unregistering twice.
        QueueItem item = client.listeners.remove(key);
        if (item != null) {
            AccountWithSubscription unregistration = item.unregistration;
            com.google.android.gms.common.api.a_2.f_2 apiClient = client.apiClient;
            TaskSource<Boolean> source = taskCompletionSource;
            ((WorkModule) unregistration).methods.unregisterCall.accept(apiClient, source);
            item.registration.holder.key = null;
            return;
        }
        taskCompletionSource.setResult(Boolean.FALSE);
    }

    @Override
    public final void trackPending(PendingResultRegistry registry, boolean registerCallback) {  }
}
