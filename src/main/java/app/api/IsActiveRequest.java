/*
 * A GET request for the is-active status of the home-screen survey from AppConfig. It delivers the
 * body as a string to the caller's listener and sends errors to the shared default error handler.
 */
package app.api;

import app.config.AppConfig;
import app.functions.ErrorHandlers;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

public class IsActiveRequest extends com.android.volley.toolbox.StringRequest {

    public static final com.android.volley.Response.ErrorListener ERROR_LISTENER = ErrorHandlers.DEFAULT_LISTENER;

    public IsActiveRequest(com.android.volley.Response.Listener<String> listener) {
        // 0 = GET
        super(0, buildIsActiveUrl(), listener, ERROR_LISTENER);
    }

    private static String buildIsActiveUrl() {
        String surveyId = AppConfig.getInstance().getHomeScreenSurveyId();
        // With no survey id the URL is null, and the request is still constructed with it.
        if (surveyId == null)
            return null;
        return "https://ethn.io/is_active/" + surveyId;
    }

    @Override
    public VolleyError parseNetworkError(VolleyError error) {
        // Builds a description of the failed response's URL, status and headers and decodes its
        // body as UTF-8, but returns the error unchanged, so error delivery sees the original
        // VolleyError.
        com.android.volley.NetworkResponse response = error != null ? error.networkResponse : null;
        if (response != null) {
            new StringBuilder("URL[").append(getUrl()).append("] ,CODE[").append(response.statusCode).append("] , HEADERS{{ ")
                    .append(response.allHeaders).append(" }} ");
            try {
                new String(response.data, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return error;
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    /**
     * StringRequest copies its listener while holding its lock and calls it only after the lock is
     * released; a null listener drops the response.
     */
    @Override
    public void deliverResponse(String ostring) {
        String response = (String) ostring;
        super.deliverResponse(response);
    }
}
