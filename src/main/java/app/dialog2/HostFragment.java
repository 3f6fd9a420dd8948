/*
 * A confirm dialog whose listener is a ForgotPinFragment looked up when the view is created: among
 * the parent fragment's children if there is a parent, otherwise in the activity. getUserName
 * returns the cached account's email, or "Unknown".
 */
package app.dialog2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.account.UserAccount;
import app.config.UserCache;
import app.dialog.ConfirmDialog;
import com.alroto.android.starzcommon.util.AppUtils;

public class HostFragment extends ConfirmDialog<HostFragment, HostFragment.Listener> {
    public interface Listener extends ConfirmListener<HostFragment> {
    }


    public final static int DEFAULT_MODE = 0;

    /**
     * Reads the cached user info; the result is "Unknown" when there is no account or its email is
     * null or empty.
     */
    public static String getUserName() {
        final UserAccount user = UserCache.getInstance().userInfo.getData().getUserAccount();

        String name = user == null ? null : user.getEmail();
        if (TextUtils.isEmpty(name))
            name = "Unknown";

        return name;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The search scope depends on nesting: a dialog with a parent fragment searches that
        // parent's children, and a top-level one searches the activity.
        Fragment parent = getParentFragment();
        final ForgotPinFragment listenerFragment = parent != null ? (ForgotPinFragment) AppUtils.findChildFragmentMatching(parent, ForgotPinFragment.class, null, 0) :
                (ForgotPinFragment) AppUtils.findFragmentOfType(getActivity(), ForgotPinFragment.class);
        // Requires that no listener was set beforehand and that a ForgotPinFragment was found;
        // otherwise view creation throws, with both values in the message.
        if (listener != null || listenerFragment == null)
            throw new RuntimeException("DEV ERROR " + listener + " , " + listenerFragment);
        listener = listenerFragment;

        return view;
    }
}
