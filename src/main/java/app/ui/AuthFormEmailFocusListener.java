/*
 * Clears an AuthFormFragment's email error when the field gains focus and runs validateEmail(true)
 * when it loses focus, so errors appear only after the user leaves the field.
 */
package app.ui;

import android.view.View;

public final class AuthFormEmailFocusListener implements View.OnFocusChangeListener {
    public final AuthFormFragment host;

    public AuthFormEmailFocusListener(AuthFormFragment authFormFragment) {
        this.host = authFormFragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        AuthFormFragment authFormFragment = this.host;
        if (hasFocus) {
            authFormFragment.clearEmailError();
        } else {
            authFormFragment.validateEmail(true);
        }
    }
}
