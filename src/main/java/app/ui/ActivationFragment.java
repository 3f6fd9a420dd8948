/*
 * Shows a device activation code for linking an account and then waits for that account to be
 * authenticated. Resuming the screen or pressing the regenerate button calls startPolling, which
 * signals a busy state and observes AuthManager's registration code through activationObserver. A
 * failed fetch is retried once before an error text is shown. On success the code and an
 * instruction with a bold host are displayed, and the view model's POLL_AUTHENTICATE operation is
 * started. Its states arrive in onChanged, which ends the step through a dialog or
 * AuthenticationActivity.handleFlowResult. viewModel is set in onViewCreated, which runs before
 * onResume and so before any code can arrive.
 */
package app.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;

import app.account.UserActivation;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.subscription.SubscriptionViewModel;
import app.update.PausableExecutor;

import java.text.SimpleDateFormat;
import java.util.Objects;

public class ActivationFragment extends Fragment implements DrawableDialog.DrawableDialogListener, Observer<SubscriptionViewModel.AuthState>, AuthenticationActivity.FlowStep, PausableExecutor.PausableExecutorOwner {

    public static final String TAG = ActivationFragment.class.getSimpleName();

    /**
     * Obtained in onViewCreated; activationObserver uses it to start the authentication poll once
     * a code is on screen.
     */
    public SubscriptionViewModel viewModel;
    public View regenerateButton;
    public TextView instructionsText;
    public TextView activationCodeText;
    
    /**
     * Executor returned by getExecutor; onResume calls resume on it, while onPause only sets its
     * paused flag.
     */
    public final PausableExecutor authState = new PausableExecutor(this);
    
    /**
     * Always clears the busy state first, then shows the dialog only while the fragment is alive.
     * A null or empty title falls back to the generic activation title, and closing the dialog
     * lands in onDismissed.
     */
    public void showActivationDialog(String title, String message) {
        hideLoading();
        if (AppUtils.isFragmentAlive(this)) {
            DrawableDialog.showError(TextUtils.isEmpty(title) ? getString(R.string.activation) : title, message, this);
        }
    }

