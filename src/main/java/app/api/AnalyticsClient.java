package app.api;

import android.util.Base64;

import analytics.EventListener2;

import app.config.AppConfig;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Posts each analytics event to the configured service URL. Construction throws when that URL is
 * absent from the configuration.
 */
public class AnalyticsClient implements EventListener2 {
    public final String serviceUrl;
    public final u1.k_2 requestQueue;

    public static AnalyticsClient instance;

    public static final u1.l_2.b_2<String> noOpListener = new u1.l_2.b_2<String>() {
        @Override
        public void a(String response) {
        }
    };

    public static final u1.l_2.a_2 errorListener = new u1.l_2.a_2() {
        @Override
        public void d(VolleyError error) {
            u1.i_2 networkResponse = error.a;
            if (networkResponse != null) {
                int statusCode = networkResponse.a;
                byte[] data = networkResponse.b;
                if (data != null && data.length > 0)
                    new String(data);
            }
        }
    };

    public AnalyticsClient() {
        serviceUrl = AppConfig.getInstance().configuration.getAnalyticsData().analyticsServiceUrl;
        if (serviceUrl == null) {
            throw new IllegalStateException("northwindAnalytics_serviceUrl was not found in Configuration");
        }

        requestQueue = new u1.k_2(new v1.i_2(), new v1.b_2(new v1.g_2()), 1);
        requestQueue.d();
    }

    @Override
    public boolean onEvent(JSONObject details) {
        // Each event is queued as its own request. true is returned at enqueue time, before any
        // reply.
        requestQueue.a(new AnalyticsEventRequest(details));
        return true;
    }


    /**
     * This is an inner class so that every request reads the outer serviceUrl.
     */
    public class AnalyticsEventRequest extends v1.l_2
    {
        public final JSONObject payload;

        public AnalyticsEventRequest(JSONObject details) {
            super(1, serviceUrl, noOpListener, errorListener);
            this.payload = details;
        }

        @Override
        public VolleyError B(VolleyError volleyError) {
            if (volleyError != null && volleyError.a != null) {
                StringBuilder builder = new StringBuilder();
                builder.append("CODE[").append(volleyError.a.a).append("] , HEADERS{{ ").append(volleyError.a.d).append(" }} ");
                try {
                    new String(volleyError.a.b, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            return volleyError;
        }

        @Override
        public void i(Object o) {
            String response = (String) o;
            u1.l_2.b_2<String> listener;
            // The listener is copied while the lock is held and called after it is released.
            synchronized (C) {
                listener = D;
            }
            if (listener != null)
                listener.a(response);
            Objects.toString(payload);
        }

        @Override
        public void f(VolleyError error) {
            super.f(error);
            Objects.toString(payload);
        }

        @Override
        public byte[] m() throws AuthFailureError {
            try {
                // The body is the payload's JSON encoded as UTF-8, then Base64 with NO_WRAP so it
                // stays on one line. For example, {} becomes e30=. It is sent as text/plain.
                return Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP).getBytes();
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this path exists only because the method may
                // throw nothing but AuthFailureError.
                throw new AuthFailureError("Error encoding event", e);
            }
        }

        @Override
        public String n() {
            return "text/plain";
        }
    }

}
