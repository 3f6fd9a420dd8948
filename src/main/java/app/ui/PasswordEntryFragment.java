/*
 * Password step of the purchase flow, which either creates a new account or sets a password on the
 * account already signed in. onViewCreated creates the view model, observes its state machine, and
 * chooses between two layouts: an editable email with terms (purchase variant B, or a receipt
 * already present), or the saved email shown read-only. The continue tap validates both fields,
 * stores the email, disables the view and starts CREATE_ACCOUNT or CHANGE_PASSWORD. onChanged
 * turns the results into inline errors, dialogs, or a hand-off to AuthenticationActivity.
 */
package app.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProvider;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;

import app.account.UserAccount;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AuthManager;
import app.config.AppConfig;
import app.config.UserCache;
import app.dialog.InfoDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog2.SimpleDialog;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.UiHelpers;
import app.subscription.SubscriptionViewModel;
import app.update.AppPrefs;
import user.OttStoreUserRequest;

import java.util.Objects;

public class PasswordEntryFragment extends CreateAccountBaseFragment implements androidx.lifecycle.Observer {
    public static final int NO_REQUEST = 0;

    /**
     * Created in onViewCreated. The continue listener and onChanged depend on it being set.
     */
    public SubscriptionViewModel viewModel;

    public String savedEmail;

