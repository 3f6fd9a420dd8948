/*
 * Removes a finished API request from the manager's main pending set when the main queue reports
 * it done, after marking it synchronous, recording its total duration since createdAt and
 * releasing it, all under that set's lock.
 */
package app.api;

import java.util.Objects;

public final class PendingRequestFinisher implements com.android.volley.RequestQueue.RequestEventListener {
    public final RequestManager manager;

    public PendingRequestFinisher(RequestManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRequestEvent(final com.android.volley.Request<?> request, final int event) {
        RequestManager manager = this.manager;
        // Only BaseApiRequest instances are tracked in pendingRequests, so plain Volley requests
        // are ignored.
        if (!(request instanceof BaseApiRequest)) {
            return;
        }
        // event 5: the request has finished
        if (event == 5) {
            BaseApiRequest<?> apiRequest = (BaseApiRequest<?>) request;
            String logTag = apiRequest.logTag;
            Objects.toString(request);

            synchronized (manager.pendingRequests) {
                apiRequest.synchronous = true;
                apiRequest.totalDuration = System.currentTimeMillis() - apiRequest.createdAt;
                apiRequest.release();

                manager.pendingRequests.remove(apiRequest);
                manager.pendingRequests.isEmpty();
            }
        }
    }
}
