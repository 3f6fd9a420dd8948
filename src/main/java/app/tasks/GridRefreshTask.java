package app.tasks;

import app.filterdrawer.FilterDrawer;
import app.ui.BaseGridFragment;

/**
 * Follow-up task queued after a grid's cards were rebuilt in the background: it shows the rebuilt
 * items through refreshGrid with the filter drawer.
 */
public final class GridRefreshTask implements Runnable {
    public final Object fragment;
    public final Object filterDrawer;
    public final int kind;

    public GridRefreshTask(Object fragment, Object filterDrawer, int kind) {
        this.fragment = fragment;
        this.filterDrawer = filterDrawer;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((BaseGridFragment) fragment).refreshGrid((FilterDrawer) filterDrawer);
    }
}
