/*
 * Turns a click into one action chosen by kind: handling an expired download, closing the purchase
 * dialog after logging the tap, saving privacy choices, unlinking an account from the debug
 * screen, opening the profile, or starting the auth flow. Both fields are final and read on each
 * click, so one instance always performs the same action.
 */
package app.dialog2;

import android.view.View;

import app.account.CatalogContent;
import app.analytics.PageGroup;
import app.debugsettings.DebugSettingsManager;
import app.dialog.BaseMessageDialog;
import app.filterdrawer.ToolbarHelper;
import app.subscription.SubscriptionViewModel;
import app.ui.CookiePreferencesFragment;
import app.ui.DebugFragment;
import app.ui.MoreFragment;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PrivacyConsentOperation;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.reporting.GoogleAnalytics;

/**
 * One click handler shared by several screens. kind picks the branch, and target must be of the class
 * that branch casts to, or the click throws ClassCastException.
 */
@SuppressWarnings("ALL")
public final class DialogActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:{
                ExpiredDialog dialog = (ExpiredDialog) target;
                BaseMessageDialog.DismissListener listener = dialog.listener;
                if (listener != null) {
                    ((ExpiredDialog.Listener) listener).onDownload(dialog,
                            (CatalogContent) dialog.getArguments().getParcelable("expired.content.id"));
                    // dismissPending is set only after a listener has handled the primary action.
                    dialog.dismissPending = true;
                    dialog.dismiss();
                }
                return;
            }
            case 1: {
                PurchaseDialog dialog = (PurchaseDialog) target;
                // The event carries the primary button's current label and is sent before the
                // dialog is dismissed.
                GoogleAnalytics.getInstance().sendModalClickEvent(PageGroup.welcome,
                        dialog.primaryButton.getText().toString());
                dialog.dismiss();
                return;
            }
            case 2:  {
                CookiePreferencesFragment fragment = (CookiePreferencesFragment) target;
                DebugSettingsManager debugSettings = DebugSettingsManager.instance;
                if (debugSettings != null) {
                    // Saving consent ends the debug setting that forces the consent screen; it is
                    // touched only when DebugSettingsManager.instance is set.
                    debugSettings.setForceShowGdpr(fragment.getContext(), false);
                }
                // The advertising checkbox drives both the AppsFlyer tracking switch and the
                // tracking flag of the consent request, while the performance checkbox becomes the
                // consent flag. For example, performance on and advertising off sends Param(1,
                // true, false).
                AppsFlyerReporting.getInstance().enableTracking(fragment.advertisingCheckBox.isChecked(), true);
                Class operationClass = PrivacyConsentOperation.class;
                boolean consent = fragment.performanceCheckBox.isChecked();
                boolean tracking = fragment.advertisingCheckBox.isChecked();
                OperationViewModel.launchWithParam(fragment, fragment, operationClass,
                        new PrivacyConsentOperation.Param(1, consent, tracking));
                return;
            }
            case 3: {
                DebugFragment fragment = (DebugFragment) target;
                // The unlink is started with null arguments, and the snackbar appears right away
                // without waiting for the operation to finish.
                SubscriptionViewModel.obtain(fragment, fragment).startOperation(SubscriptionViewModel.Operation.CONNECT_ACCOUNT_UNLINK, null, null, false);
                fragment.showSnackbar("Unlinked Google Account", false, false);
                return;
            }
            case 4:{
                ((MoreFragment) target).openProfile();
                return;
            }
            // Every kind other than 0 to 4 is treated as a ToolbarHelper.
            default: {
                AuthFlowLauncher.startFlow(((ToolbarHelper) target).activity, 2);
                return;
            }
        }
    }

}
