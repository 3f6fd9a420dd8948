/*
 * Runs subscription purchases, account creation and login, and Google or Apple account linking as
 * a queue of steps that execute one at a time under a LiveData state machine. startOperation
 * chooses the steps for an Operation, appends them to stepQueue and moves to executeNextStep.
 * AuthStateLiveData.setValue then pops the next step, runs it and reports inProgress, or goes idle
 * when the queue is empty. Each step ends by calling moveTo with either executeNextStep or an
 * outcome state; an outcome built as a handling state stays until the owner acknowledges it
 * through resolveStep or unregister, and resolveStep also launches the store flows and sign-in
 * screens that need an activity. Every step shares the view model fields (current step and
 * operation, queue, products, selected purchase, store client), and startOperation refuses a
 * second operation while one is active. Static helpers decide which offered plan to present and
 * whether billing is available.
 */
package app.subscription;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.tagmanager.BillingResult;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.error.CodedError;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseProperty;
import com.alroto.android.starzcommon.reporting.tealium.BaseEventStream;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;

import app.account.BasicAffiliate;
import app.account.Subscription;
import app.account.UserAccount;
import app.account.UserActivation;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.EndpointSettings;
import app.config.UserCache;
import app.norvefen.catalog.StoreProvider;
import app.norvefen.catalog.SubscriptionPlan;
import app.tune.TuneEventHelper;
import app.analytics.AnalyticsHelper;
import app.tracking.ConversionTracker;
import app.update.PausableExecutor;
import app.download.BaseDownloadManager;
import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;
import app.debugsettings.DebugSettingsManager;
import app.billing.amazon.AmazonBillingClient;
import app.billing.PlayBillingWrapper;
import billing.BillingService;
import billing.StoreChecker;
import facebook.FacebookAnalytics;
import user.ActivationCodeRequest;
import user.ActivationCodeRequest.ActivationCodeKey;
import user.AffiliatesRequest;
import user.AffiliatesRequest.AffiliatesKey;
import user.OttStoreUserRequest;
import user.OttStoreUserRequest.OttStoreUserParams;
import user.StarzConnectAccountRequest;
import user.StarzConnectAccountRequest.ConnectAccountKey;
import user.StarzConnectAccountRequest.ConnectAction;
import errors.ErrorDescriber;
import reporting.ErrorReporter;
import app.billing.BillingPurchase;
import app.store.PriorityInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * One instance exists per ViewModelProvider scope, so every screen that calls obtain with the same
 * fragment or activity sees the same queue, purchase and state machine.
 */
public class SubscriptionViewModel extends ViewModel {
    /**
     * Request code used to launch the store app or the subscriptions page. startOperation throws
     * for both open-platform operations while it is zero or negative, and onActivityResult resumes
     * an OpenPlatformStep only for this code.
     */
    public static int openPlatformRequestCode;
    /**
     * Request code for the interactive Google sign-in intent; while it is zero, startOperation
     * rejects every Google and Apple connect operation and returns false.
     */
    public static int signInRequestCode;
    /**
     * Credentials sent with the last successful LoginStep; a SignInStep for CONNECT_ACCOUNT_SILENT
     * copies their email and password into the link request.
     */
    public OttStoreUserParams pendingAccountRequest;
    /**
     * Campaign data and request code handed to resolveSkuForPurchase when a PurchaseStep runs; the
     * code is compared against -1, 5 and 1 only when the offer link is stale.
     */
    public IntegrationActivity.CampaignData offerLink;
    public int offerRequestCode;
    /**
     * Step now running. setValue(executeNextStep) takes it from the head of stepQueue, and going
     * idle clears it; onActivityResult and resolveStep dispatch on its runtime type.
     */
    public Step currentStep;
    /**
     * Connected store client. InitStoreStep sets it only after a successful connection, so null
     * means no store; getBillingProvider reads Google for a PlayBillingWrapper and Amazon for any
     * other instance.
     */
    public BillingService subscriptionInterface;
    /**
     * Store purchase known to the flow. RetrieveSubscriptionStep keeps only a successful, valid
     * result, and PurchaseStep.onAcknowledged replaces it with the fresh purchase; the renew,
     * restore and create-account requests send it to the server.
     */
    public BillingPurchase selectedPurchase;
    /**
     * Cleared by every startOperation, then derived from trial eligibility in
     * RetrieveSubscriptionStep and PurchaseStep.complete; AccountStep and the purchase analytics
     * read it.
     */
    public boolean isNewAccount;
    /**
     * When true, keeps isNewAccount false wherever it is derived.
     */
    public boolean isReturningUser;
    /**
     * Built on first use by a CONNECT_ACCOUNT, CONNECT_ACCOUNT_SILENT or CONNECT_ACCOUNT_UNLINK
     * operation and then reused; SignInStep, UnlinkStep and resolveStep dereference it.
     */
    public GoogleSignInClient googleSignInClient;
    /**
     * The states are fields of this object and are compared by identity, so a state taken from
     * another view model's machine never matches.
     */
    public final AuthStateLiveData stateMachine = new AuthStateLiveData(this);
    public Operation currentOperation = null;
    /**
     * Steps still to run, in order. startOperation appends to it, CreateAccountStep.onSuccess may
     * insert at the head, an ApiStep error for polling or login drops the head, and going idle
     * clears it.
     */
    public final LinkedList<Step> stepQueue = new LinkedList<>();
    /**
     * Products of the current store, rebuilt by SkuListTask. RetrieveSubscriptionStep queries
     * purchases for these ids, and PurchaseStep takes its default plan from this list.
     */
    public final List<Subscription> skuList = new ArrayList<>();

    // Ends a sku-list operation once its steps are done; returns true when the final state was posted.
    public static boolean maybeAdvanceSkuList(SubscriptionViewModel viewModel, Operation operation, Step step) {
        // Only operations whose main step is the product list qualify, which are
        // GET_SKU_LIST_STORE and GET_SKU_LIST. Purchase and account operations also queue a
        // RetrieveSkuListStep, but it carries their own Operation, so they always continue to the
        // next step.
        boolean isSkuListOperation = operation.stepClass.equals(RetrieveSkuListStep.class);
        boolean advanced = false;
        // GET_SKU_LIST finishes as soon as the list is in. GET_SKU_LIST_STORE finishes after the
        // list only when a purchase is already known; otherwise it continues to its
        // RetrieveSubscriptionStep, which then finishes the operation whatever the query found.
        if (isSkuListOperation && (viewModel.selectedPurchase != null || operation != Operation.GET_SKU_LIST_STORE
                || step instanceof RetrieveSubscriptionStep)) {
            AuthStateLiveData stateMachine = viewModel.stateMachine;
            stateMachine.moveTo(null, null, stateMachine.successSkuListRetrieval);
            advanced = true;
        }
        return advanced;
    }

    /**
     * Reads the uid from the cached user info, so userInfo must already hold a loaded account, and
     * passes it to the two trackers that take a user id.
     */
    public static void sendLoginEvents(SubscriptionViewModel viewModel) {
        String userId = UserCache.getInstance().userInfo.getData().getUserAccount().uid;
        FirebaseTracker.getInstance().sendStarzAppLoginSuccessEvent();
        ConversionTracker.getInstance().sendLoginSuccessEvent();
        TuneEventHelper.getInstance().sendLoginSuccessEvent(userId);
        AppsFlyerTracker.getInstance().sendLoginSuccessEvent(userId);
    }

