/*
 * Shows a "Video Options Changed" snackbar on its DebugFragment whenever the chip's checked state
 * changes, whichever way it toggles.
 */
package app.ui;

import android.widget.CompoundButton;

public final class VideoLogChipListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment fragment;

    public VideoLogChipListener(DebugFragment debugFragment) {
        this.fragment = debugFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.fragment.showSnackbar("Video Options Changed", true, true);
    }
}
