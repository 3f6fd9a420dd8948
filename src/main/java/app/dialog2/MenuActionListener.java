/*
 * Maps a click to one of seven actions chosen by kind: removing an expired download, leaving the
 * cookie screen, forcing a test crash, opening the profile, switching the subscription screen's
 * container, requesting removal of the playing content, or sharing from the toolbar. Branches that
 * rely on a dialog listener, a toolbar listener or current content return without acting when that
 * object is null.
 */
package app.dialog2;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.operationhelper.OperationRequest;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.L;
import com.alroto.handheld.ui.view.PlayerToolbar;
import com.alroto.handheld.ui.VideoPlayerFragment;

import app.account.CatalogContent;
import reporting.ErrorReporter;
import app.dialog.BaseMessageDialog;
import app.filterdrawer.ToolbarHelper;
import app.ui.BaseContainerFragment;
import app.ui.CookiePreferencesFragment;
import app.ui.DebugFragment;
import app.ui.MoreFragment;
import app.ui.SubscriptionDetailFragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Same pattern as the other action listeners: kind selects the branch, and target must match that
 * branch's cast.
 */
@SuppressWarnings("ALL")
public final class MenuActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MenuActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:{
                ExpiredDialog dialog = (ExpiredDialog) target;
                BaseMessageDialog.DismissListener listener = dialog.listener;
                // Without a listener the click does nothing. dismissPending is set only after the
                // secondary action ran.
                if (listener != null) {
                    ((ExpiredDialog.Listener) listener).onRemove(dialog,
                            (CatalogContent) dialog.getArguments().getParcelable("expired.content.id"));
                    dialog.dismissPending = true;
                    dialog.dismiss();
                }
                return;
            }
            case 1: {
                Fragment fragment = (CookiePreferencesFragment) target;
                // Leaving goes through the activity's back handling, so the outcome is whatever
                // that activity does on back.
                fragment.getActivity().onBackPressed();
                return;
            }
            case 2:  {
                Fragment fragment = (DebugFragment) target;
                // The message is the text typed in the fake-crash field with the current time
                // appended in brackets, so "boom" becomes "boom[" plus a timestamp and "]", and
                // repeated tests can be told apart.
                String s = ((EditText) fragment.getView().findViewById(R.id.edt_fake_crash)).getText().toString() + "["
                        + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()) + "]";
                // A non-fatal report is sent first, then the same text is thrown uncaught from the
                // click, so one tap records a non-fatal report and then crashes the app.
                ErrorReporter.getInstance()
                        .report(new L.UnExpectedBehavior(DebugFragment.TAG, "Testing/Over",
                                new RuntimeException("TESTING FAKE NON FATAL CRASH - " + s)));
                throw new RuntimeException("TESTING FAKE FATAL CRASH - " + s);
            }
            case 3: {
                ((MoreFragment) target).openProfile();
                return;
            }
            case 4:{
                Fragment fragment = (SubscriptionDetailFragment) target;
                ((BaseContainerFragment) fragment.getParentFragment()).showFragment(107, true);
                return;
            }
            case 5:{
                PlayerToolbar.ToolbarListener listener = ((PlayerToolbar.Builder) target).toolbar.listener;
                if (listener != null) {
                    // The toolbar's listener must be the VideoPlayerFragment, or this cast throws.
                    VideoPlayerFragment fragment = (VideoPlayerFragment) listener;
                    CatalogContent content = fragment.currentContent;
                    // A request is made only when content is playing.
                    if (content != null) {
                        // The request covers exactly one item, the current content wrapped in a
                        // one-element list, with true as the first RemoveParams argument.
                        OperationViewModel.launchWithParam(fragment, fragment, OperationRequest.class,
                                new OperationRequest.RemoveParams(true,
                                        Arrays.asList(new CatalogContent[]{content})));
                    }
                }
                return;
            }
            // Any other kind is treated as a ToolbarHelper and runs its share listener.
            default: {
                ((ToolbarHelper) target).shareListener.onShare();
                return;
            }
        }
    }
}
