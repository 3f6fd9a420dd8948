package app.ui;

import androidx.lifecycle.Observer;

import java.util.Objects;

import app.subscription.SubscriptionViewModel;

/**
 * For each value, subscribes the host to the AuthState's source live data. The value must be an
 * AuthState, and a null host throws NullPointerException.
 */
public final class FragmentLifecycleObserver implements Observer {
    public final SubscriptionResumeFragment host;

    @Override
    public final void onChanged(Object value) {
        SubscriptionResumeFragment host = this.host;
        SubscriptionViewModel.AuthState authState = (SubscriptionViewModel.AuthState) value;
        int DEFAULT_FLAGS = SubscriptionResumeFragment.DEFAULT_FLAGS;
        Objects.requireNonNull(host);
        SubscriptionViewModel.AuthStateLiveData liveData = authState.source;
        SubscriptionViewModel.AuthState current = liveData.current;
        liveData.observe(host);
    }

    public FragmentLifecycleObserver(SubscriptionResumeFragment host) {
        this.host = host;
    }
}