    /**
     * Every dismissal of a dialog shown here, whatever its message, reports the step to the host
     * as finished with true; the cast assumes the host is an AuthenticationActivity.
     */
    @Override
    public void onDismissed(DrawableDialog dialog) {
        final AuthenticationActivity activity = (AuthenticationActivity) getActivity();
        activity.handleFlowResult(true, this, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activation_fragment, container, false);

        final AuthenticationActivity activity = (AuthenticationActivity) getActivity();

        // Each press restarts the registration-code fetch through startPolling.
        regenerateButton = rootView.findViewById(R.id.btnRegenerateActivationCode);
        regenerateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPolling();
            }
        });

        ((TextView) rootView.findViewById(R.id.regActivateTitle)).setText(activity.getString(R.string.connect_your_brand_account, activity.getString(com.leanplum.fcm.R.string.app_name)));

        // Get activation instructions
        instructionsText = (TextView) rootView.findViewById(R.id.txtInstructions);
        activationCodeText = (TextView) rootView.findViewById(R.id.txtActivationCode);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        authState.resume();

        BaseEventStream.setLoginAuthMethod(EventStreamProperty.auth_method_server.getTag());

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.connect_your_account);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.connect_your_account, false);


        if (regenerateButton != null) {
            regenerateButton.requestFocus();
        }

        // Runs on every resume, so coming back to the screen re-observes the registration code and
        // signals busy again.
        startPolling();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes this fragment as the observer, so auth states from the view model's operations
        // arrive in onChanged.
        viewModel = SubscriptionViewModel.obtain(this, this);
    }

    @Override
    public void onPause() {
        // The registration observer is removed here and added again by startPolling on the next
        // resume, so activationObserver does not update the views while the fragment is paused.
        authState.paused = true;

        AuthManager.getInstance().removeObservers(activationObserver);

        super.onPause();
    }


    @Override
    public int getFlowStep() {
        return 2;
    }

    /**
     * Handles changes of the subscription flow state.
     */
    @Override
    public void onChanged(SubscriptionViewModel.AuthState state) {
        // This local authState is the state's owning LiveData, not the executor field. errorState,
        // successRendezvous and timeoutRendezvous are matched by identity.
        SubscriptionViewModel.AuthStateLiveData authState = state.owner;
        final String LOG_TAG = TAG;
        authState.logTransition(LOG_TAG, "onSubscriptionState");
        if (state == authState.errorState) {

            final AuthenticationActivity activity = (AuthenticationActivity) getActivity();
            showActivationDialog(null, authState.getErrorMessage(getResources()));
        } else if (state == authState.successRendezvous) {

            ((AuthenticationActivity) getActivity()).handleFlowResult(true, this, false);
        } else if (state == authState.timeoutRendezvous) {

            // hide loading and check the subscription...
            hideLoading();

            // On timeout, the account type picks the outcome. A legacy user gets the
            // expired-payment dialog, a premium user gets the paused-subscription dialog with the
            // resume date, and anyone else ends the step with false. Both dialogs end the step
            // with true when dismissed.
            if (AuthManager.getInstance().isLegacyUser(false)) {
                showActivationDialog(null, getString(R.string.your_payment_information_in_google_play_has_expired, getString(com.leanplum.fcm.R.string.app_name)));
            } else if (AuthManager.getInstance().isPremium(false)) {
                // The resume date is formatted as an abbreviated month followed by a period, a
                // two-digit day and a four-digit year.
                String shortExpDate = UserCache.getInstance().accountDetails.getData().getResumeDateText(new SimpleDateFormat("MMM. dd yyyy"));
                showActivationDialog(getString(R.string.your_subscription_paused), getString(R.string.your_subscription_paused_description, shortExpDate));
            } else {
                ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
            }
        } else {
            // Any other state is intermediate, so the observer stays registered.
            return;
        }

        // Runs only for the states handled above. The observer stays while the
        // poll runs; an outcome is acknowledged.
        authState.unregister(this);
    }

    @Override
    public PausableExecutor getExecutor() {
        return authState;
    }

    /**
     * Signals the end of the busy state through onShown, while startPolling signals its start
     * through onHidden. A host that is not a PanelVisibilityListener gets neither signal.
     */
    public void hideLoading() {
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }
    }

    public final void startPolling() {
        // Calls made before onCreateView or after the fragment is detached have no effect.
        if (getView() != null && getActivity() != null) {
            AuthenticationActivity activity = (AuthenticationActivity) getActivity();

            if (getActivity() instanceof PanelVisibilityListener) {
                ((PanelVisibilityListener) getActivity()).onHidden();
            }

            AuthManager authManager = AuthManager.getInstance();
            // Results for the registration code are delivered to activationObserver.
            authManager.registrationCode.observe(activationObserver, this, true);
        }
    }

    public Observer<ContentState.Result> activationObserver = new Observer<ContentState.Result>() {
        // Allows one automatic retry. The first failure sets the flag and polls again, and a
        // second failure clears it and shows the error. A success also clears it, so the next
        // failure again gets one retry.
        private boolean awaitingRegeneration = false;

        @Override
        public void onChanged(ContentState.Result result) {
            Objects.toString(result);
            VolleyError error = result.error;

            if (result.isFailed()) {

                if (!awaitingRegeneration) {

                    // show busy and start poll
                    awaitingRegeneration = true;
                    startPolling();
                } else {

                    // reset...
                    awaitingRegeneration = false;

                    // no activation code is an error
                    AuthenticationActivity activity = (AuthenticationActivity) getActivity();
                    if (activity != null) {
                        hideLoading();
                    }


                    if (activationCodeText != null) {
                        activationCodeText.setText(R.string.could_not_retrieve_activation_code);
                    }

                    if (regenerateButton != null) {
                        regenerateButton.requestFocus();
                    }
                }
            } else if (result.isSuccess()) {
                awaitingRegeneration = false;

                AuthenticationActivity activity = (AuthenticationActivity) getActivity();

                if (activity != null) {
                    hideLoading();
                }

                // The loader's data is cast to UserActivation. Null data skips the instruction
                // text, the code display and the authentication poll.
                UserActivation userActivation = (UserActivation) result.loader.getData();
                if (userActivation != null && instructionsText != null) {
                    // A missing url falls back to a fixed host text, and that text is what gets
                    // bolded.
                    String activation = userActivation.url != null ? userActivation.url : "activate.example";
                    String str = getResources().getString(R.string.go_to_from_any_web_browser_and_enter_this_code, activation);

                    // make bold only
                    final SpannableString boldString = new SpannableString(str);
                    // Bolds the first occurrence of the host in the formatted string. For example,
                    // a host 10 characters long found at index 6 gets a bold span from 6 to 16.
                    int idx = str.indexOf(activation);
                    boldString.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + activation.length(), 0);

                    instructionsText.setText(boldString);
                }


                // The authentication poll starts only when a code was shown, and its outcome comes
                // back through onChanged.
                if (userActivation != null && activationCodeText != null) {
                    activationCodeText.setText(userActivation.code);
                    activationCodeText.setVisibility(View.VISIBLE);
                    activationCodeText.setTextColor(getResources().getColor(android.R.color.white));

                    // start polling for last code...
                    viewModel.startOperation(SubscriptionViewModel.Operation.POLL_AUTHENTICATE, null, null, false);
                }
            }
        }
    };
}
