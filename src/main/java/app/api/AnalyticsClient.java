/*
 * Sends each analytics event as an HTTP POST to a service URL taken from the app configuration,
 * through a private Volley queue that has no cache and one network thread. onEvent wraps the event
 * JSON in an AnalyticsEventRequest and enqueues it, returning at once; the request body is the
 * event's UTF-8 JSON text, Base64-encoded on one line and sent as text/plain. Successful responses
 * go to a shared listener that ignores them, and errors go to a shared error listener. The
 * constructor fails fast when no service URL is configured.
 */
package app.api;

import android.util.Base64;

import analytics.AnalyticsEventListener;

import app.config.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONObject;

public class AnalyticsClient implements AnalyticsEventListener {
    public final String serviceUrl;
    public final com.android.volley.RequestQueue requestQueue;

    public static AnalyticsClient instance;

    public static final com.android.volley.Response.Listener<String> noOpListener = new com.android.volley.Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
    };

    /**
     * Shared by every request; it reads the status and body of a failed response but changes no
     * state and reports nothing further.
     */
    public static final com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            com.android.volley.NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null) {
                int statusCode = networkResponse.statusCode;
                byte[] data = networkResponse.data;
                if (data != null && data.length > 0)
                    new String(data);
            }
        }
    };

    /**
     * The URL check runs before the queue is built, so a misconfigured client throws
     * IllegalStateException without starting any queue threads.
     */
    public AnalyticsClient() {
        serviceUrl = AppConfig.getInstance().configuration.getData().analyticsServiceUrl;
        if (serviceUrl == null) {
            throw new IllegalStateException("northwindAnalytics_serviceUrl was not found in Configuration");
        }

        // A pool size of 1 gives a single network dispatcher, so queued events are sent one at a
        // time in queue order; start() is required or added requests would never be dispatched.
        requestQueue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.NoCache(), new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack()), 1);
        requestQueue.start();
    }

    /**
     * Returns true once the request is queued; the result of the network call is not reflected in
     * this value.
     */
    @Override
    public boolean onEvent(JSONObject details) {
        requestQueue.add(new AnalyticsEventRequest(details));
        return true;
    }


    /**
     * Non-static inner class, so each request reads serviceUrl from the client that created it.
     */
    public class AnalyticsEventRequest extends com.android.volley.toolbox.StringRequest
    {
        public final JSONObject payload;

        public AnalyticsEventRequest(JSONObject details) {
            // Method 1 is Volley's POST.
            super(1, serviceUrl, noOpListener, errorListener);
            this.payload = details;
        }

        /**
         * Hands back the incoming error unchanged, so deliverError receives exactly what the
         * network layer produced.
         */
        @Override
        public VolleyError parseNetworkError(VolleyError volleyError) {
            if (volleyError != null && volleyError.networkResponse != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("CODE[").append(volleyError.networkResponse.statusCode).append("] , HEADERS{{ ").append(volleyError.networkResponse.allHeaders).append(" }} ");
                try {
                    new String(volleyError.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            return volleyError;
        }

        @Override
        public void deliverResponse(String o) {
            String response = (String) o;
            // StringRequest copies the listener while its lock is held and calls it after it is released.
            super.deliverResponse(response);
            Objects.toString(payload);
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            Objects.toString(payload);
        }

        /**
         * Example: a payload of {"a":1} gives the bytes 7B 22 61 22 3A 31 7D, which encode to
         * "eyJhIjoxfQ==". The encoding failure is wrapped in AuthFailureError because that is the
         * only checked exception getBody may throw.
         */
        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP).getBytes();
            } catch (UnsupportedEncodingException e) {
                throw new AuthFailureError("Error encoding event", e);
            }
        }

        @Override
        public String getBodyContentType() {
            return "text/plain";
        }
    }

}
