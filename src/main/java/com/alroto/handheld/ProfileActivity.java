/*
 * Hosts the profile screens, opened through launch(), which records a numeric mode, a no-home
 * flag, an optional profile and the bottom-nav selection in the intent. Each time fragments
 * resume, it resumes the fragment queue and refreshes the cached profile list into
 * profileObserver, unless a pending integration at task root sends it straight to landing. On a
 * successful load with no fragment yet shown, the observer picks the first screen from the mode
 * and the profile count and queues it through showFragment. On a failed load it reloads or
 * finishes. The panel callbacks onShown and onHidden hide or show waitLayout, and finishToLanding
 * returns RESULT_OK and may start LandingActivity.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.android.starzcommon.util.ui.special.ProgressSurfaceContainer;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;
import app.account.UserProfile;
import app.config.ContentState;
import app.config.UserCache;
import app.dialog.PanelVisibilityListener;
import errors.ErrorDescriber;
import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;
import app.login.FragmentSwitchTask;
import app.ui.EditProfileFragment;
import app.ui.ManageProfilesFragment;
import app.ui.MainBottomNavController;
import app.ui.ParentalControlsFragment;
import app.ui.SingleProfileFragment;
import app.update.PausableExecutor;

import java.util.List;
import java.util.Objects;

/**
 * Hosts the profile screens. Fragment switches go through fragmentQueue, which is marked paused in
 * onPause and resumed in onResumeFragments.
 */
public class ProfileActivity extends BaseStarzActivity implements PanelVisibilityListener
{
    /**
     * The observer checks modes 1, 2, 3, 5, 7, 8 and 9; mode 0 matches none of them and falls
     * through to the profile-count rule.
     */
    public static final int DEFAULT_MODE = 0;

    public ProgressSurfaceContainer waitLayout;

    public PausableExecutor fragmentQueue = new PausableExecutor(this);

    /**
     * A flags value of -1 means the intent's flags are left unset, unless the context is not an
     * Activity; in that case flags becomes 0 | FLAG_ACTIVITY_NEW_TASK. For example, launching with
     * -1 from an Activity sets no flags, while launching with 4 from an application context sets 4
     * | NEW_TASK. setFlags replaces any flags already on the intent.
     */
    public static void launch(Context context, int mode, MainBottomNavController bnavController, UserProfile profile, boolean noHome, int flags)
    {
        Intent intent = new Intent(context, ProfileActivity.class)
                .putExtra("com.alroto.amznfiretv.ProfileActivity.Mode", mode)
                .putExtra("com.alroto.amznfiretv.ProfileActivity.dontGoHome", noHome);
        if (bnavController != null)
            bnavController.saveSelectionToIntent(intent);
        if (profile != null)
            intent.putExtra("com.alroto.amznfiretv.ProfileActivity.profile", profile);

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context.
        if (!(context instanceof Activity))
        {
            Objects.toString(context);
            if (flags == -1)
                flags = 0;
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }

        if (flags > -1)
            intent.setFlags(flags);

        context.startActivity(intent);

    }

    @Override
    public ToolbarHelper createDialogHelper()
    {
        // The title follows the currently found fragment. It stays null when none is found and
        // falls back to the personalize title for unknown fragment types.
        Fragment fragment = AppUtils.findFragmentMatching(this, null, null, 0);
        String title = null;
        if (fragment != null)
        {
            if (fragment instanceof ManageProfilesFragment)
                title = ((ManageProfilesFragment) fragment).profileViewModel.isCompact
                        ? getString(R.string.profile_picker)
                        : getString(R.string.manage_profiles);
            else if (fragment instanceof ParentalControlsFragment)
                title = getString(R.string.parental_controls);
            else if (fragment instanceof EditProfileFragment)
            {
                EditProfileFragment e = (EditProfileFragment) fragment;
                // showFullName is checked before isCreating, so a fragment with both set still
                // gets the personalize title.
                title = e.showFullName
                        ? getString(R.string.personalize_profile).toUpperCase()
                        : e.isCreating
                        ? getString(R.string.add_profile).toUpperCase()
                        : getString(R.string.edit_profile).toUpperCase();
            }
            else
                title = getString(R.string.personalize_profile).toUpperCase();
        }

        ToolbarHelper dialogHelper = new ToolbarHelper(this, true);
        dialogHelper.title = title;
        return dialogHelper;

    }

