/*
 * Defines the common contract for a queued client call: an integer code fixed at construction,
 * failure either by Status or by exception, execution against a client, and registration of its
 * pending result so it can later be failed in bulk.
 */
package signin.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

/**
 * Represents a single API call that can either succeed or fail.
 */
public abstract class ApiCall {
    public final int statusCode;

    /**
     * Folds the exception's simple class name and localized message into a Status with code 19,
     * for example "RemoteException: null" when the message is null, since string concatenation
     * prints null.
     */
    public static Status statusFromRemoteException(RemoteException e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();

        return new Status(19, simpleName + ": " + localizedMessage);
    }

    public abstract void failWithStatus(Status status);

    public abstract void failWithException(Exception exception);

    public ApiCall(int statusCode) {
        this.statusCode = statusCode;
    }

    public abstract void runOn(AccountId<?> client) throws DeadObjectException;

    public abstract void trackPending(PendingResultRegistry pendingRegistry, boolean registerCallback);
}
