/*
 * Invokes a registration's register call with the client's api client and this call's task source,
 * then records the holder in the client's listener map under the registration holder's key.
 * Auto-resolve and features come from the registration, and trackPending registers nothing.
 */
package signin.internal;

import android.os.RemoteException;

import connection.ApiFeature;

import tasks.TaskSource;

/**
 * Represents an API call involving a {@link QueueItem}
 * and a {@link TaskSource}.
 */
public final class UnregisterListenerCall extends TaskApiCall<Void> {
    public final QueueItem holder;

    public UnregisterListenerCall(QueueItem holder, TaskSource<Void> taskCompletionSource) {
        super(3, taskCompletionSource);
        this.holder = holder;
    }

    @Override
    public final boolean shouldAutoResolve(AccountId<?> client) {
        return holder.registration.autoResolve;
    }

    @Override
    public final ApiFeature[] getFeatures(AccountId<?> client) {
        return holder.registration.features;
    }

    @Override
    public final void execute(AccountId<?> client) throws RemoteException {
        // The registration must be a ListenerRegistrar; any other ObjectFactory fails with
        // ClassCastException.
        ObjectFactory registration = holder.registration;
        com.google.android.gms.common.api.a_2.f_2 apiClient = client.apiClient;
        TaskSource<Void> source = taskCompletionSource;
        ((ListenerRegistrar) registration).methods.registerCall.accept(apiClient, source);
        DownloadCardModel.Key key = holder.registration.holder.key;
        // With no key, the holder is not recorded, so a later RemoveListenerCall keyed on it finds
        // nothing and resolves false.
        if (key != null) {
            client.listeners.put(key, holder);
        }
    }

    @Override
    public final void trackPending(PendingResultRegistry registry, boolean registerCallback) {  }
}
