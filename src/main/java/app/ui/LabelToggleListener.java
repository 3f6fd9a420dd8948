/*
 * Shows a snackbar naming whatever was toggled, taking the text from a String label or a
 * StreamingService's name depending on kind.
 */
package app.ui;

import android.widget.CompoundButton;

import app.norvefen.catalog.StreamingService;

public final class LabelToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final DebugFragment owner;
  public final Object payload;
  // 0: payload is a String label; otherwise a StreamingService
  public final int kind;
  public LabelToggleListener(DebugFragment owner, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (kind) {
      case 0:
        owner.showSnackbar((String) payload + " Toggled", true, true);
        break;
      default:
        // Any non-zero kind casts payload to StreamingService, so it must be built with one.
        owner.showSnackbar(((StreamingService) payload).name() + " Toggled", true, true);
        break;
    }
  }
}
