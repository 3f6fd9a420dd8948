/*
 * Callbacks for a request's outcome; results, successes and errors each arrive together with a
 * RequestParams value.
 */
package app.api;

import com.android.volley.VolleyError;

public interface ResponseListener<T> {

    boolean accept(final boolean found);

    void onResult(final T response, final boolean found, BaseApiRequest.RequestParams params);
    void onSuccess(final T response, final boolean found, BaseApiRequest.RequestParams params);
    void onError(VolleyError error, final BaseApiRequest.RequestParams params);

}
