/*
 * Hosts a sign-in and purchase flow that picks a screen from the numeric launch mode and the
 * campaign data in the intent, and swaps fragments into one container. handleIntent routes each
 * mode to a login, chooser, provider search, offer dialog or purchase fragment. When a SKU list is
 * needed first, startSkuRetrieval starts a store operation on the SubscriptionViewModel and
 * records pendingMode. onChanged then resumes the routing once that state machine reports idle or
 * success. Fragment swaps go through showFragment's deferred executor, flows end through
 * finishWithResult, and provideListener routes each dialog's dismissal to one of the listener
 * fields.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.Glide;
import app.config.SunsetPhase;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;

import java.util.List;
import java.util.Objects;

import app.update.EligibilityCheck;
import app.update.PausableExecutor;

import app.config.AppConfig;
import app.config.AppSessionManager;
import app.config.AuthManager;
import app.config.UserCache;

import app.account.Subscription;
import app.account.UserAccount;
import app.account.UserInfo;

import app.login.AuthDialogHandler;
import app.login.BaseStarzActivity;
import app.login.ConfirmDialogHandler;

import app.dialog.BaseMessageDialog;
import app.dialog.InfoDialog;
import app.dialog.PanelVisibilityListener;

import dialog2.ChoiceDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.EmailEntryDialog;
import app.dialog2.SimpleDialog;
import app.dialog2.SunsetDialog;
import app.dialog2.TrialDialog;
import app.dialog2.WebViewDialogFragment;

import app.ui.AuthenticateChooseFragment;
import app.ui.CreateAccountBaseFragment;
import app.ui.PasswordEntryFragment;
import app.ui.EmailEntryFragment;
import app.ui.LoginFragment;
import app.ui.ProviderSearchFragment;
import app.ui.RenewalFragment;

import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;

import app.subscription.SubscriptionViewModel;

import app.debugsettings.DebugSettingsManager;

/**
 * Observes subscription state through onChanged, receives trial and sunset dialog callbacks, and
 * toggles the wait overlay through the panel visibility callbacks.
 */
