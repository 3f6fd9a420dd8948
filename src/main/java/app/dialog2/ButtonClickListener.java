package app.dialog2;

import android.view.View;

/**
 * Click listener for dialog buttons that only close their dialog. action selects the branch, and
 * target must be of the type that branch casts to.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final int action;

    public final Object target;

    public ButtonClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            default: {
                TrialDialog dialog = (TrialDialog) target;
                dialog.dismiss();
                return;
            }
        } // switch
    } // onClick()
} // class ButtonClickListener
