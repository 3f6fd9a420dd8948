package tasks;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Shrinker-made lambda class queued on the player screen's executor (kind 2): puts the newly
 * created player fragment on screen, over the activity's content.
 */
public final class PlayStartRunnable implements Runnable {
    public final FragmentActivity activity;
    public final Fragment fragment;
    public final int kind;

    public PlayStartRunnable(FragmentActivity activity, Fragment fragment, int kind) {
        this.activity = activity;
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
