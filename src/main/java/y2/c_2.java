package y2;

import app.filterdrawer.FilterDrawer;
import app.ui.BaseGridFragment;

/**
 * Follow-up task queued after a grid's cards were rebuilt in the background: it shows the rebuilt
 * items through refreshGrid with the filter drawer.
 */
public final class c_2 implements Runnable {
    public final Object firstArg;
    public final Object secondArg;
    public final int kind;

    public c_2(Object firstArg, Object secondArg, int kind) {
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((BaseGridFragment) firstArg).refreshGrid((FilterDrawer) secondArg);
    }
}
