/*
 * Passes loader results to a ListViewModel. An error result goes to onError, moving the machine to
 * errorPromptNeeded. A loaded result calls refreshState to recheck the data, and any other result
 * is ignored.
 */
package app.dialog;

import androidx.lifecycle.Observer;

import app.config.ContentState;

public final class StateObserver implements Observer {
    public final ListViewModel owner;

    public StateObserver(ListViewModel listViewModel) {
        owner = listViewModel;
    }

    @Override
    public final void onChanged(Object o) {
        BaseViewModel listViewModel = owner;
        ContentState.Result result = (ContentState.Result) o;
        if (result.hasError()) {
            listViewModel.onError(result.error);
        } else {
            if (result.isLoaded()) {
                listViewModel.refreshState(false);
            }
        }
    }
}
