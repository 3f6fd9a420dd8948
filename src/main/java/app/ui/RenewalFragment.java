/*
 * Runs one renew or purchase step inside an authentication flow. onCreate reads a numeric mode and
 * campaign data from the arguments. onCreateView builds either an offer screen with a renew button
 * or, for resolved modes 7 and 8, a notice with update, cancel or OK buttons. onViewCreated
 * attaches a SubscriptionViewModel and observes its state machine. Button clicks and state changes
 * start store operations, and onChanged routes each resulting state to a purchase, a selector or
 * error dialog, or the activity's handleFlowResult. Dialog dismissals come back through
 * provideListener, and stateHelper is flagged paused in onPause and resumed in onResume.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.reporting.Firebase;
import com.alroto.handheld.reporting.GoogleAnalytics;
import com.alroto.handheld.reporting.TuneReporting;
import com.alroto.handheld.util.FirebaseABTest;

import app.account.SignUpText;
import app.account.Subscription;
import app.analytics.AnalyticsHelper;
import app.analytics.PageGroup;
import app.analytics.ScreenId;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.SunsetPhase;
import app.config.UserCache;
import app.config2.DispatchingRunnable;
import app.dialog.BaseMessageDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.dialog2.PurchaseSelectorDialog;
import app.filterdrawer.AbTestManager;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.norvefen.catalog.StoreProvider;
import app.subscription.SubscriptionViewModel;
import app.tagmanager.BillingResult;
import app.tune.TuneEventHelper;
import app.update.AppPrefs;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;
import facebook.FacebookAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One object serves as the flow step, the observer of the view model's state, the click listener
 * for every button, the listener provider for its dialogs and the owner of its executor.
 */