    public void openPersonalize(UserProfile profile, boolean allowEdit)
    {
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.personalize_profile);
        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.personalize_profile, false);
        // allowEdit is passed through as the push flag of showFragment.
        showFragment(EditProfileFragment.newInstance(profile, false, null), allowEdit);
    }

    public void finishToLanding(Integer gotoId, boolean isPersonalize)
    {
        // RESULT_OK is set on every path. At task root LandingActivity is started so the app does
        // not close; otherwise home is opened only for personalize calls launched without
        // dontGoHome, and in all other cases the activity simply finishes back to its caller.
        boolean noHome = getIntent().getBooleanExtra("com.alroto.amznfiretv.ProfileActivity.dontGoHome", false);
        setResult(Activity.RESULT_OK);
        if (isTaskRoot())
            startActivity(new Intent(this, LandingActivity.class));
        else if (isPersonalize && !noHome)
            LandingActivity.startFromMenu(R.id.action_home, this);
        finish();
    }

    @Override
    public void onShown()
    {
        // onShown and onHidden are inverses: the panel showing hides the wait layout, and the
        // panel hiding shows it.
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onHidden()
    {
        waitLayout.setVisibility(View.VISIBLE);
    }

    public final void showFragment(Fragment fragment, boolean push)
    {
        // Fragment switches go through the same queue that onPause marks paused, instead of
        // committing a transaction directly.
        FragmentSwitchTask task = new FragmentSwitchTask(this, fragment, push);
        PausableExecutor queue = fragmentQueue;
        queue.dispatch(task, queue.owner, false, -1L);
    }


    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();
        // The queue is resumed only after the base class has resumed fragments.
        fragmentQueue.resume();

        // At task root with an integration pending, the activity leaves for landing without
        // loading profiles; otherwise each resume refreshes the profile list into profileObserver.
        if (isTaskRoot() && IntegrationActivity.isIntegrationPending())
            finishToLanding(null, false);
        else
            UserCache.getInstance().profileList.refresh(profileObserver, this, false);
    }

    @Override
    public void onBackPressed()
    {
        Fragment visibleFragment = AppUtils.findFragmentMatching(this, null, null, 0);

        if (visibleFragment instanceof app.update.EligibilityCheck && ((app.update.EligibilityCheck) visibleFragment).isEligible())
            return;

        super.onBackPressed();

        // The user state is reloaded after the default back handling has run.
        reloadForUser("onBackPressed", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When this redirects, the method returns before the layout is set and before waitLayout
        // is assigned.
        if (StarzApplication.redirectIfInvalidApp(this))
            return;

        setContentView(R.layout.activity_profile);

        waitLayout = (ProgressSurfaceContainer) findViewById(R.id.wait_layout);

    }

    @Override
    public void onPause()
    {
        // The queue is marked paused before the base onPause runs.
        fragmentQueue.paused = true;
        super.onPause();
    }

    public Observer<ContentState.Result> profileObserver = new Observer<ContentState.Result>()
    {
        @Override
        public void onChanged(ContentState.Result stateChange)
        {
            Objects.toString(stateChange);
            VolleyError ex = null;
            boolean errored = stateChange.isFailed();

            // On failure, retryable errors start a new profile-list load; any other error finishes
            // the activity and hides the wait layout.
            if (errored)
            {
                ex = stateChange.error;
                if (ErrorDescriber.shouldRetry(ex))
                {
                    stateChange.toString();
                    UserCache.getInstance().profileList.load(null, null, true);
                }
                else
                {
                    finish();
                    onShown();
                }
            }
            else if (stateChange.isSuccess())
            {
                // An initial screen is chosen only when no fragment is shown yet, so later
                // refreshes do not replace the current screen.
                if (AppUtils.findFragment(ProfileActivity.this) == null)
                {
                    Fragment fragment = null;
                    List<UserProfile> profileList = UserCache.getInstance().profileList.getData();
                    UserProfile master = UserCache.getInstance().getMasterProfile();
                    Intent intent = getIntent();
                    // A missing mode extra reads as -1. Examples: mode 9 gives parental controls
                    // for the profile extra, and mode 3 gives the welcome edit screen for the
                    // master profile. Mode 2 with three profiles gives ManageProfiles with
                    // SelectOnly true, mode 8 with one profile gives ManageProfiles with
                    // SelectOnly false, mode 0 with one profile gives SingleProfileFragment, and
                    // mode 5 with one profile finishes to landing.
                    int mode = intent.getIntExtra("com.alroto.amznfiretv.ProfileActivity.Mode", -1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("com.alroto.amznfiretv.ProfileActivity.Mode", mode);
                    if (mode == 9)
                        fragment = ParentalControlsFragment.newInstance(1001, intent.getParcelableExtra("com.alroto.amznfiretv.ProfileActivity.profile"));
                    else if (mode == 3)
                    {
                        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.welcome_and_personalize);
                        AnalyticsHelper.getInstance().sendScreenViewEvent(ScreenId.welcome_and_personalize, false);
                        AppsFlyerReporting.getInstance().sendProfileEvent();
                        fragment = EditProfileFragment.newInstance(master, true, null);
                    }
                    else
                    {
                        if (profileList.size() > 1 || mode == 7 || mode == 8)
                        {
                            boolean selectOnly = (mode == 7 || mode == 2 || mode == 5);
                            fragment = new ManageProfilesFragment();
                            fragment.setArguments(bundle);
                            fragment.getArguments().putBoolean("SelectOnly", selectOnly);
                        }
                        else if (profileList.size() == 1 && mode != 5 && mode != 1)
                            fragment = new SingleProfileFragment();
                        else
                            finishToLanding(null, false);
                    }

                    // nothing to show when the activity is already finishing to landing
                    if (fragment != null)
                    {
                        Objects.toString(profileList);

                        fragment.toString();
                        // The fragment's own arguments, such as SelectOnly or those set by
                        // newInstance, are merged into the bundle that holds the mode, so the
                        // fragment receives both.
                        Bundle args = fragment.getArguments();
                        if (args != null)
                            bundle.putAll(args);
                        fragment.setArguments(bundle);
                        showFragment(fragment, false);
                    }
                }
                // These steps run on every successful load, whether or not a new fragment was
                // queued.
                UserCache.getInstance().observeAll(this);
                checkCountryRestrictions();
                onShown();
            }
        }
    };

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        // The user state is reloaded before the base onPostCreate runs.
        reloadForUser("onPostCreate", false);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public PausableExecutor getExecutor()
    {
        // Exposes the same queue that showFragment dispatches to.
        return fragmentQueue;
    }

    @Override
    public boolean  onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

}
