/*
 * Turns a checked radio button into A/B test variant 0, 1 or 2 and passes it to AbTestManager with
 * the owning fragment's context.
 */
package app.ui;

import android.widget.RadioGroup;

import com.lionsgate.norvefen.R;

import app.filterdrawer.AbTestManager;

public final class AbTestRadioListener implements RadioGroup.OnCheckedChangeListener {

  public final DebugSettingsFragment owner;

  public AbTestRadioListener(DebugSettingsFragment owner) {
    this.owner = owner;
  }

  @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Unmatched ids, such as -1 when the group is cleared, change nothing.
    if(checkedId ==  R.id.ab_test_0) AbTestManager.setAbTestVariant(owner.getContext(),0);
    else if(checkedId == R.id.ab_test_1) AbTestManager.setAbTestVariant(owner.getContext(),1);
    else if(checkedId ==  R.id.ab_test_2) AbTestManager.setAbTestVariant(owner.getContext(),2);

  }
}