public class RenewalFragment extends Fragment implements
        AuthenticationActivity.FlowStep,
        Observer,
        View.OnClickListener,
        BaseMessageDialog.ListenerProvider,
        EligibilityCheck,
        PausableExecutor.PausableExecutorOwner {
    public static final String TAG = RenewalFragment.class.getSimpleName();
    /**
     * Built with this fragment as owner and handed out by getExecutor.
     */
    public final PausableExecutor stateHelper = new PausableExecutor(this);
    /**
     * Assigned in onCreateView by casting the host activity. The dialog listeners, onChanged and
     * dismiss all call into it, so they rely on the view having been created first.
     */
    public AuthenticationActivity activity;
    /**
     * Raw mode from the arguments. Mode 5 is purchase mode, and mode 6 or a variant-B purchase
     * ends the flow on exit. It stays 0 when no arguments were supplied.
     */
    public int mode;
    /**
     * Campaign data from the arguments; onViewCreated also passes it to the view model as
     * offerLink.
     */
    public IntegrationActivity.CampaignData integration;
    /**
     * Set in onViewCreated, so click and state handlers see it only after the view exists.
     */
    public SubscriptionViewModel viewModel;
    public TextView heading;
    public TextView description;
    public TextView stepText;
    public Button updateButton;
    public Button renewButton;
    public ImageView backgroundImage;
    public View closeButton;
    public ViewGroup buttonGroup;
    /**
     * Returned by provideListener for any dialog that is not a DrawableDialog, which includes the
     * purchase selector shown by showPurchaseSelector.
     */
    public PurchaseSelectorDialog.PurchaseSelectorListener selectorListener = new PurchaseSelectorDialog.PurchaseSelectorListener() {
        @Override
        public void onDismissed(PurchaseSelectorDialog dialog) {
            PurchaseSelectorDialog psDialog = (PurchaseSelectorDialog) dialog;
            // Evaluated before branching because the non-retry branch passes its negation to
            // handleFlowResult.
            boolean shouldFinishOnExit = shouldFinishOnExit();
            // In modes 1 and 5, closing the selector does not end the flow. Instead a
            // DispatchingRunnable with code 3 is queued on the activity's executor.
            if (mode == 1 || mode == 5) {
                BaseStarzActivity baseActivity = activity;
                PausableExecutor executor = baseActivity.getExecutor();
                executor.dispatch(new DispatchingRunnable(baseActivity, 3), executor.owner, true, -1L);
            } else {
                activity.handleFlowResult(!shouldFinishOnExit, RenewalFragment.this, false);
            }
        }

        @Override
        public void onPurchaseSku(Subscription sku) {
            // Refreshes the step counter before the purchase starts, so the label matches the step
            // the user is on.
            updateStepText();
            // Purchase mode creates the account and buys in one operation, passing the AB test
            // group and newsletter opt-in. Other modes buy for the existing account.
            if (isPurchaseMode()) {
                viewModel.createAccountAndPurchase(sku, AbTestManager.getTestGroup(getActivity()), null, AppPrefs.isNewsletterOptedIn(getActivity()));
            } else {
                viewModel.purchase(sku);
            }
        }
    };
    /**
     * Returned by provideListener for DrawableDialog instances. Dismissing one ends the flow,
     * continuing it only when shouldFinishOnExit is false.
     */
    public DrawableDialog.DrawableDialogListener paymentListener = new DrawableDialog.DrawableDialogListener() {
        @Override
        public void onDismissed(DrawableDialog dialog) {
            activity.handleFlowResult(!shouldFinishOnExit(), RenewalFragment.this, false);
        }
    };

    /**
     * This method is for determining what modes of the flow we are entering via Renew.
     *
     * @return mode of this flow
     */
    public final int resolveMode() {
        // Modes 7, 8, 3 and 4 come back unchanged. Any other mode is replaced from the account:
        // legacy user gives 7, else premium gives 8, else 3. For example, mode 5 with a premium
        // account resolves to 8, so onCreateView shows the paused-subscription notice.
        int resolvedMode = mode;
        if (mode == 7 ||
                mode == 8 ||
                mode == 3 ||
                mode == 4) {
            return resolvedMode;
        } else {
            if (AuthManager.getInstance().isLegacyUser(true)) {
                resolvedMode = 7;
            } else if (AuthManager.getInstance().isPremium(true)) {
                resolvedMode = 8;
            } else {
                resolvedMode = 3;
            }
        }
        return resolvedMode;
    }

    /**
     * True for mode 6, or for mode 5 when the purchase flow is variant B. Callers either end the
     * flow outright or pass the negation to handleFlowResult.
     */
    public final boolean shouldFinishOnExit() {
        return (mode == 6) || ((isPurchaseMode()) && (UiHelpers.isPurchaseFlowVariantB(getContext())));
    }

    public final boolean isPurchaseMode() {
        return mode == 5;
    }

    /**
     * Because && binds tighter than ||, mode 4 or purchase mode returns true on its own. Mode 6
     * needs both a resolved SKU offer and shouldPromptCreate. For example, mode 6 with no SKU
     * resolved for the campaign returns false and the prompt is shown.
     */
    public final boolean shouldSkipPrompt() {
        Subscription skuOffer = SubscriptionViewModel.resolveSkuForPurchase(getActivity(), integration, mode);
        return (mode == 4 ||
                isPurchaseMode() || mode == 6 && skuOffer != null &&
                SubscriptionViewModel.shouldPromptCreate(getActivity(), integration));
    }

    public final void showErrorDialog(String title, String err) {
        // The panel listener is told onShown even when the fragment is no longer alive and no
        // dialog follows.
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }
        if (AppUtils.isFragmentAlive(this)) {
            // With no title, the dialog is headed Purchase in purchase mode and Renew otherwise.
            if (TextUtils.isEmpty(title)) {
                title = isPurchaseMode() ? getString(R.string.purchase) : getString(R.string.renew);
            }
            DrawableDialog.showError(title, err, this);
        }
    }

    public final void showGenericError() {
        showErrorDialog(null, getString(R.string.oops_something_went_wrong));
    }

    /**
     * Eligibility always answers true, after first ending this step through dismiss.
     */
    @Override
    public boolean isEligible() {
        dismiss();
        return true;
    }

    // Returns true when the purchase selector is shown, or already was
    public final boolean showPurchaseSelector(List<Subscription> productSkuList) {
        // An existing selector child counts as shown, so a second one is never stacked on top.
        PurchaseSelectorDialog pickerDialog = (PurchaseSelectorDialog) AppUtils.findChildFragmentMatching(this, PurchaseSelectorDialog.class, null, 0);
        if (pickerDialog != null) {
            return true;
        }
        UserCache.getInstance().accountDetails.get().getSubscription(false);
        int dialogFlags = 0;
        getActivity();
        // When the selector is not enabled for this SKU list, false is returned and
        // handleSubscriptionFlow continues with its own purchase path.
        if (UiHelpers.isPurchaseSelectorEnabled(productSkuList)) {
            pickerDialog = BaseMessageDialog.createDialog(PurchaseSelectorDialog.class,
                    PurchaseSelectorDialog.PurchaseSelectorListener.class, null, null, -1);
            // The SKUs are copied into an ArrayList because putParcelableArrayList needs one. With
            // no arguments bundle the dialog is shown without SKUs.
            Bundle config = pickerDialog.getArguments();
            if (config != null) {
                config.putParcelableArrayList("Skus", new ArrayList<Subscription>(productSkuList));
            }
            // Shown with this fragment as the listener provider, so its dismissal and SKU choice
            // reach selectorListener.
            BaseMessageDialog.show(pickerDialog, "PurchaseSelector", this, null);
            return true;
        }
        return false;
    }

    public final void handleSubscriptionFlow() {
        Subscription accountSku = viewModel.getCurrentAccountSku(true);
        Subscription skuOffer = SubscriptionViewModel.resolveSkuForPurchase(getActivity(), integration, mode);
        List<Subscription> productSkuList = viewModel.getProductSkus();
        // Because && short-circuits, the selector is tried only when the account has no SKU and
        // the campaign resolves none. A shown selector ends this method.
        if (accountSku == null && skuOffer == null && showPurchaseSelector(productSkuList)) {
            // the purchase selector takes over from here
            return;
        }
        // Looks for an upgrade only for a Google-billed account on a Google plan of 1 to 364 days
        // that appears in a list of more than one offer whose first entry is Google.
        Subscription currentSku = viewModel.getCurrentAccountSku(true);
        List<Subscription> offers = AppConfig.getInstance().ottProduct.getData();
        StoreProvider billingProvider = viewModel.getBillingProvider(false);
        Subscription upgrade = null;
        // a Google subscriber on a plan shorter than a year may be offered a longer Google plan
        if (currentSku != null && offers != null
                && billingProvider == StoreProvider.Google && currentSku.getProviderInfo() == StoreProvider.Google
                && offers.size() > 1 && offers.get(0).getProviderInfo() == StoreProvider.Google
                && currentSku.duration > 0 && currentSku.duration < 365
                && offers.contains(currentSku)) {
            // Takes the first offer in list order that is shown in settings and is longer than the
            // current plan. For example, a 30-day plan with offers of 30 and 365 days, the latter
            // shown in settings, picks the 365-day offer.
            for (Subscription offer : offers) {
                if (offer.showInSettings && offer.duration > currentSku.duration) {
                    upgrade = offer;
                    break;
                }
            }
        }
        updateStepText();
        // The upgrade is bought only when the partner attribute allowAnnualUpgradeInSettings is
        // true. A SKU resolved for the campaign overrides it.
        if (upgrade != null && AppConfig.getInstance().partnerProperties.get().getBooleanAttribute("allowAnnualUpgradeInSettings", "true", false) && skuOffer == null) {//skuOffer != null takes precedence
            viewModel.purchase(upgrade);
            return;
        }
        // The sorted list only decides which SKU is reported in the screen-view event below.
        List<Subscription> sortedSkus = viewModel.getProductSkus();
        Collections.sort(sortedSkus, Subscription.orderComparator);
        Subscription defaultSku = null;
        // Uses the first SKU flagged isDefault in sort order, otherwise the first sorted SKU. With
        // an empty list it stays null.
        for (Subscription sku : sortedSkus) {
            if (sku.isDefault) {
                defaultSku = sku;
                break;
            }
        }
        if (defaultSku == null && !sortedSkus.isEmpty()) {
            defaultSku = sortedSkus.get(0);
        }
        AnalyticsHelper.getInstance().sendScreenViewEvent(
                AuthManager.getInstance().isSpecialPlan() ? ScreenId.no_pay_modal : ScreenId.cancelled_lapsed_modal,
                false, null, Collections.singletonList(defaultSku));
        // Starts the purchase with a null SKU; defaultSku serves only the analytics event above.
        if (isPurchaseMode()) {
            viewModel.createAccountAndPurchase(null, AbTestManager.getTestGroup(getActivity()), null, AppPrefs.isNewsletterOptedIn(getActivity()));
        } else {
            viewModel.purchase(null);
        }
    }

    /**
     * Only purchase mode shows the counter; in other modes stepText is left as inflated.
     */
    public final void updateStepText() {
        if (isPurchaseMode()) {
            stepText.setVisibility(View.VISIBLE);
            // The selector adds one step, and a simplified or custom-texted email screen removes
            // one.
            int offset = UiHelpers.shouldShowPurchaseSelector(activity) ? 1 : 0;
            int fixOffset = 0;
            if (FirebaseABTest.getInstance().shouldShowEmailScreenSimplified() || !TextUtils.isEmpty(FirebaseABTest.getInstance().getEmailScreenTopText())) {
                fixOffset = -1;
            }
            int step = 2;
            int count = 3;
            if (UiHelpers.isPurchaseFlowVariantB(activity)) {
                count = 2;
            }
            // Base is step 2 of 3, or 2 of 2 in variant B. For example, with the selector on, a
            // simplified email screen and variant B, this shows 2+1-1=2 of 2+1-1=2.
            CreateAccountBaseFragment.setStepNumberText(step + offset + fixOffset, count + offset + fixOffset, stepText);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are forwarded to the view model's static handler after the framework
        // handles them.
        SubscriptionViewModel.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle config = this.getArguments();
        // Without arguments, mode stays 0 and integration null, and no mode check runs.
        if (config != null) {
            mode = AuthFlowLauncher.readMode(config);
            integration = AuthFlowLauncher.getCampaign(this.getArguments());
            // Only modes 3 to 8 are accepted. Any other mode throws at creation time, before a
            // view is built.
            switch (mode) {
                case 7:
                case 8:
                case 6:
                case 5:
                case 3:
                case 4:
                    break;
                default:
                    throw new RuntimeException("DEV ERROR - INVALID MODE - " + AuthFlowLauncher.toName(mode));
            }
        }
        AuthFlowLauncher.toName(mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first because dismiss and the later click handlers call into the activity.
        activity = (AuthenticationActivity) getActivity();
        // From sunset phase 2 on, the step is dismissed at once, though the view is still inflated
        // and returned.
        if (SunsetPhase.current() >= 2) {
            dismiss();
        }
        final View v = inflater.inflate(R.layout.renewal_fragment, container, false);
        renewButton = v.findViewById(R.id.renew);
        closeButton = v.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        buttonGroup = v.findViewById(R.id.button_group);
        heading = v.findViewById(R.id.heading);
        description = v.findViewById(R.id.desc);
        stepText = v.findViewById(R.id.step_text);
        backgroundImage = v.findViewById(R.id.renew_background_image);
        updateButton = v.findViewById(R.id.update);
        View cancelButton = v.findViewById(R.id.cancel_button);
        View okButton = v.findViewById(R.id.ok_button);
        String desc;
        // The layout is chosen by the resolved mode, so modes 5 and 6 can end up on the paused or
        // expired notice.
        final int resolvedMode = resolveMode();
        if (resolvedMode != 7 && resolvedMode != 8) {
            boolean isTablet = AppUtils.isTabletDevice(getContext());
            // Starts empty. The special-plan path may replace it with null when no offer text is
            // configured, and the other path keeps it empty unless renew body text exists.
            desc = "";
            String backgroundUrl;
            // Tablet landscape uses the landscape renew image, and everything else uses the
            // portrait one. An empty URL leaves the background image untouched.
            if (isTablet && AppUtils.isActivityLandscape(getActivity())) {
                AppConfig appConfig = AppConfig.getInstance();
                SignUpText config = appConfig.configuration.get().getFirstOffer(
                        appConfig.getLocale());
                if (config != null && !TextUtils.isEmpty(config.signUpUrlRenew)) {
                    backgroundUrl = config.signUpUrlRenew;
                } else {
                    backgroundUrl = "";
                }
            } else {
                AppConfig appConfig = AppConfig.getInstance();
                SignUpText config = appConfig.configuration.get().getFirstOffer(
                        appConfig.getLocale());
                if (config != null && !TextUtils.isEmpty(config.signUpPortraitUrlRenew)) {
                    backgroundUrl = config.signUpPortraitUrlRenew;
                } else {
                    backgroundUrl = "";
                }
            }
            if (!TextUtils.isEmpty(backgroundUrl) && backgroundImage != null) {
                ImageHelper.loadImage(com.bumptech.glide.Glide.with(this), backgroundUrl).into(backgroundImage);
                backgroundImage.setVisibility(View.VISIBLE);
            }

            // Special-plan accounts see the contact phone on the renew button and the support
            // phone as the heading, and the view is logged as the no-pay modal.
            if (AuthManager.getInstance().isSpecialPlan()) {
                AppConfig appConfig = AppConfig.getInstance();
                SignUpText config = appConfig.configuration.get().getFirstOffer(
                        appConfig.getLocale());
                desc = config == null ? null : config.unescapeNewlines(config.neverHadSubscription);
                if (!TextUtils.isEmpty(AppConfig.getInstance().getContactPhone())) {
                    renewButton.setText(AppConfig.getInstance().getContactPhone());
                }
                renewButton.setOnClickListener(this);

                if (!TextUtils.isEmpty(AppConfig.getInstance().getSupportPhone())) {
                    heading.setVisibility(View.VISIBLE);
                    heading.setText(AppConfig.getInstance().getSupportPhone());
                }
                GoogleAnalytics.getInstance().sendModalViewEvent(PageGroup.no_pay_modal);
            } else {
                // The renew add-to-cart event is sent only for authenticated users.
                if (AuthManager.getInstance().isAuthenticated()) {
                    AppsFlyerReporting.getInstance().sendRenewAddToCartEvent();
                }
                AppConfig appConfig = AppConfig.getInstance();
                SignUpText config = appConfig.configuration.get().getFirstOffer(
                        appConfig.getLocale());
                if (config != null && !TextUtils.isEmpty(config.unescapeNewlines(config.signUpBodyRenew))) {
                    desc = config.unescapeNewlines(config.signUpBodyRenew);
                }
                if (!TextUtils.isEmpty(AppConfig.getInstance().getTitleText())) {
                    renewButton.setText(AppConfig.getInstance().getTitleText());
                }
                renewButton.setOnClickListener(this);

                if (!TextUtils.isEmpty(AppConfig.getInstance().getNoticeText())) {
                    heading.setText(AppConfig.getInstance().getNoticeText());
                    heading.setVisibility(View.VISIBLE);
                }

                GoogleAnalytics.getInstance().sendModalViewEvent(PageGroup.cancelled_lapsed_modal);
            }
        } else {
            // Modes 7 and 8 are notices, so the renew button is hidden and the heading shown.
            renewButton.setVisibility(View.GONE);
            heading.setVisibility(View.VISIBLE);
            // On Amazon devices only an OK button is offered, with a message picked by resolved
            // mode.
            if (AppUtils.isAmazonDevice()) {
                desc = getString(resolvedMode == 7 ? R.string.your_payment_method_has_expired : R.string.your_subscription_is_paused);
                okButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(this);
            } else {
                // The resume date is formatted with the pattern MMM. dd yyyy in the default
                // locale.
                String expireDate = UserCache.getInstance().accountDetails.get().getResumeDateText(new SimpleDateFormat("MMM. dd yyyy"));
                if (!TextUtils.isEmpty(expireDate)) {
                    // Note the reversed test: mode 8 gets the paused description and mode 7 the
                    // expired-payment text, each filled with the date.
                    desc = getString(resolvedMode != 7 ? R.string.your_subscription_paused_description : R.string.your_payment_information_in_google_play_has_expired, expireDate);
                } else {
                    // Without a date, the app name fills the format argument instead.
                    desc = getString(resolvedMode != 7 ? R.string.your_subscription_in_google_play_is_paused : R.string.your_payment_information_in_google_play_has_expired,
                            getString(com.leanplum.fcm.R.string.app_name));
                }
                updateButton.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(this);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(this);
                // For a paused subscription the update button becomes Resume and the heading says
                // the subscription is paused.
                if (resolvedMode == 8) {
                    updateButton.setText(getString(R.string.resume_subscription));
                    heading.setText(R.string.your_subscription_paused);
                }
            }
        }
        description.setText(desc);
        return v;
    }

    @Override
    public void onPause() {
        // The executor from getExecutor is paused here and resumed in onResume.
        stateHelper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume also re-sends the screen-view event, picking the no-pay screen for special
        // plans.
        stateHelper.resume();

        EventStream.getInstance().sendViewedScreenEvent(
                AuthManager.getInstance().isSpecialPlan() ? EventStreamScreen.no_pay_modal : EventStreamScreen.cancelled_lapsed_modal);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        IntegrationActivity.CampaignData integration = this.integration;
        int mode = this.mode;
        // The view model is scoped to this fragment, and its state machine is observed with this
        // fragment as lifecycle owner and observer. It also receives the campaign and the mode as
        // request code.
        SubscriptionViewModel subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        subscriptionViewModel.stateMachine.observe(this, this);
        subscriptionViewModel.offerLink = integration;
        subscriptionViewModel.offerRequestCode = mode;
        viewModel = subscriptionViewModel;
        shouldSkipPrompt();
        viewModel.stateMachine.describe("onViewCreated");

        // With an offer link or a skipped prompt, content is hidden while the SKU list loads. The
        // fetch starts only on first creation, so recreation does not repeat it.
        if (SubscriptionViewModel.hasOfferLink(getActivity(), this.integration) || shouldSkipPrompt()) {
            setContentVisible(false);
            if (savedInstanceState == null) {
                AppsFlyerReporting.getInstance().sendInitiatedCheckoutEvent(!AuthManager.getInstance().isSpecialPlan(),
                        false);
                activity.onHidden();
                viewModel.startOperation(
                        SubscriptionViewModel.Operation.GET_SKU_LIST_STORE,
                        null
                        , null
                        , false
                );
            }
        }
    }

    @Override
    public void onChanged(Object state) {
        final SubscriptionViewModel.AuthState newState = (SubscriptionViewModel.AuthState) state;
        SubscriptionViewModel.AuthStateLiveData liveData = newState.owner;
        liveData.logTransition(TAG, "onSubscriptionState hasOfferLink?" + SubscriptionViewModel.hasOfferLink(getActivity(), integration) + " , isNoPrompt?" + shouldSkipPrompt());
        // Idle after a successful SKU fetch shows the content when a prompt is needed for an offer
        // link, and otherwise goes straight to handleSubscriptionFlow. For example, mode 3 with an
        // offer link shows the screen and waits for the renew click.
        if (newState == liveData.idle && liveData.getIdleState() == liveData.successSkuListRetrieval) {
            if (!shouldSkipPrompt() && SubscriptionViewModel.hasOfferLink(getActivity(), integration)) {
                setContentVisible(true);
            } else {
                handleSubscriptionFlow();
            }
        } else if (newState == liveData.successRenew || newState == liveData.successUpdatePaymentMethod) {
            activity.handleFlowResult(false, RenewalFragment.this, false);
        } else if (newState == liveData.successCreate) {
            activity.handleFlowResult(false, this, true);
        } else if (newState == liveData.successPurchase) {
            // When more steps are queued, the flow is not ended here.
            if (liveData.hasQueuedSteps) {
                UiHelpers.isPurchaseFlowVariantB(getActivity());
                AuthFlowLauncher.toName(mode);
            } else {
                activity.handleFlowResult(false, RenewalFragment.this, true);
            }
        } else if (newState == liveData.failedAccountCreate &&
                liveData.getActiveOperation() == SubscriptionViewModel.Operation.PURCHASE_CREATE_ACCOUNT) {
            if (liveData.hasQueuedSteps) {
                UiHelpers.isPurchaseFlowVariantB(getActivity());
            } else {
                activity.handleFlowResult(false, RenewalFragment.this, true);
            }
        } else if (newState == liveData.receiptExpiredForLink) {
            if (shouldFinishOnExit()) {
                activity.handleFlowResult(false, RenewalFragment.this, false);
            } else {
                showGenericError();
            }
        } else if (newState == liveData.receiptSuspendedForLink) {
            if (shouldFinishOnExit()) {
                activity.handleFlowResult(false, RenewalFragment.this, false);
            } else {
                showGenericError();
            }
        } else if (newState == liveData.receiptNotAvailableForLink) {
            if (shouldFinishOnExit()) {
                activity.handleFlowResult(false, RenewalFragment.this, false);
            } else {
                showGenericError();
            }
        } else if (newState == liveData.errorState) {
            // Error code 3 with a network error shows the receipt-sync message. With Google
            // billing and a store account that is not signed in, it asks the user to sign in.
            int finishCount = liveData.getErrorCode();
            if (finishCount == 3 && liveData.error instanceof VolleyError) {
                showErrorDialog(getString(R.string.out_of_sync),
                        getString(R.string.known_google_receipt_sync_problem));
            } else {
                if (finishCount == 3 && viewModel.getBillingProvider(false) == StoreProvider.Google) {
                    BillingResult result = liveData.billingResult;
                    boolean isNotLinked = result != null && !result.isSignedIn();
                    if (isNotLinked) {
                        showErrorDialog(getString(R.string.almost_there_exclamation_point),
                                getString(R.string.please_sign_in_to_your_google_app_store_account));
                        // This branch returns early, so it resolves the state itself. The resolveStep
                        // at the end of onChanged is never reached from here.
                        liveData.resolveStep(this);
                        return;
                    }
                }
                // When finishing on exit, the flow ends with no dialog and no failure analytics.
                if (shouldFinishOnExit()) {
                    activity.handleFlowResult(false, RenewalFragment.this, false);
                } else {
                    TuneReporting.getInstance().sendSubscriptionPurchaseFailedEvent();
                    AppsFlyerTracker.getInstance().sendSubscriptionPurchaseFailedEvent();
                    Firebase.getInstance().sendStarzAppSubAcctFailEvent();
                    EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.subscription_incomplete_message);
                    GoogleAnalytics.getInstance().sendScreenViewEvent(
                            ScreenId.subscription_incomplete_message, false);
                    // Code 1 is treated as a user cancellation. In modes 1 and 5 the selector is
                    // offered again, and the DispatchingRunnable is queued when the selector is
                    // not shown.
                    if (finishCount == 1) {
                        if (viewModel == null) {
                            showErrorDialog(getString(R.string.purchase_incomplete), getString(R.string.user_cancelled));
                        } else if (mode == 1 || mode == 5) {
                            Subscription accountSku = viewModel.getCurrentAccountSku(true);
                            Subscription skuOffer = SubscriptionViewModel.resolveSkuForPurchase(getActivity(), integration, mode);
                            if (accountSku != null || skuOffer != null || !showPurchaseSelector(viewModel.getProductSkus())) {
                                BaseStarzActivity baseActivity = activity;
                                PausableExecutor executor = baseActivity.getExecutor();
                                executor.dispatch(new DispatchingRunnable(baseActivity, 3), executor.owner, true, -1L);
                            }
                        } else {
                            showErrorDialog(getString(R.string.purchase_incomplete), getString(R.string.user_cancelled));
                        }
                    } else {
                        // Other codes show the view model's message, with the code appended in
                        // debug builds, such as [2].
                        showErrorDialog(getString(R.string.purchase_incomplete),
                                liveData.getErrorMessage(getResources()) + (AppUtils.isDebug ? "[" + finishCount + "]" : ""));
                    }
                }
            }
        }
        // Every handled or unhandled state is resolved here, so the same state is not processed
        // again.
        liveData.resolveStep(this);
    }

    @Override
    public int getFlowStep() {
        // Reports the raw mode, not the one from resolveMode.
        return mode;
    }

    @Override
    public void onClick(final View v) {
        // Cancel, close and OK all end the step through dismiss.
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.close_btn:
            case R.id.ok_button:
                dismiss();
                break;
            case R.id.renew:
            case R.id.next:
                // Renew and next both hide the panel first. Next sends free-trial events, while
                // renew sends checkout events plus a modal click in mode 3.
                if (getActivity() instanceof PanelVisibilityListener) {
                    ((PanelVisibilityListener) getActivity()).onHidden();
                }
                if (v.getId() == R.id.next) {
                    EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.trial_cta_settings.getTag());
                    FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
                    TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
                    AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                    FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
                    FacebookAnalytics.getInstance().sendAddedToCartEvent();
                    AppsFlyerReporting.getInstance().sendAddToCartEvent();
                } else {
                    if (mode == 3) {
                        GoogleAnalytics.getInstance().sendModalClickEvent(PageGroup.cancelled_lapsed_modal, renewButton.getText().toString());
                    }
                    TuneReporting.getInstance().sendRenewButtonEvent();
                    AppsFlyerReporting.getInstance().sendRenewButtonEvent();
                    AppsFlyerReporting.getInstance().sendInitiatedCheckoutEvent(!AuthManager.getInstance().isSpecialPlan(),
                            false);
                    AppsFlyerReporting.getInstance().sendRenewInitiatedCheckoutEvent();
                }
                // With an offer link the subscription flow runs now. Otherwise the SKU list is
                // fetched and onChanged continues once it reaches idle.
                if (SubscriptionViewModel.hasOfferLink(getActivity(), integration)) {
                    handleSubscriptionFlow();
                } else {
                    viewModel.startOperation(
                            SubscriptionViewModel.Operation.GET_SKU_LIST_STORE,
                            null
                            , null
                            , false
                    );
                }
                break;
            case R.id.update:
                // A resolved mode of 8 opens the platform subscriptions page. Any other mode opens
                // the platform vendor, with a modal click event logged in raw mode 7.
                if (resolveMode() == 8) {
                    viewModel.startOperation(
                            SubscriptionViewModel.Operation.OPEN_PLATFORM_SUBSCRIPTIONS,
                            null
                            , null
                            , false
                    );
                } else {
                    if (mode == 7) {
                        GoogleAnalytics.getInstance().sendModalClickEvent(PageGroup.cancelled_lapsed_modal, updateButton.getText().toString());
                    }
                    viewModel.startOperation(
                            SubscriptionViewModel.Operation.OPEN_PLATFORM_VENDOR,
                            null
                            , null
                            , false
                    );
                }
                break;
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return stateHelper;
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        // DrawableDialog dismissals go to paymentListener; every other dialog gets
        // selectorListener.
        if (dialog instanceof DrawableDialog) {
            return paymentListener;
        } else {
            return selectorListener;
        }
    }

    public final void setContentVisible(boolean visible) {
        // Does nothing before the view exists or after it is destroyed.
        if (getView() == null) {
            return;
        }
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        buttonGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        description.setVisibility(visible ? View.VISIBLE : View.GONE);
        heading.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Visible content gets the main background, and hidden content leaves a transparent view
        // so only the pending work shows.
        if (visible) {
            getView().setBackground(getResources().getDrawable(R.drawable.main_back));
        } else {
            getView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // onShown is sent whether content was shown or hidden.
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }
    }

    public final void dismiss() {
        // The dismiss click is logged only for raw modes 7 and 3, then the flow ends.
        if ((mode == 7) || (mode == 3)) {
            GoogleAnalytics.getInstance().sendModalClickEvent(PageGroup.cancelled_lapsed_modal, "DISMISS");
        }
        activity.handleFlowResult(!shouldFinishOnExit(), RenewalFragment.this, false);
    }
}
