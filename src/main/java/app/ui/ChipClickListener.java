/*
 * Click handler that makes its bound chip the checked chip of the debug fragment's campaign
 * ChipGroup, by passing the chip's view id to the group's check call.
 */
package app.ui;

import android.view.View;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ChipClickListener implements View.OnClickListener {
    public final DebugFragment debugFragment;
    public final Chip          chip;


    @Override
    public final void onClick(View v) {
        ChipGroup chipGroup = debugFragment.ga360CampaignGroup;
        int id = chip.getId();
        chipGroup.check(id);
    }

    public ChipClickListener(final DebugFragment debugFragment, final Chip chip) {
        this.debugFragment = debugFragment;
        this.chip = chip;
    }
}
