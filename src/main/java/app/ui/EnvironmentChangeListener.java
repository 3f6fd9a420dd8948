package app.ui;

import com.google.android.material.chip.ChipGroup;

/**
 * Reacts to a change in a chip group by showing a snackbar on the screen, then marking the chip
 * with the checked ID as selected.
 */
public class EnvironmentChangeListener implements ChipGroup.OnCheckedChangeListener {
    public final DebugFragment screen;

    public EnvironmentChangeListener(DebugFragment screen) {
        this.screen = screen;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        screen.showSnackbar("Environment Updated", true, true);
        // Selection is cleared before the checked chip is selected on the next line, so this order
        // matters.
        screen.clearChipSelection(screen.environmentsGroup);
        screen.environmentsGroup.findViewById(checkedId).setSelected(true);
    }
}
