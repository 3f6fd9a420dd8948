package app.callbacks;

import com.google.android.material.chip.ChipGroup;

import app.ui.DebugFragment;

/**
 * Country (IP proxy) chip group of the debug screen: a new choice asks for an apply-and-restart and
 * marks only the checked chip as selected.
 */
public class CountryChangeListener implements ChipGroup.OnCheckedChangeListener {
    public final DebugFragment screen;

    public CountryChangeListener(DebugFragment screen) {
        this.screen = screen;
    }

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {
        screen.showSnackbar("Country Updated", true, true);
        screen.clearChipSelection(screen.countriesGroup);
        screen.countriesGroup.findViewById(checkedId).setSelected(true);
    }
}
