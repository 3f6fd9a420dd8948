/*
 * Runs one of three deferred actions on target, picked by caseIndex: a delayed analytics event,
 * hiding an authentication wait state, or reporting the current search text.
 */
package app.config2;

import com.alroto.handheld.AuthenticationActivity;
import com.alroto.handheld.reporting.EventStream;

import app.analytics.AnalyticsHelper;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import app.ui.SearchFragment;

public final class DispatchingRunnable implements Runnable {
    public final int caseIndex;
    public final Object target;

    public DispatchingRunnable(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only 2 and 3 have their own branches; every other index, 0 and 1 included, reaches the
        // search branch, which needs a SearchFragment target.
        switch (this.caseIndex) {
            case 2:
                ((AnalyticsHelper) this.target).runDelayedEvent();
                return;
            case 3:
                AuthenticationActivity.hideWaitAndBack((AuthenticationActivity) this.target);
                return;
            default:
                SearchFragment searchFragment = (SearchFragment) this.target;
                // Read when the task runs, not when it was posted; the same text goes to both
                // trackers.
                String text = searchFragment.searchView.getText();
                EventStream.getInstance().sendSearchedEvent(text);
                FirebaseTracker.getInstance().sendSearchEvent(text);
                return;
        }
    }
}
