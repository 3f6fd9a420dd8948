package app.ui;

import android.view.View;

import com.google.android.material.chip.Chip;

public final class SortChipClickListener implements View.OnClickListener {

    public final DebugFragment owner;
    public final Chip chip;

    public SortChipClickListener(DebugFragment owner, Chip chip) {
        this.owner = owner;
        this.chip = chip;
    }

    @Override
    public final void onClick(View view) {
        // Uses the chip captured at construction rather than the clicked view. Its id goes to
        // countriesGroup.check().
        this.owner.countriesGroup.check(this.chip.getId());
    }

}
