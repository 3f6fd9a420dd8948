package app.dialog;

import androidx.fragment.app.h0_2;

/**
 * Wraps the call on manager so it can be posted as a Runnable.
 */
public class DismissRunnable implements Runnable {
    public final h0_2 manager;

    public DismissRunnable(h0_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.d();
    }
}
