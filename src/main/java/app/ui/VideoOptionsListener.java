/*
 * Shows a snackbar on the given DebugFragment whenever a video option switch is toggled, whatever
 * its new state.
 */
package app.ui;

import android.widget.CompoundButton;

public final class VideoOptionsListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment fragment;

    public VideoOptionsListener(DebugFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.fragment.showSnackbar("Video Options Changed", true, true);
    }
}
