/*
 * Shows and edits the signed-in user's account: email, full name and newsletter opt-in, plus a
 * Google account link toggle, a sign-in entry for guests and a parental controls button. Three
 * observers drive it. This fragment's own onChanged follows the DetailViewModel load machine and
 * fills the form from UserCache. operationObserver follows the account-save operation started by
 * the submit button, and subscriptionObserver follows link and unlink requests. Each observer
 * handles its state and then hands control back to its machine through resetIdle, start, fail or
 * resolveStep.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.ValidationPatterns;
import com.alroto.android.starzcommon.operationhelper.AccountSyncOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.reporting.EventStream;

import app.account.UserAccount;
import app.account.UserInfo;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AuthManager;
import app.config.UserCache;
import app.detail.DetailViewModel;
import app.dialog.BaseMessageDialog;
import app.dialog.BaseViewModel;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.dialog2.ToastDialog;
import errors.ErrorDescriber;
import facebook.FacebookAnalytics;
import app.login.BaseStarzActivity;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import app.update.InputFilters;
import app.update.PausableExecutor;
import user.UserAccountRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for clicks and the newsletter checkbox, and as the observer of
 * DetailViewModel state. The casts below require the parent fragment to be an AccountSection and
 * the activity to be a PanelVisibilityListener and a BaseStarzActivity; any other host throws
 * ClassCastException.
 */
public class AccountManagementFragment extends Fragment implements Observer, CompoundButton.OnCheckedChangeListener, View.OnClickListener, PausableExecutor.PausableExecutorOwner, MiscActivity.FragmentIdProvider {

    public static final String TAG = AccountManagementFragment.class.getSimpleName();

    public EditText emailEdit, fullNameEdit;
    public TextInputLayout emailLayout, fullNameLayout;
    public CheckBox newsletterCheckBox;
    public DetailViewModel viewModel;
    public TextView emailText;

    /**
     * Executor owned by this fragment. onPause pauses it and onResume resumes it.
     */
    public PausableExecutor helper = new PausableExecutor(this);

    @Override
    public PausableExecutor getExecutor() {
        return helper;
    }

    /**
     * Reacts to the account-save operation started from btn_submit. An error prompt ends the
     * operation through fail. Every other state, including success and idle, is passed on with
     * start so the operation can move forward. Success first shows a confirmation toast dialog,
     * and idle first re-enables the newsletter checkbox.
     */
    public Observer<OperationViewModel.OperationStateItem> operationObserver = new Observer<OperationViewModel.OperationStateItem>() {
        @Override
        public void onChanged(OperationViewModel.OperationStateItem event) {
            final OperationViewModel.OperationState currentState = ((OperationViewModel.OperationStateItem) event).owner;
            final OperationViewModel operationModel = currentState.owner;
            operationModel.logState(TAG, "onOperationStep");
            if (event == currentState.errorPrompt) {
                currentState.fail(AccountManagementFragment.this);
            }
            else {
                if (event == currentState.success) {
                    BaseMessageDialog.show(ToastDialog.newInstance(getString(R.string.update_successful), R.drawable.ic_check),TAG, AccountManagementFragment.this,null);
                }
                else if (event == currentState.idle) {
                    newsletterCheckBox.setEnabled(true);
                }
                currentState.start(AccountManagementFragment.this);
            }
        }
    };

