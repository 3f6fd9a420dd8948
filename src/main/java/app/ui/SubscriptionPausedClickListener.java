/*
 * Shows a dialog saying the subscription is paused for the given plan, offering resume and dismiss
 * actions. The controller's activity supplies the strings and hosts the dialog.
 */
package app.ui;

import android.view.View;

import app.dialog2.AlertDialogFragment;

import com.lionsgate.norvefen.R;

public final class SubscriptionPausedClickListener implements View.OnClickListener {

    public final MainBottomNavController fragment;
    public final String planName;

    public SubscriptionPausedClickListener(MainBottomNavController fragment, String planName) {
        this.fragment = fragment;
        this.planName = planName;
    }

    @Override
    public final void onClick(View view) {
        final MainBottomNavController controller = this.fragment;
        final String planName = this.planName;

        // The plan name fills the format argument of the description string.
        String message = controller.activity.getResources().getString(R.string.your_subscription_paused_description, planName);

        // Passes title, message, resume and dismiss labels, the host activity and true.
        AlertDialogFragment.showDialog(controller.activity.getResources().getString(R.string.your_subscription_paused),
                message, controller.activity.getResources().getString(R.string.resume_subscription),
                controller.activity.getResources().getString(R.string.dismiss),
                controller.activity, true);
    }

}
