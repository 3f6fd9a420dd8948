/*
 * Bundles a kind code and three untyped arguments into a Runnable, so a call can be handed to an
 * executor and run later. Kind 0 reads the arguments as a gauge manager, a session id and a gauge
 * listener, and passes them to GaugeManager.a. Every other kind reads them as a sign-in step, an
 * auth state and an exception. It then records that exception as an error on the state machine of
 * the step's view model.
 */
package app.perf;

import com.google.firebase.perf.session.gauges.GaugeManager;

import app.subscription.SubscriptionViewModel;
import proto.GaugeListener;

// Runs one of two deferred actions, chosen by kind.
public final class GaugeTask implements Runnable {
    public final int kind;
    /**
     * run casts first, second and third by position for the chosen kind, so callers must pass them
     * in that branch's order; a mismatch throws ClassCastException when the task runs.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public GaugeTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GaugeManager gaugeManager = (GaugeManager) this.first;
                String sessionId = (String) this.second;
                GaugeListener gaugeListener = (GaugeListener) this.third;
                GaugeManager.a(gaugeManager, sessionId, gaugeListener);
                return;
            // Reached for every kind except 0, not only for 1.
            default: {
                SubscriptionViewModel.GoogleSignInStep googleSignInStep = (SubscriptionViewModel.GoogleSignInStep) this.first;
                SubscriptionViewModel.AuthState authState = (SubscriptionViewModel.AuthState) this.second;
                Exception exc = (Exception) this.third;
                // The step's this$0 field gives the view model whose stateMachine receives the
                // error, with null as the middle argument.
                SubscriptionViewModel subscriptionViewModel = googleSignInStep.this$0;
                SubscriptionViewModel.AuthStateLiveData authStateLiveData = subscriptionViewModel.stateMachine;
                authStateLiveData.setError(exc, null, authState);
                return;
            }
        }
    }
}