public class AuthenticationActivity extends BaseStarzActivity implements PanelVisibilityListener,
        Observer, TrialDialog.Listener, SunsetDialog.Listener {
    /**
     * Mode value 0, the same mode handleIntent assumes when the intent is null.
     */
    public static final int defaultMode;
    static {
        defaultMode = 0;
    }
    /**
     * Implemented by flow screens that report a step number to handleFlowResult, which branches on
     * that number and on whether the step object is an EmailEntryFragment or a
     * PasswordEntryFragment.
     */
    public interface FlowStep {
        int getFlowStep();
    }

    /**
     * -1 means no retrieval is pending. The value is saved under "skuRetrievalForMode" and
     * restored in onCreate, so a retrieval begun before recreation still resumes its mode in
     * onChanged.
     */
    public int pendingMode = -1; // mode to restart after successful sku retrieval
    /**
     * Looked up in onCreate after setContentView; onShown and onHidden toggle it, so both need
     * onCreate to have passed the redirect check.
     */
    public View waitLayout;

    public EmailEntryDialog.EmailEntryListener fragmentListener = new AuthDialogHandler(this);

    public DrawableDialog.DrawableDialogListener defaultListener = new ConfirmDialogHandler(this);

    /**
     * Receives the selection from the ChoiceDialog built by tryOfferDialog, whose arguments carry
     * the launch mode and campaign.
     */
    public ChoiceDialog.ChoiceListener choiceListener = new ChoiceDialog.ChoiceListener() {

        @Override
        public boolean onChoiceSelected(int selectedOption, IntegrationActivity.CampaignData campaignData) {
            int mode = selectedOption;
            AuthFlowLauncher.toName(mode);
            Objects.toString(campaignData);
            // A selected mode of 3 is routed as mode 4.
            if (mode == 3) mode = 4;
            // Purchase starts directly unless all of these hold: the campaign is a brand or
            // partner campaign, the user is not authenticated, and the mode is 1. In that case the
            // campaign's SKU goes to showLoginOrRestore, which passes it to an EmailEntryFragment
            // as "offerComingFor".
            if (!IntegrationActivity.isBrandCampaign(AuthenticationActivity.this, campaignData) && !IntegrationActivity.isPartnerCampaign(AuthenticationActivity.this, campaignData)
                    || AuthManager.getInstance( ).isAuthenticated( ) || mode != 1) {
                startPurchaseFlow(mode, campaignData);
            } else {
                Subscription sku = SubscriptionViewModel.resolveSkuForPurchase(AuthenticationActivity.this, campaignData, mode);
                showLoginOrRestore(false, false, sku);
            }
            return true;
        }

        @Override
        public void onDismissed(ChoiceDialog dialog) {
            // The mode was stored in the dialog's arguments by tryOfferDialog. Only mode 6
            // completes the login on dismissal; any other mode closes the activity.
            int mode = AuthFlowLauncher.readMode(((ChoiceDialog) dialog).getArguments());
            if (mode == 6) {
                completeLogin(mode);
            }
            else finish( );
        }
    };
    /**
     * Handles dismissal of the ineligible-offer dialog, matched by tag in provideListener; the
     * mode comes from the arguments written by showIneligibleDialog.
     */
    public SimpleDialog.Listener offerDialogListener = new SimpleDialog.Listener() {
        @Override
        public void onDismissed(SimpleDialog dialog) {
            int mode = AuthFlowLauncher.readMode(((SimpleDialog) dialog).getArguments());
            if (mode == 6) {
                completeLogin(mode);
            }
            else finish( );
        }
    };

    /**
     * Non-null once a SKU retrieval has started or onCreate began observing state;
     * startSkuRetrieval only starts an operation while this is null.
     */
    public SubscriptionViewModel billingViewModel;


    /**
     * Hides the wait overlay, then runs the base back handling directly, so the EligibilityCheck
     * guard and reload in onBackPressed are skipped.
     */
    public static void hideWaitAndBack(AuthenticationActivity self) {
        self.onShown( );
        self.superOnBackPressed( );
    }

    /**
     * Builds an info dialog and merges the mode into its arguments so offerDialogListener can read
     * it on dismissal; the tag is the one provideListener matches.
     */
    public static void showIneligibleDialog(LifecycleOwner owner, int mode) {
        Resources r = AppUtils.getResourcesFor(owner);
        final String title = r.getString(R.string.offer_not_eligible);
        final String text = r.getString(R.string.offer_not_eligible_text);
        final Bundle o1Bundle = AuthFlowLauncher.putMode(null, mode);
        final SimpleDialog oCancelDialog = InfoDialog.createInfoDialog(SimpleDialog.class, SimpleDialog.Listener.class, title, text, null);
        oCancelDialog.getArguments().putAll(o1Bundle);
        BaseMessageDialog.show(oCancelDialog, "dialog.info.offer.ineligible", owner, null);
    }

    @Override
    public void onDismissed(TrialDialog dialog) {
        TrialDialog trialDialog = (TrialDialog) dialog;
        setResult(Activity.RESULT_CANCELED);
        finishWithResult(false);
    }

    @Override
    public ToolbarHelper createDialogHelper() {
        boolean showLogo = false;
        Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
        boolean showSignup = SubscriptionViewModel.ensureAnyBilling(this, true);
        boolean showBack;
        boolean showClose;
        if (fragment instanceof CreateAccountBaseFragment) {
            showLogo = true;
            showBack = false;
            showSignup = false;
            showClose = true;
        }
        else {
            if (fragment != null && !(fragment instanceof RenewalFragment) && !(fragment instanceof AuthenticateChooseFragment)) showLogo = true;
            showBack = true;
            showClose = false;
        }
        ToolbarHelper helper = new ToolbarHelper(this, true);
        helper.showToolbar = showLogo;
        helper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        helper.showBack = showBack;
        helper.title = null;
        helper.showSignup = showSignup;
        helper.showClose = showClose;
        return helper;
    }

    /**
     * When this activity is the task root, a failed round trip returns without finishing, and a
     * successful one clears the session through clearAndReset before finishing. When it is not the
     * root, it always finishes.
     */
    public final void finishWithResult(boolean roundTripAced) {
        if (isTaskRoot( )) {
            if (!roundTripAced) return;
            AppSessionManager.clearAndReset(this, Boolean.FALSE);
        }
        finish( );
    }

    @Override
    public void onShown() {
        // Hides the wait overlay so the content underneath is visible.
        waitLayout.setVisibility(View.GONE);
    }
    @Override
    public void onHidden() {
        // Shows the wait overlay over the content while an operation runs.
        waitLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChanged(Object o) {
        SubscriptionViewModel.AuthState state = (SubscriptionViewModel.AuthState) o;
        SubscriptionViewModel.AuthStateLiveData stateLiveData = state.owner;
        stateLiveData.logTransition(tag, "onSubscriptionState");
        if (state == stateLiveData.successLogin) {
            Toast completeToast = Toast.makeText(getApplicationContext(),
                    getString(R.string.successfully_logged_in), Toast.LENGTH_SHORT);
            completeToast.show( );
            setResult(Activity.RESULT_OK);

            finishWithResult(true);
        }
        else if (state == stateLiveData.idle && stateLiveData.getIdleState( ) != stateLiveData.successLogin && pendingMode != -1) {
            IntegrationActivity.CampaignData campaignData = AuthFlowLauncher.parseCampaign(getIntent( ));
            int mode = pendingMode;
            // Mode 1 uses the same campaign gate as handleIntent case 1. returnFromRecreate is
            // true so showLoginOrRestore skips its pending-work check, and restore is forced when
            // the finished operation was RESTORE.
            if (mode == 1) {
                if (!IntegrationActivity.isBrandCampaign(this, campaignData) && !IntegrationActivity.isPartnerCampaign(this, campaignData)
                        || AuthManager.getInstance( ).isAuthenticated( )
                        || !SubscriptionViewModel.hasOfferLink(this, campaignData) || !SubscriptionViewModel.shouldPromptCreate(this, campaignData)) {
                    showLoginOrRestore(true, stateLiveData.getOperation( ) == SubscriptionViewModel.Operation.RESTORE, null);
                }
                else tryOfferDialog(pendingMode, campaignData);
            } else if (!tryOfferDialog(mode, campaignData)) {
                FirebaseTracker.getInstance().sendLoggedInUserPurchaseStartEvent();
                startPurchaseFlow(pendingMode, AuthFlowLauncher.parseCampaign(getIntent( )));
            }
        }
        stateLiveData.unregister(this);
    }

    /**
     * Removes the stored verified-email preference; commit writes it synchronously before the
     * activity finishes. The profile screen is launched first only when the account has a full
     * name or the user is OTT, and the source mode is neither 1 nor 5. Example: mode 6 with a full
     * name launches it, while mode 5 never does.
     */
    public final void completeLogin(int sourceMode) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("com.alroto.androidtv.flow.c.purchase.create.verified.email").commit();
        UserInfo userInfo = UserCache.getInstance( ).userInfo.get( );
        UserAccount account = userInfo.getUserAccount( );
        account.getFullName( );
        userInfo.isOtt( );
        if ((!TextUtils.isEmpty(account.getFullName( )) || userInfo.isOtt( ))
                && sourceMode != 1
                && sourceMode != 5) {
            ProfileActivity.launch(this, 5, navigator,
                    null, true, -1);
        }
        setResult(Activity.RESULT_OK);
        finishWithResult(true);
    }

    /**
     * Runs at most once while billingViewModel is null: it shows the wait overlay, starts the SKU
     * list operation, records the mode for onChanged and returns true so the caller stops. A false
     * result means the view model already exists and the caller may use its SKUs.
     */
    public final boolean startSkuRetrieval(int mode) {
        if (billingViewModel == null) {
            billingViewModel = SubscriptionViewModel.obtain(this, this);
            onHidden();
            billingViewModel.startOperation(SubscriptionViewModel.Operation.GET_SKU_LIST_STORE, null, null, false);
            pendingMode = mode;
            return true;
        }
        return false;
    }


    /**
     * Routes a launch or new intent by its mode. On a first launch, a fragment that is already
     * present, for example restored by the framework, ends the routing.
     */
    public final void handleIntent(Intent intent, boolean isNewIntent) {
        AppUtils.describeIntent(intent);
        if (!isNewIntent) {
            Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
            if (fragment != null) {
                fragment.toString();
                return;
            }
        }
        AppConfig.getInstance( ).configuration.get( );
        IntegrationActivity.CampaignData campaignData = AuthFlowLauncher.parseCampaign(intent);
        // on a new intent the campaign may only be present in the current activity intent
        if (campaignData == null && isNewIntent) campaignData = AuthFlowLauncher.parseCampaign(getIntent());
        // The email extra pre-fills the login screen in mode 2.
        String emailParam = null;
        if (intent != null) {
            Bundle extras = intent.getExtras( );
            if (extras != null) emailParam = extras.getString("com.alroto.android.auth.Activity.EMail", null);
        }
        int mode = intent == null ? 0 : AuthFlowLauncher.readMode(intent.getExtras( ));
        Intent oldIntent = getIntent( );
        // The mode of the intent this activity was started with, used in modes 3, 4 and 6 to tell
        // whether it began in mode 1.
        int oldMode = oldIntent == null ? 0 : AuthFlowLauncher.readMode(oldIntent.getExtras( ));
        switch (mode) {
            case 0:
                // From sunset phase 2 onward only login is offered; otherwise the chooser appears
                // when billing is available, and without billing the flow switches to mode 2.
                if (SunsetPhase.current() >= 2) {
                    showFragment(new LoginFragment(), true, false, null);
                    break;
                }
                if (SubscriptionViewModel.ensureAnyBilling(this, true)) {
                    showFragment(new AuthenticateChooseFragment(), true, false, null);
                    break;
                }
                AuthFlowLauncher.changeMode(this, 2);
                break;
            case 1:
                // Without billing the trial dialog is shown instead.
                if (!SubscriptionViewModel.ensureAnyBilling(this, true)) {
                    TrialDialog.show(this);
                    break;
                }
                // Login or restore is shown when the campaign gate fails or the user is
                // authenticated. Otherwise, if startSkuRetrieval starts an operation, the short
                // circuit stops here and onChanged finishes the routing later. With SKUs already
                // present, the offer dialog is tried, and its refusal also leads to login or
                // restore.
                if (!IntegrationActivity.isBrandCampaign(this, campaignData) && !IntegrationActivity.isPartnerCampaign(this, campaignData)
                        || AuthManager.getInstance( ).isAuthenticated( )
                        || !SubscriptionViewModel.hasOfferLink(this, campaignData) || !SubscriptionViewModel.shouldPromptCreate(this, campaignData)
                        || !startSkuRetrieval(mode) && !tryOfferDialog(mode, campaignData)) {
                    showLoginOrRestore(false, false, null);
                }
                break;
            case 2:
                // An affiliate login link opens provider search with the campaign in its arguments
                // and keeps the previous fragment on the back stack.
                if (campaignData != null && campaignData.type == IntegrationActivity.LinkType.AFFILIATE_LOGIN) {
                    Fragment providerFragment = new ProviderSearchFragment();
                    providerFragment.setArguments(AuthFlowLauncher.putCampaign(null, campaignData));
                    showFragment(providerFragment, false, false, null);
                    break;
                }
                Bundle loginArgs = new Bundle();
                loginArgs.putString("Email", emailParam);
                // setAuthState is true only when no email was passed, so with a pre-filled email
                // the previous fragment stays on the back stack.
                showFragment(new LoginFragment(), TextUtils.isEmpty(emailParam), false, loginArgs);
                break;
            case 3:
            case 4:
            case 6:
                // With billing, an offer link and a create prompt, a non-brand campaign that did
                // not start in mode 1 as a partner campaign may either start SKU retrieval or show
                // the offer dialog. A brand campaign whose code contains "np" gets the ineligible
                // dialog.
                if (SubscriptionViewModel.ensureAnyBilling(this, true) && SubscriptionViewModel.hasOfferLink(this, campaignData)
                        && SubscriptionViewModel.shouldPromptCreate(this, campaignData)) {
                    if (!IntegrationActivity.isBrandCampaign(this, campaignData)
                            && (!IntegrationActivity.isPartnerCampaign(this, campaignData) || oldMode != 1)
                            && (startSkuRetrieval(mode) || tryOfferDialog(mode, campaignData))) {
                        break;
                    }
                    if (IntegrationActivity.isBrandCampaign(this, campaignData)) {
                        String campaignCode = IntegrationActivity.getCampaignCode(this, campaignData);
                        if (campaignCode != null && campaignCode.contains("np")) {
                            showIneligibleDialog(this, mode);
                            break;
                        }
                    }
                }
                // Reached when no dialog or retrieval took over. Example: mode 4 without billing
                // logs the event, falls into case 5 and shows the trial dialog.
                FirebaseTracker.getInstance().sendLoggedInUserPurchaseStartEvent();
                // fall through
            case 5:
                // Mode 5 enters here directly; modes 3, 4 and 6 arrive by fall-through and pass
                // the same billing check.
                if (!SubscriptionViewModel.ensureAnyBilling(this, true)) {
                    TrialDialog.show(this);
                    break;
                }
                // fall through
            case 7:
            // Modes 7 and 8 skip every billing and campaign check.
            case 8:
                startPurchaseFlow(mode, campaignData);
                break;
            // Any mode outside 0 to 8 cancels and closes the activity with a toast.
            default:
                setResult(Activity.RESULT_CANCELED);
                Toast denyToast = Toast.makeText(getApplication(), "OTHER MODES THAN LOGIN NOT YET SUPPORTED", Toast.LENGTH_LONG);
                denyToast.show( );

                finish( );
                break;
        }
    }

    /**
     * Picks the landscape art address only on tablets in landscape. The image loads only if the
     * address is non-empty and the view exists, while the gradient is toggled in every case.
     */
    public void loadBackgroundArt(boolean showGradient) {
        String url;
        if (AppUtils.isTabletDevice(this) && AppUtils.isActivityLandscape(this))
            url = AppConfig.getInstance().partnerProperties.get().getStringAttribute("Landscape_IapFlowUrl");
        else
            url = AppConfig.getInstance().partnerProperties.get().getStringAttribute("Portrait_IapFlowUrl");
        if (!TextUtils.isEmpty(url) && findViewById(R.id.background_art) != null) {
            ImageView bgAraImg = (ImageView) findViewById(R.id.background_art);
            ImageHelper.loadImage(Glide.with(this), url).into(bgAraImg);
        }
        findViewById(R.id.background_art_gradient).setVisibility(showGradient ? View.VISIBLE : View.GONE);
    }

    /**
     * Launch params are merged into existing arguments rather than replacing them. The transaction
     * is deferred through the screen's executor until the activity is resumed.
     */
    public final void showFragment(final Fragment f, final boolean setAuthState, boolean holdCurrent, Bundle fragmentLaunchParams) {
        // Without existing arguments the launch params become the arguments as they are, possibly
        // null.
        Bundle arguments = f.getArguments();
        if (arguments == null) f.setArguments(fragmentLaunchParams);
        else if (fragmentLaunchParams != null) arguments.putAll(fragmentLaunchParams);
        // Unless the current screen is held, the background image request is cleared so the old
        // art does not remain behind the new fragment.
        if (!holdCurrent) {
            Glide.with(this).clear((View) findViewById(R.id.background_art));
        }
        PausableExecutor executor = modeViewModel;
        executor.dispatch(new Runnable( ) {
            @Override
            public void run() {
                final FragmentManager fm = getSupportFragmentManager( );
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment currentFragment = AppUtils.findFragment(AuthenticationActivity.this);
                // With setAuthState the current fragment is removed and no back-stack entry is
                // added, so back cannot return to it; otherwise the replaced fragment is pushed
                // onto the back stack.
                if (setAuthState && currentFragment != null) {
                    fragmentTransaction.remove(currentFragment);
                } else if (currentFragment != null) fragmentTransaction.addToBackStack(null);
                fragmentTransaction.replace(R.id.fragment_container, f, null);
                fragmentTransaction.commit();

                reloadForUser("", true);
            }
        }, executor.owner, false, -1L);

    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments( );
        reloadForUser("onResumeFragments", false);
    }

    /**
     * Decides how a finished flow step ends the activity or continues the flow. An abort cancels.
     * Step 5 outside variant B opens password entry in place of the current screen.
     */
    public void handleFlowResult(boolean abort, FlowStep flowStep, boolean hasReceipt) {
        Objects.toString(flowStep);
        flowStep.getFlowStep( );
        Objects.toString(getCallingActivity( ));
        AuthManager.getInstance( ).isAuthorized( );

        if (abort) {
            setResult(Activity.RESULT_CANCELED);
            finishWithResult(false);
        } else if (flowStep.getFlowStep( ) == 5
                && !UiHelpers.isPurchaseFlowVariantB(this)) {
            onShown( );
            final boolean noReceiptBeforeStart = false;
            Bundle args = new Bundle();
            args.putBoolean("hasReceipt", hasReceipt);
            args.putBoolean("hasReceiptBeforeStart", noReceiptBeforeStart);
            final PasswordEntryFragment f = new PasswordEntryFragment();
            f.setArguments(args);
            showFragment(f, true, true, null);
        } else if (flowStep.getFlowStep( ) != 1
                || !(flowStep instanceof EmailEntryFragment)
                && (!(flowStep instanceof PasswordEntryFragment) || !UiHelpers.isPurchaseFlowVariantB(this)
                || !AuthManager.getInstance( ).isPendingActivation(false))
                || !AuthFlowLauncher.changeMode(this, 5)) {
            // Step 2 stops here when activation is pending, the intent does not mark the
            // registration as for an operation, and the switch to mode 6 succeeds.
            if (flowStep.getFlowStep( ) == 2) {
                Intent intent = getIntent( );
                boolean forOperation = false;
                if (intent != null) {
                    Bundle extras = intent.getExtras( );
                    if (extras != null) forOperation = extras.getBoolean("com.alroto.android.auth.Activity.REGISTRATION.For.Operation", false);
                }
                if (!forOperation && AuthManager.getInstance( ).isPendingActivation(false) && AuthFlowLauncher.changeMode(this, 6)) {
                    return;
                }
            }
            // Steps other than 1, 2, 5 and 6 finish directly with RESULT_OK. Those four go through
            // completeLogin, which may open the profile first. Example: step 3 finishes, while
            // step 2 with a full name opens the profile.
            if (flowStep.getFlowStep( ) != 2 && flowStep.getFlowStep( ) != 1 && flowStep.getFlowStep( ) != 5 && flowStep.getFlowStep( ) != 6) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .remove("com.alroto.androidtv.flow.c.purchase.create.verified.email").commit();
                setResult(Activity.RESULT_OK);
                finishWithResult(true);
            } else {
                completeLogin(flowStep.getFlowStep( ));
            }
        }
    }

    /**
     * Returns true when it handled the offer. A campaign with no resolvable SKU gets the
     * ineligible dialog. A SKU found in a loaded, idle SKU list gets a ChoiceDialog carrying mode
     * and campaign.
     */
    public final boolean tryOfferDialog(int launchMode, IntegrationActivity.CampaignData campaignData) {

        final Subscription skuForPurchase = SubscriptionViewModel.resolveSkuForPurchase(this, campaignData, launchMode);
        Objects.toString(skuForPurchase);
        if (billingViewModel != null) {
            new StringBuilder().append(billingViewModel.hasPendingWork( )).append(" , ").append(billingViewModel.getProductSkus());
        }

        // false means the SKU exists but the list is missing, still loading or lacks it, so
        // callers fall back to login, restore or the purchase flow.
        if (skuForPurchase != null) {
            SubscriptionViewModel viewModel = billingViewModel;
            if (viewModel != null && !viewModel.hasPendingWork( )) {
                List<Subscription> skus = billingViewModel.getProductSkus();
                // contains compares with Subscription.equals, so the resolved SKU must match an
                // entry of the store list.
                if (skus != null && skus.contains(skuForPurchase)) {
                    final String dialogTag = ChoiceDialog.DEFAULT_TAG;
                    Objects.toString(this);
                    AuthFlowLauncher.toName(launchMode);
                    Objects.toString(campaignData);
                    ChoiceDialog oCancelDialog = BaseMessageDialog.createDialog(ChoiceDialog.class, ChoiceDialog.ChoiceListener.class, null, null, R.style.BASE_INFO_DIALOG);

                    oCancelDialog.setArguments(AuthFlowLauncher.putMode(oCancelDialog.getArguments(), launchMode));
                    oCancelDialog.setArguments(AuthFlowLauncher.putCampaign(oCancelDialog.getArguments(), campaignData));
                    BaseMessageDialog.show(oCancelDialog, dialogTag, this, null);
                    FirebaseTracker.getInstance().sendLoggedInUserPurchaseStartEvent();
                    return true;
                }
            }
            return false;
        }
        // no sku matches the campaign
        showIneligibleDialog(this, launchMode);
        return true;
    }

    /**
     * A configured web billing address takes precedence over the sunset check, and both take
     * precedence over the in-app renewal screen.
     */
    public final void startPurchaseFlow(int eMode, IntegrationActivity.CampaignData campaignData) {
        if (!TextUtils.isEmpty(UiHelpers.getBillingWebUrl( ))) {
            WebViewDialogFragment.show(this);
            return;
        }
        if (SunsetPhase.current() >= 2) {
            SunsetDialog.show(this, this);
            return;
        }

        Bundle args = new Bundle();
        AuthFlowLauncher.putMode(args, eMode);
        AuthFlowLauncher.putCampaign(args, campaignData);

        // Mode 6, and mode 5 in variant B, replace the current screen without a back-stack entry.
        // Mode 5 also keeps the current background art, since holdCurrent is true for it.
        boolean replaceCurrent = eMode == 5 && UiHelpers.isPurchaseFlowVariantB(this) || eMode == 6;

        showFragment(new RenewalFragment( ), replaceCurrent, eMode == 5, args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment current = AppUtils.findFragmentMatching(this, null, null, 0);
        Objects.toString(data);
        Objects.toString(current);
        // Only the request code from RequestCodes.of(4) finishes with RESULT_OK; all others go to
        // the base handling.
        if (requestCode == RequestCodes.of(4)) {
            setResult(Activity.RESULT_OK);
            finishWithResult(true);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
        // Back is ignored while the current fragment is an EligibilityCheck reporting isEligible.
        if (fragment instanceof EligibilityCheck && ((EligibilityCheck) fragment).isEligible()) return;
        super.onBackPressed();
        reloadForUser("onBackPressed", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the redirect happens, the layout is never set and the rest of setup is skipped.
        if (StarzApplication.redirectIfInvalidApp(this)) return;
        setContentView(R.layout.register_activity);
        // Restores a pending retrieval mode so onChanged can resume the routing after recreation.
        pendingMode = savedInstanceState != null ? savedInstanceState.getInt("skuRetrievalForMode", -1) : -1;
        waitLayout = findViewById(R.id.wait_layout);
        // Runs before the view model lookup below, so a startSkuRetrieval it triggers sees
        // billingViewModel null; the assignment below then replaces that reference.
        if (savedInstanceState == null) handleIntent(this.getIntent(), false);
        ViewModelProvider provider;
        if ((Object) this instanceof Fragment) {
            Fragment fragment = (Fragment) (Object) this;
            provider = new ViewModelProvider(fragment);
        } else {
            provider = new ViewModelProvider(this);
        }
        SubscriptionViewModel subscriptionViewModel = provider.get(SubscriptionViewModel.class);
        // A state machine that already holds a value is neither observed nor kept, leaving
        // billingViewModel null. Otherwise this activity observes it and the wait overlay is
        // shown.
        if (subscriptionViewModel.stateMachine.getValue() != null) subscriptionViewModel = null;
        else {
            subscriptionViewModel.stateMachine.observe(this, this);
        }
        billingViewModel = subscriptionViewModel;
        if (subscriptionViewModel != null) onHidden();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Paired with the restore in onCreate so a pending retrieval mode survives recreation.
        outState.putInt("skuRetrievalForMode", pendingMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * The first call may only start SKU retrieval with mode 1 and return. Past that line
     * billingViewModel is non-null, which checkTrialEligibility relies on. checkTrialEligibility
     * is tri-state: TRUE starts an automatic restore unless debug settings turn it off or restore
     * is forced; null outside variant B uses EmailEntryFragment; otherwise PasswordEntryFragment.
     */
    public final void showLoginOrRestore(boolean returnFromRecreate, boolean forceRestore, Subscription sku) {
        Objects.toString(billingViewModel);
        // With a retrieval just started, onChanged calls back here with returnFromRecreate true
        // once the SKU list is idle.
        if (startSkuRetrieval(1)) return;
        SubscriptionViewModel viewModel = billingViewModel;
        // While work is still pending this returns and waits for onChanged, unless it is already
        // the call made after that state change.
        if (viewModel != null && viewModel.hasPendingWork( ) && !returnFromRecreate) return;
        onShown();
        Boolean forceTrialEligibility = billingViewModel.checkTrialEligibility(true, true);
        Bundle fragmentLaunchParams = null;
        if (forceTrialEligibility != null && forceTrialEligibility && !forceRestore) {
            DebugSettingsManager debugSettings = DebugSettingsManager.instance;
            if (debugSettings == null || debugSettings.isAutorestoreEnabled()) {
                onHidden();
                billingViewModel.startOperation(SubscriptionViewModel.Operation.RESTORE, null, null, false);
                return;
            }
        }

        Fragment fragment;
        // A null eligibility outside variant B leads to email entry, passing the offer SKU when
        // one is given.
        if (forceTrialEligibility == null && !UiHelpers.isPurchaseFlowVariantB(this)) {
            fragment = new EmailEntryFragment();
            if (sku != null) {
                fragmentLaunchParams = new Bundle();
                fragmentLaunchParams.putParcelable("offerComingFor", sku);
            }
        } else {
            // Both flags are true only for a non-null eligibility, that is FALSE or a TRUE whose
            // automatic restore was skipped.
            final boolean hasReceipt = forceTrialEligibility != null;
            final boolean hasReceiptBeforeStart = forceTrialEligibility != null;
            Bundle args = new Bundle();
            args.putBoolean("hasReceipt", hasReceipt);
            args.putBoolean("hasReceiptBeforeStart", hasReceiptBeforeStart);
            fragment = new PasswordEntryFragment();
            fragment.setArguments(args);
        }
        fragment.toString();
        // setAuthState is true, so the entry screen replaces the current one without a back-stack
        // entry.
        showFragment(fragment, true, false, fragmentLaunchParams);
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog d) {
        BaseMessageDialog.DismissListener<?> out;
        if (d instanceof ChoiceDialog) out = choiceListener;
        else if (d instanceof EmailEntryDialog) out = fragmentListener;
        else if (d instanceof SimpleDialog && "dialog.info.offer.ineligible".equalsIgnoreCase(d.getTag())) {
            out = offerDialogListener;
        } else out = defaultListener;
        return out;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Lets the static hideWaitAndBack reach the base back handling without this class's
     * onBackPressed override.
     */
    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
