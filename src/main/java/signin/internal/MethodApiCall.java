/*
 * Adapts a pending-result API method to the ApiCall contract. Running it hands the client's api
 * client to the method. Failures are handed to the method as a Status, and any
 * IllegalStateException that raises is swallowed. trackPending records the method in the
 * registry's weak map, with a listener that removes it once it completes.
 */
package signin.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import base.Checks;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.Objects;

import results.OperationResult;

import text.StringFormatter;

/**
 * Represents an API call involving a single {@link BasePendingResult}.
 */
public final class MethodApiCall<A extends com.google.android.gms.common.api.internal.a_2<? extends OperationResult, com.google.android.gms.common.api.a_2.b_2>>
        extends ApiCall
{
    public final A method;

    /**
     * Creates a new call for the specified API method.
     */
    public MethodApiCall(int statusCode, A method) {
        super(statusCode);
        // A null method is rejected at construction, so later calls can rely on it being non-null.
        Checks.notNull(method, "Null methods are not runnable.");
        this.method = method;
    }

    @Override
    public final void failWithStatus(Status status) {
        // An IllegalStateException raised while failing the method is swallowed, so failing never
        // throws back to the caller.
        try {
            this.method.m(status);
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public final void failWithException(Exception e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        int nameLength = simpleName.length();
        int messageLength = String.valueOf(localizedMessage).length();
        // Builds "SimpleName: message" in a builder presized to both lengths plus two for the
        // separator. For example, an IOException with message x gives "IOException: x" under code
        // 10.
        String text = StringFormatter.join(new StringBuilder(nameLength + 2 + messageLength), simpleName, ": ", localizedMessage);
        Status status = new Status(10, text);

        try {
            this.method.m(status);
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public final void runOn(AccountId<?> client) throws DeadObjectException {
        // Runtime errors from the call, including the null check on method, become a code 10
        // failure through failWithException.
        try {
            A method = this.method;
            com.google.android.gms.common.api.a_2.f_2 apiClient = client.apiClient;
            Objects.requireNonNull(method);
            try {
                method.l(apiClient);
            } catch (DeadObjectException e) {
                Status status = new Status(8, e.getLocalizedMessage(), null);
                method.m(status);
                throw e;
            } catch (RemoteException e) {
                Status status = new Status(8, e.getLocalizedMessage(), null);
                method.m(status);
            }
        } catch (RuntimeException e) {
            failWithException(e);
        }

    }

    @Override
    public final void trackPending(PendingResultRegistry registry, boolean registerCallback) {
        // The method is keyed weakly in pendingResults, and registerCallback decides whether a
        // cancelPending call without fullCancel fails it.
        BasePendingResult pending = method;
        registry.pendingResults.put(pending, registerCallback);
        // The attached remover drops the entry once the result completes, so a finished call is no
        // longer failed by cancelPending.
        pending.d(new PendingResultRemover(registry, pending));
    }
}
