/*
 * Email step of account creation, which asks the server whether an email address is still free.
 * onCreate reads an optional offer from the arguments. onCreateView sets up the two continue
 * buttons and an optional ribbon from A/B test settings, and onViewCreated fills in the texts,
 * step counter and prefilled email and gets the view model. A continue tap validates the address
 * and starts a CHECK_EMAIL operation. onChanged routes the outcome: a free address is saved and
 * handed back to AuthenticationActivity, and a known address goes through navigateToCreateAccount
 * into the auth flow.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Subscription;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.lionsgate.norvefen.R;
import app.config.AppConfig;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.FirebaseABTest;
import facebook.FacebookAnalytics;
import app.update.AppPrefs;
import app.subscription.SubscriptionViewModel;
import app.tune.TuneEventHelper;
import user.OttStoreUserRequest;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.UiHelpers;

/**
 * Login/SignUp Screen
 *
 */
public class EmailEntryFragment extends CreateAccountBaseFragment implements Observer {

    /**
     * The "sign in here" error text. Tapping it takes the known-email path, and clearEmailError
     * hides it.
     */
    public TextView errorView;
    /**
     * Assigned only in onViewCreated. The continue listener and onChanged both dereference it, so
     * it must be set before any tap is handled.
     */
    public SubscriptionViewModel authManager;
    /**
     * Null when there are no arguments or no "offerComingFor" entry. When it is set, onViewCreated
     * switches the title to account creation and shows the offer's disclaimer.
     */
    public Subscription offer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        offer = arguments == null ? null: (Subscription) arguments.getParcelable("offerComingFor");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        errorView = v.findViewById(R.id.sign_in_here_error);
        errorView.setOnClickListener(signInHereClickListener);

        // The A/B flag picks which of the two continue buttons is visible. Both buttons get the
        // same listener and text further down, so either one works.
        if (FirebaseABTest.getInstance().shouldRepositionEmailScreenButton()) {
            continueButton.setVisibility(View.GONE);
            continueRepositionedButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
            continueRepositionedButton.setVisibility(View.GONE);
        }

