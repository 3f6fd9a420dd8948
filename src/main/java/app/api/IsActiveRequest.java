package app.api;

import androidx.lifecycle.a0;

import app.config.ConfigManager;
import app.functions.ErrorHandlers;

import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

public class IsActiveRequest extends v1.l_2 {

    public static final u1.l_2.a_2 ERROR_LISTENER = ErrorHandlers.DEFAULT_LISTENER;

    /**
     * Always a GET; failures go to the shared default error listener.
     */
    public IsActiveRequest(u1.l_2.b_2<String> listener) {
        // 0 = GET
        super(0, buildIsActiveUrl(), listener, ERROR_LISTENER);
    }

    /**
     * Null when no home-screen survey id is set; no URL is built in that case.
     */
    private static String buildIsActiveUrl() {
        String surveyId = ConfigManager.getInstance().getHomeScreenSurveyId();
        if (surveyId == null)
            return null;
        return a0.h("https://ethn.io/is_active/", surveyId);
    }

    /**
     * Hands back the same error it was given, also when that error is null or carries no response.
     */
    @Override
    public VolleyError B(VolleyError error) {
        u1.i_2 response = error != null ? error.a : null;
        if (response != null) {
            android.support.v4.media.d_2.d("URL[").append(c).append("] ,CODE[").append(response.a).append("] , HEADERS{{ ")
                    .append(response.d).append(" }} ");
            try {
                new String(response.b, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return error;
    }

    @Override
    public void f(VolleyError error) {
        super.f(error);
    }

    /**
     * Copies D while holding C and calls it only after the lock is released; a null value drops
     * the response.
     */
    @Override
    public void i(Object ostring) {
        String response = (String) ostring;
        u1.l_2.b_2<String> listener;
        synchronized (C) {
            listener = D;
        }
        if (listener != null)
            listener.a(response);
    }
}
