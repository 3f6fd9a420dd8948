/*
 * Runs the TV provider login step of the authentication flow. onViewCreated restores a saved
 * provider and resumes, or else watches the provider list for the configured auth provider, then
 * obtains the SubscriptionViewModel. selectAffiliate stores the chosen provider and starts either
 * the registration-code chain (for Affiliate) or the cloud login activity (for BasicAffiliate).
 * loginStateObserver moves the chain forward: registration code, then activation loading, then a
 * login activity or ActivationFragment. Activity results and subscriptionObserver end the step
 * through AuthenticationActivity.handleFlowResult or show errors. The affiliate field is the
 * shared state across these paths and is saved under tag.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alroto.handheld.RequestCodes;

import com.android.volley.VolleyError;
import com.leanplum.Leanplum;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.CustomTabsHelper;
import com.alroto.handheld.AffiliateCloudyLoginActivity;
import com.alroto.handheld.AffiliateLoginActivity;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.GuestLoginActivity;
import com.alroto.handheld.reporting.EventStream;

import app.account.Affiliate;
import app.account.BasicAffiliate;
import app.account.CachedModel;
import app.account.NamedItem;
import app.account.UserActivation;
import app.analytics.AnalyticsHelper;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog2.DrawableDialog;
import app.dialog2.EmailEntryDialog;
import errors.ErrorDescriber;
import app.subscription.SubscriptionViewModel;
import user.ActivationCodeRequest;
import user.AffiliatesRequest;

import java.util.Objects;

public abstract class BaseAffiliateFragment extends AuthFormFragment implements AffiliateAlertFragment.DismissListener {
    /**
     * Built from the runtime subclass's simple name, so each subclass saves its provider under its
     * own bundle key and logs transitions under that name.
     */
    public final String tag = getClass().getSimpleName();
    /**
     * Set by selectAffiliate or restored in onViewCreated; read by the name check on the cloud
     * login result, the Affiliate cast in loginStateObserver and the 1403 message.
     */
    public NamedItem affiliate;
    /**
     * Assigned in onViewCreated; the cloud login result starts its LOGIN_AFFILIATE operation
     * through it.
     */
    public SubscriptionViewModel authManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from GuestLoginActivity or AffiliateLoginActivity, both started by
        // loginStateObserver.
        if (requestCode == RequestCodes.of(3)) {
            AppUtils.intentExtrasToMap(data).toString();
            Activity activity = getActivity();
            AuthenticationActivity authenticationActivity = (AuthenticationActivity) activity;
            // Any result other than RESULT_OK, such as RESULT_CANCELED, passes true to
            // handleFlowResult; only RESULT_OK passes false.
            boolean requestFreeTrial = resultCode != Activity.RESULT_OK;
            authenticationActivity.handleFlowResult(requestFreeTrial, this, false);
            hideProgress();
        } else if (requestCode == RequestCodes.of(5)) {
            hideProgress();
            // A null result Intent gives a null affiliate, so no login starts and only the
            // progress indicator is hidden.
            BasicAffiliate basicAffiliate = data == null?null:(BasicAffiliate)data.getParcelableExtra("CloudPassAffiliate");
            // A login starts only when the returned affiliate is non-null, carries a non-empty
            // lastToken and has the same name as the provider held in affiliate; otherwise the screen
            // stays idle.
            if ((basicAffiliate != null)
                    && (!TextUtils.isEmpty(basicAffiliate.lastToken))
                    && (affiliate != null)
                    && TextUtils.equals(affiliate.getName(), basicAffiliate.getName())) {
                showProgress();
                // The outcome of this operation arrives in subscriptionObserver as a successLogin
                // or failedLogin state.
                authManager.startOperation(
                        SubscriptionViewModel.Operation.LOGIN_AFFILIATE,
                        null,
                        TextUtils.isEmpty(basicAffiliate.lastToken)?null:new AffiliatesRequest.AffiliatesKey(basicAffiliate),
                        false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void selectAffiliate(NamedItem affiliate) {
        // Both events are sent before the branch, so every selection is reported, whether it ends
        // in the alert or in a login.
        EventStream.getInstance().sendSelectedProviderEvent(affiliate.getName());
        AnalyticsHelper.getInstance().sendLoginEvent();
        // getEnabled can be null; null counts like false and leads to the login branch, while only
        // an explicit true shows the alert.
        if (affiliate.getEnabled() != null && affiliate.getEnabled()) {
            AffiliateAlertFragment dialog = new AffiliateAlertFragment();
            androidx.fragment.app.FragmentActivity activity = getActivity();
            Bundle arguments = new Bundle();
            arguments.putParcelable("affiliate.alert.fragment.message", affiliate.getType());
            arguments.putBoolean("is.post", true);
            arguments.putString("mvpd.friendly.name", affiliate.getName());
            // This fragment implements the alert's DismissListener, and onDismissed continues the
            // flow.
            dialog.showIfNeeded(activity, arguments);
        } else {
            // Stored before branching so that loginStateObserver, onActivityResult and
            // onSaveInstanceState all see this provider.
            this.affiliate = affiliate;
            if (affiliate instanceof Affiliate) {
                // On success loginStateObserver takes the registrationCode branch and loads
                // affiliateInit for this provider.
                AuthManager.getInstance().registrationCode.observe(loginStateObserver, this, true);
                showProgress();
            } else if (affiliate instanceof BasicAffiliate) {
                Intent intent = new Intent(getActivity(), AffiliateCloudyLoginActivity.class);
                intent.putExtra("CloudPassAffiliate", (BasicAffiliate)this.affiliate);
                startActivityForResult(intent, RequestCodes.of(5));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two known types are written; a null affiliate leaves no entry under tag.
        if (affiliate instanceof Affiliate) {
            outState.putParcelable(tag, (Affiliate)affiliate);
        } else if (affiliate instanceof BasicAffiliate) {
            outState.putParcelable(tag, (BasicAffiliate)affiliate);
        }

    }

    @Override
    public void onDismissed() {
        Activity activity = getActivity();
        AuthenticationActivity authenticationActivity = (AuthenticationActivity) activity;
        // Passes true, the same value a non-OK login result passes.
        authenticationActivity.handleFlowResult(true, this, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String authProvider;
        // The assignment runs whenever a bundle exists, so a bundle without an entry under tag
        // sets affiliate to null and falls through to the provider-list branches.
        if ((savedInstanceState != null) && ((affiliate = (NamedItem) savedInstanceState.getParcelable(tag)) != null)) {
            AuthManager.getInstance().registrationCode.observe( loginStateObserver, this, false);
        } else if("AdobePass".equals(authProvider = AppConfig.getInstance().getAuthProvider())) {
            AppConfig.getInstance().affiliateList.observe(loginStateObserver, this, false);
        }else if("CloudPass".equals(authProvider)) {
            AppConfig.getInstance().affiliateListCloudy.observe(loginStateObserver, this, false);
        }
        // Obtained after the observers are registered, and the saved-state path also depends on it
        // for later login results.
        authManager = SubscriptionViewModel.obtain(this, subscriptionObserver);
    }

    /**
     * One observer serves registrationCode, affiliateInit and both provider lists, so a failure
     * from any of them shows the same error dialog.
     */
    public androidx.lifecycle.Observer<ContentState.Result> loginStateObserver = new androidx.lifecycle.Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result state) {
            Objects.toString(state);
            // error is read before the state check but used only in the failure branch.
            VolleyError error = state.error;
            if (state.isFailed()) {
                BaseAffiliateFragment.this.hideProgress();
                String title = ErrorDescriber.getTitle(error, BaseAffiliateFragment.this.getResources());
                String message = ErrorDescriber.getMessage(error, BaseAffiliateFragment.this.getResources());
                DrawableDialog.showError(title, message, BaseAffiliateFragment.this);
            } else if (state.isSuccess()) {
                // Steps are told apart by comparing state.loader with the shared models by
                // identity.
                if (state.loader == AuthManager.getInstance().registrationCode) {
                    // Subscribing before load makes the loaded activation come back to this same
                    // observer in the affiliateInit branch below.
                    AuthManager.getInstance().affiliateInit.subscribe(BaseAffiliateFragment.this, BaseAffiliateFragment.this.loginStateObserver);
                    // The cast requires affiliate to hold an Affiliate at this point.
                    AuthManager.getInstance().affiliateInit.load(null, new ActivationCodeRequest.ActivationCodeKey((Affiliate) affiliate, null, null), false);
                } else if (state.loader == AuthManager.getInstance().affiliateInit) {
                    // A "Basic" type opens GuestLoginActivity; any other type goes on to the
                    // provider check.
                    UserActivation activation = AuthManager.getInstance().affiliateInit.getData();
                    // The "Basic" activation type, in any letter case, opens the guest login; both
                    // login activities report back under the RequestCodes.of(3) request code.
                    if ("Basic".equalsIgnoreCase(activation.type)) {
                        BaseAffiliateFragment.this.startActivityForResult(new Intent(BaseAffiliateFragment.this.getActivity(), GuestLoginActivity.class), RequestCodes.of(3));
                    } else {
                        CachedModel activationAffiliate = activation.affiliate;
                        // These providers need custom tabs; without them the activation code screen is shown instead
                        if( (activationAffiliate != null)
                                && ( (activationAffiliate.id.equalsIgnoreCase("GoogleFiber")) || (activation.affiliate.id.equalsIgnoreCase("YouTubeTV")) )
                                && (!CustomTabsHelper.isSupported(BaseAffiliateFragment.this.getActivity().getApplicationContext())) ) {
                            AuthenticationActivity authenticationActivity = (AuthenticationActivity)BaseAffiliateFragment.this.getActivity();
                            Objects.requireNonNull(authenticationActivity);
                            Bundle arguments = new Bundle();
                            ActivationFragment fragment = new ActivationFragment();
                            // The ActivationFragment is shown with an empty arguments bundle.
                            authenticationActivity.showFragment(fragment, true, false, arguments);
                        } else {
                            BaseAffiliateFragment.this.startActivityForResult(new Intent(BaseAffiliateFragment.this.getActivity(), AffiliateLoginActivity.class), RequestCodes.of(3));
                        }
                    }
                } else if((state.loader == AppConfig.getInstance().affiliateList) || (state.loader == AppConfig.getInstance().affiliateListCloudy)) {
                    // A loaded provider list is handed back to its own loader, wrapped with this
                    // fragment and the state.
                    state.loader.submit(new DetailSectionItem(BaseAffiliateFragment.this, "BaseAffiliateList", state));
                }
            }

        }
    };
    /**
     * Every state is bracketed by logTransition and resolveStep, so a return added between them
     * would skip resolveStep.
     */
    public androidx.lifecycle.Observer<SubscriptionViewModel.AuthState> subscriptionObserver  = new androidx.lifecycle.Observer<SubscriptionViewModel.AuthState>() {
        @Override
        public void onChanged(SubscriptionViewModel.AuthState state) {
            SubscriptionViewModel.AuthStateLiveData data = state.owner;
            data.logTransition(tag, "onSubscriptionState");
            // The error code is read once, before the state is known, and is only consulted by the
            // failedLogin and errorState branches.
            int errorCode = data.getErrorCode();
            if (state == data.successLogin) {
                Leanplum.setUserId(UserCache.getInstance().getAccountName());
                // The call chain assumes userInfo already holds account data once login has
                // succeeded.
                String  authemail = UserCache.getInstance().userInfo.getData().getUserAccount().getEmail();
                // An empty or null email opens EmailEntryDialog, whose listener is dialogCallback
                // via provideListener, and the flow is not finished yet.
                if (TextUtils.isEmpty(authemail)) {
                    Class<EmailEntryDialog> clazz = EmailEntryDialog.class;
                    BaseMessageDialog dialog = BaseMessageDialog.createDialog(clazz, EmailEntryDialog.EmailEntryListener.class,  null, null, R.style.BASE_INFO_DIALOG);
                    String tag = EmailEntryDialog.TAG;
                    Objects.toString(BaseAffiliateFragment.this);
                    BaseMessageDialog.show(dialog, tag, BaseAffiliateFragment.this,  null);
                } else {
                    Activity activity = BaseAffiliateFragment.this.getActivity();
                    AuthenticationActivity authenticationActivity = (AuthenticationActivity) activity;
                    // Passes false, unlike the true passed after a non-OK login result or an alert
                    // dismissal.
                    authenticationActivity.handleFlowResult(false, BaseAffiliateFragment.this, false);
                }
            } else if (state == data.failedLogin) {
                BaseAffiliateFragment.this.hideProgress();
                String message;
                // 1409 and 1410 mark the email field, 1103 and 1106 show the brand-unavailable
                // screen, 1403 shows an unauthorized dialog, and any other code shows a generic
                // connection error; every case sends a login-fail event.
                switch (errorCode) {
                    case 1409:
                    case 1410:
                        message = BaseAffiliateFragment.this.getString(R.string.incorrect_email_or_password_please_try_again);
                        BaseAffiliateFragment.this.setEmailError(message);
                        AnalyticsHelper.getInstance().sendLoginFailEvent(message);
                        break;
                    case 1103:
                    case 1106:
                        message = BaseAffiliateFragment.this.getString(R.string.brand_online_streaming_services_are_only_available_through);
                        AnalyticsHelper.getInstance().sendLoginFailEvent(message);
                        BaseAffiliateFragment.this.showBrandNotAvailable();
                        break;
                    case 1403:
                        String yourAffiliate = BaseAffiliateFragment.this.getString(R.string.your_affiliate).toLowerCase();
                        NamedItem currentAffiliate = affiliate;
                        // Without a stored provider, the lowercased your_affiliate text fills the
                        // name slot, for example "your affiliate".
                        message = BaseAffiliateFragment.this.getString(R.string.it_looks_like_your_account_is_not_setup_to_watch_brand,
                                currentAffiliate != null ? currentAffiliate.getName() : yourAffiliate,
                                BaseAffiliateFragment.this.getString(com.leanplum.fcm.R.string.app_name));
                        AnalyticsHelper.getInstance().sendLoginFailEvent(message);
                        String title = BaseAffiliateFragment.this.getString(R.string.unauthorized);
                        BaseAffiliateFragment.this.showErrorDialog(title, message);
                        break;
                    default:
                        message = BaseAffiliateFragment.this.getString(R.string.unable_to_connect_to_the_server);
                        AnalyticsHelper.getInstance().sendLoginFailEvent(message);
                        BaseAffiliateFragment.this.showSubscriptionError(1409, message);
                }
            } else {
                // Unlike failedLogin and providerSignInCanceled, a failed check does not hide the progress
                // indicator.
                if (state == data.errorState) {
                    // Shares the brand-unavailable handling with failedLogin but sends no
                    // analytics event.
                    switch (errorCode) {
                        case 1103:
                        case 1106:
                            BaseAffiliateFragment.this.showBrandNotAvailable();
                            break;
                        default:
                            String message = BaseAffiliateFragment.this.getString(R.string.unable_to_connect_to_the_server);
                            BaseAffiliateFragment.this.showSubscriptionError(1409, message);
                    }
                } else if (state == data.providerSignInCanceled) {
                    BaseAffiliateFragment.this.hideProgress();
                }
            }

            // Runs for every state, including ones that match no branch above.
            data.resolveStep(BaseAffiliateFragment.this);
        }
    };
    /**
     * Built with this fragment and returned by provideListener for the email entry dialog opened
     * after a login without an email.
     */
    public EmailEntryDialog.EmailEntryListener dialogCallback = new AuthRetryListener(this);
    /**
     * Subclasses decide how a finished authentication content state is handled.
     */
    public abstract  void handleAuthResult(ContentState content);

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        if (dialog instanceof EmailEntryDialog) {
            return dialogCallback;
        }
        // Every dialog except EmailEntryDialog gets the inherited resultListener.
        return resultListener;
    }


    @Override
    public String getDefaultTitle() {
        // Formats have_brand with the app name from the string resources.
        return
                getString(R.string.have_brand, getString(com.leanplum.fcm.R.string.app_name));
    }
    /**
     * Subclasses decide what a login retry does.
     */
    public abstract  void onLoginRetry();


    public static final int ZERO = 0;

    @Override
    public int getFlowStep() {
        // Every subclass reports the same fixed step value, 2.
        return 2;
    }
}