        String ctaType = FirebaseABTest.getInstance().getEmailScreenCtaType();
        String ctaText = FirebaseABTest.getInstance().getEmailScreenRibbonText();
        // A ribbon is added only when both the type and the text are non-empty.
        if (!TextUtils.isEmpty(ctaType) && !TextUtils.isEmpty(ctaText)) {
            LinearLayout ll = v.findViewById(R.id.email_cta_container);
            TextView ribbon = null;
            Boolean isLeft = false;
            // The type string chooses the layout and the side. "_left" types are inserted before
            // the existing content, "_right" types are appended after it, and an unknown type
            // falls back to the border layout on the right.
            switch (ctaType) {
                case "white_circle_right":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_circle_button, ll, false);
                    break;
                case "white_circle_left":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_circle_button, ll, false);
                    isLeft = true;
                    break;
                case "white_border_left":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_border_button, ll, false);
                    isLeft = true;
                    break;
                case "white_border_right":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_border_button, ll, false);
                    break;
                case "white_ribbon_left":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_ribbon_button, ll, false);
                    // Both ribbon types share one layout and differ only in the background
                    // drawable for their side.
                    ribbon.setBackgroundResource(R.drawable.rectangle_white_ribbon_left);
                    isLeft = true;
                    break;
                case "white_ribbon_right":
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_ribbon_button, ll, false);
                    ribbon.setBackgroundResource(R.drawable.rectangle_white_ribbon_right);
                    break;
                default:
                    ribbon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.email_screen_white_border_button, ll, false);
                    break;
            }

            // The text goes through Html.fromHtml, so the configured ribbon text may carry simple
            // markup.
            ribbon.setText(Html.fromHtml(ctaText));
            // Inflating with ll as the parent but without attaching gives the ribbon
            // LinearLayout.LayoutParams, which is what makes this cast hold.
            LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) ribbon.getLayoutParams();
            // A left ribbon comes first and is spaced from what follows by an end margin. A right
            // ribbon comes last and is spaced from what precedes it by a start margin.
            if (isLeft) {
                layoutParam.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.email_screen_ribbon_side_margin));
            } else {
                layoutParam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.email_screen_ribbon_side_margin));
            }
            ribbon.setLayoutParams(layoutParam);
            if (isLeft) {
                ll.addView(ribbon, 0);
            } else {
                ll.addView(ribbon);
            }
        }
        continueButton.setOnClickListener(continueClickListener);
        continueRepositionedButton.setOnClickListener(continueClickListener);
        hideCreateAccountEmail();

        // Button label priority: the A/B CTA text (rendered as HTML) comes first, then the
        // config's text, and otherwise the layout's own label stays.
        String titleText = FirebaseABTest.getInstance().getEmailScreenCtaText();
        if (!TextUtils.isEmpty(titleText)) {
            continueButton.setText(Html.fromHtml(titleText));
            continueRepositionedButton.setText(Html.fromHtml(titleText));
        } else if (!TextUtils.isEmpty(AppConfig.getInstance().getAnaText())) {
            continueButton.setText(AppConfig.getInstance().getAnaText());
            continueRepositionedButton.setText(AppConfig.getInstance().getAnaText());
        }

        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return v;
    }

    /**
     * Sends the exit event on every call. super.isEligible is called for its side effects only,
     * its result is discarded, and this always returns true.
     */
    @Override
    public boolean isEligible() {
        FirebaseTracker.getInstance().sendEmailScreenExitEvent();
        super.isEligible();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Analytics: Event Stream
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.enter_email_iap);
        // Both screen-view reports are sent again on every resume, not just the first time the
        // screen appears.
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.enter_email_iap, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        if (emailLayout != null) {
            emailLayout.setVisibility(View.GONE);
            if (emailError != null) emailError.setVisibility(View.GONE);
        }
        if (termsLayout != null) {
            termsLayout.setVisibility(View.GONE);
        }

        // Description priority: the offer's disclaimer when an offer is set, then the app-name
        // text, and otherwise the description is hidden. An offer without a disclaimer also hides
        // it.
        if (offer != null)
        {
            screenTitle.setText(R.string.create_your_account);
            if (signUpDescription != null)
                signUpDescription.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(offer.disclaimer)) {
                signUpDescription.setText(offer.disclaimer);
            } else {
                hideSignUpDescription();
            }
        }
        else if (!TextUtils.isEmpty(AppConfig.getInstance().getAppNameText(getContext()))) {
                signUpDescription.setText(AppConfig.getInstance().getAppNameText(getContext()));
                if (signUpDescription != null)
                    signUpDescription.setVisibility(View.VISIBLE);
        } else {
            hideSignUpDescription();
        }

        // The field is prefilled only when a non-empty email comes back, so an empty value leaves
        // the field untouched.
        String prefillEmail = AbTestManager.getPrefilledEmail(getActivity());
        if (!TextUtils.isEmpty(prefillEmail)) {
            setEmail(prefillEmail);
        }

        boolean appDebug = AppUtils.isDebug;

        // Step counter: the total starts at 1 with the purchase selector shown (0 without it) plus
        // 3. The simplified variant lowers the step by one and then hides the text. With the
        // selector and not simplified, the text is "1 of 4". Simplified without the selector, it
        // is "0 of 2", though invisible.
        int flowStep = 0;
        int flowTotal = UiHelpers.shouldShowPurchaseSelector(getActivity()) ? 1 : 0;
        String stepText = FirebaseABTest.getInstance().getEmailScreenTopText();
        // A non-empty A/B top text replaces the step counter entirely.
        if (!TextUtils.isEmpty(stepText)) {
            this.stepText.setText(Html.fromHtml(stepText));
        } else {
            if (FirebaseABTest.getInstance().shouldShowEmailScreenSimplified())
                flowStep--;
            flowTotal += 3;
            setStepNumberText(flowStep + 1, flowTotal + flowStep, this.stepText);
            if (FirebaseABTest.getInstance().shouldShowEmailScreenSimplified()) {
                if (this.stepText != null)
                    this.stepText.setVisibility(View.INVISIBLE);
            }
        }

        // The fragment is passed as both arguments, and the check's results arrive in onChanged.
        // If an operation is still pending when the view is built, the progress indicator is shown
        // again.
        authManager = SubscriptionViewModel.obtain(this, this);
        if (authManager.hasPendingWork())
            this.showProgress();
    }

    @Override
    public String getDefaultTitle() {
        String phone = AppConfig.getInstance().getContactPhone();
        return phone == null ? getString(R.string.start_free_trial) : phone;
    }

    public static final int DEFAULT_INDEX = 0;

    /**
     * Shared by both continue buttons.
     */
    public View.OnClickListener continueClickListener = new View.OnClickListener() {//Check E-mail

        @Override
        public void onClick(View v) {
            final String email = getEmail();
            // The address is lowercased before it is matched. An empty or non-matching address
            // reports a failure event and shows an inline error without contacting the server.
            if (!TextUtils.isEmpty(email) && (AuthFlowLauncher.VALIDATION_PATTERN.matcher(email.toLowerCase()).matches())) {
                // Repeated taps are ignored while a request is still pending.
                if (authManager.hasPendingWork()) {
                    return;
                }
                showProgress();

                // The whole view stays disabled until onChanged receives the idle state and
                // re-enables it.
                AppUtils.setEnabledRecursive(getView(), false);
                // Only the email and the newsletter opt-in are sent. The other fields of the
                // CHECK_EMAIL request are null.
                authManager.startOperation(SubscriptionViewModel.Operation.CHECK_EMAIL, null, new OttStoreUserRequest.OttStoreUserParams(OttStoreUserRequest.OttStoreUserAction.CheckEmail, email, null, null, null, null, null, AppPrefs.isNewsletterOptedIn(getActivity())), false);
            } else {
                //Analytics: Event Stream
                BaseEventStream.getInstance().sendEnteredAccountEmailEvent(false, EventStreamProperty.status_failure);
                setEmailError(getString(R.string.please_use_a_valid_email_address));
            }
        }
    };

    @Override
    public void onChanged(final Object stateObj) {
        // States are compared by identity against the instances held on the live data that owns
        // them.
        SubscriptionViewModel.AuthState authState = (SubscriptionViewModel.AuthState) stateObj;
        final SubscriptionViewModel.AuthStateLiveData liveData = authState.owner;
        liveData.logTransition(screenName, "onSubscriptionState");

        // A free address means a new subscriber. The email is stored under the same key
        // PasswordEntryFragment writes, and the flow then moves on through the activity.
        if (authState == liveData.checkEmailAvailable) {
            AnalyticsHelper.getInstance().sendEnteredEmailEvent("unknown email", "new subscriber flow");

            // save for future entry
            final String email = getEmail();
            FragmentActivity activity = getActivity();
            // commit() writes synchronously, so the value is stored before the activity is told to
            // move on.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("com.alroto.androidtv.flow.c.purchase.create.verified.email", email)
                    .commit();
            ((AuthenticationActivity) getActivity()).handleFlowResult(false, this, false);
        } else if (authState == liveData.checkEmailUnavailable) {
            // A taken address leads into the same path as tapping the sign-in link.
            AnalyticsHelper.getInstance().sendEnteredEmailEvent("known email", "winback flow");

            navigateToCreateAccount();
        } else if (authState == liveData.fieldError) {
            // Field errors are looked up by field name in the network error. Each one is shown
            // only when it is non-empty.
            String emailError = SubscriptionViewModel.getErrorParam(liveData.getVolleyError(), "EmailAddress");
            String passwordError = SubscriptionViewModel.getErrorParam(liveData.getVolleyError(), "Password");
            if (!TextUtils.isEmpty(emailError)) {
                setEmailError(emailError);
            }
            if (!TextUtils.isEmpty(passwordError)) {
                setPasswordError(passwordError);
            }
        } else if (authState == liveData.errorState) {//if something wrong with E-mail
            // Any other failure puts the live data's resolved message into the email error.
            setEmailError(liveData.getErrorMessage(getResources()));
        } else if (authState == liveData.idle) {
            // Idle is the point where the progress indicator hides and the view disabled at the
            // tap is enabled again.
            hideProgress();
            AppUtils.setEnabledRecursive(getView(), true);
        }
        // Every state is acknowledged after handling, so a final outcome returns the machine to idle.
        liveData.resolveStep(this);
    }

    /**
     * Tapping the error text takes the same path as a known email.
     */
    public View.OnClickListener signInHereClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            navigateToCreateAccount();
        }
    };

    /**
     * Sends the "have account" analytics events to every tracker, then starts the auth flow with
     * link 2 and the typed email in the extras.
     */
    public final void navigateToCreateAccount() {
        //Analytics: Event Stream
        EventStream.getInstance().sendStartedLoginEvent(EventStreamProperty.login_cta_create_account_page.getTag());

        // analytics events
        FirebaseTracker.getInstance().sendStarzAppHaveStarzEvent();
        TuneEventHelper.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendHaveStarzEvent();
        AppsFlyerTracker.getInstance().sendAuthenticatedAddToCartEvent();
        FacebookAnalytics.getInstance().sendHaveStarzEvent();
        FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent();

        final FragmentActivity activity = getActivity();
        final String email = getEmail();
        // Bundle key under which the auth flow receives the typed email.
        final String emailExtra = "com.alroto.android.auth.Activity.EMail";
        final Bundle emailExtras = new Bundle();
        emailExtras.putString(emailExtra, email);
        // The third argument is true only when the host activity's intent carries the
        // registration-for-operation flag set to true. A missing intent or flag gives false.
        AuthFlowLauncher.startFlowWithLink(activity, 2, (activity instanceof Activity && activity.getIntent() != null && activity.getIntent().getBooleanExtra("com.alroto.android.auth.Activity.REGISTRATION.For.Operation", false)), false, null, emailExtras);
    }

    /**
     * Hides the sign-in link and clears the email error by passing an empty string.
     */
    @Override
    public void clearEmailError() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        setEmailError("");
    }
}
