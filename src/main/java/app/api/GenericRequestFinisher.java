/*
 * Removes a finished plain Volley request from the manager's generic-request set while holding
 * that set's lock. BaseApiRequest instances are ignored here, and so are null requests.
 */
package app.api;

public final class GenericRequestFinisher implements com.android.volley.RequestQueue.RequestEventListener {
    public final RequestManager manager;

    public GenericRequestFinisher(RequestManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRequestEvent(final com.android.volley.Request<?> request, final int event) {
        RequestManager manager = this.manager;
        if (request instanceof BaseApiRequest) {
            return;
        }
        // event 5: the request has finished
        if (request != null && event == 5) {
            request.toString();

            synchronized (manager.pendingGenericRequests) {
                manager.pendingGenericRequests.remove(request);
                manager.pendingGenericRequests.isEmpty();
            }
        }
    }
}
