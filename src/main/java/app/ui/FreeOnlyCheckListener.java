/*
 * Forwards every checked-state change of a compound button to the owning DebugFragment as a
 * snackbar with fixed text, ignoring the new isChecked value.
 */
package app.ui;

import android.widget.CompoundButton;

public final class FreeOnlyCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final DebugFragment owner;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        DebugFragment debugFragment = this.owner;
        debugFragment.showSnackbar("Browse Shows Free Only", true, true);
    }

    public FreeOnlyCheckListener(DebugFragment owner) {
        this.owner = owner;
    }
}
