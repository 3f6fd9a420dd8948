/*
 * Routes a click to one of five behaviours picked by the action code given at construction,
 * casting target to the type that code expects. Codes 0 and 1 each dismiss a different dialog, 2
 * starts a purchase or free-trial flow from a LaunchDialogHelper's activity, and 3 forwards the
 * click to a HomeNavView's login-link handler. Any other code asks a MoreTextController to expand.
 * A target that does not match its code throws ClassCastException on click, so callers must pair
 * them as each case expects.
 */
package app.dialog2;

import android.view.View;

import app.config.AppConfig;
import app.config.AuthManager;
import app.filterdrawer.MoreTextController;
import app.filterdrawer.UiHelpers;
import app.tune.TuneEventHelper;
import app.ui.LaunchDialogHelper;
import facebook.FacebookAnalytics;

import com.alroto.android.starzcommon.AuthFlowLauncher;
import com.alroto.android.starzcommon.reporting.appsflyer.AppsFlyerTracker;
import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.ui.view.HomeNavView;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; fixed at construction, so one instance always performs the
     * same action.
     */
    public final int action;

    /**
     * Receiver of the action; its runtime type must match what the chosen case casts it to.
     */
    public final Object target;

    public ActionClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                LowStorageDialog dialog = (LowStorageDialog) target;
                dialog.dismiss();
                return;
            }

            case 1: {
                LanguageSelectorDialog dialog = (LanguageSelectorDialog) target;
                dialog.dismiss();
                return;
            }

            case 2: {
                LaunchDialogHelper helper = (LaunchDialogHelper) target;
                // The flowVersion attribute, 1 when absent, picks the path: 2 or higher goes to
                // the purchase branch, anything lower to the free-trial branch. E.g. a missing
                // attribute gives 1 and takes the free-trial branch.
                if (AppConfig.getInstance().partnerProperties.getData().getIntAttribute("flowVersion", 1) >= 2) {
                    // The purchase dialog is shown only to signed-in users when in-app purchase is
                    // available; every other case goes through UiHelpers.launchPurchase.
                    if (AuthManager.getInstance().isAuthenticated() && UiHelpers.isInAppPurchaseAvailable()) {
                        PurchaseDialog.showDialog(helper.activity, null);
                    } else {
                        UiHelpers.launchPurchase(helper.activity);
                    }
                } else {
                    // free trial: report the start to every analytics service, then open the subscription flow
                    EventStream.getInstance().sendStartedSubscriptionEvent(EventStreamProperty.renew.getTag());
                    FirebaseTracker.getInstance().sendStarzAppStartFreeTrialEvent();
                    FacebookAnalytics.getInstance().sendStartFreeTrialEvent();
                    AppsFlyerTracker.getInstance().sendFreeTrialStarzEvent();
                    TuneEventHelper.getInstance().sendFreeTrialStarzEvent();
                    TuneEventHelper.getInstance().sendSubscriptionPurchaseStartedEvent();
                    AuthFlowLauncher.startFlow(helper.activity, 4);
                }
                return;
            }

            case 3:
                ((HomeNavView) target).handleLoginLinkClick(view);
                return;

            default:
                ((MoreTextController) target).tryExpand("PermanentClickListener.onMoreTextClicked");
                return;
        } // switch
    } // onClick()
} // class ActionClickListener
