package app.ui;

import androidx.lifecycle.Observer;

import java.util.Objects;

import app.subscription.SubscriptionViewModel;

/**
 * For each value, resolves the AuthState's step on its owning live data for the host. The value
 * must be an AuthState, and a null host throws NullPointerException.
 */
public final class FragmentLifecycleObserver implements Observer {
    public final SubscriptionResumeFragment host;

    @Override
    public final void onChanged(Object value) {
        SubscriptionResumeFragment host = this.host;
        SubscriptionViewModel.AuthState authState = (SubscriptionViewModel.AuthState) value;
        int DEFAULT_FLAGS = SubscriptionResumeFragment.DEFAULT_FLAGS;
        Objects.requireNonNull(host);
        SubscriptionViewModel.AuthStateLiveData liveData = authState.owner;
        SubscriptionViewModel.AuthState current = liveData.getValue();
        liveData.resolveStep(host);
    }

    public FragmentLifecycleObserver(SubscriptionResumeFragment host) {
        this.host = host;
    }
}
