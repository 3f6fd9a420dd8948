/*
 * Screen that shows the user's current subscription and lets them switch plans or manage the
 * subscription. Loading is driven by a BillingFragment state machine whose states reach onChanged;
 * populateNeeded fills the plan name, access date, buttons and a SkuSelector of alternative plans.
 * subscriptionObserver reacts to billing states from SubscriptionViewModel, and manageObserver
 * handles a bridge-token refresh that opens a manage URL. onViewCreated must bind the billing
 * manager to the view model before starting it. onPause and onResume pause and resume the shared
 * executor, and every resume retries the load.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import app.account.BaseModel;
import app.account.BridgeToken;
import app.account.Subscription;
import app.account.UserAccount;
import app.account.UserSubscription;
import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.SunsetPhase;
import app.config.UserCache;
import app.detail.BillingFragment;
import app.dialog.BaseViewModel;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.dialog2.MenuActionListener;
import errors.ErrorDescriber;
import app.filterdrawer.UiHelpers;
import app.norvefen.catalog.StoreProvider;
import app.subscription.SubscriptionViewModel;
import app.update.LocaleManager;
import app.update.PausableExecutor;

/**
 * Acts as the click listener for both buttons, the SKU selector's listener and the observer of
 * load-state changes, so every UI event comes back through this one instance.
 */
public class SubscriptionDetailFragment extends Fragment implements View.OnClickListener, MiscActivity.FragmentIdProvider, PausableExecutor.PausableExecutorOwner, SkuSelector.SkuSelectorListener, Observer {

    /**
     * Tag passed to the state machines' logging calls.
     */
    public static final String TAG = SubscriptionDetailFragment.class.getSimpleName();

    public TextView              subscriptionText;
    public TextView              accessUntilText;
    public SkuSelector           skuSelector;
    public Button                continueButton;
    public Button                cancelButton;
    /**
     * The plan that Continue would purchase. It survives recreation under "SELECTED_SKU" and
     * defaults to the current plan when nothing was selected.
     */
    public Subscription          selectedPlan;
    public View                  detailsSection;
    public View                  subtitleView;
    public ViewGroup             pausedSection;
    public BillingFragment       viewModel;
    public SubscriptionViewModel billingManager;
    /**
     * Paused in onPause and resumed in onResume. It is handed out through getExecutor.
     */
    public final PausableExecutor loadingHelper = new PausableExecutor(this);

    public Observer<ContentState.Result>        manageObserver      = new Observer() {
        @Override
        public void onChanged(Object source) {
            ContentState.Result result = (ContentState.Result) source;
            // On failure the observer shows the error, detaches from the result's state so no
            // further emissions arrive, and notifies the host panel.
            if (result.isFailed()) {
                DrawableDialog.showError(ErrorDescriber.getTitle(result.error, SubscriptionDetailFragment.this.requireContext()),
                        ErrorDescriber.getMessage(result.error, SubscriptionDetailFragment.this.requireContext()), SubscriptionDetailFragment.this.getActivity());
                result.state.removeObserver(this);
                closeHostPanel();
            } else if (result.isSuccess() && result.state == AuthManager.getInstance().bridgeToken) {
                BridgeToken token = AuthManager.getInstance().bridgeToken.getData();
                AuthManager.getInstance().bridgeToken.getData().toString();
                // The URL opens only while the fragment is attached. For example, a settings URL
                // ending "/{language}/account" with language "es" and token T becomes
                // "/es/account?token=T".
                if (getContext() != null) {
                    UiHelpers.openUrl(getContext(), token.mobileUrlSettings.replace("{language}", token.preferredLanguage) + "?token=" + token.bridgeToken);
                }
            }
        }
    };
    /**
     * An emission counts as consumed during the SKU-list fetch, or when idle right after the
     * SKU list was retrieved. A consumed emission refreshes load state (idle case only) and is resolved.
     * Any other emission hides views for a renewed, expired or suspended outcome, retries the
     * load on idle, and is resolved for this fragment.
     */
    public Observer<SubscriptionViewModel.AuthState> subscriptionObserver = new Observer() {
        @Override
        public void onChanged(Object source) {
            SubscriptionViewModel.AuthState state = (SubscriptionViewModel.AuthState) source;
            SubscriptionViewModel.AuthStateLiveData activeOwner = state.owner;
            BaseViewModel loadViewModel = SubscriptionDetailFragment.this.viewModel;
            SubscriptionViewModel.AuthStateLiveData liveData = state.owner;
            SubscriptionViewModel.Operation operation = liveData.getActiveOperation();
            // An emission counts as consumed during the SKU-list fetch, or when idle with the
            // SKU-list success as the idle state.
            boolean consumed = operation == SubscriptionViewModel.Operation.GET_SKU_LIST_STORE || (state == liveData.idle && liveData.getIdleState() == liveData.successSkuListRetrieval);
            if (consumed) {
                if (state == liveData.idle && liveData.getIdleState() == liveData.successSkuListRetrieval) {
                    loadViewModel.refreshState(false);
                }
                liveData.logTransition(loadViewModel.tag, "onSubscriptionState");
                // A consumed emission is resolved with a null argument, while the other path
                // passes this fragment.
                liveData.resolveStep(null);
            }
            if (consumed) {
                activeOwner.logTransition(TAG, "onSubscriptionState-consumed");
            } else {
                activeOwner.logTransition(TAG, "onSubscriptionState");
                if (state == activeOwner.successRenew) {
                    hideSubscriptionViews();
                } else if (state == activeOwner.receiptExpiredForLink || state == activeOwner.receiptSuspendedForLink) {
                    hideSubscriptionViews();
                } else if (state == activeOwner.idle) {
                    // An unconsumed idle state restarts loading through the view model.
                    viewModel.retryLoad();
                }
                activeOwner.resolveStep(SubscriptionDetailFragment.this);
            }
        }
    };

