/*
 * Drives the e-mail and password login screen and its third-party sign-in options, and reacts to
 * each state the subscription view model reports. Clicks start operations on authManager: a login,
 * a Google connect, or an Apple web dialog whose result becomes an Apple connect operation.
 * onChanged receives the resulting states and either shows errors and dialogs or hands the flow
 * back to AuthenticationActivity. Dialogs opened here come back through provideListener by type or
 * tag, so the "ConnectGoogle", "NoMatch" and "ConnectGoogleError" tags tie each dialog to its
 * listener. authManager is obtained in onViewCreated and must exist before any click or dialog
 * callback starts an operation.
 */
package app.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.leanplum.Leanplum;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;

import java.util.UUID;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog2.AlertDialogFragment;
import app.dialog2.AppleWebDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.ForgotPasswordDialog;
import app.subscription.SubscriptionViewModel;
import app.subscription.SubscriptionViewModel.Operation;
import user.OttStoreUserRequest;
import user.StarzConnectAccountRequest;

public class LoginFragment extends AuthFormFragment implements View.OnClickListener, Observer {
    public final String TAG = LoginFragment.class.getSimpleName();
    public SubscriptionViewModel authManager;
    /**
     * Receives the Apple web dialog's result. A connect operation starts only when both the id
     * token and the auth code are non-empty; otherwise the progress shown when the dialog opened
     * is hidden.
     */
    public AppleWebDialog.AppleWebDialogListener appleSignInListener = new AppleWebDialog.AppleWebDialogListener() {
        @Override
        public void onAuthResult(String idToken, String authCode) {
            if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(authCode)) {
                String clientId = AppUtils.appContext.getResources().getString(R.string.apple_signin_client_id);
                // The Apple client id and the auth code go into a LinkUnAuth connect key, and the
                // outcome arrives later in onChanged.
                LoginFragment.this.authManager.startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT_APPLE,
                        null, new StarzConnectAccountRequest.ConnectAccountKey(StarzConnectAccountRequest.ConnectAction.LinkUnAuth,
                                idToken, null, null, authCode, null, clientId), false);
            } else {
                LoginFragment.this.hideProgress();
            }
        }

        @Override
        public void onDismissed(AppleWebDialog dialog) {
            AppleWebDialog appleSignInDialogFragment = (AppleWebDialog) dialog;
            // Closing the dialog in any way also clears the progress indicator, which onClick
            // shows just after opening the dialog.
            LoginFragment.this.hideProgress();
        }
    };
    /**
     * Listener for the "ConnectGoogle" offer that onChanged shows after a login whose result is
     * alreadyLinked204Login.
     */
    public AlertDialogFragment.AlertCallback googleConnectListener = new AlertDialogFragment.AlertCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            AlertDialogFragment confirmDialog = (AlertDialogFragment) dialog;
            ((PanelVisibilityListener) LoginFragment.this.getActivity()).onHidden();
            // A silent connect: if it fails or is cancelled, onChanged shows the
            // "ConnectGoogleError" dialog instead of a form error.
            LoginFragment.this.authManager.startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT_SILENT, null, null, false);
        }

        // Declining or dismissing the offer ends the flow through handleFlowResult with the same
        // arguments used after an ordinary login.
        @Override
        public void onNegative(ConfirmDialog dialog) {
            AlertDialogFragment confirmDialog = (AlertDialogFragment) dialog;
            ((AuthenticationActivity) LoginFragment.this.getActivity()).handleFlowResult(false, LoginFragment.this, false);
        }

        @Override
        public void onDismissed(BaseMessageDialog dialog) {
            AlertDialogFragment alertDialogFragment = (AlertDialogFragment) dialog;
            ((AuthenticationActivity) LoginFragment.this.getActivity()).handleFlowResult(false, LoginFragment.this, false);
        }
    };
    public View accountExistsView;
    /**
     * Listener for the "NoMatch" alert shown for error code 10014. Its positive button, labelled
     * try again, does nothing, so the user stays on the form.
     */
    public AlertDialogFragment.AlertCallback noMatchListener = new AlertDialogFragment.AlertCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            AlertDialogFragment confirmDialog = (AlertDialogFragment) dialog;
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            AlertDialogFragment confirmDialog = (AlertDialogFragment) dialog;
            // The negative button, labelled sign up, starts the flow launcher with argument 1.
            AuthFlowLauncher.startFlow(LoginFragment.this.getActivity(), 1);
        }

        @Override
        public void onDismissed(BaseMessageDialog dialog) {
            AlertDialogFragment confirmDialog = (AlertDialogFragment) dialog;
        }
    };
    /**
     * Dismissing the "ConnectGoogleError" dialog ends the flow, just as declining the Google offer
     * does.
     */
    public DrawableDialog.DrawableDialogListener connectErrorListener = new DrawableDialog.DrawableDialogListener() {
        @Override
        public void onDismissed(DrawableDialog dialog) {
            DrawableDialog alertDialogFragment = (DrawableDialog) dialog;
            ((AuthenticationActivity) LoginFragment.this.getActivity()).handleFlowResult(false, LoginFragment.this, false);
        }
    };

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        // The Apple dialog is matched by type first and the others by tag; any other dialog gets
        // resultListener.
        if (dialog instanceof AppleWebDialog) {
            return appleSignInListener;
        } else if ("ConnectGoogle".equals(dialog.getTag())) {
            return googleConnectListener;
        } else if ("NoMatch".equals(dialog.getTag())) {
            return noMatchListener;
        } else if ("ConnectGoogleError".equals(dialog.getTag())) {
            return connectErrorListener;
        } else {
            return resultListener;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.describeIntent(data);
        // The result goes to SubscriptionViewModel's static handler, together with this fragment,
        // before the superclass sees it.
        SubscriptionViewModel.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_login_ott, viewGroup, false);
        rootView.findViewById(R.id.forgot_password_tv).setOnClickListener(this);
        rootView.findViewById(R.id.login_button).setOnClickListener(this);
        // affiliate_options becomes visible if any of the affiliate provider, the Google client id
        // or the Apple client id is configured. The provider row is only ever made visible here;
        // otherwise it keeps its layout visibility.
        if (AppConfig.getInstance().getAuthProvider() != null) {
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.provider_login_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.provider_login_layout).setOnClickListener(this);
        }

        // An empty Google client id string hides the Google row; the same rule applies to the
        // Apple row below.
        if (!TextUtils.isEmpty(getResources().getString(R.string.google_signin_client_id))) {
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.google_login_layout).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.google_login_layout).setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(getResources().getString(R.string.apple_signin_client_id))) {
            rootView.findViewById(R.id.affiliate_options).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.apple_login_layout).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.apple_login_layout).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.screen_title_tv)).setText(getString(R.string.log_in_to_brand,
                new Object[]{getString(com.leanplum.fcm.R.string.app_name)}));
        // Kept for onViewCreated, which reveals it when an e-mail is passed in the arguments.
        accountExistsView = rootView.findViewById(R.id.account_exists);
        return rootView;
    }

    @Override
    public int getFlowStep() {
        return 2;
    }

    @Override
    public String getDefaultTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // These screen events are sent on every resume, including each return from another
        // activity.
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_password_login);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.login_starz_streaming);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.enter_password_login, false);

        AppsFlyerReporting.getInstance().sendAuthenticatedSigninEvent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An "Email" argument takes precedence over the saved e-mail and also shows the
        // account-exists notice. The saved e-mail is the one onClick stores before each login.
        String email = (getArguments() != null) ? getArguments().getString("Email") : null;
        if (!TextUtils.isEmpty(email)) {
            setEmail(email);
            accountExistsView.setVisibility(View.VISIBLE);
        } else {
            // Fall back to the e-mail of the last login attempt
            String signInEmail = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("com.alroto.androidtv.flow.login.email", null);
            if (!TextUtils.isEmpty(signInEmail)) {
                setEmail(signInEmail);
            }
        }
        // authManager stays null until this point, so the startOperation calls in onClick and in
        // the dialog listeners depend on the view having been created.
        authManager = SubscriptionViewModel.obtain(this, this);
    }

    @Override
    public void onChanged(Object state) {
        // Each state carries its state machine, and the branches below compare the state by
        // identity against that machine's named states.
        SubscriptionViewModel.AuthStateLiveData stateMachine = ((SubscriptionViewModel.AuthState) state).owner;

        stateMachine.logTransition(TAG, "onSubscriptionState");

        final int errorCode = stateMachine.getErrorCode();
        // Both a plain login and a successful account link set the analytics user id to the cached
        // account name before choosing what to show.
        if (state == stateMachine.successLogin || state == stateMachine.connectAccountLink) {
            Leanplum.setUserId(UserCache.getInstance().getAccountName());

            // In debug builds a link result shows a toast naming Apple or Google, taken from the
            // active operation, before the flow ends. Outside debug builds a connectAccountLink
            // state falls to the final else and ends the flow directly.
            if (state == stateMachine.connectAccountLink && AppUtils.isDebug) {
                if (stateMachine.resultState == stateMachine.created201NewLink) {
                    Operation operation = stateMachine.getActiveOperation();
                    final String message = operation ==
                            Operation.CONNECT_ACCOUNT_APPLE ? "Newly linked Apple Account" : "Newly linked Google Account";

                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } else if (stateMachine.resultState == stateMachine.alreadyLinked204) {
                    Operation operation = stateMachine.getActiveOperation();
                    final String message = operation ==
                            Operation.CONNECT_ACCOUNT_APPLE ? "Already linked Apple Account" : "Already linked Google Account";

                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
                ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
            } else if (state == stateMachine.successLogin && stateMachine.resultState == stateMachine.alreadyLinked204Login) {
                SubscriptionViewModel authManager = this.authManager;
                String email = null;
                // The Google e-mail is looked up only when a Google client exists or a Google
                // client id is configured. The state machine's account is preferred; failing that,
                // the saved default account is read while holding the storage object's lock.
                if (authManager.googleSignInClient != null ||
                        !TextUtils.isEmpty(AppUtils.appContext.getResources().getString(R.string.google_signin_client_id))) {
                    GoogleSignInAccount account = authManager.stateMachine.signInAccount;
                    if (account == null) {
                        com.google.android.gms.auth.api.signin.internal.Storage accountStorage = com.google.android.gms.auth.api.signin.internal.Storage.getInstance(AppUtils.appContext);
                        synchronized (accountStorage) {
                            account = accountStorage.getSavedDefaultGoogleSignInAccount();
                        }
                    }
                    email = (account != null) ? account.getEmail() : null;
                }
                // When no e-mail is found, the message uses the generic e-mail address string
                // instead.
                AlertDialogFragment.showAlert(getString(R.string.title_link_after_login),
                        getString(R.string.message_link_after_login, TextUtils.isEmpty(email) ? getString(R.string.email_address) : email),
                        getString(R.string.link_accounts).toUpperCase(), getString(R.string.no_thanks).toUpperCase(),
                        "ConnectGoogle", this, false);
            } else {
                ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
            }
        } else if (state == stateMachine.providerSignInCanceled) {
            // A cancelled provider sign-in during a silent connect shows the connect error dialog.
            // In other cases a generic error and a failure event follow, unless the error code is
            // 12501, which only hides progress.
            hideProgress();
            if (stateMachine.getActiveOperation() == Operation.CONNECT_ACCOUNT_SILENT) {
                DrawableDialog.showTypedMessage(getString(R.string.title_error_connecting_account),
                        getString(R.string.message_error_connecting_account),
                        "ConnectGoogleError", this);
            } else if (errorCode != 12501) {
                showGenericError();

                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.user_cancelled));
            }
        } else if (state == stateMachine.failedLogin || state == stateMachine.connectAccountLinkError) {
            hideProgress();

            // A failed silent connect always ends in the "ConnectGoogleError" dialog, whose
            // dismissal ends the flow, before any error code is checked.
            if (stateMachine.getActiveOperation() == Operation.CONNECT_ACCOUNT_SILENT) {
                DrawableDialog.showTypedMessage(getString(R.string.title_error_connecting_account),
                        getString(R.string.message_error_connecting_account),
                        "ConnectGoogleError", this);

                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.message_error_connecting_account));
            } else if (errorCode == 1409 || errorCode == 1410) {
                setEmailError(getString(R.string.incorrect_email_or_password_please_try_again));

                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.incorrect_email_or_password_please_try_again));
            } else if (errorCode == 10014) {
                // Code 10014 opens the "NoMatch" alert, worded for Apple or Google according to
                // the active operation.
                AlertDialogFragment.showAlert(getString(R.string.connect_account_does_not_exist_title).toUpperCase(),
                        getString(stateMachine.getActiveOperation() == Operation.CONNECT_ACCOUNT_APPLE ?
                                        R.string.connect_account_does_not_exist_apple : R.string.connect_account_does_not_exist_google,
                                new Object[]{getString(com.leanplum.fcm.R.string.app_name)}),
                        getString(R.string.try_again).toUpperCase(), getString(R.string.sign_up).toUpperCase(),
                        "NoMatch", this, false);

                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.connect_account_does_not_exist_title));

            } else if (errorCode == 1103 || errorCode == 1106) {
                // Codes 1103 and 1106 lead to the brand-not-available screen, both here and for
                // errorState.
                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.brand_online_streaming_services_are_only_available_through));
                showBrandNotAvailable();
            } else {
                // Any other code is shown through showSubscriptionError with code 1409 and the
                // server error message; errorState below uses the same fallback.
                AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.unable_to_connect_to_the_server));

                showSubscriptionError(1409, getString(R.string.unable_to_connect_to_the_server));
            }
        } else if (state == stateMachine.errorState) {
            if (errorCode == 1103 || errorCode == 1106) {
                showBrandNotAvailable();
            } else {
                showSubscriptionError(1409, getString(R.string.unable_to_connect_to_the_server));
            }
        } else if (state == stateMachine.fieldError) {
            // Field errors are read by parameter name, and each is shown only when present. An
            // fieldError state with neither leaves the form unchanged.
            String emailError = SubscriptionViewModel.getErrorParam(stateMachine.getVolleyError(), "EmailAddress");
            String passwordError = SubscriptionViewModel.getErrorParam(stateMachine.getVolleyError(), "Password");

            if (!TextUtils.isEmpty(emailError)) {
                setEmailError(emailError);
            }
            if (!TextUtils.isEmpty(passwordError)) {
                setPasswordError(passwordError);
            }
        } else if (state == stateMachine.idle) {
            hideProgress();
        }
        // Runs after every branch, including states that none of the branches match.
        stateMachine.resolveStep(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                // The non-short-circuit & runs both validators, so an invalid e-mail does not skip
                // the password check.
                boolean isValid = validateEmail(false) & validatePassword(false);
                AnalyticsHelper.getInstance().sendLoginEvent();

                if (isValid) {
                    showProgress();

                    AppUtils.hideKeyboard(getActivity());
                    // Remember the e-mail for the next login screen
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .edit().putString("com.alroto.androidtv.flow.login.email", getEmail())
                            .commit();
                    // The login outcome arrives later through onChanged; progress stays visible
                    // until a state there hides it.
                    authManager.startOperation(SubscriptionViewModel.Operation.LOGIN_ACCOUNT, null,
                            OttStoreUserRequest.OttStoreUserParams.newLoginRequest(getEmail(), getPassword()), false);
                } else {
                    // On invalid input no operation starts and no progress is shown.
                    AnalyticsHelper.getInstance().sendLoginFailEvent(getString(R.string.password_must_be_at_least_six_character_or_more));
                }
                return;
            case R.id.forgot_password_tv:
                String email = getEmail();
                ForgotPasswordDialog forgotPasswordDialog = BaseMessageDialog.createDialog(ForgotPasswordDialog.class,
                        ForgotPasswordDialog.Listener.class, null, null, -1);
                Bundle forgotArguments = forgotPasswordDialog.getArguments();
                // The e-mail is passed only when the created dialog has an arguments bundle.
                if (forgotArguments != null) {
                    forgotArguments.putString("EMAIL", email);
                }
                BaseMessageDialog.show(forgotPasswordDialog, ForgotPasswordDialog.TAG, this, null);
                return;
            case R.id.provider_login_layout:
                EventStream.getInstance().sendSelectedLoginTypeEvent(EventStreamProperty.login_type_provider);
                AuthenticationActivity activity = (AuthenticationActivity) getActivity();
                AffiliateLoginFragment affiliateLoginFragment = new AffiliateLoginFragment();
                // Provider login replaces this screen with AffiliateLoginFragment through the
                // activity.
                activity.showFragment(affiliateLoginFragment, false, false, null);
                return;
            case R.id.apple_login_layout:
                boolean hide = false;
                AnalyticsHelper.getInstance().sendLoginEvent();
                String previousUrl = AppleWebDialog.redirectUrl;
                Resources resources = AppUtils.getResourcesFor(this);
                final String clientId = resources.getString(R.string.apple_signin_client_id);

                // The redirect URL is written to AppleWebDialog's static redirectUrl in the same
                // step that tests it. An empty value opens no dialog and leaves progress hidden.
                if (!TextUtils.isEmpty(AppleWebDialog.redirectUrl =
                        resources.getString(R.string.apple_signin_redirect_url))) {
                    String responseType = "code%20id_token";
                    String responseMode = "fragment";
                    // A fresh random nonce is generated for each attempt.
                    String nonce = UUID.randomUUID().toString();

                    // Apple's authorization page, opened in a web dialog
                    String urlBuilder = "https://appleid.apple.com/auth/authorize" +
                            "?client_id=" +
                            clientId +
                            "&redirect_uri=" +
                            AppleWebDialog.redirectUrl +
                            "&response_type=" +
                            responseType +
                            "&response_mode=" +
                            responseMode +
                            "&nonce=" +
                            nonce;

                    AppleWebDialog appleWebDialog = BaseMessageDialog.createDialog(AppleWebDialog.class,
                            AppleWebDialog.AppleWebDialogListener.class, null, null, R.style.BASE_INFO_DIALOG);
                    Bundle appleArguments = appleWebDialog.getArguments();
                    if (appleArguments != null) {
                        appleArguments.putString("URL", urlBuilder);
                    }
                    // provideListener matches this dialog by type and returns appleSignInListener
                    // for it.
                    BaseMessageDialog.show(appleWebDialog, "APPLE_SIGN_IN_DIALOG", this, null);
                    hide = true;
                }

                if (hide) {
                    showProgress();
                }
                return;
            case R.id.google_login_layout:
                // Progress stays until onChanged reaches a state that hides it or the flow ends.
                showProgress();
                AnalyticsHelper.getInstance().sendLoginEvent();
                authManager.startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT, null, null, false);
                return;
        }
    }
}