    /**
     * Reacts to the link and unlink requests started from btn_link_account. Link and unlink
     * results only show toasts in debug builds, and a canceled provider sign-in does nothing.
     * Errors show a dialog. Idle shows the panel again and reloads account data. Whatever the
     * state, resolveStep is called last so the machine can move on.
     */
    public Observer<SubscriptionViewModel.AuthState> subscriptionObserver = new Observer() {
        @Override
        public void onChanged(Object object) {
            final SubscriptionViewModel.AuthState ausDetails = (SubscriptionViewModel.AuthState) object;
            final SubscriptionViewModel.AuthStateLiveData authStateLiveData = ausDetails.owner;
            authStateLiveData.logTransition(TAG, "onSubscriptionState");
            int errorCode = authStateLiveData.getErrorCode();

            if (ausDetails == authStateLiveData.connectAccountLink) {
                if (AppUtils.isDebug) {
                    if (authStateLiveData.resultState == authStateLiveData.created201NewLink) {
                        Toast.makeText(getActivity(), "Newly linked Google Account", Toast.LENGTH_LONG).
                                show();
                    } else if (authStateLiveData.resultState == authStateLiveData.alreadyLinked204) {
                        Toast.makeText(getActivity(), "Already linked Google Account", Toast.LENGTH_LONG).
                                show();
                    }
                }

            } else if (ausDetails == authStateLiveData.connectAccountUnlink) {

                if (AppUtils.isDebug) {

                    if (authStateLiveData.resultState == authStateLiveData.unlinkAlreadyOrNot) {
                        Toast.makeText(getActivity(), "Successfully unlinked Google Account", Toast.LENGTH_LONG).
                                show();
                    } else {
                        Toast.makeText(getActivity(), "Successful Unlink Google Account with Unexpected Response", Toast.LENGTH_LONG).
                                show();
                    }
                }
            } else if (ausDetails == authStateLiveData.providerSignInCanceled) {

            } else if (ausDetails == authStateLiveData.connectAccountLinkError) {


                // Error code 10018 gets a fixed title and message. Every other link error is
                // described by ErrorDescriber from the stored error.
                if (errorCode == 10018) {
                    DrawableDialog.showError("Error", "ALready linked to other account", AccountManagementFragment.this);
                } else {
                    DrawableDialog.showError(ErrorDescriber.getTitle(authStateLiveData.error, getResources()),
                            ErrorDescriber.getMessage(authStateLiveData.error, getResources()), AccountManagementFragment.this);
                }

            } else if (ausDetails == authStateLiveData.errorState) {

                DrawableDialog.showError(ErrorDescriber.getTitle(authStateLiveData.error, getResources()),
                        ErrorDescriber.getMessage(authStateLiveData.error, getResources()), AccountManagementFragment.this);

            } else if (ausDetails == authStateLiveData.idle) {

                ((PanelVisibilityListener) getActivity()).onShown();
                // Pairs with the onHidden call in the btn_link_account click, which hid the panel
                // before the request started.
                viewModel.requestReload(null);


            }

            authStateLiveData.resolveStep(AccountManagementFragment.this);
        }

    };

    /**
     * The id this fragment reports to the hosting activity through FragmentIdProvider.
     */
    @Override
    public int getFragmentId() {
        return 109;
    }

