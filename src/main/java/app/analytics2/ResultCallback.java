/*
 * Listener whose constructors store a target and a state code that onEvent switches on. State 0
 * delivers a TransferResult into a TransferState, states 1 and 3 ignore events, and other states
 * treat the event as a SettingsSnapshot and may start its sync.
 */
package app.analytics2;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import checks.ParamChecks;
import connection.SettingsRequest;
import listeners.ConfigListener;
import scheduling.SettingsConstants;
import session.TransferResult;
import storage.ResourceProvider;
import sync.SettingsSnapshot;

public class ResultCallback implements ConfigListener {
    public Object target;
    public int state;

    /**
     * state picks the onEvent branch, so target must match it: a TransferState for 0, and a
     * FirebaseMessaging for values other than 0, 1 and 3.
     */
    public ResultCallback(Object settingsAppEventClientProvider, int timeout) {
        this.state = timeout;
        this.target = settingsAppEventClientProvider;
    }

    public ResultCallback(SettingsRequest request) {
        state = 3;
        target = request;
    }

    public ResultCallback(ResourceProvider resourceProvider) {
        state = 1;
        target = resourceProvider.getFile("com.crashlytics.settings.json");
    }

    public ResultCallback(int maxRetries, long delayDuration, TimeUnit timeUnit) {
        this(new SettingsRequest(SettingsConstants.DEFAULT, maxRetries, delayDuration, timeUnit));
        state = 3;
        ParamChecks.checkNotNull(timeUnit, "timeUnit");
    }

    public ResultCallback() {
        // Defaults to 5 retries with a 5-minute delay.
        this(5, 5L, TimeUnit.MINUTES);
        state = 3;
    }

    @Override
    public void onEvent(Object obj) {
        switch (state) {
            case 0: {
                TransferState transferState = (TransferState) target;
                TransferResult result = (TransferResult) obj;
                // A null result is ignored, leaving the earlier result and the future as they
                // were.
                if (result != null) {
                    transferState.pendingResult = result;
                    // The result is stored before the future completes, so code run on completion
                    // can read it.
                    CompletionSignal<Void> completionSource = transferState.pendingFuture;
                    if (completionSource != null) {
                        completionSource.set(null);
                    }
                }
                break;
            }
            case 1:
            case 3:
                // the settings file (1) and the settings request (3) hold no FirebaseMessaging to sync
                break;
            default: {
                FirebaseMessaging firebaseMessaging = (FirebaseMessaging) target;
                SettingsSnapshot settingsSnapshot = (SettingsSnapshot) obj;
                if (!firebaseMessaging.g.b()) break;
                // Sync starts only when the store has an entry and no sync is running.
                if (settingsSnapshot.store.peek() == null) {
                    break;
                }
                synchronized (settingsSnapshot) {
                    boolean alreadySyncing = settingsSnapshot.syncing;
                    if (alreadySyncing) break;
                }
                settingsSnapshot.startSync(0L);
            }
        }
    }
}
