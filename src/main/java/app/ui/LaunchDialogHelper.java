package app.ui;

import androidx.fragment.app.FragmentActivity;

/**
 * Carries the activity from which a launch dialog's subscribe action opens the purchase dialog,
 * the purchase screen or the free-trial flow (ActionClickListener, action 2).
 */
public class LaunchDialogHelper {
    public final FragmentActivity activity;

    public LaunchDialogHelper(FragmentActivity activity) {
        this.activity = activity;
    }
}
