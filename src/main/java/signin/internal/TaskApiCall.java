package signin.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

import tasks.TaskSource;

/**
 * Represents an API call involving a {@link TaskSource} that is resolved with either
 * success or exception.
 *
 * @param <T> The result type of the task.
 */
public abstract class TaskApiCall<T> extends PasswordToggleTouchListener {
    public final TaskSource<T> taskCompletionSource;

    /**
     * The status code goes to the superclass unchanged.
     */
    public TaskApiCall(int statusCode, TaskSource<T> taskCompletionSource) {
        super(statusCode);
        this.taskCompletionSource = taskCompletionSource;
    }

    @Override
    public final void failWithStatus(Status status) {
        this.taskCompletionSource.setError(new ApiException(status));
    }

    @Override
    public final void failWithException(Exception exception) {
        this.taskCompletionSource.setError(exception);
    }

    /**
     * Implement behaviour of this call here.
     *
     * @param client The handle to the client to perform this call against.
     */
    public abstract void execute(AccountId<?> client) throws RemoteException;

    /**
     * A DeadObjectException fails the task and is rethrown so the caller sees the dead connection.
     * Other remote errors become status 19, and runtime errors fail the task without escaping.
     */
    @Override
    public final void runOn(AccountId<?> client) throws DeadObjectException {
        try {
            this.execute(client);
        } catch (DeadObjectException e) {
            Status status = ApiCall.statusFromRemoteException(e);
            taskCompletionSource.setError(new ApiException(status));
            throw e;
        } catch (RemoteException e) {
            Status status = ApiCall.statusFromRemoteException(e);
            taskCompletionSource.setError(new ApiException(status));
        } catch (RuntimeException e) {
            taskCompletionSource.setError(e);
        }
    }
}
