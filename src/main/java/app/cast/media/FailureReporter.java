/*
 * Reports a failed request to every queue listener on the session's media channel, passing the
 * request id and a status code taken from the exception when it is an ApiException.
 */
package app.cast.media;

import com.google.android.gms.common.api.ApiException;

import app.cast.QueueListener;
import app.tasks.FailureListener;

public final class FailureReporter implements FailureListener {

    public final long requestId;
    public final RequestIdGenerator owner;

    public FailureReporter(final RequestIdGenerator owner, final long requestId) {
        this.owner = owner;
        this.requestId = requestId;
    }

    public final void onFailure(final Exception exception) {
        RequestIdGenerator generator = (RequestIdGenerator) this.owner;
        final long requestId = this.requestId;
        // 13 is used for any exception that is not an ApiException.
        int statusCode = 13;
        if (exception instanceof ApiException) {
            statusCode = ((ApiException) exception).a.b;
        }
        // Each listener receives null as the third argument.
        for (QueueListener listener : generator.session.mediaChannel.queueListeners) {
            listener.onRequestResult(requestId, statusCode, null);
        }
    }
}
