/*
 * Dispatches a click by its fixed action code, casting target to the type that code expects. Codes
 * 0 and 1 dismiss a dialog, 2 applies the language chosen in a LanguageSelectorDialog, and 3
 * starts an auth flow with an AddToListFragment as host. Any other code reaches an
 * AddToListFragment through a ToolbarHelper's skip listener and clears its coming-from-ad flag.
 */
package app.dialog2;

import android.view.View;
import android.widget.RadioGroup;

import app.filterdrawer.ToolbarHelper;
import app.toolbar.ToolbarSkipListener;
import app.ui.AddToListFragment;
import app.update.LocaleManager;
import player.CodecName;

import com.alroto.android.starzcommon.AuthFlowLauncher;

public final class SubscriptionClickListener implements View.OnClickListener {
    public final int action;

    public final Object target;

    public SubscriptionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                AppleWebDialog dialog = (AppleWebDialog) target;
                dialog.dismiss();
                return;
            }

            case 1: {
                GeoFilterLaunchDialog dialog = (GeoFilterLaunchDialog) target;
                dialog.dismiss();
                return;
            }

            case 2: {
                LanguageSelectorDialog dialog = (LanguageSelectorDialog) target;
                RadioGroup group = dialog.languageGroup;
                // Requires a checked radio button whose tag is a CodecName, or this cast or lookup
                // throws.
                CodecName tag = (CodecName) group.findViewById(group.getCheckedRadioButtonId()).getTag();
                // The dialog is dismissed only when setLanguage returns false; when it returns
                // true the dialog stays open.
                if (!LocaleManager.instance.setLanguage(tag)) {
                    dialog.dismiss();
                }
                return;
            }

            case 3: {
                AddToListFragment fragment = (AddToListFragment) target;
                // The fragment itself is passed as the host of the flow, not its activity.
                AuthFlowLauncher.startFlow(fragment, 1);
                return;
            }

            default: {
                // In the default branch, target is a ToolbarHelper whose skipListener is a
                // ToolbarSkipListener holding the AddToListFragment; skipping closes that screen
                // without counting it as reached from the ad.
                AddToListFragment fragment = ((ToolbarSkipListener) ((ToolbarHelper) target).skipListener).fragment;
                fragment.updateComingFromAd(false);
                return;
            }
        } // switch
    } // onClick()
} // class SubscriptionClickListener
