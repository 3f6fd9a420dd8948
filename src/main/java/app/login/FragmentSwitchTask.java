package app.login;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.util.AppUtils;

/**
 * Shows a fragment in the host's fragment container, replacing the one there. With push the
 * switch goes on the back stack, so back returns to the previous screen. Runs through the host's
 * queue, so nothing happens once the host is gone.
 */
public final class FragmentSwitchTask implements Runnable {
    public final FragmentActivity activity;
    public final Fragment fragment;
    public final boolean push;

    public FragmentSwitchTask(FragmentActivity activity, Fragment fragment, boolean push) {
        this.activity = activity;
        this.fragment = fragment;
        this.push = push;
    }

    @Override
    public void run() {
        if (!AppUtils.isFragmentHostAlive(activity))
            return;
        final String tag = fragment.getClass().getSimpleName();
        final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if (push)
            transaction.addToBackStack(tag);
        transaction.commit();
    }
}