    /**
     * SubscriptionViewModel sees the activity result before the superclass does, so the link flow
     * can use it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SubscriptionViewModel.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container. Every view that the handlers and observers use later is captured here.
        ViewGroup RootView = (ViewGroup) inflater.inflate(R.layout.account_management, null);
        ((TextView) RootView.findViewById(R.id.sign_up_for_newsletter_tv)).setText(getString(R.string.sign_up_for_brand_newsletter, getString(com.leanplum.fcm.R.string.app_name).toUpperCase()));
        ((TextView) RootView.findViewById(R.id.newsletter_text)).setText(getString(R.string.your_email_and_password_can_be_edited, getString(R.string.app_name_link).toUpperCase()));
        fullNameEdit = (EditText) RootView.findViewById(R.id.fullname_edit);
        emailEdit = (EditText) RootView.findViewById(R.id.email_edit);
        emailLayout = (TextInputLayout) RootView.findViewById(R.id.email_layout);
        fullNameLayout = (TextInputLayout) RootView.findViewById(R.id.fullname_layout);
        newsletterCheckBox = (CheckBox) RootView.findViewById(R.id.checkBox_newsletter);
        newsletterCheckBox.setOnCheckedChangeListener(this);
        emailText = (TextView) RootView.findViewById(R.id.email_text);
        RootView.findViewById(R.id.parent_controls_btn).setOnClickListener(this);
        // Guests get no parental controls button. Its click listener is still attached, but it
        // cannot be clicked while the view is gone.
        if(!AuthManager.getInstance().isAuthenticated())
            RootView.findViewById(R.id.parent_controls_btn).setVisibility(View.GONE);

        // Both text fields share the one filter from InputFilters, and setFilters replaces any
        // filters set in the layout.
        final InputFilter filter = InputFilters.filter;
        fullNameEdit.setFilters(new InputFilter[]{filter});

        fullNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a validation error set by submit as soon as the user edits the field, so
                // the message does not stay after a correction.
                if (fullNameLayout.getError() != null)
                    fullNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        emailEdit.setFilters(new InputFilter[]{filter});
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same error-clearing rule as the name field.
                if (emailLayout.getError() != null)
                    emailLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable e) {
            }
        });

        ((Button) RootView.findViewById(R.id.btn_submit)).setOnClickListener(this);
        RootView.findViewById(R.id.sign_in_bttn).setOnClickListener(this);
        RootView.findViewById(R.id.btn_link_account).setOnClickListener(this);

        return RootView;
    }

    @Override
    public void onPause() {
        // The executor is paused before the superclass call. onResume resumes it after its own
        // superclass call.
        helper.paused = true;

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each onResume resumes the executor, reloads account data and reports one screen view.
        helper.resume();

        viewModel.requestReload(null);

        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.account);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.account, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // viewModel is null until this runs, and onResume and the doneState branch both call it.
        viewModel = BaseViewModel.getViewModel(this, this, DetailViewModel.class);
        // The flag tells the view model whether the fragment is being recreated from saved state.
        viewModel.start(savedInstanceState != null, this);

        // Registers the link observer and the account-save observer. The same obtain call is
        // repeated on each link click to start an operation.
        SubscriptionViewModel.obtain(this, subscriptionObserver);
        OperationViewModel.launch(this, operationObserver, AccountSyncOperation.class);


    }

    /**
     * Observer for the DetailViewModel load machine. An error prompt shows a dialog, shows the
     * panel again and reports back with onErrorPromptDone. Auth and populate-presenter steps are
     * forwarded to the machine. populateNeeded fills the form and then calls resetIdle.
     */
    @Override
    public void onChanged(Object aState) {
        final BaseViewModel.State event = (BaseViewModel.State) aState;
        final BaseViewModel.StateMachine machine = event.machine;

        machine.logStateChange(TAG, "loadObserver");
        if (event == machine.errorPromptNeeded) {
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(machine.getVolleyError(), getResources()),
                    ErrorDescriber.getMessage(machine.getVolleyError(), getResources()), null, AccountManagementFragment.this);

            ((PanelVisibilityListener) getActivity()).onShown();
            machine.onErrorPromptDone(this);
        } else if (event == machine.authLoginNeeded) {
            machine.resumeAuth(this);
        } else if (event == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (event == machine.populateNeeded) {

            // Hides the guest screen first, so exactly one of the two screens ends up visible,
            // chosen by the current authentication state.
            final View unauthScreen = getView().findViewById(R.id.unauth_screen);
            final View authScreen = getView().findViewById(R.id.auth_screen);
            unauthScreen.setVisibility(View.GONE);

            if (AuthManager.getInstance().isAuthenticated()) {
                authScreen.setVisibility(View.VISIBLE);
            } else {
                authScreen.setVisibility(View.GONE);
                unauthScreen.setVisibility(View.VISIBLE);
            }

            UserInfo userInfo = UserCache.getInstance().userInfo.getData();

            UserAccount mUseraccount = UserCache.getInstance().accountDetails.getData();
            // Without cached account details the fields keep their previous values, but resetIdle
            // still runs.
            if (mUseraccount != null) {

                emailEdit.setText(mUseraccount.getEmail());
                emailText.setText(mUseraccount.getEmail());
                fullNameEdit.setText(mUseraccount.getFullName());
                // The opt-in comes from UserAccount.Preference.Newsletter.enabled, and a null
                // value shows the box unchecked.
                Boolean isSubscribed = UserAccount.Preference.Newsletter.enabled;
                newsletterCheckBox.setChecked(isSubscribed != null ? isSubscribed.booleanValue() : false);
                // Users for whom isOtt() is true see the email as read-only text instead of the
                // editable field.
                emailLayout.setVisibility(userInfo.isOtt() ? View.GONE : View.VISIBLE);
                emailText.setVisibility(userInfo.isOtt() ? View.VISIBLE : View.GONE);
            }

            machine.resetIdle();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.checkBox_newsletter)
            newsletterCheckBox.setChecked(isChecked);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Sends the started-login event and a fixed set of conversion events to each analytics
            // tracker, then launches the auth flow.
            case R.id.sign_in_bttn:
                EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_account_management.getTag());
                FirebaseTracker.getInstance().sendStarzAppHaveStarzEvent();
                TuneEventHelper.getInstance().sendHaveStarzEvent();
                AppsFlyerTracker.getInstance().sendHaveStarzEvent();
                AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
                FacebookAnalytics.getInstance().sendHaveStarzEvent();
                FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent();
                AuthFlowLauncher.startFlow(this, 2);
                break;

