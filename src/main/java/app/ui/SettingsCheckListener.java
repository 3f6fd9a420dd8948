/*
 * Reports a DebugFragment switch change as a snackbar. Action 0 shows the welcome-screen message
 * with the new checked state, and any other action shows a fixed video options message.
 */
package app.ui;

import android.widget.CompoundButton;

import java.util.Objects;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int action;
    public final DebugFragment fragment;

    public SettingsCheckListener(DebugFragment debugFragment, int i) {
        this.action = i;
        this.fragment = debugFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.action) {
            case 0:
                DebugFragment debugFragment = this.fragment;
                // Makes a null fragment fail here with NullPointerException before the snackbar
                // call.
                Objects.requireNonNull(debugFragment);
                debugFragment.showSnackbar("Force Show Welcome Screen " + isChecked, true, true);
                return;
            default:
                this.fragment.showSnackbar("Video Options Changed", true, true);
                return;
        }
    }
}
