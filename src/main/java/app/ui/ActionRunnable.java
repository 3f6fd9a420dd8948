/*
 * Runs one deferred call on the stored target, chosen by the action number: 0 reloads the user
 * through a BrowseFragment's activity, 1 does the same through a BaseDetailFragment's activity,
 * and any other value commits the target as a FragmentTransaction.
 */
package app.ui;

import app.login.BaseStarzActivity;

public final class ActionRunnable implements Runnable {

    public final int action;
    public final Object target;

    public ActionRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // the action index selects the deferred call to run on the target
        switch (this.action) {
            case 0:
                BrowseFragment browseFragment = (BrowseFragment) this.target;
                ((BaseStarzActivity) browseFragment.getActivity()).reloadForUser("BlockList-showAllClickListener", false);
                return;
            case 1:
                BaseDetailFragment baseDetailFragment = (BaseDetailFragment) this.target;
                ((BaseStarzActivity) baseDetailFragment.getActivity()).reloadForUser("DetailTitle", false);
                return;
            // Any action other than 0 or 1 lands here, so the target must then be a
            // FragmentTransaction or the cast throws ClassCastException.
            default:
                ((androidx.fragment.app.FragmentTransaction) this.target).commit();
                return;
        }
    }
}
