/*
 * Saves a debug switch's checked state as a boolean preference under the ga360 logging key, using
 * the context of the DebugFragment passed in.
 */
package app.ui;

import android.content.Context;
import android.widget.CompoundButton;

import app.update.AppPrefs;

public final class Ga360LoggingListener implements CompoundButton.OnCheckedChangeListener {
  public final DebugFragment fragment;

  public Ga360LoggingListener(DebugFragment fragment) {

    this.fragment = fragment;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    Context context = this.fragment.getContext();
    AppPrefs.putBool(context, null, "com.alroto.mobile.debug.logging.ga360", isChecked);
  }
}