    /**
     * Notifies a host that implements PanelVisibilityListener through onShown. Any other host is
     * left untouched.
     */
    private void closeHostPanel() {
        if (getActivity() instanceof PanelVisibilityListener) {
            ((PanelVisibilityListener) getActivity()).onShown();
        }
    }

    /**
     * Checks paused, then legacy, then pending activation, and the first match wins. The result is
     * an upper-cased status string, or "" when none applies.
     */
    private String getStatusLabel() {
        UserAccount userAccount = UserCache.getInstance().accountDetails.getData();
        if (AuthManager.getInstance().isPremium(true)) {
            SimpleDateFormat format = new SimpleDateFormat("M/dd/yyyy'T'HH:mm", Locale.US);
            if (AppUtils.isDebug && userAccount.getResumeDate() != null) {
                format.format(userAccount.getResumeDate());
            }
            return getString(R.string.paused).toUpperCase();
        } else if (AuthManager.getInstance().isLegacyUser(true)) {
            return getString(R.string.suspended).toUpperCase();
        } else if (AuthManager.getInstance().isPendingActivation(true)) {
            AuthManager.getInstance().isSpecialPlan();
            return getString(R.string.expired).toUpperCase();
        }
        return "";
    }

    @Override
    public void onPlanSelected(final Subscription plan) {
        selectedPlan = plan;
        // only enable continue if a different plan was selected
        if (plan == skuSelector.getCurrentPlan()) {
            continueButton.setEnabled(false);
        } else {
            continueButton.setEnabled(true);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.subscription_detail_fragment, null);
        detailsSection = layout.findViewById(R.id.sub_details_section);
        subscriptionText = layout.findViewById(R.id.tv_subscription);
        accessUntilText = layout.findViewById(R.id.tv_access_until);
        skuSelector = layout.findViewById(R.id.sku_selector);
        // Registering here routes onPlanSelected and onSkusLoaded back to this fragment.
        skuSelector.setListener(this);
        skuSelector.setIncludedInABTest(false);
        continueButton = layout.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);
        cancelButton = layout.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        pausedSection = layout.findViewById(R.id.sub_paused_section);
        subtitleView = layout.findViewById(R.id.details_subtitle);
        return layout;
    }

    @Override
    public void onPause() {
        // The flag is set before the superclass call, so work queued on the executor is held back
        // from then on.
        loadingHelper.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The executor resumes before retryLoad, so work queued by the retry is not held back.
        loadingHelper.resume();
        viewModel.retryLoad();
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.subscription);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a non-null plan; when it is absent, restoring yields null.
        if (selectedPlan != null) {
            outState.putParcelable("SELECTED_SKU", selectedPlan);
        }
    }

    @Override
    public void onSkusLoaded(final int count) {
        // A count of zero hides Continue. Any other count leaves its visibility unchanged.
        if (count == 0) {
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The plan is restored before the view model starts, so the populate step sees it and
        // keeps it instead of falling back to the current plan.
        if (savedInstanceState != null) {
            selectedPlan = savedInstanceState.getParcelable("SELECTED_SKU");
        }
        viewModel = BaseViewModel.getViewModel(this, this, BillingFragment.class);
        billingManager = SubscriptionViewModel.obtain(this, subscriptionObserver);
        // Everything starts hidden, and only populateNeeded or showPlanSection reveal views.
        hideSubscriptionViews();
        BillingFragment model = viewModel;
        boolean restored = savedInstanceState != null;
        SubscriptionViewModel previous = model.billingClient;
        // a restored view model must keep the billing instance it was bound to
        if (previous != null && previous != billingManager && restored) {
            throw new RuntimeException("DEV ERROR");
        }
        model.billingClient = billingManager;
        model.start(restored, this);
    }

    @Override
    public void onChanged(final Object source) {
        BaseViewModel.State state = (BaseViewModel.State) source;
        BaseViewModel.StateMachine machine = state.machine;
        machine.logStateChange(TAG, "loadObserver");
        if (state == machine.errorPromptNeeded) {
            DrawableDialog.showTypedMessage(ErrorDescriber.getTitle(machine.getVolleyError(), requireContext()),
                    ErrorDescriber.getMessage(machine.getVolleyError(), requireContext()), null, this);
            closeHostPanel();
            // The host panel is notified before the machine is told the prompt is done.
            machine.onErrorPromptDone(this);
        } else if (state == machine.authLoginNeeded) {
            machine.resumeAuth(this);
        } else if (state == machine.populatePresentersNeeded) {
            machine.startPopulate(this);
        } else if (state == machine.populateNeeded) {
            hideSubscriptionViews();
            Subscription currentPlan = null;
            ArrayList<Subscription> plans = new ArrayList<>();
            ArrayList<Integer> priorities = new ArrayList<>();
            UserAccount userAccount = UserCache.getInstance().userInfo.getData().getUserAccount();
            // Without an account the panel is notified and a screen view is sent with an empty
            // plan list, while the subscription views stay hidden.
            if (userAccount == null) {
                closeHostPanel();
                AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.subscription, false, null, plans);
            } else {
                UserSubscription    userSubscription = userAccount.getCurrentSubscription(true);
                // The name is null when there is no current subscription. It becomes "" when blank
                // or equal to "null" after trimming, ignoring case; for example, " NULL " gives
                // "".
                String subscriptionName  = userSubscription == null ? null : TextUtils.isEmpty(userSubscription.subscriptionName) || userSubscription.subscriptionName.trim().equalsIgnoreCase("null") ? "" : userSubscription.subscriptionName;
                String               planCode               = userAccount.getPlanCode(true);
                UserSubscription    subscription = userAccount.getCurrentSubscription(false);
                Date                 endDate                = subscription == null ? null : BaseModel.parseDate(subscription.endDate, null);
                final Subscription   userAccountProduct     = userAccount.getSubscription(false);
                // A parsable end date is shown in the activity locale's medium date format.
                // Otherwise the status label takes its place.
                if (endDate != null) {
                    Locale locale = LocaleManager.instance.getActivityLocale(getActivity());
                    accessUntilText.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(endDate));
                } else {
                    accessUntilText.setText(getStatusLabel());
                }
                // The cancel label is used only when the user is entitled, a product exists and
                // billing is available for that product's provider. Otherwise the manage label is
                // used.
                int stringId = AuthManager.getInstance().isEntitled(true) && userAccountProduct != null && SubscriptionViewModel.ensureBillingAvailable(getContext(), userAccountProduct.getProviderInfo(), false) ?
                        R.string.cancel_subscription : R.string.manage_subscription;
                cancelButton.setText(stringId);
                cancelButton.setVisibility(!AuthManager.getInstance().isPendingActivation(true) && userAccountProduct != null ? View.VISIBLE : View.GONE);
                // Name precedence is subscription name, then plan code, then status label. The
                // last case also clears the access text set above.
                if (!TextUtils.isEmpty(subscriptionName)) {
                    subscriptionText.setText(subscriptionName);
                } else if (!TextUtils.isEmpty(planCode)) {
                    subscriptionText.setText(planCode);
                } else {
                    subscriptionText.setText(getStatusLabel());
                    accessUntilText.setText("");
                }
                // The paused section appears only for a premium account whose provider is
                // StoreProvider.Google. Tapping the details section is then wired to a menu
                // action.
                if (AuthManager.getInstance().isPremium(true) && UserCache.getInstance().accountDetails.getData().getProviderType() == StoreProvider.Google) {
                    pausedSection.setVisibility(View.VISIBLE);
                    detailsSection.setOnClickListener(new MenuActionListener(this, 4));
                } else {
                    pausedSection.setVisibility(View.GONE);
                }
                // Alternative plans are listed only under the same conditions that produce the
                // cancel label.
                if (userAccountProduct != null && AuthManager.getInstance().isEntitled(true) && SubscriptionViewModel.ensureBillingAvailable(getContext(), userAccountProduct.getProviderInfo(), false)) {
                    currentPlan = userAccountProduct;
                    priorities.add(currentPlan.getPriority());
                    plans.add(currentPlan);

                    skuSelector.setCurrentPlan(currentPlan);
                    if (selectedPlan == null) {
                        selectedPlan = currentPlan;
                    }
                    // Only settings-visible SKUs that differ from the current plan and whose
                    // priority is not yet taken are added. If the current plan has priority 2 and
                    // the SKUs have priorities 1, 2 and 3, the list holds the current plan plus
                    // the plans with priorities 1 and 3.
                    for (Subscription plan : billingManager.getProductSkus()) {
                        if (plan.showInSettings && !plan.equals(currentPlan) && !priorities.contains(plan.getPriority())) {
                            plans.add(plan);
                            priorities.add(plan.getPriority());
                        }
                    }
                    Collections.sort(plans, Subscription.orderComparator);
                    skuSelector.populate(plans, selectedPlan);
                    // At least one plan besides the current one is needed before the switch
                    // controls are offered.
                    boolean hasPlans = plans.size() > 1;
                    showPlanSection(hasPlans);
                    AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.subscription, false, null, plans);
                } else {
                    showPlanSection(false);
                }
            }
            // The machine returns to idle after every populate, whichever branch ran.
            machine.resetIdle();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                EventStream.getInstance().sendSelectedManageSubscriptionEvent();
                // When billing for StoreProvider.Google is available and the account uses that
                // provider, the store's subscription page opens. Any other case hides the panel
                // and refreshes the bridge token, and manageObserver handles the result.
                if (SubscriptionViewModel.ensureBillingAvailable(getContext(), StoreProvider.Google, false) && UserCache.getInstance().accountDetails.getData().getProviderType() == StoreProvider.Google) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                } else {
                    if (getActivity() instanceof PanelVisibilityListener) {
                        ((PanelVisibilityListener) getActivity()).onHidden();
                    }
                    AuthManager.getInstance().bridgeToken.refresh(manageObserver, this, true);
                }
                break;
            case R.id.continue_button:
                // The purchase starts only when a plan is selected, a current plan exists and the
                // two differ. Any other case notifies the panel and shows an error while the
                // fragment is still alive.
                if (selectedPlan == null || selectedPlan == skuSelector.getCurrentPlan() || skuSelector.getCurrentPlan() == null) {
                    closeHostPanel();
                    if (!AppUtils.isFragmentAlive(SubscriptionDetailFragment.this))
                        break;
                    String title = "New Plan Required";
                    if (TextUtils.isEmpty(title))
                        title = getString(R.string.subscription_info);
                    DrawableDialog.showError(title, "You must select a plan to switch to.", this);
                }
                else {
                    EventStream.getInstance().sendSwitchedPlanEvent();
                    billingManager.purchase(selectedPlan);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return loadingHelper;
    }

    @Override
    public int getFragmentId() {
        // Fixed identifier reported to the hosting activity through FragmentIdProvider.
        return 106;
    }

    /**
     * Paired with closeHostPanel: this method notifies onHidden, while showPlanSection ends with
     * onShown. The paused section is not touched here.
     */
    private void hideSubscriptionViews() {
        if (getActivity() instanceof PanelVisibilityListener)
            ((PanelVisibilityListener) getActivity()).onHidden();

        detailsSection.setVisibility(View.GONE);
        skuSelector.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        subtitleView.setVisibility(View.GONE);
    }

    private void showPlanSection(final boolean plansToSwitch) {
        // The switch controls appear only when there are plans to switch to and
        // SunsetPhase.current() is below 2. The details section is shown in every case.
        if (plansToSwitch && SunsetPhase.current() < 2) {
            continueButton.setVisibility(View.VISIBLE);
            skuSelector.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
        }
        detailsSection.setVisibility(View.VISIBLE);
        closeHostPanel();
    }
}
