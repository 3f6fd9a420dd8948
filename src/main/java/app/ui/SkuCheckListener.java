/*
 * Keeps the SKU selected in the owning DebugFragment listed in DebugSettingsManager's observers
 * exactly while the checkbox is checked.
 */
package app.ui;

import android.widget.CompoundButton;

import app.debugsettings.DebugSettingsManager;

public class SkuCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final DebugFragment owner;

  @Override // android.widget.CompoundButton.OnCheckedChangeListener
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    // Removing first and then adding on check keeps repeated checks from stacking entries, and
    // unchecking leaves the SKU unlisted.
    if (DebugSettingsManager.instance.hasObserver(this.owner.skuSelector.getSelectedSku())) {
      DebugSettingsManager debugSettingsManager = DebugSettingsManager.instance;
      debugSettingsManager.observers.remove(this.owner.skuSelector.getSelectedSku());
    }
    if (isChecked) {
      DebugSettingsManager debugSettingsManager2 = DebugSettingsManager.instance;
      debugSettingsManager2.observers.add(this.owner.skuSelector.getSelectedSku());
    }
  }

  public SkuCheckListener(DebugFragment debugFragment) {
    this.owner = debugFragment;
  }
}
