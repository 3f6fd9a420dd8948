/*
 * Handles a change in the debug fragment's Chromecast chip group. It shows a snackbar, clears the
 * selection of every chip through the host, then marks the newly checked chip selected unless the
 * check was cleared.
 */
package app.ui;

import android.view.View;

import com.google.android.material.chip.ChipGroup;

public class ChromecastToggleListener implements ChipGroup.OnCheckedChangeListener {

    public final DebugFragment host;

    public ChromecastToggleListener(DebugFragment fragment) {
        host = fragment;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, final int checkedId) {
        host.showSnackbar("Chromecast Toggled", true, true);
        host.clearChipSelection(host.chromecastGroup);
        if (checkedId != View.NO_ID) {
            host.chromecastGroup.findViewById(checkedId).setSelected(true);
        }
    }
}
