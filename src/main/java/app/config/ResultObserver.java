/*
 * The observer acts on a loaded or failed result according to its type. For type 0 it maps the
 * result's loader to an AppSessionManager LoadStep. On success it advances that step, and on error
 * it registers the manager's loaderObserver on the step's loader and fails the session when the
 * step is required. Any other type treats the target as an ObservingFragment: an auth error
 * triggers requestAuth, any other error goes to onError, and a completed load refreshes its state.
 */
package app.config;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtils;

import app.dialog.ObservingFragment;
import errors.ErrorDescriber;

/** Observes load results for the session manager (type 0) or for an observing screen (any other type). */
public final class ResultObserver implements Observer<ContentState.Result> {
    public final int type;
    /**
     * The owner is cast to AppSessionManager or ObservingFragment according to type, so a target
     * of the wrong class fails with ClassCastException the first time a result arrives.
     */
    public final Object target;

    public ResultObserver(Object owner, int t) {
        this.type = t;
        this.target = owner;
    }

    @Override
    public void onChanged(ContentState.Result result) {
        switch (type) {
            case 0: {
                final AppSessionManager mgr = (AppSessionManager )target;
                if (result.hasError()) {
                    final VolleyError e = result.error;
                    final ContentState<?, ?> loader = result.loader;

                    AppSessionManager.LoadStep step = AppSessionManager.LoadStep.findStep(loader);
                    // Only an error with no loader at all falls back to USER_INFO; an error from a
                    // loader that matches no step is ignored.
                    if ((step == null) && (loader == null)) {
                        step = AppSessionManager.LoadStep.USER_INFO;
                    }
                    if (step != null) {
                        if (step.loader != null) {
                            step.loader.addObserver(mgr.loaderObserver);
                        }
                        // An optional step's failure stops after the observer registration and
                        // leaves the session state unchanged.
                        if (step.required) {
                            final AppSessionManager.ResultLiveData state = mgr.sessionState;
                            // The error is stored before setFail runs, so it is already in place
                            // when the state changes to failed.
                            state.error = e;
                            state.setFail();
                        }
                    }
                } else if (result.isLoaded()) {
                    final AppSessionManager.LoadStep step = AppSessionManager.LoadStep.findStep(result.loader);
                    if (step != null) {
                        mgr.loadStep(step);
                    }
                }
                break;
            }
            // The default label has no body of its own and falls through into case 1, so every
            // type other than 0 is handled as a fragment.
            default:
            case 1: {
                final ObservingFragment fragment = (ObservingFragment)target;
                if (result.hasError()) {
                    // Auth errors go to requestAuth instead of onError, so the fragment does not
                    // show them as ordinary load failures.
                    if (ErrorDescriber.isAuthError(result.error)) {
                        fragment.requestAuth();
                    } else {
                        fragment.onError(result.error);
                    }
                } else if (result.isLoaded()) {
                    fragment.refreshState(false);
                }
                break;
            }
        }
    }
}
