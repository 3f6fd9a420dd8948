/*
 * Abstract base for content API requests that passes a ResponseListener, a Volley RequestFuture,
 * or both through to BaseApiRequest. It also limits setIfModifiedSince so that a timestamp is
 * stored only when the request supports it.
 */
package app.config;

import android.content.Context;

import app.api.BaseApiRequest;
import app.api.ResponseListener;
import com.android.volley.toolbox.RequestFuture;

public abstract class ContentRequest<T> extends BaseApiRequest<T> {

    public ContentRequest(Context context, int method, String url
            , RequestParams params, ResponseListener<T> responseListener
    ) {
        super(context, method, url, params, responseListener);
    }
    public ContentRequest(Context context, int method, String url
            , RequestParams params, RequestFuture<T> builder, ResponseListener<T> responseListener
    ) {
        super(context, method, url, params, builder, responseListener);
    }
    public ContentRequest(Context context, int method, String url
            , RequestParams params, RequestFuture<T> builder
    ) {
        super(context, method, url, params, builder);
    }

    // don't set if not supported
    @Override
    public <R extends BaseApiRequest<T>> R setIfModifiedSince(Long ifModifiedSince) {
        // A non-null timestamp on a request whose supportsIfModifiedSince() is false leaves the
        // field unchanged and returns null instead of this; passing null always clears the field
        // and returns this.
        R r = null;
        if (supportsIfModifiedSince() || (ifModifiedSince == null)) {
            this.ifModifiedSince = ifModifiedSince;
            r = (R)this;
        }
        return r;
    }

}
