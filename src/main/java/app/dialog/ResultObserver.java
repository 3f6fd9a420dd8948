/*
 * Relays results from the shared loaders back to a DetailPresenter. A network error calls
 * requestAuth. An error with nothing loaded and no data adds the loader's state to pendingItems
 * and refreshes. Any other error goes to onError. A loaded result without error refreshes. Any
 * other result does nothing.
 */
package app.dialog;

import app.config.ContentState;
import errors.ErrorDescriber;

import java.util.Objects;

public final class ResultObserver  implements androidx.lifecycle.Observer {
    public final DetailPresenter owner;

    public ResultObserver(DetailPresenter detailPresenter) {
        this.owner = detailPresenter;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Object obj) {
        DetailPresenter detailPresenter = this.owner;
        ContentState.Result result = (ContentState.Result)obj;
        Objects.requireNonNull(detailPresenter);
        Objects.toString(result);
        if (result.hasError()) {
            if (ErrorDescriber.isNetworkError(result.error)) {
                detailPresenter.requestAuth();
                return;
            } else if (!result.state.isLoaded() && result.state.getData() == null) {
                // Once listed, the loader no longer counts as pending in tryLoadSync, so the
                // item's own loads can start without it.
                detailPresenter.pendingItems.add(result.state);
                detailPresenter.refreshState(false);
                return;
            } else {
                detailPresenter.onError(result.error);
                return;
            }
        }
        // A result with no error that is not yet loaded triggers nothing.
        if (result.isLoaded()) {
            detailPresenter.refreshState(false);
        }
    }
}
