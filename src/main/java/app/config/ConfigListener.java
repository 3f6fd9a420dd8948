/*
 * Connects request callbacks to one ContentState. Failures go to onRequestFailed, and successes,
 * cached or fresh, go to onRequestSucceeded, with this listener passed along each time.
 */
package app.config;

import com.android.volley.VolleyError;

import app.api.BaseApiRequest;
import app.api.ResponseListener;

public class ConfigListener<D, R extends ContentRequest<D>>
    implements ResponseListener<D> {

  public ContentState<D, R> config;

  public ConfigListener(final ContentState<D, R> config) {
    this.config = config;
  }

  @Override
  public void onError(final VolleyError error,
                        final BaseApiRequest.RequestParams requestParams) {
    config.onRequestFailed(this, error);
  }

  @Override
  public boolean accept(final boolean isCached) {
    // Accepts cached and network results alike.
    return true;
  }

  /**
   * Does nothing; results reach the state only through onSuccess.
   */
  @Override
  public void onResult(final D result,
                                  final boolean isCached,
                                  final BaseApiRequest.RequestParams requestParams) {
  }

  @Override
  public void onSuccess(final D result,
                        final boolean isCached,
                        final BaseApiRequest.RequestParams requestParams) {
    // Passes the same fixed -1L values and false on every success.
    config.onRequestSucceeded(this, result, isCached, -1L, -1L, -1L, false);
  }

}