    /**
     * Returns true only when the result belongs to the running step: the machine must be in
     * waitingForActivityResult, and the request code must match an OpenPlatformStep or a
     * SignInStep. The owner is cast to Fragment, so an activity owner fails the cast. The view
     * model is looked up in the fragment's scope, which must be the scope obtain used; any other
     * scope yields an idle model and false.
     */
    public static boolean onActivityResult(LifecycleOwner owner, int requestCode, int resultCode, Intent intent) {
        Fragment fragment = (Fragment) owner;
        SubscriptionViewModel viewModel = new ViewModelProvider(fragment).get(SubscriptionViewModel.class);
        AuthState state = viewModel.stateMachine.getValue();
        AuthState waitingForActivityResult = viewModel.stateMachine.waitingForActivityResult;
        boolean handled = false;
        if (state != waitingForActivityResult) {
            return false;
        }
        Step currentStep = viewModel.currentStep;
        // Neither the result code nor the data is read here; any result for the store screen
        // resumes the queue, usually with its AccountStep.
        if (currentStep instanceof OpenPlatformStep && requestCode == openPlatformRequestCode) {
            if (requestCode == openPlatformRequestCode) {
                // When the owner offers a PausableExecutor, the move is handed to it with the
                // arguments true and 1000 instead of being applied at once; the same holds for the
                // sign-in branch below.
                if (owner instanceof PausableExecutor.PausableExecutorOwner) {
                    PausableExecutor executor = ((PausableExecutor.PausableExecutorOwner) owner).getExecutor();
                    executor.dispatch(() -> viewModel.stateMachine.moveTo(null, null, viewModel.stateMachine.executeNextStep),
                            executor.owner, true, 1000L);
                } else {
                    AuthStateLiveData stateMachine = viewModel.stateMachine;
                    stateMachine.moveTo(null, null, stateMachine.executeNextStep);
                }
                handled = true;
            }
            return handled;
        }
        if (currentStep instanceof SignInStep && requestCode == signInRequestCode) {
            SignInStep signInStep = (SignInStep) currentStep;
            if (requestCode == signInRequestCode) {
                GoogleSignInResult signInResult;
                // Rebuilds a GoogleSignInResult from the intent extras. With no intent the status
                // is an internal error; a present account counts as success whatever status was
                // sent; an absent account keeps the sent status, or an internal error when none
                // was sent.
                if (intent == null) {
                    signInResult = new GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR);
                } else {
                    Status status = (Status) intent.getParcelableExtra("googleSignInStatus");
                    GoogleSignInAccount signedInAccount = (GoogleSignInAccount) intent.getParcelableExtra("googleSignInAccount");
                    if (signedInAccount == null) {
                        signInResult = new GoogleSignInResult(null, status == null ? Status.RESULT_INTERNAL_ERROR : status);
                    } else {
                        signInResult = new GoogleSignInResult(signedInAccount, Status.RESULT_SUCCESS);
                    }
                }
                GoogleSignInAccount account = signInResult.getSignInAccount();
                Task<GoogleSignInAccount> task;
                // Wrapped as a Task so that SignInStep.resolveResult treats this result the same
                // way as the task from silentSignIn; a failed status becomes an ApiException
                // inside the task.
                if (signInResult.getStatus().isSuccess() && account != null) {
                    task = Tasks.forResult(account);
                } else {
                    task = Tasks.forException(ApiExceptionUtil.fromStatus(signInResult.getStatus()));
                }
                AuthState nextState;
                Exception error;
                // Only result code -1 is handed to resolveResult. Any other code ends in
                // providerSignInCanceled with the task's exception, which is null when an account
                // was present.
                if (resultCode == -1) {
                    try {
                        nextState = signInStep.resolveResult(task);
                        error = null;
                    } catch (ApiException ex) {
                        error = ex;
                        nextState = null;
                    }
                    // A failed task makes resolveResult throw; the exception is kept as the error
                    // and the state becomes providerSignInCanceled.
                    if (nextState == null || error != null) {
                        nextState = viewModel.stateMachine.providerSignInCanceled;
                    }
                } else {
                    error = task.getException();
                    nextState = viewModel.stateMachine.providerSignInCanceled;
                }
                final AuthState finalState = nextState;
                final Exception finalError = error;
                if (owner instanceof PausableExecutor.PausableExecutorOwner) {
                    PausableExecutor executor = ((PausableExecutor.PausableExecutorOwner) owner).getExecutor();
                    executor.dispatch(() -> viewModel.stateMachine.moveTo(finalError, null, finalState),
                            executor.owner, true, 1000L);
                } else {
                    viewModel.stateMachine.moveTo(finalError, null, finalState);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Chooses the plan a purchase should target from a campaign offer or a locale offer, or
     * returns null so that PurchaseStep falls back to the default plan. For example, a logged-out
     * user with a fresh offer link matching product A gets A, while a user already on A with the
     * same offer gets null and the stored offer is cleared.
     */
    public static Subscription resolveSkuForPurchase(Context context, IntegrationActivity.CampaignData campaignData, int offerType) {
        // A logged-in user needs loaded account details, because the checks below read the current
        // plan from them; until they load, no offer applies.
        if (AuthManager.getInstance().isAuthenticated() && !UserCache.getInstance().accountDetails.isLoaded()) {
            return null;
        }
        Subscription offeredSku = findOfferedSku(context, campaignData);
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        Subscription candidate = null;
        // The locale candidate is the first product whose link equals the locale code; it is
        // skipped when offers are forced off in debug settings.
        if (debugSettings == null || !debugSettings.isOffersAlwaysOff()) {
            String localeCode = AppConfig.getInstance().getLocaleCode();
            List<Subscription> list = AppConfig.getInstance().ottProduct.getData();
            if (!TextUtils.isEmpty(localeCode) && list != null) {
                for (Subscription subscription : list) {
                    if (localeCode.equals(subscription.link)) {
                        candidate = subscription;
                        break;
                    }
                }
            }
        }
        // Flags on a stale link are ignored, so ft and az count as absent for it.
        boolean linkStale = IntegrationActivity.isLinkStale(context, campaignData);
        boolean hasFtFlag;
        if (!linkStale) {
            String flags = IntegrationActivity.getLinkFlags(context, campaignData);
            hasFtFlag = flags != null && flags.contains("ft");
        } else {
            hasFtFlag = false;
        }
        boolean hasAzFlag;
        if (!linkStale) {
            String flags = IntegrationActivity.getLinkFlags(context, campaignData);
            hasAzFlag = flags != null && flags.contains("az");
        } else {
            hasAzFlag = false;
        }
        // Without a campaign offer, the locale candidate applies only to a user that
        // isUnsubscribed(true) reports as unsubscribed; otherwise no offer applies.
        if (offeredSku == null && (!AuthManager.getInstance().isUnsubscribed(true) || candidate == null)) {
            return null;
        }
        // A stale campaign offer is still honoured only for a logged-out user, and only when
        // offerType is -1, 5 or 1.
        if (linkStale && offeredSku != null) {
            if (AuthManager.getInstance().isAuthenticated()) {
                return null;
            }
            if (offerType != -1 && offerType != 5 && offerType != 1) {
                return null;
            }
        }
        // A campaign offer takes precedence over the locale candidate.
        if (offeredSku != null) {
            candidate = offeredSku;
        }
        UserAccount account = UserCache.getInstance().accountDetails.getData();
        Subscription currentSku = account.getSubscription(false);
        // The plan the account already holds is never offered, and the stored offer is cleared as
        // well. candidate cannot be null here, because every path without a campaign or locale
        // product has already returned.
        if (currentSku != null && currentSku.productId.equalsIgnoreCase(candidate.productId)) {
            IntegrationActivity.clearOffer(context);
            return null;
        }
        // With a current subscription, a campaign offer survives only when its link carries the ft
        // flag.
        if (account.getCurrentSubscription(false) != null && !hasFtFlag && offeredSku != null) {
            IntegrationActivity.clearOffer(context);
            return null;
        }
        // A logged-in, subscribed user additionally needs the az or ft flag on the campaign offer.
        if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isUnsubscribed(true) && !hasAzFlag
                && !hasFtFlag && offeredSku != null) {
            IntegrationActivity.clearOffer(context);
            return null;
        }
        // With an active subscription, an offer from another store is dropped, and this includes
        // locale offers.
        if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isSubscriptionInactive()
                && currentSku != null && currentSku.getProviderInfo() != candidate.getProviderInfo()) {
            IntegrationActivity.clearOffer(context);
            return null;
        }
        return candidate;
    }

    /**
     * Uses the fragment's scope for a Fragment owner and the activity's scope for anything else,
     * so another owner type fails the cast. The observer is tied to the owner's lifecycle.
     * onActivityResult always looks the model up in the fragment scope.
     */
    public static SubscriptionViewModel obtain(LifecycleOwner owner, Observer<AuthState> observer) {
        ViewModelProvider provider;
        if (owner instanceof Fragment) {
            provider = new ViewModelProvider((Fragment) owner);
        } else {
            provider = new ViewModelProvider((FragmentActivity) owner);
        }
        SubscriptionViewModel subscriptionViewModel = provider.get(SubscriptionViewModel.class);
        subscriptionViewModel.stateMachine.observe(owner, observer);
        return subscriptionViewModel;
    }

    /**
     * Returns the per-field message for key only when the resolved error code is 1800, the code
     * the steps route to fieldError; any other error, or an empty field map, gives null.
     */
    public static String getErrorParam(VolleyError volleyError, String key) {
        CodedError codedError = ErrorDescriber.getCodedError(volleyError);
        if (codedError != null && codedError.getResolvedCode() == 1800) {
            Map<String, String> fieldErrors = codedError.props;
            if (fieldErrors != null && !fieldErrors.isEmpty()) {
                return fieldErrors.get(key);
            }
        }
        return null;
    }

    /**
     * The link comes from campaignData, or from the stored default preference when campaignData is
     * null, and the first catalogue product whose link equals it wins. The result is null when
     * offers are forced off, no link is stored, the catalogue is not loaded or nothing matches.
     */
    public static Subscription findOfferedSku(Context context, IntegrationActivity.CampaignData campaignData) {
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        Subscription value = null;
        if (debugSettings != null && debugSettings.isOffersAlwaysOff()) {
            return null;
        }
        String link;
        if (campaignData == null) {
            link = PreferenceManager.getDefaultSharedPreferences(context).getString("IntegrationActivity.link.offer.link2", null);
        } else {
            link = campaignData.link;
        }
        List<Subscription> list = AppConfig.getInstance().ottProduct.getData();
        if (!TextUtils.isEmpty(link) && list != null) {
            for (Subscription subscription : list) {
                if (link.equals(subscription.link)) {
                    value = subscription;
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Unlike findOfferedSku, true only means that some link or a locale code exists; it does not
     * check that either matches a product.
     */
    public static boolean hasOfferLink(Context context, IntegrationActivity.CampaignData campaignData) {
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        if (debugSettings != null && debugSettings.isOffersAlwaysOff()) {
            return false;
        }
        String link;
        if (campaignData == null) {
            link = PreferenceManager.getDefaultSharedPreferences(context).getString("IntegrationActivity.link.offer.link2", null);
        } else {
            link = campaignData.link;
        }
        String localeCode = AppConfig.getInstance().getLocaleCode();
        return !TextUtils.isEmpty(link) || !TextUtils.isEmpty(localeCode);
    }

    /**
     * The configuration data is dereferenced only when b is true, since canPurchase is checked
     * only then. Both the purchase permission, when asked for, and the store's billing support
     * must hold.
     */
    public static boolean ensureBillingAvailable(Context context, StoreProvider storeProvider, boolean b) {
        boolean b2 = false;
        app.account.AppConfig u = AppConfig.getInstance().configuration.getData();
        if ((!b || u.canPurchase()) && StoreChecker.hasBillingSupport(storeProvider, context)) {
            b2 = true;
        }
        return b2;
    }

    /**
     * Same test as ensureBillingAvailable, but passes when either Google or Amazon billing is
     * supported.
     */
    public static boolean ensureAnyBilling(Context context, boolean b) {
        boolean b2 = false;
        app.account.AppConfig u = AppConfig.getInstance().configuration.getData();
        if ((!b || u.canPurchase()) && (StoreChecker.hasBillingSupport(StoreProvider.Google, context)
                || StoreChecker.hasBillingSupport(StoreProvider.Amazon, context))) {
            b2 = true;
        }
        return b2;
    }

    /**
     * Returns false only when the link flags contain nm and the offer resolves to a catalogue
     * product; a missing link, a link without nm or an unmatched offer all give true.
     */
    public static boolean shouldPromptCreate(Context context, IntegrationActivity.CampaignData campaignData) {
        String flags = IntegrationActivity.getLinkFlags(context, campaignData);
        return flags == null || !flags.contains("nm") || findOfferedSku(context, campaignData) == null;
    }

    /**
     * Google is checked first, so a device that supports both reports Google; the result is null
     * when neither is supported.
     */
    public static StoreProvider findAvailableProvider(Context context) {
        StoreProvider storeProvider = null;
        if (StoreChecker.hasBillingSupport(StoreProvider.Google, context)) {
            storeProvider = StoreProvider.Google;
        } else if (StoreChecker.hasBillingSupport(StoreProvider.Amazon, context)) {
            storeProvider = StoreProvider.Amazon;
        }
        return storeProvider;
    }

    public final String stripEmailDomain(String s) {
        String s2 = null;
        if (!TextUtils.isEmpty(s)) {
            if (!s.contains("@")) {
                s2 = s;
            } else {
                s2 = s.split("@")[0];
            }
        }
        return s2;
    }

    /**
     * Runs when the owning scope is destroyed. Besides cancelling the step, it removes any pending
     * main-thread run of it, since PollAuthenticateStep reposts itself. The store client is
     * disconnected and dropped, and an exception from the disconnect is ignored. The state machine
     * keeps its current value.
     */
    @Override
    public void onCleared() {
        stepQueue.clear();
        if (currentStep != null) {
            AppUtils.mainHandler.removeCallbacks(currentStep);
            currentStep.cancel();
            currentStep = null;
        }
        currentOperation = null;
        if (subscriptionInterface != null) {
            try {
                subscriptionInterface.disconnect();
            } catch (Exception ignored) {
            }
        }
        subscriptionInterface = null;
    }

    /**
     * A logged-out user gets null. With isMultiTier true, an inactive subscription also gives
     * null; with false, the account's plan comes back whatever its status.
     */
    public Subscription getCurrentAccountSku(boolean isMultiTier) {
        UserAccount userAccount = UserCache.getInstance().accountDetails.getData();
        boolean loggedIn = AuthManager.getInstance().isAuthenticated();
        if (loggedIn && (!isMultiTier || !AuthManager.getInstance().isSubscriptionInactive())) {
            return userAccount.getSubscription(false);
        }
        return null;
    }

    /**
     * When already idle there is nothing to tear down. Otherwise the step is cancelled as in
     * onCleared, but the store connection is kept. setValue(idle) also snapshots the previous
     * state and operation for getIdleState and getOperation, and as a LiveData setValue it must be
     * called on the main thread.
     */
    public final void resetState() {
        if (stateMachine.getValue() == stateMachine.idle) {
            return;
        }
        stepQueue.clear();
        if (currentStep != null) {
            AppUtils.mainHandler.removeCallbacks(currentStep);
            currentStep.cancel();
            currentStep = null;
        }
        currentOperation = null;
        stateMachine.setValue(stateMachine.idle);
    }

    /**
     * Returns the ID token of the Google account saved by Play services, or null. Before a sign-in
     * client exists, b true always gives null, and b false gives null only when the client id
     * resource is empty. Access to the storage is synchronised on the Storage instance.
     */
    public final String getSignedInEmail(boolean b) {
        if (googleSignInClient == null && (b || TextUtils.isEmpty(AppUtils.appContext.getResources()
                .getString(R.string.google_signin_client_id)))) {
            return null;
        }
        Storage storage = Storage.getInstance(AppUtils.appContext);
        GoogleSignInAccount account;
        synchronized (storage) {
            account = storage.getSavedDefaultGoogleSignInAccount();
        }
        return account != null ? account.getIdToken() : null;
    }

    /**
     * A debug list with entries replaces the real products; otherwise skuList is returned.
     */
    public List<Subscription> getProductSkus() {
        DebugSettingsManager debugSettings = DebugSettingsManager.instance;
        if (debugSettings != null) {
            return debugSettings.observers.size() != 0 ? debugSettings.observers : skuList;
        }
        return skuList;
    }

    /**
     * A connected store decides the answer. Without one, b true gives null, and b false detects a
     * store on the device, preferring Google.
     */
    public StoreProvider getBillingProvider(boolean b) {
        StoreProvider storeProvider = null;
        if (subscriptionInterface == null) {
            if (!b) {
                storeProvider = findAvailableProvider(AppUtils.appContext);
            }
        } else if (subscriptionInterface instanceof PlayBillingWrapper) {
            storeProvider = StoreProvider.Google;
        } else {
            storeProvider = StoreProvider.Amazon;
        }
        return storeProvider;
    }

    /**
     * The product-price callback uses this to skip its updates once the operation has been reset
     * or cleared.
     */
    public boolean hasPendingWork() {
        return currentStep != null || !stepQueue.isEmpty();
    }

    /**
     * Returns null when no purchase is known, or when b is true and the purchase's SKU is not in
     * skuList; otherwise the purchase answers isTrialPeriod with b2.
     */
    public Boolean checkTrialEligibility(boolean b, boolean b2) {
        Boolean value = null;
        if (selectedPurchase != null) {
            if (b && findPurchasedSku() == null) {
                return null;
            }
            value = selectedPurchase.isTrialPeriod(b2);
        }
        return value;
    }

    /**
     * Returns false when the machine is busy, when another operation is still recorded, or when
     * the Google or Apple prerequisites for a connect operation are missing; on true, the queue
     * has been built and started. With runNow, the single queued step runs directly on the calling
     * thread and the state is reset afterwards.
     */
    public final boolean startOperation(Operation operation, Subscription subscription, BaseApiRequest.RequestParams requestParams, boolean runNow) {
        // Only a running SHOW_CC_FAIL_IF_NEEDED yields to a new operation, and it is reset first;
        // any other active operation makes the call fail.
        if (!stateMachine.isIdle()) {
            if (stateMachine.getActiveOperation() != Operation.SHOW_CC_FAIL_IF_NEEDED) {
                stateMachine.describe("start-failed");
                return false;
            }
            stateMachine.describe("cancel-operation");
            resetState();
        }
        boolean accept = false;
        Boolean flag = operation.flag;
        if (currentOperation == null) {
            currentOperation = operation;
            // Store-related operations (non-null flag) and product-list operations get shared
            // setup steps first. The flag is passed on as ignoreFailure, so TRUE tolerates a
            // missing store and FALSE ends in errorState. For example, a fresh PURCHASE by a
            // logged-in user queues InitStore, RetrieveSkuList, RetrieveSubscription, Purchase,
            // Renew, RefreshSubscription and Account, in that order.
            if (flag != null || operation.stepClass.equals(RetrieveSkuListStep.class)) {
                Operation operation2 = currentOperation;
                // The store is connected once per view model; later operations reuse
                // subscriptionInterface.
                if (subscriptionInterface == null && operation2.flag != null) {
                    stepQueue.add(new InitStoreStep(operation2.flag, operation2));
                }
                // defaultFlag is always FALSE, so a failed catalogue load in this step ends in
                // errorState.
                if (skuList.isEmpty() || operation2.stepClass.equals(RetrieveSkuListStep.class)) {
                    stepQueue.add(new RetrieveSkuListStep(operation2.defaultFlag, operation2));
                }
                // A purchase found earlier is reused instead of querying the store again.
                // GET_SKU_LIST has a null flag, so it gets neither the store connection nor this
                // query.
                if (selectedPurchase == null && operation2.flag != null) {
                    stepQueue.add(new RetrieveSubscriptionStep(operation2.flag, operation2));
                }
            }
            accept = true;
        }
        if (!accept) {
            return false;
        }
        switch (operation) {
            case RESTORE: {
                stepQueue.add(new RestoreStep());
                stepQueue.add(new AccountStep(Operation.RESTORE));
                break;
            }
            case PURCHASE: {
                Operation purchase = Operation.PURCHASE;
                stepQueue.add(new PurchaseStep(subscription, purchase));
                // Only a logged-in user gets the server renew, the receipt acknowledgement and the
                // account refresh. A logged-out purchase ends at successPurchase, which
                // resolveStep turns into idle because nothing is queued.
                if (AuthManager.getInstance().isAuthenticated()) {
                    stepQueue.add(new RenewStep(purchase));
                    stepQueue.add(new RefreshSubscriptionStep(purchase));
                    stepQueue.add(new AccountStep(purchase));
                }
                break;
            }
            // The purchase runs first so that CreateAccountStep can send the receipt; the new
            // account then logs in with the same email and password.
            case PURCHASE_CREATE_ACCOUNT: {
                Operation purchaseCreateAccount = Operation.PURCHASE_CREATE_ACCOUNT;
                stepQueue.add(new PurchaseStep(subscription, purchaseCreateAccount));
                OttStoreUserParams ottStoreUserParams2 = (OttStoreUserParams) requestParams;
                stepQueue.add(new CreateAccountStep(ottStoreUserParams2, purchaseCreateAccount));
                stepQueue.add(new RefreshSubscriptionStep(purchaseCreateAccount));
                stepQueue.add(new LoginStep(OttStoreUserParams.newLoginRequest(ottStoreUserParams2.email, ottStoreUserParams2.password), purchaseCreateAccount));
                stepQueue.add(new AccountStep(purchaseCreateAccount));
                break;
            }
            case OPEN_PLATFORM_VENDOR:
            case OPEN_PLATFORM_SUBSCRIPTIONS: {
                // openPlatformRequestCode must be set before either open-platform operation
                // starts; otherwise this throws as a programming error.
                if (openPlatformRequestCode <= 0) {
                    throw new RuntimeException("DEV ERROR - openPlatformScreenRequestCode needs to be initialized");
                }
                stepQueue.add(new OpenPlatformStep(operation));
                // Both variants finish with AccountStep(OPEN_PLATFORM_VENDOR), so both end in
                // successUpdatePaymentMethod.
                stepQueue.add(new AccountStep(Operation.OPEN_PLATFORM_VENDOR));
                break;
            }
            case CHECK_EMAIL: {
                stepQueue.add(new CheckEmailStep((OttStoreUserParams) requestParams));
                break;
            }
            case CREATE_ACCOUNT: {
                OttStoreUserParams ottStoreUserParams = (OttStoreUserParams) requestParams;
                Operation createAccount = Operation.CREATE_ACCOUNT;
                stepQueue.add(new CreateAccountStep(ottStoreUserParams, createAccount));
                // With a known purchase, the receipt is acknowledged between account creation and
                // login; CreateAccountStep.onSuccess pushes the same step to the head if the next
                // step is not already one.
                if (selectedPurchase != null) {
                    stepQueue.add(new RefreshSubscriptionStep(createAccount));
                }
                stepQueue.add(new LoginStep(OttStoreUserParams.newLoginRequest(ottStoreUserParams.email, ottStoreUserParams.password), createAccount));
                stepQueue.add(new AccountStep(createAccount));
                break;
            }
            case LOGIN_ACCOUNT: {
                Operation loginAccount = Operation.LOGIN_ACCOUNT;
                stepQueue.add(new LoginStep((OttStoreUserParams) requestParams, loginAccount));
                stepQueue.add(new AccountStep(loginAccount));
                break;
            }
            case POLL_AUTHENTICATE: {
                stepQueue.add(new PollAuthenticateStep());
                break;
            }
            case CHANGE_PASSWORD: {
                stepQueue.add(new ChangePasswordStep((OttStoreUserParams) requestParams, true));
                stepQueue.add(new AccountStep(Operation.CHANGE_PASSWORD));
                break;
            }
            case LOGOUT: {
                stepQueue.add(new LogoutStep());
                break;
            }
            case CONNECT_ACCOUNT:
            case CONNECT_ACCOUNT_SILENT:
            case CONNECT_ACCOUNT_UNLINK:
                // Connect operations need a non-zero signInRequestCode and a Google client id
                // resource; without them the queue is cleared and the operation is rejected.
                if (signInRequestCode != 0 && !TextUtils.isEmpty(AppUtils.appContext.getResources()
                        .getString(R.string.google_signin_client_id))) {
                    if (googleSignInClient == null) {
                        Context appContext = AppUtils.appContext;
                        // The client asks for an ID token for the configured client id, plus the
                        // account id and the email.
                        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                        String clientId = AppUtils.appContext.getResources().getString(R.string.google_signin_client_id);
                        builder.requestIdToken(clientId);
                        builder.requestId();
                        builder.requestEmail();
                        GoogleSignInOptions options = builder.build();
                        googleSignInClient = new GoogleSignInClient(appContext, options);
                    }
                    // From here on only CONNECT_ACCOUNT_UNLINK continues; CONNECT_ACCOUNT and
                    // CONNECT_ACCOUNT_SILENT take the link path below.
                    if (operation != Operation.CONNECT_ACCOUNT && operation != Operation.CONNECT_ACCOUNT_SILENT) {
                        if (operation != Operation.CONNECT_ACCOUNT_UNLINK) {
                            break;
                        }
                        // A saved Google ID token is enough to build the unlink key, so no sign-in
                        // screen is needed. Without one, a SignInStep runs first and rewrites the
                        // UnlinkGoogleStep's params from the account it gets.
                        String signedInEmail = getSignedInEmail(false);
                        if (!TextUtils.isEmpty(signedInEmail)) {
                            requestParams = ConnectAccountKey.forUnlink(signedInEmail);
                        } else {
                            if (TextUtils.isEmpty(AppUtils.appContext.getResources().getString(R.string.google_signin_client_id))) {
                                stepQueue.clear();
                                currentOperation = null;
                                return false;
                            }
                            stepQueue.add(new SignInStep(operation));
                        }
                        // The unlink request is followed by UnlinkStep, which revokes Google
                        // access and ends the operation in connectAccountUnlink.
                        stepQueue.add(new UnlinkGoogleStep((ConnectAccountKey) requestParams, Operation.CONNECT_ACCOUNT_UNLINK));
                        stepQueue.add(new UnlinkStep(operation));
                        break;
                    }
                    // CONNECT_ACCOUNT revokes the current Google grant before signing in, and
                    // UnlinkStep then moves on with executeNextStep; the silent variant signs in
                    // over the existing grant.
                    if (operation == Operation.CONNECT_ACCOUNT) {
                        stepQueue.add(new UnlinkStep(operation));
                    }
                    // SignInStep must sit directly before LinkGoogleStep, because it writes the
                    // link request's params into the head of the queue.
                    stepQueue.add(new SignInStep(operation));
                    stepQueue.add(new LinkGoogleStep((ConnectAccountKey) requestParams, operation));
                    stepQueue.add(new AccountStep(operation));
                    break;
                }
                stepQueue.clear();
                currentOperation = null;
                return false;
            case CONNECT_ACCOUNT_APPLE:
                // Apple linking needs signInRequestCode and an Apple client id. It runs no sign-in
                // step, so the caller's params go straight into the link request.
                if (signInRequestCode != 0 && !TextUtils.isEmpty(AppUtils.appContext.getResources()
                        .getString(R.string.apple_signin_client_id))) {
                    stepQueue.add(new LinkGoogleStep((ConnectAccountKey) requestParams, operation));
                    stepQueue.add(new AccountStep(operation));
                    break;
                }
                stepQueue.clear();
                currentOperation = null;
                return false;
            // The billing check may end the operation at ccCheckOk or ccCheckFail; the renew,
            // acknowledgement and refresh steps run only when the check resumes the queue instead.
            case SHOW_CC_FAIL_IF_NEEDED: {
                stepQueue.add(new BillingCheckStep());
                Operation showCcFailIfNeeded = Operation.SHOW_CC_FAIL_IF_NEEDED;
                stepQueue.add(new RenewStep(showCcFailIfNeeded));
                stepQueue.add(new RefreshSubscriptionStep(showCcFailIfNeeded));
                stepQueue.add(new AccountStep(showCcFailIfNeeded));
                break;
            }
            // AffiliateLookupStep runs only after the activation-code request in
            // AffiliateCheckStep succeeds; a failure in either ends in failedLogin.
            case LOGIN_AFFILIATE: {
                Operation loginAffiliate = Operation.LOGIN_AFFILIATE;
                stepQueue.add(new AffiliateCheckStep(loginAffiliate));
                stepQueue.add(new AffiliateLookupStep((AffiliatesKey) requestParams));
                stepQueue.add(new AccountStep(loginAffiliate));
                break;
            }
            default:
                break;
        }
        // Cleared for every operation, so a value left by the previous flow never reaches this
        // flow's analytics.
        isNewAccount = false;
        // When currentStep is still set, the queue is not started here. Otherwise executeNextStep
        // pops and runs the first step, at once on the main thread or later when posted from
        // another thread.
        if (!runNow) {
            if (currentStep == null) {
                stateMachine.moveTo(null, null, stateMachine.executeNextStep);
            }
        } else {
            // Direct execution accepts exactly one queued step, which fits operations without
            // setup steps, such as POLL_AUTHENTICATE or LOGOUT; any other count throws.
            if (stepQueue.size() != 1) {
                throw new RuntimeException("DEV ERROR " + operation + " , " + stepQueue);
            }
            stepQueue.get(0).run();
            resetState();
        }
        return true;
    }

    public boolean purchase(Subscription sub) {
        return startOperation(Operation.PURCHASE, sub, null, false);
    }

    /**
     * A logged-out user with a name buys and creates an account at once, using a random password:
     * the SHA-256 of a random UUID plus the current time, Base64-encoded with flags 11. If hashing
     * is unavailable, the name is empty or the user is logged in, it falls back to a plain
     * purchase.
     */
    public boolean createAccountAndPurchase(Subscription targetSku, String userName, String password, Boolean subscribe) {
        String s = UUID.randomUUID().toString() + System.currentTimeMillis();
        String string = null;
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.update(s.getBytes(StandardCharsets.UTF_8));
            string = Base64.encodeToString(instance.digest(), 11);
        } catch (NoSuchAlgorithmException ignored) {
        }
        if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(userName) && !AuthManager.getInstance().isAuthenticated()) {
            return startOperation(Operation.PURCHASE_CREATE_ACCOUNT, targetSku,
                    OttStoreUserParams.newCreateRequest(userName, stripEmailDomain(userName), string, subscribe), false);
        }
        return purchase(targetSku);
    }

    /**
     * Matches the purchase's SKU against productId, ignoring case; parentId is not compared.
     */
    public Subscription findPurchasedSku() {
        // The first match in skuList order wins; the result is null when no purchase is known.
        if (selectedPurchase != null) {
            for (Subscription sku : skuList) {
                if (sku.productId.equalsIgnoreCase(selectedPurchase.getSku())) {
                    return sku;
                }
            }
        }
        return null;
    }

    /**
     * Logs the user out through AuthManager and waits for the user caches to report back, ending
     * in successLogout or errorState.
     */
    public class LogoutStep extends ObserverStep {
        public boolean handled = false;

        @Override
        public void onChanged(ContentState.Result event) {
            if (SubscriptionViewModel.this.selectedPurchase != null) {
                SubscriptionViewModel.this.selectedPurchase.isValid();
            }
            if (SubscriptionViewModel.this.selectedPurchase != null) {
                SubscriptionViewModel.this.selectedPurchase.isTrialPeriod(true);
            }
            UserCache.getInstance().accountDetails.isLoaded();
            // Once the outcome has been chosen, handled makes further success events only detach
            // this observer.
            if (event.isSuccess()) {
                if (handled) {
                    UserCache.getInstance().observeAll(this);
                } else if (event.state == UserCache.getInstance().userInfo && UserCache.getInstance().profileList.isLoading()) {
                    UserCache.getInstance().userInfo.removeObserver(this);
                } else if (event.state == UserCache.getInstance().userInfo || event.state == UserCache.getInstance().profileList) {
                    handled = true;
                    UserCache.getInstance().observeAll(this);
                    app.account.AppConfig u = AppConfig.getInstance().configuration.getData();
                    // With a partner configuration whose URLs changed, the endpoint settings are
                    // reset before the outcome is posted.
                    if (u.hasPartner() && u.hasChangedUrls()) {
                        EndpointSettings.reset(AppUtils.appContext, Boolean.FALSE);
                    }
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.successLogout);
                }
            } else if (event.isFailed()) {
                // Any failure ends the operation in errorState with the event's error.
                handled = true;
                UserCache.getInstance().observeAll(this);
                SubscriptionViewModel.this.stateMachine.moveTo(event.error, null, SubscriptionViewModel.this.stateMachine.errorState);
            }
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            AuthManager.getInstance().removeObservers(this);
            UserCache.getInstance().observeAll(this);
            return cancelled;
        }

        /**
         * Resets handled so a rerun reacts again, observes the profile list and registers this
         * step with AuthManager.cancelOrRefresh.
         */
        @Override
        public void run() {
            handled = false;
            UserCache.getInstance().profileList.addObserver(this);
            AuthManager.getInstance().cancelOrRefresh(null, this);
        }
    }

    /**
     * Final step of most operations. It waits until the refreshed user info or profile list
     * arrives, then maps the operation to its outcome state and sends that operation's analytics;
     * failures end in errorState.
     */
    public class AccountStep extends ObserverStep {
        public boolean handled = false;
        public final Operation operation;

        public AccountStep(Operation operation) {
            this.operation = operation;
        }

        @Override
        public void onChanged(ContentState.Result event) {
            if (SubscriptionViewModel.this.selectedPurchase != null) {
                SubscriptionViewModel.this.selectedPurchase.isValid();
            }
            if (SubscriptionViewModel.this.selectedPurchase != null) {
                SubscriptionViewModel.this.selectedPurchase.isTrialPeriod(true);
            }
            UserCache.getInstance().accountDetails.isLoaded();
            // PollAuthenticateStep reuses this logic; for it, a success while still
            // unauthenticated is ignored and left to its own retry.
            boolean isPolling = this instanceof PollAuthenticateStep;
            if (event.isFailed()) {
                handled = true;
                UserCache.getInstance().observeAll(this);
                SubscriptionViewModel.this.stateMachine.moveTo(event.error, null, SubscriptionViewModel.this.stateMachine.errorState);
            } else if (event.isSuccess()) {
                // Once an outcome is posted, later events only detach this observer.
                if (handled) {
                    UserCache.getInstance().observeAll(this);
                    return;
                }
                if (isPolling && !AuthManager.getInstance().isAuthenticated()) {
                    return;
                }
                // User info alone is not enough while the profile list is loading; the step keeps
                // waiting for the profile list.
                if (event.state == UserCache.getInstance().userInfo && UserCache.getInstance().profileList.isLoading()) {
                    UserCache.getInstance().userInfo.removeObserver(this);
                    return;
                }
                if (event.state == UserCache.getInstance().userInfo || event.state == UserCache.getInstance().profileList) {
                    handled = true;
                    UserCache.getInstance().observeAll(this);
                    app.account.AppConfig u = AppConfig.getInstance().configuration.getData();
                    if (u.hasPartner() && u.hasChangedUrls()) {
                        EndpointSettings.reset(AppUtils.appContext, Boolean.FALSE);
                    }
                    AuthStateLiveData stateMachine = SubscriptionViewModel.this.stateMachine;
                    switch (operation) {
                        // A restore ends in successRestore with an active subscription. Otherwise
                        // it ends in receiptExpiredForLink when the user is neither legacy nor
                        // premium, and in receiptSuspendedForLink when either holds. Login
                        // analytics are sent in all three cases.
                        case RESTORE:
                            if (!AuthManager.getInstance().isSubscriptionInactive()) {
                                FirebaseTracker.getInstance().sendStarzAppRestoreStarzEvent();
                                TuneEventHelper.getInstance().sendSubscriptionRestoreSucceededEvent();
                                AppsFlyerTracker.getInstance().sendSubscriptionRestoreSucceededEvent();
                                AppsFlyerTracker.getInstance().setUserID();
                                stateMachine.moveTo(null, null, stateMachine.successRestore);
                            } else if (!AuthManager.getInstance().isLegacyUser(true) && !AuthManager.getInstance().isPremium(true)) {
                                TuneEventHelper.getInstance().sendSubscriptionRestoreFailedEvent();
                                AppsFlyerTracker.getInstance().sendSubscriptionRestoreFailedEvent();
                                stateMachine.moveTo(null, null, stateMachine.receiptExpiredForLink);
                            } else {
                                TuneEventHelper.getInstance().sendSubscriptionRestoreFailedEvent();
                                AppsFlyerTracker.getInstance().sendSubscriptionRestoreFailedEvent();
                                stateMachine.moveTo(null, null, stateMachine.receiptSuspendedForLink);
                            }
                            BaseEventStream.getInstance().sendLoggedInEvent(true);
                            sendLoginEvents(SubscriptionViewModel.this);
                            AnalyticsHelper.getInstance().sendLoginSuccessEvent();
                            break;
                        // Same split as RESTORE, without analytics: an active subscription gives
                        // successRenew, otherwise the expired or suspended outcome.
                        case PURCHASE: {
                            if (!AuthManager.getInstance().isSubscriptionInactive()) {
                                stateMachine.moveTo(null, null, stateMachine.successRenew);
                                break;
                            }
                            if (!AuthManager.getInstance().isLegacyUser(true) && !AuthManager.getInstance().isPremium(true)) {
                                stateMachine.moveTo(null, null, stateMachine.receiptExpiredForLink);
                                break;
                            }
                            stateMachine.moveTo(null, null, stateMachine.receiptSuspendedForLink);
                            break;
                        }
                        case PURCHASE_CREATE_ACCOUNT:
                        case CREATE_ACCOUNT: {
                            // Trial eligibility is null without a purchase or when the purchase's
                            // SKU is not in skuList; the trial events fire only for an explicit
                            // true.
                            Boolean trialEligible = SubscriptionViewModel.this.checkTrialEligibility(true, true);
                            if (SubscriptionViewModel.this.isNewAccount) {
                                FacebookAnalytics.getInstance().sendAddedToCartEvent(true);
                                FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent(true);
                                AppsFlyerTracker.getInstance().sendAddToCartEvent(true);
                                AppsFlyerTracker.getInstance().sendInitiatedCheckoutEvent(false, true);
                            }
                            BaseEventStream.getInstance().sendCreatedAccountEvent();
                            FirebaseTracker.getInstance().sendStarzAppCreatedAccountEvent();
                            TuneEventHelper.getInstance().sendSubscriptionAccountCreatedEvent();
                            AppsFlyerTracker.getInstance().sendSubscriptionAccountCreatedEvent();
                            FacebookAnalytics.getInstance().sendCompletedRegistrationEvent(SubscriptionViewModel.this.isNewAccount);
                            AppsFlyerTracker.getInstance().sendCompleteRegistrationEvent(SubscriptionViewModel.this.isNewAccount);
                            AppsFlyerTracker.getInstance().setUserID();
                            if (trialEligible != null && trialEligible) {
                                FacebookAnalytics.getInstance().sendStartTrialEvent(SubscriptionViewModel.this.isNewAccount);
                                AppsFlyerTracker.getInstance().sendTrialStartEvent(SubscriptionViewModel.this.findPurchasedSku(), SubscriptionViewModel.this.isNewAccount);
                            }
                            // Purchase analytics fire here only for a new account; otherwise the
                            // account-created event carries no SKU.
                            if (SubscriptionViewModel.this.isNewAccount) {
                                AppsFlyerTracker.getInstance().sendPurchaseEvent(SubscriptionViewModel.this.findPurchasedSku(), false, true);
                                AnalyticsHelper.getInstance().sendAccountCreatedEvent("success", SubscriptionViewModel.this.findPurchasedSku());
                            } else {
                                AnalyticsHelper.getInstance().sendAccountCreatedEvent("success");
                            }
                            UserAccount account = UserCache.getInstance().accountDetails.getData();
                            String authMethod;
                            if (account != null) {
                                authMethod = account.getAuthMethodTag(false);
                            } else {
                                authMethod = null;
                            }
                            // The sign-up event separates affiliate accounts from the others by
                            // the account's auth-method tag; without a tag nothing is sent.
                            if (authMethod != null) {
                                ConversionTracker.getInstance().sendSignUpEvent(
                                        authMethod.equalsIgnoreCase(EventStreamProperty.auth_method_affiliate.getTag()) ? "Affiliate" : "OTT");
                            }
                        }
                        // an account creation also ends in the success-create state
                        case CHANGE_PASSWORD: {
                            stateMachine.moveTo(null, null, stateMachine.successCreate);
                            break;
                        }
                        case OPEN_PLATFORM_VENDOR: {
                            stateMachine.moveTo(null, null, stateMachine.successUpdatePaymentMethod);
                            break;
                        }
                        // These operations never queue an AccountStep, so reaching this case
                        // throws.
                        case GET_SKU_LIST_STORE:
                        case GET_SKU_LIST:
                        case CHECK_EMAIL:
                            throw new IllegalStateException("DEV ERROR");
                        case LOGIN_ACCOUNT:
                        case CONNECT_ACCOUNT:
                        case CONNECT_ACCOUNT_APPLE:
                        case CONNECT_ACCOUNT_SILENT:
                        case LOGIN_AFFILIATE: {
                            BaseEventStream.getInstance().sendLoggedInEvent(false);
                            sendLoginEvents(SubscriptionViewModel.this);
                            AppsFlyerTracker.getInstance().sendLoginEvent();
                            AppsFlyerTracker.getInstance().setUserID();
                            // Connect operations end in connectAccountLink, with resultState
                            // already set by LinkGoogleStep; only CONNECT_ACCOUNT also sends the
                            // win-back and login-success analytics.
                            if (operation != Operation.LOGIN_ACCOUNT && operation != Operation.LOGIN_AFFILIATE) {
                                if (operation == Operation.CONNECT_ACCOUNT) {
                                    if (AuthManager.getInstance().isAuthenticated() && AuthManager.getInstance().isSubscriptionInactive()) {
                                        AnalyticsHelper.getInstance().sendEnteredEmailEvent("known email", "winback flow");
                                    }
                                    AnalyticsHelper.getInstance().sendLoginSuccessEvent();
                                    stateMachine.moveTo(null, null, stateMachine.connectAccountLink);
                                    break;
                                }
                                stateMachine.moveTo(null, null, stateMachine.connectAccountLink);
                                break;
                            }
                            // An authenticated user whose subscription is inactive is reported
                            // through the known-email, win-back analytics event.
                            if (AuthManager.getInstance().isAuthenticated() && AuthManager.getInstance().isSubscriptionInactive()) {
                                AnalyticsHelper.getInstance().sendEnteredEmailEvent("known email", "winback flow");
                            }
                            AnalyticsHelper.getInstance().sendLoginSuccessEvent();
                            // resultState marks a login whose Google account is already linked
                            // when a saved Google ID token exists, and is cleared otherwise.
                            stateMachine.resultState = !TextUtils.isEmpty(SubscriptionViewModel.this.getSignedInEmail(true))
                                    ? stateMachine.alreadyLinked204Login : null;
                            stateMachine.moveTo(null, null, stateMachine.successLogin);
                            break;
                        }
                        // A successful poll is recorded as a login and ends in successRendezvous.
                        case POLL_AUTHENTICATE: {
                            BaseEventStream.getInstance().sendLoggedInEvent(false);
                            sendLoginEvents(SubscriptionViewModel.this);
                            AppsFlyerTracker.getInstance().sendLoginEvent();
                            AppsFlyerTracker.getInstance().setUserID();
                            AnalyticsHelper.getInstance().sendLoginEvent();
                            AnalyticsHelper.getInstance().sendLoginSuccessEvent();
                            stateMachine.moveTo(null, null, stateMachine.successRendezvous);
                            break;
                        }
                        case SHOW_CC_FAIL_IF_NEEDED: {
                            stateMachine.moveTo(null, null, stateMachine.ccCheckOk);
                            break;
                        }
                        default:
                            break;
                    }
                    // When downloads exist and the signed-in user changed, the downloads are
                    // scheduled for deletion and the method returns; the outcome has already been
                    // posted by then.
                    if (BaseDownloadManager.instance != null) {
                        if (AuthManager.getInstance().isUserChanged(AppUtils.appContext)) {
                            FirebaseTracker.getInstance().sendDownloadDeletedEvent(null, false,
                                    FirebaseProperty.delete_reason_login_change.getTag());
                            BaseDownloadManager.instance.scheduleDeletion(null);
                            return;
                        }
                    }
                    AuthManager.getInstance().isUserChanged(AppUtils.appContext);
                }
            }
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            AuthManager.getInstance().removeObservers(this);
            UserCache.getInstance().observeAll(this);
            return cancelled;
        }

        /**
         * handled is reset so the step reacts to the first fresh result. The third argument of
         * subscribeAndRefresh is true for operations that change the subscription, the password or
         * the linked accounts.
         */
        @Override
        public void run() {
            handled = false;
            UserCache.getInstance().profileList.addObserver(this);
            // Reads the view model's operation rather than this step's, so
            // OPEN_PLATFORM_SUBSCRIPTIONS, queued with AccountStep(OPEN_PLATFORM_VENDOR), passes
            // false.
            Operation currentOperation = SubscriptionViewModel.this.currentOperation;
            AuthManager.getInstance().subscribeAndRefresh(this, null,
                    currentOperation == Operation.RESTORE || currentOperation == Operation.PURCHASE
                    || currentOperation == Operation.CHANGE_PASSWORD || currentOperation == Operation.CONNECT_ACCOUNT
                    || currentOperation == Operation.CONNECT_ACCOUNT_SILENT || currentOperation == Operation.CONNECT_ACCOUNT_APPLE
                    || currentOperation == Operation.OPEN_PLATFORM_VENDOR);
        }
    }

    /**
     * Polls until AuthManager reports the user as authenticated, rescheduling itself with a 3000
     * delay for up to 10 minutes counted from construction, and ends in successRendezvous or
     * timeoutRendezvous.
     */
    public class PollAuthenticateStep extends AccountStep {
        /**
         * Construction time, not the first run, starts the 10-minute window.
         */
        public final long startTime = System.currentTimeMillis();

        public PollAuthenticateStep() {
            super(Operation.POLL_AUTHENTICATE);
        }

        @Override
        public void onChanged(ContentState.Result event) {
            // Fresh results decide the outcome: a failure, or a success while authenticated, goes
            // through the AccountStep handling, where a failure ends in errorState.
            if (!event.fromCache && (event.isFailed() || event.isSuccess() && AuthManager.getInstance().isAuthenticated())) {
                super.onChanged(event);
            } else if (!cancelled && (event.fromCache && event.isFailed() || !AuthManager.getInstance().isAuthenticated())) {
                // A cached failure, or a state that is still unauthenticated, schedules run again
                // with a 3000 delay unless the step was cancelled.
                AppUtils.runOnMainThreadDelayed(this, 3000L, false);
            }
        }

        /**
         * Besides detaching, removes the pending rerun from the main handler so that a cancelled
         * poll stops.
         */
        @Override
        public boolean cancel() {
            cancelled = true;
            UserCache.getInstance().observeAll(this);
            AppUtils.mainHandler.removeCallbacks(this);
            return cancelled;
        }

        @Override
        public void run() {
            // Once authenticated, user info is loaded with this step as observer, and that result
            // drives the AccountStep handling.
            if (AuthManager.getInstance().isAuthenticated()) {
                UserCache.getInstance().userInfo.load(this, null, false);
            } else if (!cancelled && System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(10L)) {
                // Within the window the regular AccountStep refresh runs again. For example, a
                // step built at time t keeps retrying until t plus 600000 ms and times out on the
                // next run after that.
                super.run();
            } else if (!cancelled) {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.timeoutRendezvous);
            }
        }
    }

    /**
     * Asks the server about an email and routes the answer to the two check-email states.
     */
    public class CheckEmailStep extends RequestStep<Boolean> {
        public CheckEmailStep(OttStoreUserParams ottStoreUserParams) {
            params = ottStoreUserParams;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            // Code 1800, which leads to fieldError, is looked for at the top level first and then
            // in the nested error.
            int code = ErrorDescriber.getErrorCode(volleyError);
            if (code != 1800) {
                code = ErrorDescriber.getNestedErrorCode(volleyError);
            }
            boolean handled = false;
            if (code == 1800) {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
                handled = true;
            }
            if (!handled) {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.errorState);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            // A true answer ends in checkEmailUnavailable and false in checkEmailAvailable, each
            // with its own event-stream status.
            if (b) {
                BaseEventStream.getInstance().sendEnteredAccountEmailEvent(true, EventStreamProperty.status_failure);
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.checkEmailUnavailable);
            } else {
                FirebaseTracker.getInstance().sendStarzAppEnteredEmailEvent();
                BaseEventStream.getInstance().sendEnteredAccountEmailEvent(false, EventStreamProperty.status_success);
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.checkEmailAvailable);
            }
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            return new OttStoreUserRequest(AppUtils.appContext, (OttStoreUserParams) params, this);
        }
    }

    /**
     * Only asks for a screen: resolveStep launches the store app or the subscriptions page, and
     * onActivityResult resumes the queue. Nothing runs in the background, so cancel has nothing to
     * stop.
     */
    public class OpenPlatformStep implements Step {
        public final Operation operation;

        public OpenPlatformStep(Operation operation) {
            this.operation = operation;
        }

        @Override
        public void run() {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.activityOrFragmentNeeded);
        }

        @Override
        public boolean cancel() {
            return false;
        }
    }

    /**
     * Sends the change-password request; success continues to the queued AccountStep.
     */
    public class ChangePasswordStep extends RequestStep<Boolean> {
        public final boolean loggedInRequired;

        public ChangePasswordStep(OttStoreUserParams ottStoreUserParams, boolean loggedInRequired) {
            params = ottStoreUserParams;
            this.loggedInRequired = loggedInRequired;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            // A field error ends in fieldError. Any other error is passed over for a logged-in
            // user when loggedInRequired is set, so the account refresh still runs; otherwise it
            // ends in failedAccountCreate.
            if (ErrorDescriber.getErrorCode(volleyError) != 1800 && ErrorDescriber.getNestedErrorCode(volleyError) != 1800) {
                if (AuthManager.getInstance().isAuthenticated() && loggedInRequired) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                } else {
                    SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedAccountCreate);
                }
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            return new OttStoreUserRequest(AppUtils.appContext, (OttStoreUserParams) params, this);
        }
    }

    /**
     * Sends the create-account request with the store name and the current purchase; the
     * constructor accepts only CREATE_ACCOUNT and PURCHASE_CREATE_ACCOUNT and throws for any other
     * operation.
     */
    public class CreateAccountStep extends RequestStep<Boolean> {
        public CreateAccountStep(OttStoreUserParams ottStoreUserParams, Operation operation) {
            if (operation != Operation.CREATE_ACCOUNT && operation != Operation.PURCHASE_CREATE_ACCOUNT) {
                throw new RuntimeException("DEV ERROR " + operation);
            }
            params = ottStoreUserParams;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            TuneEventHelper.getInstance().sendSubscriptionAccountCreationFailedEvent();
            AppsFlyerTracker.getInstance().sendSubscriptionAccountCreationFailedEvent();
            if (ErrorDescriber.getErrorCode(volleyError) != 1800 && ErrorDescriber.getNestedErrorCode(volleyError) != 1800) {
                // Error code 10011 sends additional account-exists events but ends in the same
                // failedAccountCreate state.
                if (ErrorDescriber.getErrorCode(volleyError) == 10011) {
                    FirebaseTracker.getInstance().sendStarzAppSubAcctExistsEvent();
                    TuneEventHelper.getInstance().sendSubscriptionAccountExistsEvent();
                    AppsFlyerTracker.getInstance().sendSubscriptionAccountExistsEvent();
                    SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedAccountCreate);
                } else {
                    SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedAccountCreate);
                }
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            // With a known purchase, an acknowledgement step is pushed to the head of the queue
            // unless the next queued step already is one.
            if (SubscriptionViewModel.this.selectedPurchase != null && !(SubscriptionViewModel.this.stepQueue.peek() instanceof RefreshSubscriptionStep)) {
                SubscriptionViewModel.this.stepQueue.addFirst(new RefreshSubscriptionStep(Operation.CREATE_ACCOUNT));
            }
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            OttStoreUserParams ottStoreUserParams = (OttStoreUserParams) params;
            // The store name is null when no store is connected. The params are rebuilt when the
            // request is created, so they carry the purchase selected at that moment.
            String userId = SubscriptionViewModel.this.subscriptionInterface != null
                    ? SubscriptionViewModel.this.subscriptionInterface.getStoreName() : null;
            OttStoreUserParams createParams = new OttStoreUserParams(ottStoreUserParams, userId,
                    SubscriptionViewModel.this.selectedPurchase, AppUtils.appContext);
            return new OttStoreUserRequest(AppUtils.appContext, createParams, this);
        }
    }

    /**
     * Tells the server to renew from the store purchase, then continues with executeNextStep.
     */
    public class RenewStep extends ApiStep {
        public final Operation operation;

        public RenewStep(Operation operation) {
            this.operation = operation;
        }

        @Override
        public Operation getOperation() {
            return operation;
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            // The params are built when the request is created, so they carry the purchase
            // selected by the time the step runs.
            params = new OttStoreUserParams(OttStoreUserRequest.OttStoreUserAction.Renew, null, null, null,
                    SubscriptionViewModel.this.selectedPurchase, null, AppUtils.appContext, null);
            return new OttStoreUserRequest(AppUtils.appContext, (OttStoreUserParams) params, this);
        }

        @Override
        public void run() {
            // Without a valid purchase nothing is sent, and the operation ends in
            // receiptNotAvailableForLink.
            if (SubscriptionViewModel.this.selectedPurchase != null && SubscriptionViewModel.this.selectedPurchase.isValid()) {
                super.run();
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.receiptNotAvailableForLink);
            }
        }
    }

    /**
     * Same shape as RenewStep, with the Restore action; the restore-started analytics fire when
     * the request is built.
     */
    public class RestoreStep extends ApiStep {
        @Override
        public Operation getOperation() {
            return Operation.RESTORE;
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            TuneEventHelper.getInstance().sendSubscriptionRestoreStartedEvent();
            AppsFlyerTracker.getInstance().sendSubscriptionRestoreStartedEvent();
            params = new OttStoreUserParams(OttStoreUserRequest.OttStoreUserAction.Restore, null, null, null,
                    SubscriptionViewModel.this.selectedPurchase, null, AppUtils.appContext, null);
            return new OttStoreUserRequest(AppUtils.appContext, (OttStoreUserParams) params, this);
        }

        @Override
        public void run() {
            if (SubscriptionViewModel.this.selectedPurchase != null && SubscriptionViewModel.this.selectedPurchase.isValid()) {
                super.run();
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.receiptNotAvailableForLink);
            }
        }
    }

    /**
     * Shared result handling for the receipt requests; a success continues the queue.
     */
    public abstract class ApiStep extends RequestStep<Boolean> {
        public abstract Operation getOperation();

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            // For POLL_AUTHENTICATE and LOGIN_ACCOUNT an error is not final: the next queued step
            // is dropped and the one after it runs. Every other operation ends in errorState with
            // the error, whatever the HTTP status.
            if (getOperation() != Operation.POLL_AUTHENTICATE && getOperation() != Operation.LOGIN_ACCOUNT) {
                int status = ErrorDescriber.getHttpStatus(volleyError);
                if (status != 401 && status != 403 && status != 404) {
                    SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.errorState);
                } else {
                    SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.errorState);
                }
                return;
            }
            SubscriptionViewModel.this.stepQueue.removeFirst();
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }
    }

    /**
     * Loads the product catalogue, keeps the current store's products, asks the store for their
     * prices, then fills in the price labels and savings for each plan.
     */
    public class RetrieveSkuListStep extends ObserverStep {
        /**
         * Products by productId for the current run; SkuListTask refills it, and productsCallback
         * matches the store's results against it.
         */
        public final Map<String, Subscription> skusByName = new HashMap<>();
        /**
         * Called by the store, or directly by SkuListTask with a failed result when no store is
         * connected; either way it finishes the step.
         */
        public BillingService.ProductsCallback productsCallback = new BillingService.ProductsCallback() {
            @Override
            public void onProductsLoaded(BillingResult billingResult, Map<String, PriorityInfo> map) {
                // Prices are copied only for products known from this run, and only while the view
                // model still has work, so the products of a flow that was reset keep their old
                // prices.
                if (billingResult.isSuccess() && map != null) {
                    for (String sku : new ArrayList<>(map.keySet())) {
                        if (!TextUtils.isEmpty(sku)) {
                            PriorityInfo priorityInfo = map.get(sku);
                            Subscription subscription = RetrieveSkuListStep.this.skusByName.get(sku);
                            if (subscription != null && priorityInfo != null) {
                                if (SubscriptionViewModel.this != null && SubscriptionViewModel.this.hasPendingWork()) {
                                    subscription.priorityInfo = priorityInfo;
                                }
                            }
                        }
                    }
                }
                ArrayList<Subscription> list = new ArrayList<>(RetrieveSkuListStep.this.skusByName.values());
                // Sorted by priority, so the monthly plan picked below is the first one in
                // priority order.
                Collections.sort(list, Subscription.priorityComparator);
                // Needs loaded account details; the current plan serves as the savings reference
                // when it has a real term.
                Subscription currentSku = UserCache.getInstance().accountDetails.getData().getSubscription(false);
                Subscription monthly = null;
                for (Subscription candidate : list) {
                    if (candidate.term == SubscriptionPlan.Monthly && (candidate.shouldShowInSelector() || candidate.showInSettings)) {
                        if (monthly == null) {
                            monthly = candidate;
                        }
                    }
                }
                Subscription reference;
                // The reference is the account's plan when its term is set and not NA, otherwise
                // the first monthly plan shown in the selector or in settings.
                if (currentSku != null && currentSku.term != null && currentSku.term != SubscriptionPlan.NA) {
                    reference = currentSku;
                } else {
                    reference = monthly;
                }
                for (Subscription item : list) {
                    if (SubscriptionViewModel.this != null && SubscriptionViewModel.this.hasPendingWork() && item.priorityInfo != null) {
                        item.summary = null;
                        item.savingsDescription = null;
                        // Each priced item whose store term is not NA gets the monthly price
                        // string resource as its summary; savingsDescription starts out null.
                        if (item.priorityInfo.getTerm() != SubscriptionPlan.NA) {
                            item.summary = AppUtils.appContext.getString(SubscriptionPlan.Monthly.priceStringRes);
                        }
                        if (reference != null && reference.priorityInfo != null && item.term != null && reference.term != null
                                && item.term != SubscriptionPlan.NA && reference.term != SubscriptionPlan.NA) {
                            Float referencePrice = reference.priorityInfo.getPriceAmount();
                            if (referencePrice != null) {
                                Float price = item.priorityInfo.getPriceAmount();
                                // Savings need positive prices on both sides and real terms.
                                // Example: reference term months 1 at price 10.0, item term months
                                // 12 at 99.99; the ratio is 12, the equivalent price 120.0, and
                                // the saving (120.0 - 99.99) * 100 / 120.0 = 16.675, formatted
                                // with price_saving. No saving gives an empty string.
                                if (price != null && !(referencePrice <= 0.0F) && !(price <= 0.0F)) {
                                    float ratio = item.term.months * 1.0F / reference.term.months;
                                    float equivalentPrice = referencePrice * ratio;
                                    float saving = (equivalentPrice - price) * 100.0F / equivalentPrice;
                                    item.savingsDescription = saving > 0.0F
                                            ? AppUtils.appContext.getString(R.string.price_saving, Float.valueOf(saving)) : "";
                                }
                            }
                        }
                    }
                }
                // Product-list operations may finish here; every other operation continues with
                // the next queued step.
                if (!maybeAdvanceSkuList(SubscriptionViewModel.this, RetrieveSkuListStep.this.operation, RetrieveSkuListStep.this)) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                }
            }
        };
        public final Operation operation;
        /**
         * When true, a failed catalogue load empties skuList and continues; when false, it ends in
         * errorState. startOperation always passes defaultFlag, which is FALSE.
         */
        public final boolean clearSkuList;

        public RetrieveSkuListStep(boolean clearSkuList, Operation operation) {
            this.operation = operation;
            this.clearSkuList = clearSkuList;
        }

        @Override
        public void onChanged(ContentState.Result event) {
            List<Subscription> products = AppConfig.getInstance().ottProduct.getData();
            if (event.isFailed()) {
                if (clearSkuList) {
                    SubscriptionViewModel.this.skuList.clear();
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                } else {
                    if (event.isFailed()) {
                        SubscriptionViewModel.this.stateMachine.moveTo(event.error, null, SubscriptionViewModel.this.stateMachine.errorState);
                    }
                }
            } else if (event.isSuccess()) {
                // The filtering and the store query run as a SkuListTask submitted to the content
                // state that delivered the result.
                event.state.submit(new SkuListTask(this, "", products, event));
            }
        }

        /**
         * Starts the catalogue load with this step as observer and records the content state in
         * contentState so that cancel can detach from it; the checks before it decide whether to
         * skip the load.
         */
        @Override
        public void run() {
            Boolean flag = operation.flag;
            // Strict store operations (flag FALSE) do not probe the device when no store is
            // connected, so they get no provider; TRUE and null flags detect one.
            StoreProvider billingProvider = SubscriptionViewModel.this.getBillingProvider(flag != null && !flag);
            // Without a provider, other operations skip the catalogue entirely, while product-list
            // operations may finish right away through maybeAdvanceSkuList.
            if (billingProvider == null && !operation.stepClass.equals(RetrieveSkuListStep.class)) {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                return;
            }
            if (billingProvider == null && operation.stepClass.equals(RetrieveSkuListStep.class)) {
                if (!maybeAdvanceSkuList(SubscriptionViewModel.this, operation, this)) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                }
                return;
            }
            (contentState = AppConfig.getInstance().ottProduct).load(this, null, false);
        }
    }

    /**
     * Runs on a worker thread once the product list has loaded: keeps the products of the current
     * store in skuList and the step's skusByName, then asks the store for their prices. The step's
     * productsCallback finishes the step, also when there is no store to ask.
     */
    public class SkuListTask extends ContentState.Task {
        public final RetrieveSkuListStep step;
        public final List<Subscription> products;
        public final ContentState.Result result;

        public SkuListTask(RetrieveSkuListStep step, String name, List<Subscription> products, ContentState.Result result) {
            super(name);
            this.step = step;
            this.products = products;
            this.result = result;
        }

        @Override
        public ContentState.Result getResult() {
            return result;
        }

        @Override
        public void execute(ContentState.Result result) {
            // A null provider keeps every product with a non-empty id; otherwise only that store's
            // products are kept, in catalogue order.
            StoreProvider provider = SubscriptionViewModel.this.getBillingProvider(false);
            List<String> productIds = new ArrayList<>();
            // skuList and skusByName are cleared first, so a reload never merges with the previous
            // list.
            SubscriptionViewModel.this.skuList.clear();
            step.skusByName.clear();
            if (products != null) {
                for (Subscription sku : products) {
                    if (sku != null && !TextUtils.isEmpty(sku.productId) && (provider == null || sku.getProviderInfo() == provider)) {
                        SubscriptionViewModel.this.skuList.add(sku);
                        step.skusByName.put(sku.productId, sku);
                        productIds.add(sku.productId);
                    }
                }
            }
            // Without a connected store, the callback receives a failed result, which skips the
            // prices but still finishes the step.
            BillingService billing = SubscriptionViewModel.this.subscriptionInterface;
            if (billing != null) {
                billing.queryProducts(step.productsCallback, productIds);
            } else {
                step.productsCallback.onProductsLoaded(new BillingResult(-1, "no store"), null);
            }
        }
    }

    /**
     * Asks the server to remove the account link for the key, which SignInStep may replace with
     * one built from a fresh ID token.
     */
    public class UnlinkGoogleStep extends RequestStep<Boolean> {
        public UnlinkGoogleStep(ConnectAccountKey connectAccountKey, Operation operation) {
            params = connectAccountKey;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            // A field error ends in fieldError; any other error ends in connectAccountUnlinkError.
            if (ErrorDescriber.getErrorCode(volleyError) != 1800 && ErrorDescriber.getNestedErrorCode(volleyError) != 1800) {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.connectAccountUnlinkError);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            // resultState tells observers which unlink answer came back. The account details are
            // invalidated so the next load reflects the unlink, and the queue moves on to
            // UnlinkStep.
            SubscriptionViewModel.this.stateMachine.resultState = Boolean.TRUE.equals(b)
                    ? SubscriptionViewModel.this.stateMachine.unlinkAlreadyOrNot : SubscriptionViewModel.this.stateMachine.unlinkNoDoc;
            UserCache.getInstance().accountDetails.invalidate();
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            return new StarzConnectAccountRequest(AppUtils.appContext, (ConnectAccountKey) params, this);
        }
    }

    /**
     * Asks the server to link an external account; both the Google and the Apple connect
     * operations use it.
     */
    public class LinkGoogleStep extends RequestStep<Boolean> {
        public LinkGoogleStep(ConnectAccountKey connectAccountKey, Operation operation) {
            params = connectAccountKey;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            if (ErrorDescriber.getErrorCode(volleyError) != 1800 && ErrorDescriber.getNestedErrorCode(volleyError) != 1800) {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.connectAccountLinkError);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            // A true answer marks an existing link (alreadyLinked204) and false a new one
            // (created201NewLink); AccountStep later ends the operation in connectAccountLink.
            SubscriptionViewModel.this.stateMachine.resultState = Boolean.TRUE.equals(b)
                    ? SubscriptionViewModel.this.stateMachine.alreadyLinked204 : SubscriptionViewModel.this.stateMachine.created201NewLink;
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            return new StarzConnectAccountRequest(AppUtils.appContext, (ConnectAccountKey) params, this);
        }
    }

    /**
     * Revokes the Google grant; any completion, success or failure, moves the flow on.
     */
    public class UnlinkStep implements Step, OnCompleteListener<Void> {
        public final Operation operation;

        public UnlinkStep(Operation operation) {
            this.operation = operation;
        }

        @Override
        public void onComplete(Task<Void> task) {
            AuthStateLiveData stateMachine = SubscriptionViewModel.this.stateMachine;
            // The signed-in account is forgotten whatever the result. CONNECT_ACCOUNT_UNLINK ends
            // here in connectAccountUnlink, while CONNECT_ACCOUNT goes on to its sign-in.
            stateMachine.signInAccount = null;
            if (operation == Operation.CONNECT_ACCOUNT_UNLINK) {
                stateMachine.moveTo(null, null, stateMachine.connectAccountUnlink);
            } else {
                stateMachine.moveTo(null, null, stateMachine.executeNextStep);
            }
        }

        /**
         * googleSignInClient must exist; startOperation creates it for every operation that queues
         * this step.
         */
        @Override
        public void run() {
            SubscriptionViewModel.this.googleSignInClient.revokeAccess().addOnCompleteListener(this);
        }

        @Override
        public boolean cancel() {
            return false;
        }
    }

    /**
     * Gets a Google account and writes its ID token into the link or unlink request queued
     * directly after this step.
     */
    public class SignInStep implements Step, OnCompleteListener<GoogleSignInAccount> {
        public final boolean silentSignIn;
        public final String email;
        public final String password;

        /**
         * The constructor runs when the operation is queued, so signInAccount is cleared as soon
         * as the operation starts.
         */
        public SignInStep(Operation operation) {
            SubscriptionViewModel.this.stateMachine.signInAccount = null;
            // Only the silent variant carries credentials, taken from the last successful
            // LoginStep; without such a login both stay null.
            silentSignIn = operation == Operation.CONNECT_ACCOUNT_SILENT;
            if (silentSignIn) {
                OttStoreUserParams pending = SubscriptionViewModel.this.pendingAccountRequest;
                if (pending != null) {
                    Pair<String, String> pair = new Pair<>(pending.email, pending.password);
                    email = pair.first;
                    password = pair.second;
                    return;
                }
            }
            password = null;
            email = null;
        }

        /**
         * Returns executeNextStep after patching the next request. It returns
         * providerSignInCanceled when the task has no account or token, the queue is empty, or the
         * head is neither a link nor an unlink step. A failed task makes getResult throw
         * ApiException to the caller. The account is kept in stateMachine.signInAccount.
         */
        public final AuthState resolveResult(Task<GoogleSignInAccount> task) throws ApiException {
            AuthStateLiveData stateMachine = SubscriptionViewModel.this.stateMachine;
            String token;
            if (task == null || (stateMachine.signInAccount = task.getResult(ApiException.class)) == null
                    || TextUtils.isEmpty(token = stateMachine.signInAccount.getIdToken())) {
                return stateMachine.providerSignInCanceled;
            }
            if (SubscriptionViewModel.this.stepQueue.isEmpty()) {
                return stateMachine.providerSignInCanceled;
            }
            // The head of the queue is the request this sign-in feeds, since SignInStep is queued
            // directly before it.
            Step first = SubscriptionViewModel.this.stepQueue.getFirst();
            if (first instanceof LinkGoogleStep) {
                ((LinkGoogleStep) first).params = new ConnectAccountKey(ConnectAction.LinkUnAuth, token, email, password, null, null, null);
            } else {
                if (!(first instanceof UnlinkGoogleStep)) {
                    return stateMachine.providerSignInCanceled;
                }
                ((UnlinkGoogleStep) first).params = ConnectAccountKey.forUnlink(token);
            }
            return stateMachine.executeNextStep;
        }

        /**
         * Receives the silentSignIn task; a failure ends in providerSignInCanceled carrying the
         * ApiException.
         */
        @Override
        public void onComplete(Task<GoogleSignInAccount> task) {
            try {
                AuthState nextState = resolveResult(task);
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, nextState);
            } catch (ApiException ex) {
                SubscriptionViewModel.this.stateMachine.moveTo(ex, null, SubscriptionViewModel.this.stateMachine.providerSignInCanceled);
            }
        }

        /**
         * The interactive path asks for a screen: resolveStep launches the sign-in intent, and
         * onActivityResult completes the step.
         */
        @Override
        public void run() {
            if (silentSignIn) {
                // Silent sign-in: reuse a still valid saved account, otherwise ask Play services quietly.
                SubscriptionViewModel.this.googleSignInClient.silentSignIn().addOnCompleteListener(this);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.activityOrFragmentNeeded);
            }
        }

        @Override
        public boolean cancel() {
            return false;
        }
    }

    /**
     * Requests an activation code with an empty key before the affiliate lookup; the response
     * counts only as success or failure.
     */
    public class AffiliateCheckStep extends RequestStep<UserActivation> {
        public AffiliateCheckStep(Operation operation) {
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedLogin);
        }

        @Override
        public void onSuccess(UserActivation userActivation, boolean b, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<UserActivation> createRequest() {
            ActivationCodeKey activationCodeKey = new ActivationCodeKey(null, null, null);
            return new ActivationCodeRequest(AppUtils.appContext, this, activationCodeKey);
        }
    }

    /**
     * Fetches the affiliates for the given key; success continues to the AccountStep, and any
     * error ends in failedLogin.
     */
    public class AffiliateLookupStep extends RequestStep<List<BasicAffiliate>> {
        public AffiliateLookupStep(AffiliatesKey affiliatesKey) {
            params = affiliatesKey;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedLogin);
        }

        @Override
        public void onSuccess(List<BasicAffiliate> list, boolean b, BaseApiRequest.RequestParams requestParams) {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<List<BasicAffiliate>> createRequest() {
            return new AffiliatesRequest(AppUtils.appContext, this, (AffiliatesKey) params);
        }
    }

    /**
     * Logs in with the given credentials and keeps them for a later silent Google connect.
     */
    public class LoginStep extends RequestStep<Boolean> {
        public LoginStep(OttStoreUserParams ottStoreUserParams, Operation operation) {
            params = ottStoreUserParams;
        }

        @Override
        public void onError(VolleyError volleyError, BaseApiRequest.RequestParams requestParams) {
            if (ErrorDescriber.getErrorCode(volleyError) != 1800 && ErrorDescriber.getNestedErrorCode(volleyError) != 1800) {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.failedLogin);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(volleyError, null, SubscriptionViewModel.this.stateMachine.fieldError);
            }
        }

        @Override
        public void onSuccess(Boolean b, boolean b2, BaseApiRequest.RequestParams requestParams) {
            // The params sent with the login become pendingAccountRequest, which a
            // CONNECT_ACCOUNT_SILENT SignInStep reads.
            SubscriptionViewModel.this.pendingAccountRequest = (OttStoreUserParams) requestParams;
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
        }

        @Override
        public BaseApiRequest<Boolean> createRequest() {
            return new OttStoreUserRequest(AppUtils.appContext, (OttStoreUserParams) params, this);
        }
    }

    /**
     * Base for steps that watch ContentState results; cancelled lets subclasses ignore events that
     * arrive late.
     */
    public abstract class ObserverStep implements Step, Observer<ContentState.Result> {
        public ContentState contentState;
        public boolean cancelled;

        /**
         * Detaches from the state this step loaded and from every AppConfig, UserCache and
         * AuthManager source it may observe, so late results no longer reach it.
         */
        @Override
        public boolean cancel() {
            cancelled = true;
            ContentState state = contentState;
            if (state != null) {
                state.removeObserver(this);
            }
            AppConfig instance = AppConfig.getInstance();
            instance.deviceId.removeObserver(this);
            instance.configuration.removeObserver(this);
            instance.partnerProperties.removeObserver(this);
            instance.appMessage.removeObserver(this);
            instance.affiliateList.removeObserver(this);
            instance.ottProduct.removeObserver(this);
            UserCache.getInstance().observeAll(this);
            AuthManager.getInstance().removeObservers(this);
            return cancelled;
        }
    }

    public abstract class RequestStep<T> implements Step, ResponseListener<T> {
        /**
         * Kept so that cancel can stop the request in flight; it is replaced on each run.
         */
        public BaseApiRequest<T> request;
        public boolean cancelled;
        /**
         * Request params; some are filled in after construction, as SignInStep does for the link
         * and unlink steps.
         */
        public BaseApiRequest.RequestParams params;

        /**
         * Answers false once the step has been cancelled.
         */
        @Override
        public boolean accept(boolean b) {
            return !cancelled;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            BaseApiRequest<T> current = request;
            if (current != null) {
                current.cancel();
            }
            return cancelled;
        }

        /**
         * A fresh request is built on every run, so params changed after construction are picked
         * up.
         */
        @Override
        public void run() {
            RequestManager.instance.add(request = createRequest());
        }

        @Override
        public void onResult(T result, boolean b, BaseApiRequest.RequestParams requestParams) {
        }

        public abstract BaseApiRequest<T> createRequest();
    }

    /**
     * Checks the Google Play billing state of the account and ends in ccCheckOk or ccCheckFail, or
     * resumes the queue towards the renew path.
     */
    public class BillingCheckStep implements Step, BillingService.PurchaseCallback, BillingService.FlowCallback {
        public BillingService billing = null;
        public FragmentActivity activity = null;

        @Override
        public void onResult(boolean success, BillingPurchase billingPurchase, String s) {
            // A successful check for an unsubscribed user with a valid purchase resumes the queue
            // only when no step is recorded as running. Any other result ends in ccCheckOk when
            // successful and in ccCheckFail otherwise.
            if (success && AuthManager.getInstance().isUnsubscribed(true) && billingPurchase.isValid()) {
                if (SubscriptionViewModel.this.currentStep == null) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                }
            } else {
                AuthStateLiveData stateMachine = SubscriptionViewModel.this.stateMachine;
                AuthState nextState = success ? stateMachine.ccCheckOk : stateMachine.ccCheckFail;
                stateMachine.moveTo(null, null, nextState);
            }
        }

        @Override
        public boolean cancel() {
            if (billing != null) {
                billing.disconnect();
            }
            activity = null;
            return false;
        }

        @Override
        public void onError(BillingResult billingResult) {
            // The connection callback continues with consume only while this check is in progress
            // and still holds its activity and client; anything else counts as a failed check.
            if (billingResult.isSuccess() && activity != null && billing != null
                    && SubscriptionViewModel.this.stateMachine.getValue() == SubscriptionViewModel.this.stateMachine.inProgress) {
                billing.consume(this);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.ccCheckFail);
            }
        }

        /**
         * Only a negative answer ends the check; a positive one waits for the other callbacks.
         */
        @Override
        public void onCheckResult(boolean b) {
            if (!b) {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.ccCheckFail);
            }
        }

        @Override
        public void run() {
            UserAccount account = UserCache.getInstance().accountDetails.getData();
            // The account's provider and the store named by its plan code decide whether a Google
            // check applies.
            StoreProvider accountProvider = account.getProviderType();
            StoreProvider storeProvider = StoreProvider.fromKey(account.getPlanCode(true));
            // The tracked activity comes from the application object, which must implement
            // AppUtils.TrackerHost.
            activity = (FragmentActivity) ((AppUtils.TrackerHost) AppUtils.appContext).getTracker().getTrackedActivity();
            StoreProvider availableProvider = findAvailableProvider(AppUtils.appContext);
            StoreProvider google = StoreProvider.Google;
            // Fails unless the account or the plan code names Google, the account names no other
            // store when the plan code says Google, an activity is tracked and Google billing is
            // available. For example, account provider NA with a Google plan code passes, while
            // account provider Amazon with a Google plan code fails.
            if (accountProvider != google && storeProvider != google
                    || storeProvider == google && accountProvider != null && accountProvider != StoreProvider.NA && accountProvider != google
                    || activity == null || availableProvider != google) {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.ccCheckFail);
                return;
            }
            // A new PlayBillingWrapper is used rather than subscriptionInterface, and cancel
            // disconnects it.
            PlayBillingWrapper playBilling = new PlayBillingWrapper();
            billing = playBilling;
            playBilling.launchPurchaseFlow(this, activity);
        }
    }

    /**
     * Hands the current purchase to the store client for acknowledgement and always ends in
     * successReceiptAcknowledge, which resolveStep turns into executeNextStep.
     */
    public class RefreshSubscriptionStep implements Step, BillingService.ConsumeCallback {
        public RefreshSubscriptionStep(Operation operation) {
        }

        @Override
        public void onConsumed(BillingResult billingResult, BillingPurchase billingPurchase) {
            // Success and failure finish alike, so a failed acknowledgement does not stop the
            // flow.
            if (billingResult.isSuccess()) {
                finish();
            } else {
                finish();
            }
        }

        public final void finish() {
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.successReceiptAcknowledge);
        }

        @Override
        public void run() {
            // With neither a purchase nor any products there is nothing to acknowledge. Otherwise
            // subscriptionInterface must be connected, and it receives the purchase, which may be
            // null.
            if (SubscriptionViewModel.this.selectedPurchase == null) {
                if (SubscriptionViewModel.this.skuList.isEmpty()) {
                    finish();
                    return;
                }
            }
            SubscriptionViewModel.this.subscriptionInterface.init(this, SubscriptionViewModel.this.selectedPurchase);
        }

        @Override
        public boolean cancel() {
            return false;
        }
    }

    /**
     * Chooses the plan to buy, or finds that the store purchase already covers it. It then either
     * completes at once or asks resolveStep to launch the store's purchase flow with this step as
     * the callback.
     */
    public class PurchaseStep implements Step, BillingService.AcknowledgeCallback {
        /**
         * Plan chosen for the store flow; together with currentSku and purchaseToken it is read by
         * resolveStep and cleared after acknowledgement.
         */
        public Subscription targetSku;
        public Subscription currentSku;
        public String purchaseToken;
        /**
         * Plan passed by the caller; null lets an offer or the default decide.
         */
        public final Subscription preselectedSku;

        public PurchaseStep(Subscription preselectedSku, Operation operation) {
            if (operation != Operation.PURCHASE && operation != Operation.PURCHASE_CREATE_ACCOUNT) {
                throw new RuntimeException("DEV ERROR " + operation);
            }
            this.preselectedSku = preselectedSku;
        }

        /**
         * A successful acknowledgement makes the new purchase the selected one before completing,
         * so later renew and acknowledgement steps use it. A failure ends in errorState carrying
         * the billing result.
         */
        @Override
        public void onAcknowledged(BillingResult billingResult, BillingPurchase billingPurchase) {
            if (billingResult.isSuccess()) {
                SubscriptionViewModel.this.selectedPurchase = billingPurchase;
                complete(false, true);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, billingResult, SubscriptionViewModel.this.stateMachine.errorState);
            }
            targetSku = null;
            currentSku = null;
        }

        /**
         * alreadyOwned means the store purchase already covers the plan; purchased false means no
         * plan could be resolved. Either way the stored offer is cleared and the state becomes
         * successPurchase.
         */
        public final void complete(boolean alreadyOwned, boolean purchased) {
            boolean loggedIn = AuthManager.getInstance().isAuthenticated();
            // A purchase counts as the first one when the user is logged out or AuthManager
            // reports a new subscriber.
            boolean firstPurchase = !loggedIn || AuthManager.getInstance().isNewSubscriber();
            if (!alreadyOwned && purchased) {
                if (firstPurchase) {
                    FirebaseTracker.getInstance().sendStarzAppSubscriptionSuccessEvent();
                    AppsFlyerTracker.getInstance().sendPurchaseEvent(SubscriptionViewModel.this.findPurchasedSku(), false, false);
                    AnalyticsHelper.getInstance().sendSubscriptionEvent(SubscriptionViewModel.this.findPurchasedSku(), 0.0, "", "", 0.0, 0.0, true,
                            SubscriptionViewModel.this.getBillingProvider(false).key);
                } else {
                    // A plan change is reported only when both plans are known and differ by
                    // identity; otherwise a purchase that is not the first counts as a renewal.
                    boolean changed = targetSku != null && currentSku != null && targetSku != currentSku;
                    if (changed) {
                        AnalyticsHelper.getInstance().sendSubscriptionChangeEvent(currentSku, targetSku, 0.0, "", "", 0.0, 0.0);
                    } else {
                        AppsFlyerTracker.getInstance().sendPurchaseEvent(SubscriptionViewModel.this.findPurchasedSku(), true, false);
                        AppsFlyerTracker.getInstance().sendRenewPurchaseEvent();
                        FacebookAnalytics.getInstance().sendRenewSubscriptionEvent();
                        AnalyticsHelper.getInstance().sendSubscriptionEvent(SubscriptionViewModel.this.findPurchasedSku(), 0.0, "", "", 0.0, 0.0, false,
                                SubscriptionViewModel.this.getBillingProvider(false).key);
                    }
                }
            } else if (alreadyOwned) {
                Boolean trialEligible = SubscriptionViewModel.this.checkTrialEligibility(true, false);
                // For an owned purchase, isNewAccount is true only when trial eligibility is known
                // to be false and the user is not returning.
                SubscriptionViewModel.this.isNewAccount = trialEligible == null || trialEligible || SubscriptionViewModel.this.isReturningUser ? false : true;
            }
            // The payment events fire both for a new purchase and for one already owned.
            if (purchased) {
                BaseEventStream.getInstance().sendCompletedPaymentEvent(SubscriptionViewModel.this.getBillingProvider(false).key, alreadyOwned);
                ConversionTracker.getInstance().sendPurchaseEvent();
                TuneEventHelper.getInstance().sendSubscriptionPurchaseSucceededEvent();
                AppsFlyerTracker.getInstance().sendSubscriptionPurchaseSucceededEvent();
                FacebookAnalytics.getInstance().sendInAppPurchaseCompletedEvent();
                FacebookAnalytics.getInstance().sendPurchasedEvent(SubscriptionViewModel.this.isNewAccount);
                FacebookAnalytics.getInstance().sendSubscribeEvent(SubscriptionViewModel.this.selectedPurchase, SubscriptionViewModel.this.findPurchasedSku());
                AppsFlyerTracker.getInstance().sendTrialStartEvent(SubscriptionViewModel.this.findPurchasedSku(), false);
            }
            IntegrationActivity.clearOffer(AppUtils.appContext);
            // Entering successPurchase records whether steps remain, so resolveStep either
            // continues the queue or goes idle.
            SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.successPurchase);
        }

        /**
         * The checkout analytics fire before any check, so they are sent even when the run ends in
         * errorState.
         */
        @Override
        public void run() {
            ConversionTracker.getInstance().sendStartCheckoutEvent();
            FacebookAnalytics.getInstance().sendUnlockedAchievementEvent();
            TuneEventHelper.getInstance().sendSubscriptionPurchaseStartedEvent();
            AppsFlyerTracker.getInstance().sendSubscriptionPurchaseStartedEvent();
            FacebookAnalytics.getInstance().sendInitiatedCheckoutEvent();
            Subscription accountSku;
            // The account's plan counts only for a logged-in, subscribed user.
            if (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isUnsubscribed(true)) {
                accountSku = UserCache.getInstance().accountDetails.getData().getSubscription(false);
            } else {
                accountSku = null;
            }
            BillingPurchase purchase = SubscriptionViewModel.this.selectedPurchase;
            Subscription purchasedSku;
            String token;
            if (purchase != null && purchase.isValid()) {
                // A valid store purchase is mapped to its cached SKU by SKU id and store key,
                // together with its token for a possible replacement.
                purchasedSku = Subscription.loadCached(SubscriptionViewModel.this.selectedPurchase.getSku(),
                        SubscriptionViewModel.this.selectedPurchase.getProvider().key);
                token = SubscriptionViewModel.this.selectedPurchase.getPurchaseToken();
            } else {
                purchasedSku = null;
                token = null;
            }
            // A subscribed account must match the store purchase. The operation ends in errorState
            // when there is no valid purchase, or when the purchase is neither the same instance
            // as the account SKU nor equal, ignoring case, to its parentId.
            if (accountSku != purchasedSku && accountSku != null
                    && (purchasedSku == null || TextUtils.isEmpty(accountSku.parentId) || !accountSku.parentId.equalsIgnoreCase(purchasedSku.productId))) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("SubscriptionManager",
                        "PurchaseSubscriptionListener.run UNEXPECTED SITUATION Resolving current currentAccountSku : "
                        + accountSku + " , currentSubscriptionSku : " + purchasedSku + " , preselected : " + preselectedSku + " , list "
                        + SubscriptionViewModel.this.skuList));
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.errorState);
                return;
            }
            Subscription resolved = resolveSkuForPurchase(AppUtils.appContext, SubscriptionViewModel.this.offerLink,
                    SubscriptionViewModel.this.offerRequestCode);
            BillingPurchase currentPurchase = SubscriptionViewModel.this.selectedPurchase;
            // A valid purchase with no caller choice and no offer needs no store flow; it
            // completes as already owned.
            if (currentPurchase != null && currentPurchase.isValid() && preselectedSku == null && resolved == null) {
                complete(true, true);
                return;
            }
            if (preselectedSku == null) {
                if (resolved == null) {
                    // skuList is sorted in place by order, and later steps see that order; the
                    // first isDefault product wins, otherwise the first product.
                    Collections.sort(SubscriptionViewModel.this.skuList, Subscription.orderComparator);
                    for (Subscription sku : SubscriptionViewModel.this.skuList) {
                        if (sku.isDefault) {
                            resolved = sku;
                            break;
                        }
                    }
                    if (resolved == null) {
                        if (!SubscriptionViewModel.this.skuList.isEmpty()) {
                            resolved = SubscriptionViewModel.this.skuList.get(0);
                        } else {
                            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("SubscriptionManager",
                                    "PurchaseSubscriptionStep.run INVALID LIST :: " + SubscriptionViewModel.this.skuList
                                    + " ,,, provider:" + SubscriptionViewModel.this.getBillingProvider(true)
                                    + " , requestedOperation:" + SubscriptionViewModel.this.currentOperation));
                        }
                    }
                    // Reports when the list is empty or the chosen default is not first in the
                    // sorted list; the choice itself stands.
                    if (SubscriptionViewModel.this.skuList.isEmpty() || resolved != SubscriptionViewModel.this.skuList.get(0)) {
                        ErrorReporter.getInstance().report(new L.UnExpectedBehavior("SubscriptionManager",
                                "PurchaseSubscriptionStep.run Default is not First in order !! resolved:" + resolved
                                + " ,, final:" + resolved + " ,, listProductSku:" + SubscriptionViewModel.this.skuList));
                    }
                }
            } else {
                resolved = preselectedSku;
            }
            // Without any plan the step still ends in successPurchase, but without the purchase
            // events.
            if (resolved == null) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("SubscriptionManager",
                        "PurchaseSubscriptionStep.run INVALID FINAL productSku : " + resolved + ",, within :: "
                        + SubscriptionViewModel.this.skuList + " ,,, provider:" + SubscriptionViewModel.this.getBillingProvider(true)
                        + " , requestedOperation:" + SubscriptionViewModel.this.currentOperation));
                complete(false, false);
                return;
            }
            // an upgrade or downgrade only applies within the same store
            if (!(accountSku != null && accountSku.getProviderInfo() == resolved.getProviderInfo())) {
                accountSku = null;
                token = null;
            }
            // When the chosen plan is the one the store purchase already holds, it completes as
            // owned without the store flow.
            if (resolved == purchasedSku) {
                complete(true, true);
            } else {
                if (!AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().isNewSubscriber()) {
                    FirebaseTracker.getInstance().sendStarzAppSubscriptionPurchaseEvent(preselectedSku);
                }
                // These fields carry the plan change to resolveStep. currentSku and purchaseToken
                // are null unless a plan of the same store is being replaced.
                targetSku = resolved;
                currentSku = accountSku;
                purchaseToken = token;
                if (accountSku == null) {
                    AnalyticsHelper.getInstance().sendSubscriptionAttemptEvent(resolved);
                }
                // resolveStep sees this PurchaseStep with targetSku set and starts the store
                // subscription flow; onAcknowledged continues from there.
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.activityOrFragmentNeeded);
            }
        }

        @Override
        public boolean cancel() {
            return false;
        }
    }

    /**
     * Asks the store for an active subscription among all known product ids, including
     * parentId values. Only a successful, valid result is kept as selectedPurchase. With
     * ignoreFailure set, a failed query just clears it.
     */
    public class RetrieveSubscriptionStep implements Step, BillingService.BillingListener {
        /**
         * Cleared by cancel, so a query result that arrives later is ignored.
         */
        public boolean active = true;
        public final Operation operation;
        public final boolean ignoreFailure;

        public RetrieveSubscriptionStep(boolean ignoreFailure, Operation operation) {
            this.operation = operation;
            this.ignoreFailure = ignoreFailure;
        }

        @Override
        public boolean cancel() {
            active = false;
            return true;
        }

        @Override
        public void onQueryResult(BillingResult billingResult, BillingPurchase billingPurchase) {
            if (active) {
                // A failed query ends in errorState unless ignoreFailure is set.
                if (!billingResult.isSuccess() && !ignoreFailure) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, billingResult, SubscriptionViewModel.this.stateMachine.errorState);
                } else {
                    SubscriptionViewModel.this.selectedPurchase = !billingResult.isSuccess() || billingPurchase == null || !billingPurchase.isValid()
                            ? null : billingPurchase;
                    Boolean trialEligible = SubscriptionViewModel.this.checkTrialEligibility(true, false);
                    // isNewAccount is true only when the purchase's SKU is in skuList, its trial
                    // eligibility is false and the user is not returning.
                    SubscriptionViewModel.this.isNewAccount = trialEligible != null && !trialEligible && !SubscriptionViewModel.this.isReturningUser;
                    if (!maybeAdvanceSkuList(SubscriptionViewModel.this, operation, this)) {
                        SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                    }
                }
            }
        }

        @Override
        public void run() {
            if (SubscriptionViewModel.this.subscriptionInterface == null) {
                if (!ignoreFailure) {
                    throw new RuntimeException("DEV ERROR - NULL subscriptionInterface means InitStore had ignoreFailure true - RetrieveSubscription has ignoreFailure false !");
                }
                // When a missing store is tolerated, the query is skipped and selectedPurchase
                // stays as it was.
                if (!maybeAdvanceSkuList(SubscriptionViewModel.this, operation, this)) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                }
                return;
            }
            // Both product ids and parent ids are queried, so a purchase under either id is found.
            ArrayList<String> productIds = new ArrayList<>();
            for (Subscription sku : SubscriptionViewModel.this.skuList) {
                productIds.add(sku.productId);
                if (!TextUtils.isEmpty(sku.parentId)) {
                    productIds.add(sku.parentId);
                }
            }
            SubscriptionViewModel.this.subscriptionInterface.queryPurchases(this, productIds);
        }
    }

    /**
     * Connects to the store found on the device and publishes the client as subscriptionInterface
     * only after a successful connection.
     */
    public class InitStoreStep implements Step, BillingService.FlowCallback {
        public BillingService billing;
        /**
         * Cleared by cancel; callbacks that arrive afterwards are ignored.
         */
        public boolean active = true;
        public final boolean ignoreFailure;

        public InitStoreStep(boolean ignoreFailure, Operation operation) {
            this.ignoreFailure = ignoreFailure;
        }

        @Override
        public boolean cancel() {
            active = false;
            return true;
        }

        @Override
        public void onError(BillingResult billingResult) {
            if (active) {
                // A failed connection ends in errorState unless ignoreFailure is set; in that case
                // the flow continues without a store, and later steps skip the store work.
                if (!billingResult.isSuccess() && !ignoreFailure) {
                    SubscriptionViewModel.this.stateMachine.moveTo(null, billingResult, SubscriptionViewModel.this.stateMachine.errorState);
                } else {
                    if (billingResult.isSuccess()) {
                        SubscriptionViewModel.this.subscriptionInterface = billing;
                    }
                    SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
                }
            }
        }

        @Override
        public void run() {
            // Google is preferred over Amazon, as in findAvailableProvider.
            StoreProvider provider = findAvailableProvider(AppUtils.appContext);
            if (provider == StoreProvider.Google) {
                billing = new PlayBillingWrapper();
            } else if (provider == StoreProvider.Amazon) {
                billing = new AmazonBillingClient();
            } else if (!ignoreFailure) {
                // When no supported store exists in strict mode, the flow ends in errorState with
                // a BillingResult built here from code -2002 and the no-supported-library message.
                SubscriptionViewModel.this.stateMachine.moveTo(null,
                        new BillingResult(-2002, AppUtils.appContext.getString(R.string.init_called_with_no_supported_library)),
                        SubscriptionViewModel.this.stateMachine.errorState);
            } else {
                SubscriptionViewModel.this.stateMachine.moveTo(null, null, SubscriptionViewModel.this.stateMachine.executeNextStep);
            }
            if (billing != null) {
                // The result of this call arrives through onError, which treats a successful
                // result as a connected store.
                billing.launchPurchaseFlow(this, null);
            }
        }
    }

    /**
     * A queued unit of work. setValue(executeNextStep) cancels the step that was running before
     * starting the next one, and onCleared and resetState cancel it too.
     */
    public interface Step extends Runnable {
        boolean cancel();
    }

    /**
     * Each operation names its main step class and a flag. A null flag means no store setup steps;
     * TRUE queues them with failures tolerated; FALSE queues them with failures ending in
     * errorState. stepClass is compared only against RetrieveSkuListStep, to tell the product-list
     * operations apart.
     */
    public enum Operation {
        RESTORE(RestoreStep.class, Boolean.FALSE),
        PURCHASE(PurchaseStep.class, Boolean.FALSE),
        PURCHASE_CREATE_ACCOUNT(PurchaseStep.class, Boolean.FALSE),
        OPEN_PLATFORM_VENDOR(OpenPlatformStep.class, Boolean.FALSE),
        OPEN_PLATFORM_SUBSCRIPTIONS(OpenPlatformStep.class, Boolean.FALSE),
        GET_SKU_LIST_STORE(RetrieveSkuListStep.class, Boolean.TRUE),
        /**
         * The older product-list operation runs without a store connection or a purchase query.
         */
        @Deprecated
        GET_SKU_LIST(RetrieveSkuListStep.class, null),
        CHECK_EMAIL(CheckEmailStep.class, Boolean.TRUE),
        CREATE_ACCOUNT(CreateAccountStep.class, Boolean.TRUE),
        LOGIN_ACCOUNT(LoginStep.class, null),
        POLL_AUTHENTICATE(PollAuthenticateStep.class, null),
        CHANGE_PASSWORD(ChangePasswordStep.class, null),
        LOGOUT(LogoutStep.class, null),
        CONNECT_ACCOUNT(LinkGoogleStep.class, null),
        CONNECT_ACCOUNT_APPLE(LinkGoogleStep.class, null),
        CONNECT_ACCOUNT_SILENT(LinkGoogleStep.class, null),
        CONNECT_ACCOUNT_UNLINK(UnlinkGoogleStep.class, null),
        CONNECT_ACCOUNT_CREATE(null, null),
        SHOW_CC_FAIL_IF_NEEDED(BillingCheckStep.class, Boolean.FALSE),
        LOGIN_AFFILIATE(AffiliateLookupStep.class, null);

        public final Class<? extends Step> stepClass;
        public final Boolean flag;
        /**
         * Always FALSE; it is passed to RetrieveSkuListStep as clearSkuList.
         */
        public final Boolean defaultFlag;

        Operation(Class<? extends Step> stepClass, Boolean flag) {
            this.stepClass = stepClass;
            this.flag = flag;
            this.defaultFlag = Boolean.FALSE;
        }
    }

    /**
     * Holds the flow's state as LiveData. Plain states are internal stages, while handling states
     * are outcomes the owner must acknowledge through resolveStep or unregister; until then the
     * machine is not idle and startOperation refuses new operations.
     */
    public static class AuthStateLiveData extends LiveData<AuthState> {
        public static final int DEFAULT_CODE = 0;
        /**
         * Error of the latest move; moveTo overwrites it and billingResult on every transition, so
         * both describe the current state only.
         */
        public Exception error;
        public BillingResult billingResult;
        /**
         * Whether steps remained when successReceiptAcknowledge or successPurchase was entered;
         * every other setValue resets it.
         */
        public boolean hasQueuedSteps;
        /**
         * State and operation seen just before going idle, so an owner can still read how the last
         * operation ended; they are exposed only while idle.
         */
        public AuthState idleState;
        public Operation idledOperation;
        /**
         * Extra detail for the link, unlink and login outcomes; the steps set it, and transitions
         * do not clear it.
         */
        public AuthState resultState = null;
        /**
         * Google account from the latest sign-in; SignInStep clears it when queued, and UnlinkStep
         * clears it on completion.
         */
        public GoogleSignInAccount signInAccount = null;
        public final AuthState idle = AuthState.plain(this, "Idle");
        public final AuthState executeNextStep = AuthState.plain(this, "ExecuteNextStep");
        public final AuthState inProgress = AuthState.plain(this, "InProgress");
        /**
         * Unlike its neighbours this is a handling state: a step needs an activity or fragment,
         * which resolveStep supplies.
         */
        public final AuthState activityOrFragmentNeeded = AuthState.handling(this, "ActivityORFragmentNeeded");
        public final AuthState waitingForActivityResult = AuthState.plain(this, "WaitingForActivityResult");
        public final AuthState checkEmailAvailable;
        public final AuthState successRendezvous;
        public final AuthState successLogin;
        public final AuthState successCreate;
        public final AuthState successRenew;
        public final AuthState successRestore;
        public final AuthState successUpdatePaymentMethod;
        public final AuthState successSkuListRetrieval;
        public final AuthState successLogout;
        public final AuthState successPurchase;
        public final AuthState successReceiptAcknowledge;
        public final AuthState checkEmailUnavailable;
        public final AuthState timeoutRendezvous;
        public final AuthState failedLogin;
        public final AuthState failedAccountCreate;
        public final AuthState receiptExpiredForLink;
        public final AuthState receiptSuspendedForLink;
        public final AuthState receiptNotAvailableForLink;
        public final AuthState connectAccountUnlink;
        public final AuthState connectAccountUnlinkError;
        public final AuthState connectAccountLink;
        public final AuthState connectAccountLinkError;
        public final AuthState providerSignInCanceled;
        public final AuthState created201NewLink;
        public final AuthState alreadyLinked204;
        public final AuthState alreadyLinked204Login;
        public final AuthState unlinkAlreadyOrNot;
        public final AuthState unlinkNoDoc;
        public final AuthState ccCheckOk;
        public final AuthState ccCheckFail;
        public final AuthState fieldError;
        public final AuthState errorState;
        public final SubscriptionViewModel viewModel;

        /**
         * The outcome states are built here, together with the operations each is allowed or
         * blocked for; the methods of this class do not read those lists.
         */
        public AuthStateLiveData(SubscriptionViewModel viewModel) {
            checkEmailAvailable = AuthState.handling(this, "CheckEmail->Available");
            checkEmailAvailable.allowedOperations.addAll(Arrays.asList(Operation.CHECK_EMAIL));
            successRendezvous = AuthState.handling(this, "SuccessRendezvous");
            successRendezvous.allowedOperations.addAll(Arrays.asList(Operation.POLL_AUTHENTICATE));
            successLogin = AuthState.handling(this, "SuccessLogin");
            successLogin.allowedOperations.addAll(Arrays.asList(Operation.LOGIN_ACCOUNT, Operation.LOGIN_AFFILIATE));
            successCreate = AuthState.handling(this, "SuccessCreate");
            successCreate.allowedOperations.addAll(Arrays.asList(Operation.CREATE_ACCOUNT, Operation.PURCHASE_CREATE_ACCOUNT, Operation.CHANGE_PASSWORD));
            successRenew = AuthState.handling(this, "SuccessRenew");
            successRenew.allowedOperations.addAll(Arrays.asList(Operation.PURCHASE));
            successRestore = AuthState.handling(this, "SuccessRestore");
            successRestore.allowedOperations.addAll(Arrays.asList(Operation.RESTORE));
            successUpdatePaymentMethod = AuthState.handling(this, "SuccessUpdatePaymentMethod");
            successUpdatePaymentMethod.allowedOperations.addAll(Arrays.asList(Operation.OPEN_PLATFORM_VENDOR));
            successSkuListRetrieval = AuthState.handling(this, "SuccessSkuListRetrieval");
            successSkuListRetrieval.allowedOperations.addAll(Arrays.asList(Operation.GET_SKU_LIST_STORE, Operation.GET_SKU_LIST));
            successLogout = AuthState.handling(this, "SuccessLogout");
            successLogout.allowedOperations.addAll(Arrays.asList(Operation.LOGOUT));
            successPurchase = AuthState.handling(this, "SuccessPurchase");
            successPurchase.allowedOperations.addAll(Arrays.asList(Operation.PURCHASE));
            successReceiptAcknowledge = AuthState.handling(this, "SuccessReceiptAcknowledge");
            successReceiptAcknowledge.allowedOperations.addAll(Arrays.asList(Operation.LOGIN_ACCOUNT, Operation.CREATE_ACCOUNT,
                    Operation.POLL_AUTHENTICATE, Operation.PURCHASE));
            checkEmailUnavailable = AuthState.handling(this, "CheckEmail->UnAvailable");
            checkEmailUnavailable.blockedOperations.addAll(Arrays.asList(Operation.CHECK_EMAIL));
            timeoutRendezvous = AuthState.handling(this, "TimeoutRendezvous");
            timeoutRendezvous.blockedOperations.addAll(Arrays.asList(Operation.POLL_AUTHENTICATE));
            failedLogin = AuthState.handling(this, "FailedLogin");
            failedLogin.blockedOperations.addAll(Arrays.asList(Operation.LOGIN_ACCOUNT, Operation.LOGIN_AFFILIATE));
            failedAccountCreate = AuthState.handling(this, "FailedAccountCreate");
            failedAccountCreate.blockedOperations.addAll(Arrays.asList(Operation.CREATE_ACCOUNT, Operation.PURCHASE_CREATE_ACCOUNT,
                    Operation.CHANGE_PASSWORD));
            receiptExpiredForLink = AuthState.handling(this, "ReceiptExpiredForLink");
            receiptExpiredForLink.blockedOperations.addAll(Arrays.asList(Operation.RESTORE, Operation.PURCHASE));
            receiptSuspendedForLink = AuthState.handling(this, "ReceiptSuspendedForLink");
            receiptSuspendedForLink.blockedOperations.addAll(Arrays.asList(Operation.RESTORE, Operation.PURCHASE));
            receiptNotAvailableForLink = AuthState.handling(this, "ReceiptNotAvailableForLink");
            receiptNotAvailableForLink.blockedOperations.addAll(Arrays.asList(Operation.RESTORE, Operation.PURCHASE));
            connectAccountUnlink = AuthState.handling(this, "ConnectAccountUnlink");
            connectAccountUnlink.allowedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT_UNLINK));
            // Shares its name with connectAccountUnlink, as connectAccountLinkError does with
            // connectAccountLink, so these pairs must be compared by identity and not by toString.
            connectAccountUnlinkError = AuthState.handling(this, "ConnectAccountUnlink");
            connectAccountUnlinkError.blockedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT_UNLINK));
            connectAccountLink = AuthState.handling(this, "ConnectAccountLink");
            connectAccountLink.allowedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT, Operation.CONNECT_ACCOUNT_SILENT));
            connectAccountLinkError = AuthState.handling(this, "ConnectAccountLink");
            connectAccountLinkError.blockedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT, Operation.CONNECT_ACCOUNT_SILENT));
            providerSignInCanceled = AuthState.handling(this, "ProviderSignInCanceled");
            providerSignInCanceled.blockedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT, Operation.CONNECT_ACCOUNT_SILENT,
                    Operation.CONNECT_ACCOUNT_UNLINK));
            // Chained states are not handling states, so unregister removes the owner's observers
            // instead of acknowledging them.
            created201NewLink = AuthState.chained(this, "201_CREATED_NEW_LINK", connectAccountLink);
            created201NewLink.allowedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT, Operation.CONNECT_ACCOUNT_SILENT));
            alreadyLinked204 = AuthState.chained(this, "204_SUCCESS_ALREADY_LINKED", connectAccountLink);
            alreadyLinked204.allowedOperations.addAll(Arrays.asList(Operation.CONNECT_ACCOUNT, Operation.CONNECT_ACCOUNT_SILENT));
            alreadyLinked204Login = AuthState.chained(this, "204_SUCCESS_ALREADY_LINKED", successLogin);
            alreadyLinked204Login.allowedOperations.addAll(Arrays.asList(Operation.LOGIN_ACCOUNT));
            unlinkAlreadyOrNot = AuthState.chained(this, "204_UNLINK_ALREADY_OR_NOT!", connectAccountUnlink);
            unlinkNoDoc = AuthState.chained(this, "20X_UNLINK_NO_DOC!", connectAccountUnlink);
            ccCheckOk = AuthState.handling(this, "CC_CHECK_OK!");
            ccCheckOk.allowedOperations.addAll(Arrays.asList(Operation.SHOW_CC_FAIL_IF_NEEDED));
            ccCheckFail = AuthState.handling(this, "CC_CHECK_FAIL!");
            ccCheckFail.allowedOperations.addAll(Arrays.asList(Operation.SHOW_CC_FAIL_IF_NEEDED));
            fieldError = AuthState.handling(this, "FieldError");
            fieldError.blockedOperations.addAll(Arrays.asList(Operation.LOGIN_ACCOUNT, Operation.CREATE_ACCOUNT, Operation.CHECK_EMAIL));
            // errorState has no operation lists; most steps can reach it.
            errorState = AuthState.handling(this, "Error");
            this.viewModel = viewModel;
        }

        public VolleyError getVolleyError() {
            return error instanceof VolleyError ? (VolleyError) error : null;
        }

        /**
         * Uses the first available code: a VolleyError's described code, falling back to its HTTP
         * status when that code is -1 and a response exists; then an ApiException's status code;
         * then a failed billing result's code; otherwise -1. For example, a 404 response without a
         * described code gives 404.
         */
        public int getErrorCode() {
            Exception currentError = error;
            if (currentError instanceof VolleyError) {
                int code = ErrorDescriber.getErrorCode((VolleyError) currentError);
                if (code == -1) {
                    com.android.volley.NetworkResponse response = ((VolleyError) error).networkResponse;
                    if (response != null) {
                        code = response.statusCode;
                    }
                }
                return code;
            }
            if (currentError instanceof ApiException) {
                return ((ApiException) currentError).getStatusCode();
            }
            if (billingResult != null && !billingResult.isSuccess()) {
                return billingResult.responseCode;
            }
            return -1;
        }

        /**
         * Checks the sources in the same order as getErrorCode. The three sign-in codes get fixed
         * text, and any other ApiException code uses the Play services status string.
         */
        public String getErrorMessage(Resources resources) {
            Exception currentError = error;
            if (currentError instanceof VolleyError) {
                return ErrorDescriber.getErrorMessage((VolleyError) currentError, resources);
            }
            if (currentError instanceof ApiException) {
                int errorCode = getErrorCode();
                String message;
                switch (errorCode) {
                    case 12500:
                        message = "A non-recoverable sign in failure occurred";
                        break;
                    case 12501:
                        message = "Sign in action cancelled";
                        break;
                    case 12502:
                        message = "Sign-in in progress";
                        break;
                    default:
                        message = CommonStatusCodes.getStatusCodeString(errorCode);
                        break;
                }
                return message;
            }
            if (billingResult != null && !billingResult.isSuccess()) {
                return (String) billingResult.message;
            }
            return null;
        }

        /**
         * getOperation and getIdleState return their snapshot only while idle and null otherwise.
         */
        public Operation getOperation() {
            return isIdle() ? idledOperation : null;
        }

        public AuthState getIdleState() {
            return isIdle() ? idleState : null;
        }

        /**
         * Unlike getOperation, reports the live operation, and only while not idle.
         */
        public Operation getActiveOperation() {
            return isIdle() ? null : viewModel.currentOperation;
        }

        /**
         * A null value, before anything has been set, counts as idle.
         */
        public boolean isIdle() {
            return getValue() == idle || getValue() == null;
        }

        /**
         * Builds a one-line dump of the machine and the view model for diagnostics.
         */
        public String describe(String str) {
            return str + " , state:" + getValue() + " , nowOp:" + viewModel.currentOperation + " , nowStep:" + viewModel.currentStep
                    + " , idledOp:" + idledOperation + " , idledState:" + idleState + ", err:" + error;
        }

        public void logTransition(String message, String detail) {
        }

        /**
         * While a step runs (inProgress, a screen needed, waiting for an activity result) the
         * owner's observers stay. A handling outcome is acknowledged, so the owner next sees idle;
         * any other state removes them.
         */
        public void unregister(LifecycleOwner owner) {
            if (getValue() == inProgress || getValue() == activityOrFragmentNeeded || getValue() == waitingForActivityResult) {
                return;
            }
            if (getValue() != null && getValue().handlesRequests) {
                resolveStep(owner);
            } else {
                removeObservers(owner);
            }
        }

        /**
         * Acknowledges a handling outcome and picks what follows, returning false when the value
         * is null or not a handling state. An acknowledged receipt continues the queue, a purchase
         * continues or goes idle, a needed screen is launched, and every other outcome goes idle,
         * which clears the queue.
         */
        public boolean resolveStep(LifecycleOwner owner) {
            if (getValue() == null) {
                return false;
            }
            if (!getValue().handlesRequests) {
                return false;
            }
            AuthState nextState;
            if (getValue() == successReceiptAcknowledge) {
                nextState = executeNextStep;
            } else if (getValue() == successPurchase) {
                // hasQueuedSteps was recorded when successPurchase was entered; a logged-out
                // purchase has nothing queued and goes idle.
                if (hasQueuedSteps) {
                    nextState = executeNextStep;
                } else {
                    nextState = idle;
                }
            } else if (getValue() == activityOrFragmentNeeded) {
                Step currentStep = viewModel.currentStep;
                // A PurchaseStep with a target starts the store's subscription flow on the owner's
                // activity, with the step as acknowledgement callback, and the machine waits in
                // inProgress.
                if (currentStep instanceof PurchaseStep && ((PurchaseStep) currentStep).targetSku != null) {
                    PurchaseStep purchaseStep = (PurchaseStep) currentStep;
                    FragmentActivity activity = AppUtils.getFragmentHost(owner);
                    Subscription current = purchaseStep.currentSku;
                    // An equal or lower target priority counts as a downgrade. For example, current
                    // priority 3 with target 2 or 3 gives true, and current 2 with target 3 gives
                    // false. With no current SKU there is no replacement, and neither a product id
                    // nor a token is passed.
                    boolean downgrade = current != null && current.getPriority() >= purchaseStep.targetSku.getPriority();
                    // subscriptionInterface must be connected here; purchase operations connect it
                    // in a strict InitStoreStep before reaching this point.
                    BillingService billing = viewModel.subscriptionInterface;
                    billing.startSubscription(activity, purchaseStep, current == null ? null : current.productId,
                            current == null ? null : purchaseStep.purchaseToken, purchaseStep.targetSku.productId, downgrade);
                    nextState = inProgress;
                } else {
                    if (currentStep instanceof OpenPlatformStep) {
                        OpenPlatformStep openPlatformStep = (OpenPlatformStep) currentStep;
                        FragmentActivity activity = AppUtils.getFragmentHost(owner);
                        Fragment fragment = AppUtils.getActiveFragment(owner);
                        Intent launchIntent;
                        // OPEN_PLATFORM_VENDOR opens the Play Store app by its package;
                        // OPEN_PLATFORM_SUBSCRIPTIONS opens the subscriptions web page.
                        if (openPlatformStep.operation == Operation.OPEN_PLATFORM_VENDOR) {
                            launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                        } else {
                            launchIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://play.google.com/store/account/subscriptions"));
                        }
                        if (launchIntent != null) {
                            // Launching from the active fragment, when there is one, sends the
                            // result to that fragment, which onActivityResult expects.
                            if (fragment != null) {
                                fragment.startActivityForResult(launchIntent, openPlatformRequestCode);
                            } else {
                                activity.startActivityForResult(launchIntent, openPlatformRequestCode);
                            }
                            viewModel.stateMachine.moveTo(null, null, viewModel.stateMachine.waitingForActivityResult);
                        } else {
                            // No launch intent, for example when the Play Store app is not
                            // installed, ends in errorState with the no-supported-library billing
                            // result.
                            viewModel.stateMachine.moveTo(null,
                                    new BillingResult(-2002, AppUtils.appContext.getString(R.string.init_called_with_no_supported_library)),
                                    viewModel.stateMachine.errorState);
                        }
                        return true;
                    }
                    // Any other step asking for a screen throws.
                    if (!(currentStep instanceof SignInStep)) {
                        throw new IllegalStateException("DEV ERROR");
                    }
                    ComponentActivity activity = AppUtils.getFragmentHost(owner);
                    Fragment fragment = AppUtils.getActiveFragment(owner);
                    // The Google sign-in intent is started for signInRequestCode, and
                    // onActivityResult finishes the SignInStep.
                    Intent intent = viewModel.googleSignInClient.getSignInIntent();
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, signInRequestCode);
                    } else {
                        activity.startActivityForResult(intent, signInRequestCode);
                    }
                    viewModel.stateMachine.moveTo(null, null, viewModel.stateMachine.waitingForActivityResult);
                    return true;
                }
            } else {
                nextState = idle;
            }
            moveTo(null, null, nextState);
            return true;
        }

        /**
         * Overridden so that each transition also updates the view model: idle tears the flow
         * down, executeNextStep is never stored but advances the queue, and the two success states
         * that may continue record whether steps remain.
         */
        @Override
        public void setValue(AuthState authState) {
            boolean started = false;
            // Reset on every call, so only successReceiptAcknowledge and successPurchase leave it
            // set.
            hasQueuedSteps = false;
            // The snapshot is taken before the value changes, so idleState holds the outcome that
            // was just acknowledged.
            if (authState == idle) {
                idleState = getValue();
                SubscriptionViewModel owner = viewModel;
                idledOperation = owner.currentOperation;
                owner.currentStep = null;
                owner.currentOperation = null;
                owner.stepQueue.clear();
            } else if (authState != successReceiptAcknowledge && authState != successPurchase) {
                if (authState == executeNextStep) {
                    // Cancels the running step and starts the next queued one, or goes idle when none is left.
                    Step currentStep = viewModel.currentStep;
                    if (currentStep != null) {
                        currentStep.cancel();
                    }
                    SubscriptionViewModel owner = viewModel;
                    if (!owner.stepQueue.isEmpty()) {
                        owner.currentStep = owner.stepQueue.removeFirst();
                        AppUtils.runOnMainThreadNow(owner.currentStep);
                        started = true;
                    }
                    if (!started) {
                        setValue(idle);
                    } else {
                        setValue(inProgress);
                    }
                    return;
                }
            } else {
                hasQueuedSteps = !viewModel.stepQueue.isEmpty();
            }
            super.setValue(authState);
        }

        /**
         * Stores the error and billing result before the state, so observers see the matching
         * detail. On the main thread the change applies at once; from other threads it is posted,
         * and LiveData delivers only the latest of several values posted before the post runs.
         */
        public final void moveTo(Exception error, BillingResult billingResult, AuthState authState) {
            this.error = error;
            this.billingResult = billingResult;
            if (AppUtils.isMainThread()) {
                setValue(authState);
            } else {
                postValue(authState);
            }
        }
    }

    /**
     * A named state compared by identity; handlesRequests decides whether unregister and
     * resolveStep treat it as an outcome to acknowledge.
     */
    public static final class AuthState {
        /**
         * Operations this outcome is allowed or blocked for, filled in by the AuthStateLiveData
         * constructor.
         */
        public final List<Operation> allowedOperations = new ArrayList<>();
        public final List<Operation> blockedOperations = new ArrayList<>();
        public final AuthStateLiveData owner;
        public final String name;
        public final boolean handlesRequests;

        public AuthState(AuthStateLiveData owner, String name, boolean handlesRequests, AuthState parent) {
            this.owner = owner;
            this.name = name;
            this.handlesRequests = handlesRequests;
        }

        public static AuthState chained(AuthStateLiveData authStateLiveData, String s, AuthState authState) {
            return new AuthState(authStateLiveData, s, false, authState);
        }

        public static AuthState plain(AuthStateLiveData authStateLiveData, String s) {
            return new AuthState(authStateLiveData, s, false, null);
        }

        public static AuthState handling(AuthStateLiveData authStateLiveData, String s) {
            return new AuthState(authStateLiveData, s, true, null);
        }

        /**
         * Shows the name and the handling flag, for example Error[true].
         */
        @Override
        public String toString() {
            return name + "[" + handlesRequests + "]";
        }
    }
}
