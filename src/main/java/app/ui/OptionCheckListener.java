/*
 * Shows a debug snackbar whenever an option checkbox changes: "Force Stop" for type 0, "Video
 * Options Changed" for any other type.
 */
package app.ui;

import android.widget.CompoundButton;

public final class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final DebugFragment fragment;

    public OptionCheckListener (DebugFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged (CompoundButton button, boolean isChecked) {
        // Only the type matters. The new checked value is ignored.
        switch(this.type) {
            case 0:
                this.fragment.showSnackbar("Force Stop", true, true);
                return;
            default:
                this.fragment.showSnackbar("Video Options Changed", true, true);
                return;
        }
    }
}
