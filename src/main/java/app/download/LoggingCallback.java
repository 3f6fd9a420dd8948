/*
 * Response listener for requests whose entity is a PlaySession. The success and result callbacks
 * cast the entity, and the error callback only reads the params. The manager passed to the
 * constructor is not stored.
 */
package app.download;

import com.android.volley.VolleyError;

import model.PlaySession;
import app.api.BaseApiRequest;
import app.api.ResponseListener;

import java.util.Objects;

public class LoggingCallback implements ResponseListener {

    public LoggingCallback(BaseDownloadManager manager) {
    }

    @Override
    public void onError(VolleyError error, BaseApiRequest.RequestParams params) {
        Objects.toString(params);
    }

    @Override
    public void onSuccess(Object entity, boolean paginated, BaseApiRequest.RequestParams params) {
        // Any entity that is not a PlaySession throws ClassCastException here and in onResult.
        PlaySession result = (PlaySession) entity;
        Objects.toString(result);
        Objects.toString(params);
    }

    @Override
    public void onResult(Object entity, boolean paginated, BaseApiRequest.RequestParams params) {
        PlaySession result = (PlaySession) entity;
        Objects.toString(result);
        Objects.toString(params);
    }

    @Override
    public boolean accept(boolean paginated) {
        return true;
    }
}
