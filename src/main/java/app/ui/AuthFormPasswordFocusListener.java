/*
 * Ties the password field's focus to its error display: leaving the field runs
 * validatePassword(true) on the owning fragment, and entering it sets the password error to an
 * empty string.
 */
package app.ui;

import android.view.View;

public final class AuthFormPasswordFocusListener implements View.OnFocusChangeListener {
  public final AuthFormFragment owner;

  @Override // android.view.View.OnFocusChangeListener
  public final void onFocusChange(View view, boolean hasFocus) {
    AuthFormFragment authFormFragment = owner;
    if (!hasFocus) {
      authFormFragment.validatePassword(true);
    } else {
      authFormFragment.setPasswordError("");
    }
  }

  public AuthFormPasswordFocusListener(AuthFormFragment authFormFragment) {
    this.owner = authFormFragment;
  }
}
