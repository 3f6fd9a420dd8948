/*
 * Base activity for the app's screens that binds each one to a PausableExecutor view model, the
 * bottom navigation controller and the Cast button. onCreate reuses the executor this instance
 * already owns, or takes an idle one from ViewModelProvider and claims it. onPostCreate then
 * builds the navigator, registers the observers and the route button, and reruns a user change
 * that was still pending. Updates to user info or the profile list go through stateObserver into
 * userChangeRunnable, which reloads the screen, checks country restrictions and may start the
 * purchase or list flow. The pending flag survives through the instance state bundle and, on
 * destroy, through the executor's savedState.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelProvider;
import com.alroto.handheld.RequestCodes;
import androidx.mediarouter.app.MediaRouteButton;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.ContentDetailActivity;
import com.alroto.handheld.LandingActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ProfileActivity;
import com.alroto.handheld.SplashActivity;
import com.alroto.handheld.reporting.EventStream;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.account.CatalogContent;
import app.norvefen.catalog.ContentType;
import app.config.AppConfig;
import app.config.AuthManager;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.BaseMessageDialog;
import app.dialog.ListenedFragment;
import app.dialog2.GeoFilterLaunchDialog;
import app.dialog2.MissingPinDialog;
import app.dialog2.PurchaseDialog;
import app.dialog2.RatingDialog;
import app.download.BaseDownloadManager;
import app.filterdrawer.ToolbarHelper;
import app.ui.AddToListFragment;
import app.ui.CastDialogFactory;
import app.ui.GdprConsentFragment;
import app.ui.MainBottomNavController;
import app.update.AppPrefs;
import app.update.LocaleManager;
import app.update.PausableExecutor;
import player.CastManager;

public abstract class BaseStarzActivity extends app.base.BaseActivity implements PausableExecutor.PausableExecutorOwner, BaseMessageDialog.ListenerProvider, MainBottomNavController.BottomNavCallbacks, AddToListFragment.Callbacks {
    public static final int NO_FLAGS = 0;

    /**
     * Simple name of the concrete subclass, used as the label of the exception recorded in
     * getDialogListener.
     */
    public final String tag = getClass().getSimpleName();

    /**
     * Added to CastManager in onResumeFragments and removed in onPause, so Cast events reach the
     * screen only between those two calls.
     */
    public final CastManager.SessionListener castCallbacks = new CastSessionListener();

    /**
     * Set in onCreate and returned by getExecutor; every dispatch in this class needs onCreate to
     * have run first.
     */
    public PausableExecutor modeViewModel;
    /**
     * Null on layouts without media_route_button, in which case updateCastButtonVisibility returns
     * at once.
     */
    public MediaRouteButton mediaRouteButton;

    /**
     * True from when a user change is scheduled until userChangeRunnable gets past its
     * profile-list check; written to both saved bundles so a recreated screen runs the change
     * again.
     */
    public boolean userChangePending = false;
    /**
     * Created in onPostCreate, so it is null before that.
     */
    public MainBottomNavController navigator;

    // Runs the pending user change once the user info or profile list has been updated
    public androidx.lifecycle.Observer<ContentState.Result> stateObserver = new androidx.lifecycle.Observer<ContentState.Result>() {
        @Override
        public void onChanged(ContentState.Result value) {
            final ContentState.Result update = value;
            Objects.toString(update);
            // Only changed updates count: a load that delivered new data, not one served from
            // memory. The pending flag is set before scheduling so it is saved with the screen if
            // the run has not happened yet.
            if (update.isLoaded() && !update.fromCache) {
                userChangePending = true;
                getExecutor().execute(userChangeRunnable);
            }
        }
    };

    /**
     * Handles a user change on the executor. Example: for a signed-in user whose profile list is
     * still loading, it returns with userChangePending left true; when the list loads,
     * stateObserver schedules it again and this time it proceeds.
     */
    public Runnable userChangeRunnable = new Runnable() {
        @Override
        public void run() {
            final boolean hostAlive = AppUtils.isFragmentHostAlive(BaseStarzActivity.this);
            AuthManager.getInstance().isAuthenticated();
            UserCache.getInstance().profileList.isLoaded();
            Objects.toString(BaseStarzActivity.this);
            // A signed-in user's profile list has to be loaded before the change is handled
            if (AuthManager.getInstance().isAuthenticated() && !UserCache.getInstance().profileList.isLoaded()) {
                AuthManager.getInstance().isAuthenticated();
                Objects.toString(BaseStarzActivity.this);
                return;
            }
            // Past the profile-list check the change counts as handled, so a dead host drops it
            // instead of leaving it pending.
            userChangePending = false;
            if (!hostAlive) {
                return;
            }
            final BaseStarzActivity activity = BaseStarzActivity.this;
            // The splash screen only clears the flag and does nothing else.
            if (!(activity instanceof SplashActivity)) {
                // Queued as a non-synchronous reload through reloadForUser.
                activity.reloadForUser("userChanged", false);
                if (navigator != null) {
                    navigator.restoreSelectedItem(null, false, false);
                }
                // Sign-in and profile screens skip the country checks, the welcome flow and the
                // consent prompt.
                if (!(activity instanceof AuthenticationActivity) && !(activity instanceof ProfileActivity)) {
                    activity.checkCountryRestrictions();
                    if (AuthManager.getInstance().isAuthenticated()) {
                        AppPrefs.isNewProfileWelcomeShown(UserCache.getInstance().getAccountId(), activity);
                        activity.toString();
                        // The welcome flow runs when the preference for the current account id
                        // reads as not shown; the preference is written before anything is
                        // displayed.
                        if (!AppPrefs.isNewProfileWelcomeShown(UserCache.getInstance().getAccountId(), activity)) {
                            AppPrefs.setNewProfileWelcome(UserCache.getInstance().getAccountId(), false, activity);
                            // The bottom nav stays hidden while the ad flow is on screen.
                            // onFragmentPaused shows it again.
                            final FrameLayout container = activity.navigator.navContainer;
                            if (container != null && container.getVisibility() != View.GONE) {
                                activity.navigator.navContainer.setVisibility(View.GONE);
                            }
                            // A matching master profile id leads to the purchase dialog. Any other
                            // profile gets the list screen in secondary_container with
                            // COMING_FOM_AD false, so closing it restores the bottom nav in
                            // onFragmentPaused instead of reopening the dialog.
                            if (UserCache.getInstance().getMasterProfile().id.equals(UserCache.getInstance().getAccountId())) {
                                PurchaseDialog.show(activity);
                            } else {
                                final AddToListFragment fragment = ListenedFragment.newInstance(AddToListFragment.class, AddToListFragment.Callbacks.class);
                                fragment.getArguments().putBoolean("COMING_FOM_AD", false);
                                ListenedFragment.addFragment(fragment, R.id.secondary_container, activity);
                                // The Cast button refresh is queued behind the fragment add and
                                // then posted to the UI thread by postToUi.
                                final PausableExecutor executor = activity.getExecutor();
                                executor.dispatch(() -> postToUi(activity), executor.owner, true, -1L);
                            }
                        }
                    }
                    // The consent prompt is only for signed-out users and only when the app config
                    // asks for it.
                    if (!AuthManager.getInstance().isAuthenticated() && AppConfig.getInstance().shouldShowGdpr(BaseStarzActivity.this)) {
                        GdprConsentFragment.show(BaseStarzActivity.this);
                    }
                }
            }
        }
    };

    /**
     * Lets executor tasks and Cast callbacks refresh the button through runOnUiThread, which runs
     * at once when the caller is already on the UI thread.
     */
    public static void postToUi(BaseStarzActivity activity) {
        activity.runOnUiThread(activity::updateCastButtonVisibility);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.describeIntent(getIntent());
        AppUtils.bundleToMap(savedInstanceState).toString();
        super.onCreate(savedInstanceState);

        // getExecutor returns modeViewModel; an executor already owned by this instance and not
        // ownerless is kept as is.
        PausableExecutor finalExec = getExecutor();
        if(finalExec != null && finalExec.owner == this && !finalExec.ownerless) {
            Objects.toString(this);
            AppUtils.bundleToMap(finalExec.savedState).toString();
        }
        else {
            // Otherwise a view model scoped to this activity is fetched, and it must be idle: no
            // owner and no queued wrappers or runnables.
            final PausableExecutor localExec = new ViewModelProvider(this).get(PausableExecutor.class);
            final boolean noWrappers, noRunnables;
            synchronized (localExec.pendingWrappers) { noWrappers = localExec.pendingWrappers.isEmpty(); }
            synchronized (localExec.pendingRunnables) { noRunnables = localExec.pendingRunnables.isEmpty(); }

            // Fails fast when the executor still has an owner or queued work, which means the
            // previous onDestroy did not reset it.
            if(localExec.owner != null || !noRunnables || !noWrappers)
                throw new RuntimeException("DEV ERROR - onDestroy NOT CALLED for modeViewModel?" + localExec.ownerless + " , owner:" + localExec.owner + " , mapSafe.isEmpty?" + noWrappers + " , list.isEmpty?" + noRunnables);

            // Names the executor after the concrete screen, for example
            // PausableExecutor-LandingActivity.
            localExec.tag = "PausableExecutor-" + getClass().getSimpleName();
            toString();
            AppUtils.bundleToMap(localExec.savedState).toString();
            // This owner is what later dispatch calls pass back as executor.owner.
            localExec.owner = this;
            finalExec = localExec;
        }

        modeViewModel = finalExec;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after the subclass's onCreate, so the views looked up here and below
        // already exist.
        navigator = new MainBottomNavController(this, this);
        // Only a LandingActivity started fresh passes true. In every case the selection is read
        // from the saved bundle if there is one, and from the intent extras on a first start.
        boolean restoreSavedState = this instanceof LandingActivity && savedInstanceState == null;
        navigator.restoreSelectedItem(savedInstanceState != null ? savedInstanceState : navigator.activity.getIntent().getExtras(), restoreSavedState, false);

        // The mini controller stub is inflated only on mobile devices and only when the layout
        // contains it.
        final ViewStub stub = findViewById(R.id.stubCastMiniController);
        if(AppUtils.isMobileDevice() && stub != null) {
            final View casting = stub.inflate();
            stub.toString();
            Objects.toString(casting);
        }
        else
            Objects.toString(stub);

        final UserCache ucache = UserCache.getInstance();
        // Both sources share stateObserver, so an update to either can start the user change;
        // observing with this activity as owner stops delivery once it is destroyed.
        ucache.userInfo.observe(this, stateObserver);
        UserCache.getInstance().profileList.observe(this, stateObserver);

        mediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        if(mediaRouteButton != null) {
            Context ctx = getApplicationContext();
            // CastButtonFactory connects the button to Cast route selection, and the custom
            // factory supplies the dialogs it opens.
            com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(ctx, mediaRouteButton);
            mediaRouteButton.setDialogFactory(new CastDialogFactory());
        }

        // Removed again in onDestroy under the same null checks.
        final BaseDownloadManager manager = BaseDownloadManager.instance;
        if(manager != null && navigator != null)
            manager.addListener(navigator, null);

        updateCastButtonVisibility();

        // The executor's bundle is read once and then cleared, so a later onPostCreate cannot pick
        // up stale state.
        final Bundle saved = modeViewModel != null ? modeViewModel.savedState : null;
        if(modeViewModel != null)
            modeViewModel.savedState = null;

        AppUtils.bundleToMap(savedInstanceState).toString();
        AppUtils.bundleToMap(saved).toString();
        // Either source can set the flag. Example: a screen destroyed with a change pending and no
        // instance state still gets true from the bundle that onDestroy handed to the executor.
        userChangePending =
                (savedInstanceState != null && savedInstanceState.getBoolean(ACTIVITY_SAVE_USER_PENDING, false)) ||
                        (saved != null && saved.getBoolean(ACTIVITY_SAVE_USER_PENDING, false));

        // Reruns the change that was pending when the previous instance went away.
        if (userChangePending)
            getExecutor().execute(userChangeRunnable);
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
    }

    @Override
    public PausableExecutor getExecutor() {
        return modeViewModel;
    }


    /**
     * Bundle key shared by onSaveInstanceState, onDestroy and onPostCreate.
     */
    private final static String ACTIVITY_SAVE_USER_PENDING = "SAVE_USER_PENDING";

    // Hands the state to the view model so that a recreated activity can pick it up
    @Override
    public void onDestroy() {
        isFinishing();
        isChangingConfigurations();
        final BaseDownloadManager manager = BaseDownloadManager.instance;
        if(manager != null && navigator != null)
            manager.removeListener(navigator);

        // The bundle mirrors onSaveInstanceState, with the nav selection and the pending flag;
        // reset is also told whether this is a configuration change.
        if(modeViewModel != null) {
            final Bundle outBundle = new Bundle();
            if(navigator != null)
                navigator.saveSelection(outBundle);
            outBundle.putBoolean(ACTIVITY_SAVE_USER_PENDING, userChangePending);
            modeViewModel.reset(outBundle, isChangingConfigurations());
        }

        super.onDestroy();
    }

    /**
     * Applies a dialog-style toolbar through createDialogHelper, which subclasses can override.
     */
    public void showDialog(final String qs, final boolean v, final String qe) {
        final ToolbarHelper helper = createDialogHelper();
        helper.applyToolbar();
    }

    public ToolbarHelper createDialogHelper() {
        return new ToolbarHelper(this, true);
    }

    /**
     * Subclasses override this to hide the Cast button; updateCastButtonVisibility also requires a
     * mobile device.
     */
    public boolean shouldShowCastButton() {
        return true;
    }


    /**
     * Session start, end and stop refresh the Cast button through postToUi, while a volume change
     * calls the refresh directly.
     */
    public class CastSessionListener implements CastManager.ExtendedSessionListener, CastManager.VolumeListener {

        @Override
        public boolean isSafe() {
            return AppUtils.isFragmentHostAlive(BaseStarzActivity.this);
        }

        @Override
        public void onVolumeChanged(int reason) {
            updateCastButtonVisibility();
        }

        @Override
        public void onSessionStarted() {
            postToUi(BaseStarzActivity.this);
        }

        @Override
        public void onSessionEnded() {
            postToUi(BaseStarzActivity.this);
        }

        @Override
        public void onSessionStopped() {
            postToUi(BaseStarzActivity.this);
        }
    }

    public void updateCastButtonVisibility() {
        if(mediaRouteButton == null) return;
        if(this.shouldShowCastButton() && AppUtils.isMobileDevice()) mediaRouteButton.setVisibility(View.VISIBLE);
        else mediaRouteButton.setVisibility(View.GONE);
    }

    @Override
    public boolean isBlocked() {
        return this instanceof SplashActivity || this instanceof MiscActivity || this instanceof ProfileActivity;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Every screen's context is wrapped by LocaleManager before the framework sees it.
        super.attachBaseContext(LocaleManager.instance.wrapContext(newBase));
    }

    /**
     * The executor's queued work resumes only once fragments are resumed; onPause marks it paused
     * again.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        modeViewModel.resume();
        runOnUiThread(this::updateCastButtonVisibility);
        CastManager.addListener(castCallbacks);
    }

    @Override
    public void onPause() {
        final boolean fin = isFinishing(), config = isChangingConfigurations();
        modeViewModel.paused = true;
        CastManager.removeListener(castCallbacks);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.describeIntent(data);
        // Only results for RequestCodes.of(1) that carry data are handled here.
        if (requestCode == RequestCodes.of(1) && data != null) {
            if (resultCode == RESULT_OK) {
                final CatalogContent extracted = data.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");

                // Only movies and episodes can lead to a rating prompt.
                if (extracted != null && (extracted.contentType == ContentType.Movie || extracted.contentType == ContentType.Episode)) {
                    // Preferences that were never written allow a prompt: the show flag defaults
                    // to true and the already-rated flag to false.
                    final boolean showRateDialog = AppPrefs.getBool(this, null, "com.lg.ratings.do.not.show", true);
                    final boolean alreadyRated = AppPrefs.getBool(this, null, "com.lg.ratings.already.rated", false);
                    final boolean testMode = AppPrefs.isRatingsTestEnabled(this);
                    final int watchedContentCount = AppPrefs.getContentCount(this);
                    final int appLaunchCount = AppPrefs.getLaunchCount(this);
                    final int maxWatchedContentCount = AppConfig.getInstance().getRatingsContentViewedNumber();
                    final int maxAppLaunchCount = AppConfig.getInstance().getRatingsAppLaunchNumber();
                    extracted.toString();

                    // Test mode skips the preference and count checks but not the check for an
                    // open RatingDialog. Example: with thresholds of 3 views and 5 launches,
                    // counts of 3 and 4 give no prompt, while 3 and 5 do.
                    if ((testMode || (showRateDialog && !alreadyRated))
                            &&
                            (testMode || watchedContentCount >= maxWatchedContentCount && appLaunchCount >= maxAppLaunchCount)
                            &&
                            AppUtils.findFragmentMatching(this, RatingDialog.class, null, 0) == null)
                    {
                        // Don't show again
                        AppPrefs.putBool(this, null, "com.lg.ratings.already.rated", true);
                        // The played content goes into the dialog's arguments under CONTENT_KEY.
                        final RatingDialog dialog = BaseMessageDialog.createDialog(RatingDialog.class, RatingDialog.RatingDialogListener.class, null, null, R.style.TOAST_DIALOG);
                        final Bundle arguments = dialog.getArguments();
                        arguments.putParcelable(RatingDialog.CONTENT_KEY, extracted);
                        dialog.setArguments(arguments);
                        BaseMessageDialog.show(dialog, RatingDialog.TAG, this, null);
                    }
                }
            } else if (resultCode == 1002 || resultCode == 1003) {
                // 1002 opens the details of the parent content, 1003 those of the played content
                final CatalogContent extracted = data.getParcelableExtra("com.alroto.amznfiretv.fragment.VideoPlayer.content");

                if (extracted != null) {
                    // Parent details open only for episodes and bonus content that have a top
                    // content; any other 1002 result does nothing.
                    if (resultCode == 1002 &&
                            extracted.getTopContent() != null &&
                            (extracted.contentType.equals(ContentType.Episode) || extracted.contentType.equals(ContentType.Bonus))){
                        ContentDetailActivity.launchWithExtras(extracted.getTopContent(), this, "Autoroll", navigator);
                    } else if (resultCode == 1003) {
                        ContentDetailActivity.launchWithExtras(extracted, this, "SilentOpen", navigator);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling (pop the back stack or finish) runs first, and the exit
        // event is always sent.
        super.onBackPressed();
        EventStream.getInstance().sendExitedViewEvent();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration config) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, config);
        Objects.toString(config);
    }


    /**
     * Writes the same keys that onPostCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        if(navigator != null)
            navigator.saveSelection(outBundle);
        outBundle.putBoolean(ACTIVITY_SAVE_USER_PENDING, userChangePending);
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Queues showDialog under the executor's owner; the synchronous flag goes both to showDialog
     * and to dispatch as its third argument.
     */
    public void reloadForUser(final String name, final boolean synchronous) {
        if(synchronous) {
            final PausableExecutor executor = getExecutor();
            executor.dispatch(() -> showDialog(name, true, null), executor.owner, true, -1L);
        }
        else {
            final PausableExecutor executor = getExecutor();
            executor.dispatch(() -> showDialog(name, false, null), executor.owner, false, -1L);
        }
    }


    @Override
    public void onResume() {
        // Refreshed here before super.onResume, and again after fragments resume.
        updateCastButtonVisibility();
        super.onResume();
    }

    /**
     * Every bottom-nav selection is handed to LandingActivity.startFromMenu, and false is always
     * returned.
     */
    @Override
    public boolean onItemSelected(int itemId) {
        LandingActivity.startFromMenu(itemId, this);

        return false;
    }

    @Override
    public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog host) {
        return getDialogListener(host);
    }

    /**
     * Only a PurchaseDialog gets a listener, adListener, and other dialogs get null. A null result
     * for a dialog with no tag is recorded as a non-fatal exception that includes the screen's
     * fragment list.
     */
    public BaseMessageDialog.DismissListener<?> getDialogListener(BaseMessageDialog host) {
        PurchaseDialog.PurchaseListener listener = host instanceof PurchaseDialog ? adListener : null;
        if(listener == null && host.getTag() == null) {
            final List all = AppUtils.getAllFragments(this);
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(
                    new L.UnExpectedBehavior(tag, "onDismiss NONSENSE NULL Dialog TAG Encountered for " + host
                            + " ,, invalidApp?" + AppUtils.isInvalidApp() + " -- While " + this + " having Fragment List of : " + all));
        }
        Objects.toString(host);
        Objects.toString(listener);
        return listener;
    }

    /**
     * When the purchase dialog is dismissed on a screen with secondary_container, the bottom nav
     * is hidden and the list screen opens marked as coming from the ad.
     */
    public PurchaseDialog.PurchaseListener adListener = new PurchaseDialog.PurchaseListener() {
        @Override
        public void onDismissed(final PurchaseDialog host) {
            final PurchaseDialog dialog = host;

            // Screens without secondary_container skip the list screen and leave the bottom nav as
            // it is.
            if(findViewById(R.id.secondary_container) != null) {
                final FrameLayout container = navigator.navContainer;
                if (container != null && container.getVisibility() != View.GONE) {
                    navigator.navContainer.setVisibility(View.GONE);
                }
                final AddToListFragment fragment = ListenedFragment.newInstance(AddToListFragment.class, AddToListFragment.Callbacks.class);
                // True means closing the list screen reopens the purchase dialog through
                // onFragmentPaused.
                fragment.getArguments().putBoolean("COMING_FOM_AD", true);
                ListenedFragment.addFragment(fragment, R.id.secondary_container, BaseStarzActivity.this);
                // The Cast button refresh is queued behind the fragment add.
                final PausableExecutor executor = getExecutor();
                executor.dispatch(()-> postToUi(BaseStarzActivity.this), executor.owner, true, -1L);
            }
        }
    };

    /**
     * Completes the loop with adListener: a list screen opened from the ad brings the purchase
     * dialog back, and any other list screen restores the bottom nav and reruns the country checks
     * through the executor.
     */
    @Override
    public void onFragmentPaused(AddToListFragment gone) {
        if(((AddToListFragment)gone).comingFromAd)
            PurchaseDialog.show(this);
        else{
            final FrameLayout container = navigator.navContainer;
            if (container != null && container.getVisibility() != View.VISIBLE) {
                navigator.navContainer.setVisibility(View.VISIBLE);
            }
            final PausableExecutor executor = getExecutor();
            executor.dispatch(()-> checkCountryRestrictions(), executor.owner, true, -1L);
        }
    }

    /**
     * Runs two independent checks for a signed-in user; a signed-out user sees neither dialog.
     */
    public void checkCountryRestrictions(){
        if (AuthManager.getInstance().isAuthenticated()) {
            final boolean parentalControlsEnabled = UserCache.getInstance().userInfo.getData().parentalControlsSet;
            final String accountCountry = AuthManager.getInstance().getResidencyCountry();
            final String currentCountry = AppConfig.getInstance().configuration.getData().catalogCountry;

            boolean showPINDialog = false;
            // Example: a user without parental controls, with residency A and catalog country B,
            // sees the PIN dialog on the first visit to B only, because Set.add returns false
            // later and nothing is stored again.
            if (!parentalControlsEnabled && accountCountry != null && !accountCountry.equals(currentCountry)) {
                final Set<String> countries = AppPrefs.getStringSet(this, "com.alroto.mobile.listPincountry", new HashSet<>());
                showPINDialog = countries.add(currentCountry);
                if(showPINDialog) AppPrefs.putStringSet(this, "com.alroto.mobile.listPincountry", countries);
            }

            if(showPINDialog) {
               BaseMessageDialog.show(BaseMessageDialog.createDialog(MissingPinDialog.class, MissingPinDialog.MissingPinDialogListener.class, getResources().getString(R.string.you_dont_have_parental_controls_set), getResources().getString(R.string.update_in_your_settings), R.style.BASE_INFO_DIALOG), MissingPinDialog.TAG, this, null);
            }

            // Both countries are read again for the second check.
            final String accountCountryNow = AuthManager.getInstance().getResidencyCountry();
            final String currentCountryNow = AppConfig.getInstance().configuration.getData().catalogCountry;
            boolean showGeofenceDialog = false;
            // Example: with residency A, catalog country B shows the dialog once and stores B.
            // Returning to A clears the stored value, so a later trip to B shows the dialog again.
            if(accountCountryNow != null && !accountCountryNow.equals(currentCountryNow)){
                final String lastCountryCode = AppPrefs.getPrefs(this, null).getString("com.alroto.mobile.lastcountry", null);
                if(lastCountryCode == null || !lastCountryCode.equals(currentCountryNow)) {
                    AppPrefs.getPrefs(this, null).edit().putString("com.alroto.mobile.lastcountry", currentCountryNow).apply();
                    showGeofenceDialog = true;
                }
            }
            else{
                AppPrefs.getPrefs(this, null).edit().putString("com.alroto.mobile.lastcountry", null).apply();
            }

            if(showGeofenceDialog) {
                BaseMessageDialog.show(BaseMessageDialog.createDialog(GeoFilterLaunchDialog.class, GeoFilterLaunchDialog.Listener.class, getResources().getString(R.string.looks_like_you_are_outside), getResources().getString(R.string.you_will_now_have_access_to_all), R.style.BASE_INFO_DIALOG), GeoFilterLaunchDialog.TAG, this, null);
            }
        }
    }

}
