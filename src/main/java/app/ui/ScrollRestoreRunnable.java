/*
 * A Runnable whose only work is resetting the given fragment's toolbar through
 * ContentDetailFragment.resetToolbar.
 */
package app.ui;

public class ScrollRestoreRunnable implements Runnable {
    public final ContentDetailFragment fragment;

    public ScrollRestoreRunnable(ContentDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ContentDetailFragment.resetToolbar(fragment);
    }
}
