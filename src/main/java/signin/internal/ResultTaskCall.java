/*
 * Runs an AccountDetailsRequest by handing the client's api client and this call's task source to
 * the request's builder callback, and routes failures into that task source. Remote failures
 * become an exception derived from a Status. Dead-object failures are rethrown without touching
 * the task. Runtime errors are set on the task as they are. trackPending keeps the source in the
 * registry until its task completes.
 */
package signin.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import codec.Base64Encoder;

import com.google.android.gms.common.api.Status;

import connection.ApiFeature;

import java.util.Objects;

import mapping.ExceptionMapper;

import tasks.TaskSource;

/**
 * Represents an API call involving an {@link AccountDetailsRequest} and a {@link TaskSource}.
 *
 * @param <ResultT> The result type of the task.
 */
public final class ResultTaskCall<ResultT> extends PasswordToggleTouchListener {
    public final ExceptionMapper converter;
    public final TaskSource<ResultT> taskSource;
    public final AccountDetailsRequest<com.google.android.gms.common.api.a_2.b_2, ResultT> apiMethod;

    public ResultTaskCall(int statusCode, AccountDetailsRequest<com.google.android.gms.common.api.a_2.b_2, ResultT> apiMethod,
                          TaskSource<ResultT> taskSource, ExceptionMapper converter) {
        super(statusCode);
        this.taskSource = taskSource;
        this.apiMethod = apiMethod;
        this.converter = converter;
        // Code 2 combined with an auto-resolving method is rejected at construction, so such a
        // call never exists.
        if (statusCode == 2 && apiMethod.autoResolve) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve " +
                    "missing features.");
        }
    }

    @Override
    public final void failWithStatus(Status status) {
        TaskSource<ResultT> source = taskSource;
        // The converter is only checked for null; the exception itself comes from
        // Base64Encoder.toException applied to the status.
        Objects.requireNonNull(converter);
        source.setError(Base64Encoder.toException(status));
    }

    @Override
    public final void failWithException(Exception exception) {
        taskSource.setError(exception);
    }

    @Override
    public final void runOn(AccountId<?> client) throws DeadObjectException {
        try {
            AccountDetailsRequest request = apiMethod;
            com.google.android.gms.common.api.a_2.f_2 apiClient = client.apiClient;
            // The request must be a TypedMethodCall, whose builder callback receives the client
            // and the task source.
            TaskSource<ResultT> source = taskSource;
            ((TypedMethodCall) request).callback.call.accept(apiClient, source);
        } catch (DeadObjectException e) {
            // DeadObjectException is rethrown without failing the task. Other RemoteExceptions set
            // an error built from statusFromRemoteException, which uses code 19.
            throw e;
        } catch (RemoteException e) {
            Status status = ApiCall.statusFromRemoteException(e);
            TaskSource<ResultT> source = taskSource;
            Objects.requireNonNull(converter);
            source.setError(Base64Encoder.toException(status));
        } catch (RuntimeException e) {
            taskSource.setError(e);
        }
    }

    @Override
    public final void trackPending(PendingResultRegistry registry, boolean registerCallback) {
        TaskSource<ResultT> source = taskSource;
        // The CallbackWrapper listener removes the source from pendingTasks when its task
        // completes, just as PendingResultRemover does for pending results.
        registry.pendingTasks.put(source, registerCallback);
        source.task.addListener(new CallbackWrapper(registry, source));
    }

    @Override
    public final boolean shouldAutoResolve(AccountId<?> client) {
        return apiMethod.autoResolve;
    }

    @Override
    public final ApiFeature[] getFeatures(AccountId<?> client) {
        return apiMethod.features;
    }
}
