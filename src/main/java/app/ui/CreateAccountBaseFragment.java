/*
 * Shared base for the create-account step screens of the authentication flow. onCreate reads
 * receipt flags from the arguments. onCreateView builds the common layout: a title chosen from
 * several sources, terms and privacy links, a login prompt and a newsletter checkbox. A screen
 * view is reported on every resume. isEligible either asks for confirmation through an
 * AlertDialogFragment, whose buttons reach exitListener via provideListener, or passes the result
 * straight to AuthenticationActivity.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.util.FirebaseABTest;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog2.AlertDialogFragment;
import app.filterdrawer.TextAppearance;
import app.filterdrawer.UiHelpers;
import app.login.CloseClick;
import app.update.AppPrefs;
import app.update.EligibilityCheck;

/**
 * Must be hosted by AuthenticationActivity, because isEligible and onCreateView cast the activity
 * to it.
 */
public abstract class CreateAccountBaseFragment extends AuthFormFragment implements EligibilityCheck, View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    public final String screenName;

    /**
     * getClass() returns the runtime class, so each subclass gets its own simple name rather than
     * this base class's.
     */
    public CreateAccountBaseFragment() {
        screenName = this.getClass().getSimpleName();
    }

    /**
     * Formats the step label in upper case and styles it in two parts: the text up to the second
     * space gets h4_a and the rest gets h4_b. For text like "STEP 1 OF 3" the spaces are at 4 and
     * 6, so "STEP 1" gets style A and " OF 3" gets style B. With fewer than two spaces indexOf
     * yields -1, which fails the check, and the whole text gets style A.
     */
    public static void setStepNumberText(int currentStep, int totalSteps, TextView stepText) {
        String fullText = stepText.getResources().getString(R.string.free_trial_step_num, currentStep, totalSteps).toUpperCase();
        SpannableStringBuilder spannableStepText = new SpannableStringBuilder(fullText);
        TextAppearance.Appearance headerA = TextAppearance.loadAppearance(stepText.getContext(), R.style.h4_a_center);
        TextAppearance.Appearance headerB = TextAppearance.loadAppearance(stepText.getContext(), R.style.h4_b_center);
        int aEndIndex = fullText.indexOf(" ", fullText.indexOf(" ") + 1);
        if (aEndIndex > 0) {
            headerA.applySpansToBuilder(spannableStepText, 0, aEndIndex);
            headerB.applySpansToBuilder(spannableStepText, aEndIndex, spannableStepText.length());
        } else {
            headerA.applySpansToBuilder(spannableStepText, 0, spannableStepText.length());
        }
        stepText.setText(spannableStepText);
    }

    /**
     * hasReceipt decides whether isEligible asks for confirmation. Both flags are set from the
     * fragment arguments in onCreate.
     */
    public boolean hasReceipt = false, hasReceiptBeforeStart = false;
    public TextView termsText, privacyText, termsDescription;
    public LinearLayout termsLayout;
    public LinearLayout loginLayout;
    public TextView screenTitle;
    public TextView createAccountEmailLabel;
    public TextView createAccountEmailText;
    public TextView signUpDescription;
    public AppCompatCheckBox marketingCheckBox;
    public Button continueButton;
    public Button continueRepositionedButton;
    public TextView stepText;

    @Override
    public boolean isEligible() {
        // Always returns true. With a receipt the user must answer the two-button dialog, which
        // provideListener routes to exitListener. Without one, the activity is told at once
        // through handleFlowResult.
        if (hasReceipt) {
            AlertDialogFragment.showTwoButtonDialog(getString(R.string.are_you_sure_you_want_to_leave_now),
                    getString(R.string.you_have_already_paid, getString(com.leanplum.fcm.R.string.app_name)),
                    getString(R.string.stay).toUpperCase(),
                    getString(R.string.leave).toUpperCase(),
                    this.getClass().getSimpleName(),
                    this,
                    false);
        } else {
            ((AuthenticationActivity) getActivity()).handleFlowResult(true, this, false);
        }

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when getArguments() is non-null. A missing flag reads as false.
        if (getArguments() != null) {
            hasReceipt = getArguments().getBoolean("hasReceipt");
            hasReceiptBeforeStart = getArguments().getBoolean("hasReceiptBeforeStart");

            if (hasReceiptBeforeStart) {
                // override hasReceipt if the flow gets started with a receipt
                hasReceipt = true;
            }
        }
    }

    /**
     * The null checks cover calls made before onCreateView has set the views, or when the layout
     * lacks them.
     */
    public void hideCreateAccountEmail() {
        if (createAccountEmailLabel != null) {
            createAccountEmailLabel.setVisibility(View.GONE);
        }

        if (createAccountEmailText != null) {
            createAccountEmailText.setVisibility(View.GONE);
        }
    }

    public void showCreateAccountEmail() {
        if (createAccountEmailLabel != null) {
            createAccountEmailLabel.setVisibility(View.VISIBLE);
        }

        if (createAccountEmailText != null) {
            createAccountEmailText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_authenticate_create_account, null);
        continueButton = (Button) rootView.findViewById(R.id.continue_button);
        continueRepositionedButton = (Button) rootView.findViewById(R.id.continue_button_repositioned);
        stepText = (TextView) rootView.findViewById(R.id.step_text);
        screenTitle = (TextView) rootView.findViewById(R.id.screen_title);
        createAccountEmailLabel = (TextView) rootView.findViewById(R.id.create_account_for_email);
        createAccountEmailText = (TextView) rootView.findViewById(R.id.create_account_for_email_email);
        signUpDescription = (TextView) rootView.findViewById(R.id.sign_up_description);
        termsText = rootView.findViewById(R.id.terms_text_tv);
        privacyText = rootView.findViewById(R.id.privacy_text_tv);
        termsLayout = rootView.findViewById(R.id.terms_text_ll);
        termsDescription = rootView.findViewById(R.id.terms_description_tv);
        termsText.setOnClickListener(this);
        privacyText.setOnClickListener(this);

        ((AuthenticationActivity) getActivity()).loadBackgroundArt(false);

        // Title order: a non-empty A/B header text wins, then the simplified email question if
        // that test is on, then the configured offer text. If the offer text is also empty, the
        // title keeps its text from the layout.
        String titleText = FirebaseABTest.getInstance().getEmailScreenHeaderText();
        if (!TextUtils.isEmpty(titleText)) {
            screenTitle.setText(titleText);
        } else {
            if (FirebaseABTest.getInstance().shouldShowEmailScreenSimplified()) {
                titleText = getString(R.string.what_is_your_email);
                screenTitle.setText(titleText);
            } else {
                titleText = AppConfig.getInstance().getOfferText();
                if (!TextUtils.isEmpty(titleText)) {
                    screenTitle.setText(titleText);
                }
            }
        }

        loginLayout = (LinearLayout) rootView.findViewById(R.id.login_ll);
        UiHelpers.setLoginPrompt(getContext(),
                (TextView) rootView.findViewById(R.id.login_link),
                new CloseClick(this, 4));

        marketingCheckBox = rootView.findViewById(R.id.marketing_checkbox);

        // without the checkbox, the newsletter opt-in is stored as accepted
        if (!AppConfig.getInstance().partnerProperties.getData().getBooleanAttribute("show_newsletter_checkbox", "true", false)) {
            Context context = getContext();
            AppPrefs.putBool(context, null, "com.alroto.mobile.is_send_newsletter_create_account", true);
        }

        // The checkbox may be missing from the layout, so it is set up only when found. Its
        // visibility follows the same partner attribute as the stored default above, and its
        // initial state comes from the stored opt-in.
        if (marketingCheckBox != null) {
            marketingCheckBox.setVisibility(AppConfig.getInstance().partnerProperties.getData().getBooleanAttribute("show_newsletter_checkbox", "true", false) ? View.VISIBLE : View.GONE);
            marketingCheckBox.setChecked(AppPrefs.isNewsletterOptedIn(getContext()));
            marketingCheckBox.setOnCheckedChangeListener(new FragmentToggleListener(this, 2));
        }
        return rootView;
    }

    public void hideSignUpDescription() {
        if (signUpDescription != null) {
            signUpDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.create_account);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.create_account, false);
    }

    /**
     * The terms and privacy links open URLs from the loaded configuration, and other clicks are
     * ignored here.
     */
    @Override
    public void onClick(View v) {
        if (v == termsText) {
            UiHelpers.openUrl(getContext(), AppConfig.getInstance().configuration.getData().termsUrl);
        } else if (v == privacyText) {
            UiHelpers.openUrl(getContext(), AppConfig.getInstance().configuration.getData().privacyUrl);
        }
    }

    /**
     * Gives the leave confirmation from isEligible to exitListener. Every other dialog gets the
     * inherited resultListener.
     */
    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        if (dialog instanceof AlertDialogFragment) {
            return exitListener;
        } else {
            return resultListener;
        }
    }

    public AlertDialogFragment.AlertCallback exitListener = new AlertDialogFragment.AlertCallback() {
        @Override
        public void onPositive(ConfirmDialog where) {
            // stay
        }

        // Leaving closes this activity and the ones below it in the same task through
        // finishAffinity, then reports the exit event.
        @Override
        public void onNegative(ConfirmDialog where) {
            // leave
            getActivity().finishAffinity();
            GoogleAnalytics.getInstance().sendExitWithoutAccountEvent();
        }

        @Override
        public void onDismissed(BaseMessageDialog dialog) {

        }
    };

    /**
     * This screen reports itself as step 1 of the flow.
     */
    @Override
    public int getFlowStep() {
        return 1;
    }
}
