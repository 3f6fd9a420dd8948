/*
 * Hosts a set of pages, chosen by integer position, inside one child frame, and keeps the toolbar
 * title and back handling in step with whichever child is shown. Subclasses map positions to
 * fragments and titles. showFragment swaps the child into R.id.frame. isEligible handles back by
 * deferring first to the child, then to the child back stack, then to the initial page. On first
 * creation the initial page is shown at once and any other "openAt" page is queued on the
 * navigator executor, which this class pauses in onPause and resumes in onResume.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.MiscActivity;

import app.filterdrawer.ToolbarHelper;
import app.login.BaseStarzActivity;
import app.update.EligibilityCheck;
import app.update.PausableExecutor;

public abstract class BaseContainerFragment extends Fragment implements

        ToolbarHelper.ToolbarProvider,
        EligibilityCheck,

        PausableExecutor.PausableExecutorOwner,
        MiscActivity.FragmentIdProvider {

    public static final int NO_POSITION = 0;

    /**
     * The executor returned by getExecutor; its paused flag is set in onPause, and resume() is
     * called on it in onResume.
     */
    public PausableExecutor navigator = new PausableExecutor(this);

    public final void showFragment(int position, boolean addToBackStack) {
        Fragment fragment = getFragmentAt(position);
        // A position with no fragment is ignored: nothing is replaced and the activity is not
        // asked to reload.
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame, fragment, null);
        // Without a back stack entry, back from this page is handled by isEligible reopening the
        // initial page rather than by popping.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        // A host activity that is not a BaseStarzActivity gets no reload.
        if (getActivity() instanceof BaseStarzActivity) {
            ((BaseStarzActivity) getActivity()).reloadForUser("SubsettingsContainer", true);
        }
    }

    public abstract boolean handleFragmentBack(Fragment childFragment);

    /**
     * Returns false when the child handled back itself. Otherwise it pops one entry when getChildFragmentManager().getBackStackEntryCount()
     * is above zero, or else reopens the initial page without a back stack entry, and returns
     * true.
     */
    @Override
    public boolean isEligible() {
        Fragment childFragment = AppUtils.findChildFragmentMatching(this, null, null, NO_POSITION);
        if (handleFragmentBack(childFragment)) {
            return false;
        } else {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                showFragment(getInitialPosition(), false);
            }
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.frame_fragment, viewGroup, false);
    }

    public abstract int getInitialPosition();

    public abstract Fragment getFragmentAt(int position);

    public abstract String getTitleAt(int position);

    @Override
    public ToolbarHelper getToolbarBuilder() {
        // The title comes from the visible child's own id mapped through getTitleAt; a child that
        // is not a FragmentIdProvider, or no child at all, leaves the title null.
        Fragment fragment = AppUtils.findChildFragmentMatching(this, null, null, NO_POSITION);
        String title = (fragment instanceof MiscActivity.FragmentIdProvider) ? getTitleAt(((MiscActivity.FragmentIdProvider) fragment).getFragmentId()) : null;

        ToolbarHelper toolbar = new ToolbarHelper(this);
        toolbar.title = title;

        return toolbar;
    }

    @Override
    public void onPause() {
        // The executor is paused before the fragment's own onPause, and in onResume it is resumed
        // only after super.onResume, so queued work never resumes ahead of the fragment.
        navigator.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        navigator.resume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs only on first creation; after a restore the child fragment manager brings back its
        // own child, and showing a page again would replace it.
        if (savedInstanceState == null) {

            final int openAt;
            if (getArguments() != null && getArguments().containsKey("openAt")) {
                openAt = getArguments().getInt("openAt");
            } else {
                openAt = getInitialPosition();
            }
            int initialPosition = getInitialPosition();
            AppUtils.bundleToMap(getArguments()).toString();
            showFragment(getInitialPosition(), false);
            // The requested page is opened once the executor runs
            if (openAt != getInitialPosition()) {
                PausableExecutor navigator = this.navigator;
                navigator.dispatch(new DeferredCall(this, openAt), navigator.owner, true, -1L);
            }
        }
    }

    @Override
    public PausableExecutor getExecutor() {
        return navigator;
    }

}