    @Override
    public boolean isEligible() {
        if (hasReceipt && AuthManager.getInstance().isAuthenticated()) {
            AppPrefs.setNewProfileWelcome(UserCache.getInstance().getAccountId(), false, getContext());
            ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
            return true;
        }
        super.isEligible();
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // This saved email prefills the field in onViewCreated and the read-only email text.
        savedEmail = AbTestManager.getSavedEmail(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View emailView = super.onCreateView(inflater, container, savedInstanceState);

        emailView.findViewById(R.id.terms_description_tv).setVisibility(View.GONE);
        emailView.findViewById(R.id.terms_text_ll).setVisibility(View.GONE);

        // The configured website text, uppercased, replaces the label when set. On the
        // editable-email path, onViewCreated runs later and may overwrite it with the legal text.
        if (!TextUtils.isEmpty(AppConfig.getInstance().getWebsiteText())) {
            continueButton.setText(AppConfig.getInstance().getWebsiteText().toUpperCase());
        }
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The non-short-circuit & runs both validators, so email and password errors can
                // appear together.
                if (validateEmail(false) & validatePassword(false)) {

                    AppUtils.hideKeyboard(getActivity());

                    //Save Email so we can display it in case of error and user retries
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("com.alroto.androidtv.flow.c.purchase.create.verified.email", getEmail()).commit();

                    ((PanelVisibilityListener) getActivity()).onHidden();
                    // The view stays disabled until the state machine reports idle in onChanged.
                    AppUtils.setEnabledRecursive(getView(), false);

                    // A signed-in user who already has a receipt gets a password change on the
                    // current account instead of a new account.
                    if (hasReceipt && AuthManager.getInstance().isAuthenticated()) {
                        String password = getPassword();
                        UserAccount user = UserCache.getInstance().accountDetails.getData();
                        // A null newsletter preference is sent as false.
                        Boolean newsletter = UserAccount.Preference.Newsletter.enabled;
                        // The cached account details are required here. If the user is not signed
                        // in or the details are missing, this throws with the cached value in the
                        // message.
                        if (!AuthManager.getInstance().isAuthenticated() || user == null) {
                            throw new RuntimeException("DEV ERROR " + UserCache.getInstance().accountDetails.getValue());
                        }
                        viewModel.startOperation(SubscriptionViewModel.Operation.CHANGE_PASSWORD, null,
                                new OttStoreUserRequest.OttStoreUserParams(OttStoreUserRequest.OttStoreUserAction.Change, user.getEmail(),
                                        user.getName(), password, null, null, null, newsletter != null && newsletter), false);
                    } else {
                        String email = getEmail();
                        String password = getPassword();
                        // Without a name field, the name sent is the email with its domain
                        // stripped by the view model.
                        String name = nameInput != null ? nameInput.getText().toString() : null;
                        Boolean newsletter = AppPrefs.isNewsletterOptedIn(getContext());
                        viewModel.startOperation(SubscriptionViewModel.Operation.CREATE_ACCOUNT, null,
                                OttStoreUserRequest.OttStoreUserParams.newCreateRequest(email, name == null ? viewModel.stripEmailDomain(email) : name,
                                        password, newsletter), false);
                    }
                }
            }
        });

        // ADJUST_PAN keeps the window size fixed and pans it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return emailView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_password_iap);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.enter_password_iap

                , false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hideSignUpDescription();

        // The address read in onCreate fills the email field. On the read-only path it is also
        // what gets displayed.
        setEmail(savedEmail);

        // 1 when the purchase selector step precedes this screen, else 0.
        int numberWithNoRequest = (UiHelpers.shouldShowPurchaseSelector(getActivity())) ? 1 : 0;
        // 0 only when the email screen was neither simplified nor given top text, otherwise -1.
        // This mirrors the step the email screen dropped from its own counter.
        int topTextOffset = !FirebaseABTest.getInstance().shouldShowEmailScreenSimplified()
                && TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText()) ? 0 : -1;

        UiHelpers.isPurchaseFlowVariantB(getActivity());

        // Title: the offer text under variant B, the promo text otherwise. If the chosen text is
        // empty, the title is hidden.
        if (UiHelpers.isPurchaseFlowVariantB(getActivity()) && !TextUtils.isEmpty(AppConfig.getInstance().getOfferText())) {
            screenTitle.setText(AppConfig.getInstance().getOfferText());
        } else if (!UiHelpers.isPurchaseFlowVariantB(getActivity()) && !TextUtils.isEmpty(AppConfig.getInstance().getPromoText())) {
            screenTitle.setText(AppConfig.getInstance().getPromoText());
        } else {
            screenTitle.setVisibility(View.GONE);
        }

        if (loginLayout != null) {
            loginLayout.setVisibility(UiHelpers.isPurchaseFlowVariantB(getActivity()) ? View.VISIBLE : View.GONE);
        }
        // True when no receipt was present before the flow started.
        boolean _isReturningUser = !hasReceiptBeforeStart;

        //( UI Changes and Set value for the Create account Flow)
        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        // Registers this fragment as owner and observer, so state changes arrive in onChanged.
        viewModel.stateMachine.observe(this, this);
        viewModel.isReturningUser = _isReturningUser;

        // Editable-email path, used under variant B or when a receipt existed before the start.
        if (UiHelpers.isPurchaseFlowVariantB(getActivity()) || hasReceiptBeforeStart) {

            if (hasReceiptBeforeStart) {
                // The dialog appears only on a fresh creation, not when the fragment is restored
                // from saved state. "hasReceipt" is its tag.
                if (savedInstanceState == null) {
                    InfoDialog.showInfoDialog(SimpleDialog.class, SimpleDialog.Listener.class, getString(R.string.almost_there), getString(R.string.it_looks_like_you_dont_have_a_brand_account_yet, getString(com.leanplum.fcm.R.string.app_name)), null, "hasReceipt", this);
                }

                if (termsLayout != null && termsDescription != null) {
                    termsDescription.setVisibility(View.VISIBLE);
                    termsLayout.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(AppConfig.getInstance().getDrmProvider())) {
                    screenTitle.setText(AppConfig.getInstance().getDrmProvider());
                }

                if (emailLayout != null) {
                    emailLayout.setVisibility(View.VISIBLE);
                    if (emailError != null) {
                        emailError.setVisibility(View.INVISIBLE);
                    }
                }
                if (stepText != null) {
                    stepText.setVisibility(View.INVISIBLE);
                }

                showCreateAccountEmail();
                // A receipt-holding user sees this as a single-step flow, and the counter itself
                // is already invisible.
                setStepNumberText(1, 1, stepText);
                if (!UiHelpers.isPurchaseFlowVariantB(getActivity()))
                    AnalyticsHelper.getInstance().setSni(true);
            } else {
                // Variant B shows step 1. Otherwise the step is selector + 1, and the total is
                // always selector + 2. With the selector outside variant B, this gives "2 of 3".
                setStepNumberText((UiHelpers.isPurchaseFlowVariantB(getActivity()) ? 0 : numberWithNoRequest) + 1, numberWithNoRequest + 2, stepText);
            }

            showCreateAccountEmail();
            if (emailLayout != null) {
                emailLayout.setVisibility(View.VISIBLE);
                if (emailError != null) {
                    emailError.setVisibility(View.INVISIBLE);
                }
            }

            if (termsLayout != null && termsDescription != null) {
                termsDescription.setVisibility(View.VISIBLE);
                termsLayout.setVisibility(View.VISIBLE);
            }

            // The legal text overrides the label set in onCreateView, because this runs later.
            if (!TextUtils.isEmpty(AppConfig.getInstance().getLegalText())) {
                continueButton.setText(AppConfig.getInstance().getLegalText().toUpperCase());
            }

            // If an operation is still pending when the view is rebuilt, the progress indicator is
            // shown again.
            if (viewModel.hasPendingWork()) {
                showProgress();
            }
            viewModel.hasPendingWork();

        } else {
            // Read-only path: the counter shows the last step as both step and total. With the
            // selector and no offset this is "4 of 4"; on the simplified screen it is "3 of 3".
            int step = numberWithNoRequest + 3 + topTextOffset;
            setStepNumberText(step, step, stepText);
            // The saved address is displayed as text while the editable email and terms sections
            // are hidden.
            if (createAccountEmailText != null) {
                createAccountEmailText.setText(savedEmail);
            }
            if (createAccountEmailLabel != null) {
                createAccountEmailLabel.setVisibility(View.VISIBLE);
            }
            if (createAccountEmailText != null) {
                createAccountEmailText.setVisibility(View.VISIBLE);
            }
            if (emailLayout != null) {
                emailLayout.setVisibility(View.GONE);
                if (emailError != null) {
                    emailError.setVisibility(View.GONE);
                }
            }
            if (termsLayout != null && termsDescription != null) {
                termsDescription.setVisibility(View.GONE);
                termsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onChanged(Object state) {
        SubscriptionViewModel.AuthState userAuthState = (SubscriptionViewModel.AuthState) state;
        SubscriptionViewModel.AuthStateLiveData data = userAuthState.owner;
        data.logTransition(screenName, "onSubscriptionState");

        // The error code is read once and used by every failure branch below.
        int errorCode = data.getErrorCode();

        // This check sits outside the if/else chain that follows. After a success the chain
        // matches nothing, and only resolveStep runs next.
        if (userAuthState == data.successCreate) {
            AppPrefs.setNewProfileWelcome(UserCache.getInstance().getAccountId(), false, getContext());
            ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
        }

        if (userAuthState == data.failedAccountCreate) {
            // The message is split at its first period. With a receipt, only the first sentence is
            // kept. Otherwise the text after the period becomes a ClickableLinkSpan. For example,
            // a period at index 20 keeps characters 0 to 20, or links 21 to the end. A message
            // without a period is shown whole.
            if (errorCode == 10011) {
                // "An account exists with that email address." - (10011)
                String _string = getString(R.string.an_account_already_exists_for_that_email_address);
                CharSequence s = _string;
                int seperateLink = _string.indexOf(".");
                if (seperateLink >= 0) {
                    if (hasReceipt) {
                        s = _string.substring(0, seperateLink + 1);
                    } else {
                        s = new SpannableString(s);
                        ((SpannableString) s).setSpan(new ClickableLinkSpan(this), seperateLink + 1, _string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    Objects.toString(s);
                }
                this.setPasswordError(s);

                AnalyticsHelper.getInstance().sendEnteredEmailEvent("known email", "winback flow");
            } else {
                // Every code other than 10011 ends in the generic error.
                if (errorCode == 1103 || errorCode == 1106) {
                    showGenericError();
                } else {
                    showGenericError();
                }
            }
        } else if (userAuthState == data.failedLogin) {
            // Only 1409 gets a specific message. Any other login failure code shows the generic
            // error.
            if (errorCode == 1409) {
                //The Email or Password is incorrect. (1409)
                showSubscriptionError(errorCode, getString(R.string.incorrect_email_or_password_please_try_again));
            } else {
                if (errorCode == 1103 || errorCode == 1106) {
                    showGenericError();
                } else {
                    showGenericError();
                }
            }
        } else if (userAuthState == data.fieldError) {
            // Field errors are looked up by field name in the network error, and each is shown
            // only when it is non-empty.
            String emailError = SubscriptionViewModel.getErrorParam(data.getVolleyError(), "EmailAddress");
            String passError = SubscriptionViewModel.getErrorParam(data.getVolleyError(), "Password");

            if (!TextUtils.isEmpty(emailError)) {
                setEmailError(emailError);
            }
            if (!TextUtils.isEmpty(passError)) {
                this.setPasswordError(passError);
            }
        } else if (userAuthState == data.errorState) {
            if (errorCode == 1103 || errorCode == 1106) {
                showGenericError();
            } else {
                showGenericError();
            }
        } else if (userAuthState == data.idle) {
            // Idle ends the request: the progress indicator hides, the activity is told the panel
            // is shown again, and the view disabled at the tap is re-enabled.
            hideProgress();
            ((PanelVisibilityListener) getActivity()).onShown();
            AppUtils.setEnabledRecursive(getView(), true);
        }

        // Acknowledges the state after handling, so a final outcome returns the machine to idle.
        data.resolveStep(this);
    }

    @Override
    public String getDefaultTitle() {
        String title = AppConfig.getInstance().getContactPhone();
        // The contact phone is used as the title when it is non-empty. Unlike EmailEntryFragment,
        // an empty string also falls back to the free-trial title here.
        return TextUtils.isEmpty(title) ? getString(R.string.start_free_trial) : title;
    }
}
