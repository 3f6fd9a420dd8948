/*
 * Receives HTTP results for an EventTracker and hands them to the owner's request queue. A
 * response is wrapped in a ResponseEvent and an error in an ErrorEvent. Each is submitted to the
 * queue's executor as a RequestTask, so the processing runs there and not inside the listener
 * callback itself.
 */
package app.webview;

import ae.HttpRequest;

import events.ErrorEvent;
import events.ResponseEvent;

import he.RequestQueue;

import java.util.List;
import java.util.Map;

public class ResponseHandler implements HttpRequest.ResponseListener {
    public ResponseHandler(EventTracker eventTracker) {
        this.owner = eventTracker;
    }

    @Override
    public void onResponse(String url, String responseMessage, int statusCode, Map<String, List<String>> headers, byte[] body) {
        RequestQueue requestQueue = (RequestQueue) this.owner.dispatcher;
        requestQueue.executor.submit(new RequestQueue.RequestTask(requestQueue, new ResponseEvent(url, responseMessage, statusCode, headers, body)));
    }

    @Override
    public void onError(String url, Throwable error) {
        RequestQueue requestQueue = (RequestQueue) this.owner.dispatcher;
        requestQueue.executor.submit(new RequestQueue.RequestTask(requestQueue, new ErrorEvent(url, error)));
    }

    public final EventTracker owner;
}