            case R.id.btn_manage_profiles:
                ProfileActivity.launch(getActivity(), 8, ((BaseStarzActivity) getActivity()).navigator, null, false, -1);
                break;

            case R.id.btn_link_account:
                // Nothing happens until account details are cached. The panel is hidden only once
                // a request is about to start.
                UserAccount userAccount = UserCache.getInstance().accountDetails.getData();
                if (userAccount == null)
                    break;
                ((PanelVisibilityListener) getActivity()).onHidden();
                boolean isGoogleLinked;
                // Reads oauthLinked while holding its lock. A "google" entry makes this click
                // unlink; otherwise it links.
                synchronized (userAccount.oauthLinked) {
                    isGoogleLinked = userAccount.oauthLinked.contains("google");
                }
                if (!isGoogleLinked) {
                    SubscriptionViewModel.obtain(this, subscriptionObserver).
                            startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT, null, null, false);
                } else {
                    SubscriptionViewModel.obtain(this, subscriptionObserver).
                            startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT_UNLINK, null, null, false);
                }

                break;

            case R.id.btn_submit:

                final String email = emailEdit.getText().toString().trim();
                boolean isEmailValid = false;
                if (TextUtils.isEmpty(email) || !ValidationPatterns.EMAIL_PATTERN.matcher(email).matches()) {
                    emailLayout.setError(getString(R.string.please_use_a_valid_email_address));
                } else {
                    isEmailValid = true;
                }

                if (!isEmailValid)
                    return;
                boolean isNameValid = true;
                // The name is trimmed only for the empty check, and the untrimmed text goes into
                // AccountParams. So "   " is rejected, while "  Ann " is sent with its spaces.
                if (TextUtils.isEmpty(fullNameEdit.getText().toString().trim())) {
                    fullNameLayout.setError(getString(R.string.please_enter_your_full_name));
                    isNameValid = false;
                }
                if (!isNameValid)
                    return;
                // Only the newsletter preference is sent, taken from the checkbox at click time.
                // The outcome comes back through operationObserver.
                Map<UserAccount.Preference, Boolean> mPerferencesData = new HashMap<>();
                mPerferencesData.put(UserAccount.Preference.Newsletter, newsletterCheckBox.isChecked());

                OperationViewModel.launchWithParam(this, operationObserver, AccountSyncOperation.class, new UserAccountRequest.AccountParams(1,
                        email, null, this.fullNameEdit.getText().toString(), null, mPerferencesData));

                break;

            // Asks the parent, which must be an AccountSection, to show fragment id 110.
            case R.id.parent_controls_btn:

                ((AccountSection) getParentFragment()).showFragment(110, true);

                break;

        }
    }


}
