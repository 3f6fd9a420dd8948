/*
 * Wraps a FragmentTransaction so that running it later commits that transaction.
 */
package app.dialog;

import androidx.fragment.app.FragmentTransaction;

public class DismissRunnable implements Runnable {
    public final FragmentTransaction manager;

    public DismissRunnable(FragmentTransaction manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.commit();
    }
}
