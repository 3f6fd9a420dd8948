/*
 * Hosts the app's main tabbed screens by swapping one fragment at a time into R.id.container,
 * keyed by the bottom-navigation item id. A tab switch builds its transaction right away but
 * commits it later through a runnable queued on modeViewModel; pendingSwitch tracks that job so a
 * newer switch can cancel an older one. onCreate runs a forced-upgrade version check held in an
 * InAppUpdateViewModel that survives recreation, then on first creation decides which consent, web
 * view, sunset, language and sign-in flows to start. onNewIntent routes deep links to a tab, a
 * settings mode or a purchase flow. onBackPressed keeps the bottom navigation in step with the
 * fragment left on screen.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaDrm;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import app.config.SunsetPhase;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.TaskExecutors;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ImageHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.Logging;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.handheld.reporting.Firebase;

import app.account.Affiliate;
import app.account.PageBlock;
import app.account.UserAccess;
import app.analytics.EventTracker;
import app.api.IsActiveRequest;
import app.api.RequestManager;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PanelVisibilityListener;
import app.dialog2.DrawableDialog;
import app.dialog2.EthnioSurveyCheck;
import app.dialog2.EthnioSurveyDialog;
import app.dialog2.LanguageSelectorDialog;
import app.dialog2.SunsetDialog;
import app.dialog2.WebViewDialogFragment;
import app.download.BaseDownloadManager;
import app.filterdrawer.FilterDrawer;
import app.filterdrawer.ToolbarHelper;
import app.filterdrawer.UiHelpers;
import app.login.BaseStarzActivity;
import app.login.ClickDispatcher;
import app.norvefen.catalog.ContentType;
import app.subscription.SubscriptionViewModel;
import app.ui.AddToListFragment;
import app.ui.AffiliateAlertFragment;
import app.ui.CampaignOrUpdateListener;
import app.ui.ContentCallback;
import app.ui.EditorialDetailFragment;
import app.ui.GdprConsentFragment;
import app.ui.HomeRowsFragment;
import app.ui.MainBottomNavController;
import app.ui.MoreFragment;
import app.ui.OptionCallback;
import app.ui.SearchFragment;
import app.update.AppPrefs;
import app.update.EligibilityCheck;
import app.update.InAppUpdateViewModel;
import app.update.LocaleManager;
import app.update.PausableExecutor;
import app.update.TaskResultListener;
import player.BasePlayer;
import player.CodecName;
import player.DeviceCapabilities;
import player.PlaybackError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/** Hosts the home, series, movies, search and more screens. */
public class LandingActivity extends BaseStarzActivity implements PanelVisibilityListener,
        ContentCallback, Observer, GdprConsentFragment.ConsentListener,
        EthnioSurveyDialog.EthnioSurveyListener, InAppUpdateViewModel.UpdateView,
        SpecialExceptionHandler.ErrorListener, OptionCallback
{
    public static final int defaultFlag;
    /**
     * Made visible by onHidden and hidden by onShown; onShown also runs right before a queued tab
     * switch commits and after the affiliate alert is shown.
     */
    public View waitLayout;
    public FilterDrawer filterDrawer;
    /**
     * Wrapped job for the most recent tab switch while it waits on modeViewModel. It is cleared
     * when the job runs or when the same screen is picked again; it is cancelled before another
     * switch is queued. While it is non-null, onResumeFragments skips its trailing
     * expiration-warning step.
     */
    public Runnable pendingSwitch = null;
    /**
     * Set on the first switch to the home tab; the survey check runs only on home visits after
     * that one.
     */
    public boolean firstHomeVisit = false;

    static {
        defaultFlag = 0;
        boolean debug = AppUtils.isDebug;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an existing instance receive onNewIntent instead of being
     * recreated. The intent carries no link extra, so onNewIntent passes these extras, including
     * selected_item_id, to navigator.restoreSelectedItem.
     */
    public static void startFromMenu(int selectedItemId, Activity activity) {
        Intent intent = new Intent(activity, LandingActivity.class).setFlags(
               Intent.FLAG_ACTIVITY_CLEAR_TOP
             | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("selected_item_id", selectedItemId);
        activity.startActivity(intent);
        activity.toString();
        MainBottomNavController.labelForItem(selectedItemId);
    }

    /**
     * Registered in onCreate only for an authenticated user with an affiliate code whose "shown in
     * landing" preference is still false. Failed results and results from other loaders are
     * ignored.
     */
    public Observer<ContentState.Result> affiliateAlertObserver = new Observer()
    {
        @Override
        public void onChanged(Object obj_)
        {
            ContentState.Result userAccess = (ContentState.Result) obj_;
            String logTag = LandingActivity.this.tag;
            Objects.toString(userAccess);
            VolleyError error = userAccess.error;

            if (userAccess.isSuccess()) {
                // Acts only when the result came from the cache's own userAccess loader, so data
                // from any other loader never opens the alert.
                if (userAccess.loader == UserCache.getInstance().userAccess) {
                    UserAccess access = UserCache.getInstance().userAccess.getData();
                    String result = access.result;
                    // A null result or "None" (any letter case) means there is no affiliate notice
                    // to show.
                    if (result != null && !result.equalsIgnoreCase("None")) {
                        AffiliateAlertFragment fragment = new AffiliateAlertFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("mvpd.friendly.name", access.getMvpdOrIspId());
                        bundle.putParcelable("affiliate.alert.fragment.message", access.message);
                        bundle.putBoolean("is.show.once", true);
                        // "is.show.once" is passed so the fragment can limit itself to a single
                        // showing; onShown then hides the wait layout.
                        fragment.showIfNeeded(LandingActivity.this, bundle);
                        LandingActivity.this.onShown();
                    }
                }
            }
        }
    };

    public ImageView affiliateLogoImg;
    public View affiliateLogo;

    public InAppUpdateViewModel upgradeViewModel;
    public SubscriptionViewModel subscriptionViewModel;

    @Override
    public void onUpdateResult(boolean required, Exception error) {
        // When an update is required but in-app update is unsupported, a blocking dialog with the
        // partner's title and message is shown. When updates are disabled, the pending link is
        // handled instead, unless the consent screen is due (onConsentAccepted handles it then).
        if (upgradeViewModel != null && upgradeViewModel.isEnabled()) {
            // When in-app update is supported, the Play update flow started in onCreate through
            // TaskResultListener takes over instead. The "ForceUpgradeDialog" tag matters:
            // provideListener matches it to forceUpgradeCallback, which closes the app when the
            // dialog is dismissed.
            if (!upgradeViewModel.inAppUpdateSupported) {
                String forceUpgradeTitle = AppConfig.getInstance().partnerProperties.getData().getStringAttribute("forcedUpgradeTitle");
                String forceUpgradeMessage = AppConfig.getInstance().partnerProperties.getData().getStringAttribute("forcedUpgradeMessage");
                Firebase.getInstance().sendStarzAppUpdateEvent();
                DrawableDialog.showTypedMessage(forceUpgradeTitle, forceUpgradeMessage, "ForceUpgradeDialog", this);
            }
        } else if (!AppConfig.getInstance().shouldShowGdpr(this))
            IntegrationActivity.handlePendingLink(this);
    }

    @Override
    public void showDialog(String tag, boolean storeUrl, String url) {
        // After the base class shows the dialog, the navigation selection is restored and the
        // toolbar is rebuilt from the fragment on screen.
        super.showDialog(tag, storeUrl, url);
        navigator.restoreSelectedItem(null, false, true);
        createDialogHelper().applyToolbar();
    }

    @Override
    public void onDismissed(EthnioSurveyDialog dialog)
    {
        EthnioSurveyDialog fragment = (EthnioSurveyDialog) dialog;
    }

    @Override
    public void onPositive(EthnioSurveyDialog dialog)
    {
        EthnioSurveyDialog fragment = (EthnioSurveyDialog) dialog;

        // A null survey id yields no URL, and the positive button then opens nothing.
        String surveyid = AppConfig.getInstance().getHomeScreenSurveyId();
        String surveyUrl = (surveyid == null? null
            :"https://ethn.io/" + surveyid );

        if (surveyUrl != null)
            UiHelpers.openUrl(this, surveyUrl);
    }

    @Override
    public void onNegative(EthnioSurveyDialog d)
    {
        EthnioSurveyDialog fragment = (EthnioSurveyDialog) d;
    }

    /**
     * Dismissing the forced-upgrade dialog closes the app and finishes this activity, so an
     * outdated install cannot continue past it.
     */
    public DrawableDialog.DrawableDialogListener forceUpgradeCallback = new DrawableDialog.DrawableDialogListener()
    {
        @Override
        public void onDismissed(final DrawableDialog d)
        {
            DrawableDialog dialog = (DrawableDialog) d;
            AppUtils.closeApp(LandingActivity.this, 0);
            LandingActivity activity = LandingActivity.this;
            Logging.Channel channel = UiHelpers.logChannel;
            Objects.toString(activity);
            LandingActivity.this.finish();
        }
    };

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
        // The tag is compared without regard to case; every other dialog gets the base class
        // listener.
        if ("ForceUpgradeDialog".equalsIgnoreCase(dialog.getTag()))
            return forceUpgradeCallback;
        else
            return super.provideListener(dialog);
    }

    @Override
    public void onProgress(float progress, boolean error) { }

    @Override
    public void addListener(FilterDrawer.FilterDrawerCallback callback)
    {
        // The drawer holds a single callback, so registering a new one replaces any earlier one.
        // The call is ignored while the drawer does not exist yet.
        if (filterDrawer != null) {
            filterDrawer.callback = callback;
        }
    }

    @Override
    public void removeListener(FilterDrawer.FilterDrawerCallback callback)
    {
        // Clears the slot only if it still holds this same callback, so a late remove from an old
        // owner cannot drop a newer registration.
        if (filterDrawer != null && filterDrawer.callback == callback)
            filterDrawer.callback = null;
    }

    @Override
    public ToolbarHelper createDialogHelper()
    {
        // Toolbar source in priority order: an AddToListFragment anywhere in the activity, then
        // the container fragment if it provides its own toolbar, then a default helper.
        Fragment fragment = AppUtils.findFragmentMatching(this,
            AddToListFragment.class,     null, 0);
        if (fragment != null)
            return ((ToolbarHelper.ToolbarProvider)fragment).getToolbarBuilder();

        fragment = AppUtils.findFragmentMatching(this,
            null,     null, R.id.container);

        Objects.toString(fragment);

        if (fragment instanceof ToolbarHelper.ToolbarProvider)
            return ((ToolbarHelper.ToolbarProvider)fragment).getToolbarBuilder();
        else {
            ToolbarHelper helper = new ToolbarHelper(this, true);
            // Default helper: no toolbar on the More screen; elsewhere a toolbar with the logo, no
            // back button and no title.
            helper.showToolbar = !(fragment instanceof MoreFragment);
            helper.showBack = false;
            helper.showLogo = true;
            helper.title = null;

            return helper;
        }
    }

    @Override
    public void onUserScroll() {
        // Scrolling passes true, which selects the 600 ms slide; onCancel passes false, which
        // applies the same move with zero duration.
        slideAffiliateLogo(true);
    }

    @Override
    public void onCancel() {
        slideAffiliateLogo(false);
    }

    @Override
    public boolean isSafe() {
        return AppUtils.isActivityAlive(this, false);
    }

    @Override
    public int getRequestCode() {
        // Must stay equal to the code tested in onActivityResult, or a cancelled update would no
        // longer finish the activity.
        return RequestCodes.of(15);
    }

    @Override
    public void onShown() {
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHidden()
    {
        waitLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showInstallBanner(boolean install)
    {
        // The indefinite banner stays up until the restart action is tapped; ClickDispatcher(this,
        // 0) handles that tap.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.secondary_container),
                getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(R.string.restart), new ClickDispatcher(this, 0));

        int snackbarColor = getResources().getColor(R.color.color07);

        // The action button is reached through the snackbar view's first child, the content
        // layout, so it can be recoloured with color07 before showing.
        SnackbarContentLayout contentLayout = (SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0);

        Button actionView = contentLayout.getActionView();
        actionView.setTextColor(snackbarColor);
        snackbar.show();
    }

    @Override
    public void onChanged(Object data) {
        // The state carries its owning state machine, which is used both to compare against known
        // states and to unregister this observer.
        SubscriptionViewModel.AuthState state = (SubscriptionViewModel.AuthState) data;
        SubscriptionViewModel.AuthStateLiveData machine = state.owner;

        machine.logTransition(tag, "onSubscriptionState");

        // After the SKU list loads, a trial-eligibility answer of null means undetermined; only an
        // explicit false starts flow 1, and only for a signed-out user.
        if (state == machine.successSkuListRetrieval) {
            Boolean eligible = subscriptionViewModel.checkTrialEligibility(true, false);
            if (eligible != null && !eligible) {
                if (!AuthManager.getInstance().isAuthenticated()) {
                    AuthFlowLauncher.startFlow(this, 1);
                }
            }
        } else if (machine.getOperation() == SubscriptionViewModel.Operation.SHOW_CC_FAIL_IF_NEEDED) {
            // Only a finished card-failure check (ok or fail) can start the legacy flow.
            if (machine.getIdleState() == machine.ccCheckOk || machine.getIdleState() == machine.ccCheckFail) {
                if (AuthManager.getInstance().isLegacyUser(false)) {
                    AuthFlowLauncher.startFlow(this, 7);
                }
            }
        }

        // Unregistered after every delivered state, whichever branch ran, so this activity reacts
        // to one state per registration.
        machine.unregister(this);
    }

    /**
     * The prefixes "home", "series" and "movies" given to HomeRowsFragment are read back by
     * isBlocked and onBackPressed to identify the screen. An id that matches no tab returns null.
     */
    public final Fragment createFragmentFor(int selectedItemId, IntegrationActivity.CampaignData link)
    {
        Fragment fragment = null;
        if (R.id.action_home == selectedItemId)
        {
            ContentType movie = ContentType.Movie;
            ContentType series = ContentType.SeriesSeasoned;
            ContentType episode = ContentType.Episode;
            fragment = HomeRowsFragment.newInstance("home");
        }
        else if (R.id.action_series == selectedItemId)
        {
            ContentType series = ContentType.SeriesSeasoned;
            fragment = HomeRowsFragment.newInstance("series");
        }
        else if (R.id.action_movies == selectedItemId)
        {
            ContentType movie = ContentType.Movie;
            fragment = HomeRowsFragment.newInstance("movies");
        }
        else if (R.id.action_search == selectedItemId)
        {
            fragment = new SearchFragment();
            if (link != null)
            {
                Bundle bundle = new Bundle();
                // Only the search screen receives the deep link, stored under
                // "IntegrationActivity.link".
                bundle.putParcelable("IntegrationActivity.link", link);
                fragment.setArguments(bundle);
            }
        }
        else if (R.id.action_more == selectedItemId)
            fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public boolean shouldShowCastButton() {
        Fragment fragment = AppUtils.findFragmentMatching(this,
                null, null, R.id.container);
        // The cast button is hidden only while the More screen is in the container.
        return !(fragment instanceof MoreFragment);
    }

    @Override
    public boolean isBlocked() {
        Fragment fragment = AppUtils.findFragmentMatching(this,
                null, null, R.id.container);

        // An empty container or the More screen always counts as blocked, before premium status is
        // even checked.
        if (fragment == null || fragment instanceof MoreFragment)
            return true;

        // Premium users are never blocked elsewhere. Non-premium users are blocked on the home
        // rows screen; for series, movies or search the decision falls to the base class.
        if (AuthManager.getInstance().isPremium(false))
            return false;
        else if (fragment instanceof HomeRowsFragment && ((HomeRowsFragment) fragment).getPrefix().equals("home"))
            return true;
        else
            return super.isBlocked();
    }

    @Override
    public boolean onItemSelected(int selectedItemId)
    {
        // Passing no link lets switchFragments reuse or skip work when the tab is already showing.
        switchFragments(null);

        // Shows the affiliate logo again for users with payment info.
        if (UserCache.hasPaymentInfo())
            if (affiliateLogo != null)
                affiliateLogo.setVisibility(View.VISIBLE);
        return true;
    }

    public final void switchFragments(final IntegrationActivity.CampaignData link)
    {
        // A dead or finishing activity gets no transaction, so nothing is committed after
        // teardown.
        if (!AppUtils.isActivityAlive(this, false))
            return;
        // The fragment tag is the navigation item id as text, which is how a tab's fragment is
        // later found with findFragmentByTag.
        final String fragmentTag = String.valueOf(navigator.selectedItemId);
        final String selectedName = MainBottomNavController.labelForItem(navigator.selectedItemId);
        Fragment previousFragment = AppUtils.findFragmentMatching(this,
                null, null, R.id.container);

        // Same tab picked again with no link: no transaction is built. The code drops any queued
        // switch, then either reloads, scrolls to the top, shows the keyboard or goes back, and
        // returns.
        if (previousFragment != null && fragmentTag.equals(previousFragment.getTag()) && link == null) {
            Objects.toString(link);
            previousFragment.toString();
            Objects.toString(pendingSwitch);

            // the requested screen is already shown: drop any switch still queued
            if (pendingSwitch != null) {
                modeViewModel.cancel(pendingSwitch);
                Objects.toString(pendingSwitch);
                pendingSwitch = null;
            }

            // An eligible EligibilityCheck fragment triggers a forced reload instead of the scroll
            // or focus handling below.
            if (previousFragment instanceof EligibilityCheck && ((EligibilityCheck) previousFragment).isEligible()) {
                reloadForUser("switchFragments SAME FRAGMENT BACK", true);
                return;
            }

            if (previousFragment instanceof HomeRowsFragment) {
                // force return to top of list
                RecyclerView list = ((HomeRowsFragment) previousFragment).recyclerView;
                if (list != null)
                    list.smoothScrollToPosition(0);
            } else if (previousFragment instanceof SearchFragment) {
                SearchFragment fragment = (SearchFragment) previousFragment;
                Fragment childFragment = AppUtils.findChildFragmentMatching(fragment, null, null, 0);
                // Search with no child fragment: if the list is at the top and not paused, focus
                // the query field and force the keyboard open; otherwise clear paused and scroll
                // to the top. If a child fragment is open, back is pressed to close it first.
                if (childFragment == null) {
                    if (fragment.recyclerView.computeVerticalScrollOffset() == 0 && !fragment.paused)
                    {
                        fragment.searchView.searchEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // show keyboard
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    } else {
                        fragment.paused = false;
                        fragment.recyclerView.smoothScrollToPosition(0);
                    }
                } else {
                    fragment.getActivity().onBackPressed();
                }
            }

            return;
        }

        // from the second home visit on, offer the Ethnio survey if it was not taken yet
        if (navigator.selectedItemId == R.id.action_home)
        {
            if (firstHomeVisit)
            {
                String surveyTag = EthnioSurveyCheck.TAG;
                FragmentActivity fragmentActivity = AppUtils.getFragmentHost(this);
                Resources res = AppUtils.getResourcesFor(this);
                // The survey is considered only with a resource set, a BaseStarzActivity host, and
                // a signed-in but unauthorized user. In addition, the app must not be limited to
                // the home screen or the performance cookie category must be accepted.
                if (res != null && fragmentActivity instanceof BaseStarzActivity &&
                        AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isAuthorized() &&
                        (!AppConfig.getInstance().isOnlyHomescreen() && !AppConfig.getInstance().isOnlyHomescreen()
                                || app.account.AppConfig.CookiesCategory.Performance.accepted))
                {
                    String surveyid = AppConfig.getInstance().getHomeScreenSurveyId();

                    if (surveyid != null) {
                        // The preference set lists survey ids already handled; a listed id is
                        // never requested again.
                        Set<String> surveyids = AppPrefs.getStringSet(fragmentActivity, "com.alroto.mobile.listEthnioSurvey", new HashSet<String>());
                        if (!surveyids.contains(surveyid)) {
                            EthnioSurveyCheck check = new EthnioSurveyCheck(surveyid, res, this);
                            // Only an IsActiveRequest is queued here. EthnioSurveyCheck receives
                            // its response and decides whether a dialog appears.
                            RequestManager.instance.enqueue(null, new IsActiveRequest(check));
                        }
                    }
                }
            } else
                firstHomeVisit = true;
        }

        int selectedItemId = navigator.selectedItemId;
        Fragment destination = getSupportFragmentManager().findFragmentByTag(String.valueOf(selectedItemId));
        Objects.toString(destination);
        // Reuse applies only when a fragment with this tab's tag already exists and no link was
        // given. Any link forces a new fragment so it can carry the link arguments.
        boolean reuse = !(destination == null || link != null);

        // create the transaction and do the replace
        FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        // When no fragment is reusable, a new one is built. If one exists and the container holds
        // a fragment, a fresh one replaces the found one. The found fragment is kept only when the
        // container is empty. Example: Home shown, Series tapped, Series fragment still tagged: a
        // fresh Series fragment is built.
        if (!reuse)
            destination = createFragmentFor(navigator.selectedItemId, link);
        else if (previousFragment != null) {
            Fragment created = createFragmentFor(navigator.selectedItemId, link);
            Objects.toString(destination);
            previousFragment.toString();
            Objects.toString(created);
            destination = created;
        } else
            Objects.toString(destination);

        Objects.toString(previousFragment);
        Objects.toString(destination);

        transaction.setCustomAnimations(R.anim.frag_fade_in, R.anim.frag_fade_out, 0, 0);
        // The previous container fragment is removed explicitly before the replace in the same
        // transaction.
        if (previousFragment != null)
            transaction.remove(previousFragment);
        transaction.replace(R.id.container, destination, fragmentTag);

        // push the transaction to the job queue
        if (pendingSwitch != null) {
            modeViewModel.cancel(pendingSwitch);
            Objects.toString(pendingSwitch);
        }

        // Opening More marks completed downloads as seen and refreshes the bottom navigation.
        if (destination instanceof MoreFragment) {
            // Opening More clears the completed-download flag and refreshes the More pill in the
            // bottom navigation.
            AppPrefs.setDisplayComplete(this, false);
            navigator.updateMorePill();
        }

        final Fragment current = destination;

        Objects.toString(pendingSwitch = modeViewModel.wrap(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked when the job runs, because the screen may have changed while
                        // the job waited. If the container already shows this tag and there is no
                        // link, the prepared transaction is not committed.
                        Fragment previousAgain = AppUtils.findFragment(LandingActivity.this);
                        String logTag = LandingActivity.this.tag;
                        Objects.toString(previousAgain);
                        boolean reuse2 = (previousAgain != null && fragmentTag.equalsIgnoreCase(previousAgain.getTag()) && link == null);
                        if (!reuse2) {
                            // The whole back stack is popped before committing, so a tab switch
                            // never leaves earlier pushed screens, such as an editorial detail,
                            // under the new tab.
                            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            onShown();
                            transaction.commit();
                        } else {
                            previousAgain.toString();
                            Objects.toString(current);
                        }
                        // Runs on both paths: the pending marker is cleared, filters are reset
                        // without notification and the screen is reloaded.
                        pendingSwitch = null;
                        filterDrawer.clearFilters(false);
                        reloadForUser("switchFragment", true);
                    }
                }, selectedName + ",reuse:" + reuse));
        modeViewModel.execute(pendingSwitch);

        // Scheduled once per real switch attempt, including switches whose commit is later
        // skipped.
        BaseDownloadManager.instance.scheduleExpirationWarning();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getIntent();

        // For an invalid app, all fragments are removed and onCreate returns before the layout is
        // set. filterDrawer therefore stays null, which onSaveInstanceState reports.
        if (StarzApplication.redirectIfInvalidApp(this)) {
            AppUtils.removeAllFragments(this, "checkAppValidity");
            return;
        }

        setContentView(R.layout.landing);

        filterDrawer = new FilterDrawer(this, null, (DrawerLayout) findViewById(R.id.drawer_layout), savedInstanceState);
        // The filter drawer starts locked closed on the end edge.
        filterDrawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        waitLayout = findViewById(R.id.wait_layout);

        affiliateLogo = findViewById(R.id.affiliate_logo);
        affiliateLogoImg = (ImageView) findViewById(R.id.affiliate_logo_img);
        // With payment info, the affiliate logo loads through Glide from the affiliate title; a
        // missing affiliate passes null.
        if (UserCache.hasPaymentInfo())
        {
            Affiliate affiliate = UserCache.getInstance().userInfo.getData().affiliate;
            ImageHelper.loadImageWithTransform(
                    Glide.with(this),
                    affiliate == null ? null : affiliate.getTitle(),
                    false
            ).into(affiliateLogoImg);
            affiliateLogo.setVisibility(View.VISIBLE);
        }

        // The view model outlives recreation, so its listener is reattached to this activity each
        // time before any update state is replayed.
        InAppUpdateViewModel viewModel = new ViewModelProvider(this).get(InAppUpdateViewModel.class);
        viewModel.listener = this;
        upgradeViewModel = viewModel;
        Objects.toString(this);
        InstallState installState = viewModel.pendingState;
        // The labelled block has three paths. An install state that arrived while no activity was
        // attached is replayed and cleared. A check that already ran delivers its result once or
        // resumes a started update flow. Otherwise the version check below runs for the first
        // time.
        checkAndAttach: {
            if (installState != null) {
                viewModel.handleInstallState(installState, "checkAndAttach");
                viewModel.pendingState = null;
            } else if (viewModel.installed != null || viewModel.flowStarted) {
                if (!viewModel.inAppUpdateSupported && AppUtils.isActivityAlive(this, false) && !viewModel.resultDelivered) {
                    onUpdateResult(viewModel.isEnabled(), null);
                    viewModel.resultDelivered = true;
                    break checkAndAttach;
                }
                if (viewModel.inAppUpdateSupported && viewModel.flowStarted && !viewModel.resultDelivered) {
                    viewModel.tryStartUpdate();
                }
                break checkAndAttach;
            }
            // In-app update is treated as supported except on Amazon devices, TVs and Chrome OS.
            viewModel.inAppUpdateSupported = !AppUtils.isAmazonDevice() && !AppUtils.isTv
                    && !AppUtils.isChromeOs();

            // compare the required version with the installed one, component by component
            Integer[] requiredVersion = viewModel.parseIntegers(AppConfig.getInstance().partnerProperties.getData().getStringAttribute("forcedUpgradeRequiredVersion"), "\\.");
            Integer[] installedVersion = viewModel.parseIntegers(AppUtils.versionName, "\\.");
            Boolean upgradeNeeded;
            // A missing or empty required version means no upgrade. A required version with an
            // unparseable or empty installed version means upgrade.
            if (requiredVersion != null && requiredVersion.length != 0) {
                upgradeNeeded = null;
            } else {
                upgradeNeeded = Boolean.FALSE;
            }
            if (upgradeNeeded == null && (installedVersion == null || installedVersion.length == 0)) {
                upgradeNeeded = Boolean.TRUE;
            }
            if (upgradeNeeded == null) {
                for (int i = 0; i < requiredVersion.length && i < installedVersion.length; i++) {
                    if (!Objects.equals(requiredVersion[i], installedVersion[i])) {
                        upgradeNeeded = requiredVersion[i].intValue() > installedVersion[i].intValue();
                        break;
                    }
                }
            }
            if (upgradeNeeded == null && requiredVersion.length > installedVersion.length) {
                for (int i = installedVersion.length; i < requiredVersion.length; i++) {
                    if (requiredVersion[i].intValue() > 0) {
                        upgradeNeeded = Boolean.TRUE;
                        break;
                    }
                }
            }
            if (upgradeNeeded == null) {
                upgradeNeeded = Boolean.FALSE;
            }
            // Without in-app update support, the result is stored as both requested and installed,
            // so a recreated activity takes the replay path above. It is delivered at once if the
            // activity is alive.
            if (!viewModel.inAppUpdateSupported) {
                viewModel.requested = upgradeNeeded;
                viewModel.installed = upgradeNeeded;
                if (AppUtils.isActivityAlive(this, false)) {
                    onUpdateResult(upgradeNeeded, null);
                }
            } else {
                viewModel.flowStarted = true;
                boolean forced = upgradeNeeded;
                Objects.toString(viewModel.listener);
                Objects.toString(viewModel.manager);
                // The update manager is created and its install listener registered only once per
                // view model. Update info is fetched asynchronously and handled on the main thread
                // by TaskResultListener with the forced flag.
                if (viewModel.manager == null) {
                    Context context = AppUtils.appContext;
                    (viewModel.manager = AppUpdateManagerFactory.create(context)).registerListener(viewModel.installListener);
                    Task<AppUpdateInfo> task = viewModel.manager.getAppUpdateInfo();
                    TaskResultListener listener = new TaskResultListener(viewModel, forced);
                    Executor executor = TaskExecutors.MAIN_THREAD;
                    task.addOnCompleteListener(executor, listener);
                }
            }
            Objects.toString(requiredVersion == null ? null : Arrays.asList(requiredVersion));
            Objects.toString(installedVersion == null ? null : Arrays.asList(installedVersion));
            Objects.toString(this);
        }
        upgradeViewModel = viewModel;

        // The steps in this block run only on a fresh start, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null)
        {
            // When consent is due, the pending link waits for onConsentAccepted. It also waits
            // while updates are enabled, since onUpdateResult and onConsentAccepted skip it then.
            if (AppConfig.getInstance().shouldShowGdpr(this))
                GdprConsentFragment.show(this);
            else if (upgradeViewModel == null || !upgradeViewModel.isEnabled())
                IntegrationActivity.handlePendingLink(this);

            // For a signed-in user with a non-empty language, the web view dialog is shown and
            // onCreate returns. This skips the sunset, language, sign-in flow, affiliate, DRM and
            // subscription steps that follow.
            boolean eligibleForWebView = AuthManager.getInstance().isAuthenticated() && !TextUtils.isEmpty(UiHelpers.getLanguage());
            if (eligibleForWebView) {
                WebViewDialogFragment.show(this);
                return;
            }

            // From sunset phase 2 on, the sunset dialog appears for a signed-in but unauthorized
            // user, or when no billing is available.
            if (SunsetPhase.current() >= 2
                    && (AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isAuthorized() || !SubscriptionViewModel.ensureAnyBilling(this, true)))
                SunsetDialog.show(this, null);

            // The language selector appears when several languages exist and no language is
            // stored, the stored one is no longer supported, or the language-changed flag is set.
            boolean autoSelect = LocaleManager.instance.hasMultipleLanguages();
            if (autoSelect) {
                LocaleManager locale = LocaleManager.instance;
                if (locale.hasStoredLanguage()) {
                    List<CodecName> supported = locale.getSupportedLanguages();
                    CodecName existing = locale.getSupportedLanguage();
                    autoSelect = !supported.contains(existing) || locale.languageChanged;
                }
            }

            if (autoSelect) {
                String dialogTag = LanguageSelectorDialog.TAG;
                BaseMessageDialog.show(BaseMessageDialog.createDialog(LanguageSelectorDialog.class, LanguageSelectorDialog.LanguageSelectorListener.class, null, null, R.style.BASE_DIALOG),
                        LanguageSelectorDialog.TAG, this, null);
            }

            // The bottom navigation is built by BaseStarzActivity.onPostCreate.

            if (AuthManager.getInstance().isAuthorized()) {
                IntegrationActivity.CampaignData campaignData = IntegrationActivity.pendingLink;
                // Authorized users are sent to flow 8 if premium or flow 3 if pending activation,
                // unless a pending link of type OTT_PRODUCT will drive navigation instead.
                if (campaignData == null || campaignData.type != IntegrationActivity.LinkType.OTT_PRODUCT) {
                    if (AuthManager.getInstance().isPremium(false)) {
                        AuthFlowLauncher.startFlow(this, 8);
                    } else if (AuthManager.getInstance().isPendingActivation(false)) {
                        AuthFlowLauncher.startFlow(this, 3);
                    }
                }
            }

            if (AuthManager.getInstance().isAuthenticated()) {
                if (UserCache.getInstance().userInfo.getData().getAffiliateCode() != null) {
                    String flag = AffiliateAlertFragment.TAG;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    // The preference gate keeps the affiliate alert observer from being registered
                    // once the alert has been shown here.
                    boolean shown = preferences.getBoolean("affiliate.alert.fragment.shown.in.landing", false);
                    if (!shown) {
                        UserCache.getInstance().userAccess.observe(affiliateAlertObserver, this, true);
                    }
                }
            }

            // report devices without the required DRM scheme
            BasePlayer player = BasePlayer.getInstance();
            UUID drmScheme = BasePlayer.DRM_SCHEME_UUID;
            boolean isSupported;
            try {
                // A thrown exception is treated the same as an unsupported scheme. For an
                // unsupported scheme, the device manufacturer, model and OS version are reported.
                isSupported = MediaDrm.isCryptoSchemeSupported(drmScheme);
            } catch (Exception e) {
                isSupported = false;
            }
            PlaybackError drmSupport;
            if (isSupported) {
                drmSupport = null;
            } else {
                BasePlayer.Capabilities capabilities = player.getCapabilities();
                DeviceCapabilities deviceCapabilities = (DeviceCapabilities) capabilities;
                EventTracker.instance.reportDrmUnsupported(deviceCapabilities.manufacturer, null, deviceCapabilities.model, null, deviceCapabilities.osVersion, null);
                drmSupport = PlaybackError.UNSUPPORTED_PROACTIVE;
            }
            Objects.toString(drmSupport);
        }

        AuthManager.getInstance().isPendingActivation(true);
        AuthManager.getInstance().isLegacyUser(true);

        Objects.toString(savedInstanceState);

        // Signed-out users fetch the store SKU list on fresh start only; the result comes back
        // through onChanged. Signed-in users run the card-failure check unless they are pending
        // activation and not legacy.
        if (!AuthManager.getInstance().isAuthenticated()) {
            if (savedInstanceState == null)
                (subscriptionViewModel = SubscriptionViewModel.obtain(this, this)).startOperation(SubscriptionViewModel.Operation.GET_SKU_LIST_STORE, null, null, false);
        } else if (!AuthManager.getInstance().isPendingActivation(true) || AuthManager.getInstance().isLegacyUser(true)) {
            (subscriptionViewModel = SubscriptionViewModel.obtain(this, this)).startOperation(SubscriptionViewModel.Operation.SHOW_CC_FAIL_IF_NEEDED, null, null, false);
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops the download manager from calling the navigator before the activity is torn down.
        MainBottomNavController nav = navigator;
        if (nav != null)
            BaseDownloadManager.instance.removeListener(nav);

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Same validity gate as onCreate: an invalid app removes all fragments and ignores the
        // intent.
        if (StarzApplication.redirectIfInvalidApp(this)) {
            AppUtils.removeAllFragments(this, "checkAppValidity");
            return;
        }

        if (null != intent)
        {
            IntegrationActivity.CampaignData linkData = (IntegrationActivity.CampaignData) intent.getParcelableExtra("IntegrationActivity.link");
            if (null != linkData)
            {
                Objects.toString(linkData);

                // Defaults for a link: the search tab and no extra mode, so link types the switch
                // leaves alone open search.
                int selectedItemId = R.id.action_search;
                int mode = 0;

                // the link type decides the screen and the flow to open
                switch (linkData.type.ordinal())
                {
                    // Link type ordinal 4 with an editorial page block pushes an editorial detail
                    // screen onto the back stack through the mode executor and returns without
                    // changing tabs. Any other block type does nothing.
                    case 4: {
                        PageBlock pageBlock = linkData.getPageBlock();
                        if (pageBlock != null && pageBlock.type == PageBlock.BlockType.Editorial)
                        {
                            EditorialDetailFragment fragment = EditorialDetailFragment.newInstance(pageBlock, 0);

                            FragmentManager manager = getSupportFragmentManager();
                            final FragmentTransaction transaction = manager.beginTransaction();
                            transaction.replace(R.id.container, fragment, null);
                            transaction.addToBackStack(null);
                            PausableExecutor executor = modeViewModel;
                            executor.dispatch(transaction::commit, executor.owner, false, -1L);
                            reloadForUser("BlockList-EditorialonFullListOpen", true);
                        }
                        return;
                    }

                    case 6:
                        selectedItemId = R.id.action_movies;
                        break;

                    case 7:
                        selectedItemId = R.id.action_series;
                        break;

                    case 8:
                    case 9:
                        break;

                    // Ordinal 11 opens More with mode 115 when several languages exist, otherwise
                    // mode 101.
                    case 11:
                        if (LocaleManager.instance.hasMultipleLanguages())
                            mode = 115;
                        else
                            mode = 101;
                        selectedItemId = R.id.action_more;
                        break;

                    // Ordinals 13 and 15 open More; the extra mode is launched only for signed-in
                    // users.
                    case 13:
                        if (AuthManager.getInstance().isAuthenticated())
                            mode = 104;
                        selectedItemId = R.id.action_more;
                        break;

                    case 15:
                        if (AuthManager.getInstance().isAuthenticated())
                            mode = 103;
                        selectedItemId = R.id.action_more;
                        break;

                    // Signed-in users with an offer link start flow 4. Otherwise a SKU must
                    // resolve first, and they then start flow 3 if pending activation or flow 4.
                    // Signed-out users start flow 2 unless the link is a sign-up or login link.
                    // Those links start flow 1 when an offer link or SKU exists. Every path
                    // returns without a tab switch.
                    case 17: {
                        if (AuthManager.getInstance().isAuthenticated()) {
                            if (SubscriptionViewModel.hasOfferLink(this, linkData)) {
                                AuthFlowLauncher.startFlowWithLink(this, 4, false, false, linkData, null);
                                return;
                            }
                            if (SubscriptionViewModel.resolveSkuForPurchase(this, linkData, -1) == null) {
                                return;
                            }
                            AuthFlowLauncher.startFlowWithLink(this, AuthManager.getInstance().isPendingActivation(true) ? 3 : 4,
                                    false, false, linkData, null);
                            return;
                        }
                        if (!IntegrationActivity.isSignupLink(this, linkData)
                                && !IntegrationActivity.isLoginLink(this, linkData)) {
                            AuthFlowLauncher.startFlowWithLink(this, 2, false, false, linkData, null);
                            return;
                        }
                        if (!SubscriptionViewModel.hasOfferLink(this, linkData)
                                && SubscriptionViewModel.resolveSkuForPurchase(this, linkData, -1) == null) {
                            return;
                        }
                        AuthFlowLauncher.startFlowWithLink(this, 1, false, false, linkData, null);
                        return;
                    }

                    // Ordinal 18 resets the current fragment when it implements Resettable and
                    // otherwise does nothing.
                    case 18: {
                        Fragment currentFragment = AppUtils.findFragmentMatching(this, null, null, 0);
                        if (currentFragment instanceof Resettable)
                            ((Resettable) currentFragment).reset();
                        return;
                    }

                    default:
                        selectedItemId = R.id.action_home;
                        break;
                }

                // The tab is selected before switchFragments so the switch reads the new
                // selectedItemId. Because a link is passed, a new fragment is always built.
                navigator.selectItem(selectedItemId, false);
                if (mode > 0)
                    MiscActivity.launch(mode, navigator, this);

                switchFragments(linkData);
            } else
                navigator.restoreSelectedItem(intent.getExtras(), true, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The drawer's chosen content type, release years and runtimes are saved under fixed keys.
        // A null drawer is recorded as a non-fatal report, as happens after the invalid-app return
        // in onCreate.
        if (filterDrawer != null) {
            outState.putParcelable("SELECTED_CONTENT_TYPE", filterDrawer.selectedContentType);
            outState.putParcelableArrayList("SELECTED_RELEASE_YEARS", filterDrawer.selectedReleaseYears);
            outState.putParcelableArrayList("SELECTED_RUNTIMES", filterDrawer.selectedRuntimes);
        } else
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new L.UnExpectedBehavior(
                    tag, "onSaveInstanceState invalid filterDrawer " + " ,, invalidApp?" + AppUtils.getDeviceDescription(false)
            ));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();

        // If update info exists and the user has not yet been notified, update info is fetched
        // again on resume and handled by CampaignOrUpdateListener.
        if (upgradeViewModel != null && upgradeViewModel.appUpdateInfo != null && upgradeViewModel.notified != null && !upgradeViewModel.notified)
        {
            Task<AppUpdateInfo> appUpdateInfoTask = upgradeViewModel.manager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new CampaignOrUpdateListener(upgradeViewModel));
        }

        if (filterDrawer != null)
            filterDrawer.closeDrawerIfOpen();

        reloadForUser("onResumeFragments", false);

        // A queued switch already scheduled the expiration warning in switchFragments, so it is
        // not scheduled again here.
        if (pendingSwitch != null)
        {
            Objects.toString(pendingSwitch);
            return;
        }

        BaseDownloadManager.instance.scheduleExpirationWarning();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // RequestCodes.of(15) matches getRequestCode, which marks the in-app update flow's result.
        if (requestCode == RequestCodes.of(15)) {
            if (upgradeViewModel != null)
                upgradeViewModel.isEnabled();
            AppUtils.describeIntent(intent);

            // Result code 0 is Activity.RESULT_CANCELED; with updates enabled, declining the
            // update finishes the activity.
            if (resultCode == 0) { // User has denied or cancelled update
                if (upgradeViewModel != null && upgradeViewModel.isEnabled())
                    finish();
            }
        }
    }

	@Override
	public void onBackPressed()
	{
		// if the filter drawer is open, let it handle the back-button and exit
        if (filterDrawer != null && filterDrawer.closeDrawerIfOpen())
        {
            return;
        }

		Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
        // An eligible EligibilityCheck fragment consumes back with a forced reload instead of
        // navigating.
        if (fragment instanceof EligibilityCheck && ((EligibilityCheck) fragment).isEligible())
        {
            Objects.toString(fragment);
            reloadForUser("onBackPressed-"+fragment, true);
            return;
        }

		int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
		int selectedItemId = navigator.selectedItemId;

		if (fragment != null)
            fragment.getChildFragmentManager().getBackStackEntryCount();

		MainBottomNavController.labelForItem(selectedItemId);
		Objects.toString(fragment);

		// On the home tab, back is left to the base class and followed by a reload.
		if (selectedItemId == R.id.action_home)
		{
			if (backStackCount == 0)
			{
				Logging.Channel channel = UiHelpers.logChannel;
				Objects.toString(this);
			}
			super.onBackPressed();
            reloadForUser("onbackpressed EditorialGridFragment", true);
		}
		else if (backStackCount > 0)
		{
            super.onBackPressed();
            fragment = AppUtils.findFragmentMatching(this, null, null, 0);

            int newSelectedItemId = -1;

            if (fragment instanceof HomeRowsFragment) {
                String mode = ((HomeRowsFragment) fragment).getPrefix();
                if (mode.equalsIgnoreCase("home")) {
                    newSelectedItemId = R.id.action_home;
                }
                else if (mode.equalsIgnoreCase("series")) {
                    newSelectedItemId = R.id.action_series;
                }
                else if (mode.equalsIgnoreCase("movies")) {
                    newSelectedItemId = R.id.action_movies;
                }
            } else if (fragment instanceof SearchFragment) {
                newSelectedItemId = R.id.action_search;
            } else if (fragment instanceof MoreFragment) {
                newSelectedItemId = R.id.action_more;
            }

            navigator.selectItem(newSelectedItemId, false);
            reloadForUser("onBackPressed-" + fragment, true);
            MainBottomNavController.labelForItem(newSelectedItemId);
            Objects.toString(fragment);
		}
		else
		{
            navigator.selectItem(R.id.action_home, true);
		}
	}

    @Override
    public String getScreenName() {
        return "LandingPage";
    }

    @Override
    public FilterDrawer getController() {
        return filterDrawer;
    }

    /**
     * Mirrors onUpdateResult: while updates are enabled the pending link is left alone; otherwise
     * it is handled once consent is given.
     */
    @Override
    public void onConsentAccepted() {

        // start UPGRADE or IntegrationActivity
        if (upgradeViewModel != null && upgradeViewModel.isEnabled())
            return;

        IntegrationActivity.handlePendingLink(this);
    }

    public final void slideAffiliateLogo(boolean hide)
    {
        // Does nothing before the logo view exists. hide selects a 600 ms animation, otherwise
        // zero duration; either way the view moves down by its height and
        // AffiliateLogoEndAction(this, 4) runs at the end.
        if (affiliateLogo == null) return;

        affiliateLogo.animate().translationY(affiliateLogo.getHeight()).setDuration(hide ? 600L : 0L).withEndAction(new AffiliateLogoEndAction(this, 4)).start();
    }

    /**
     * Implemented by fragments that can return to their initial state when a deep link of ordinal
     * 18 arrives in onNewIntent.
     */
    public interface Resettable
    {
        void reset();
    }
}
