/*
 * Validates the email field of EmailEntryDialog when it loses focus, letting an empty field pass
 * so that leaving it blank shows no error, and clears the message when it gains focus.
 */
package app.dialog2;

import android.view.View;

public final class EmailFocusListener implements View.OnFocusChangeListener {
    public final EmailEntryDialog dialog;

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View v, boolean hasFocus) {
        EmailEntryDialog emailEntryDialog = this.dialog;
        if (!hasFocus) {
            emailEntryDialog.validate(true);
        } else {
            emailEntryDialog.showError("");
        }
    }

    public EmailFocusListener(EmailEntryDialog emailEntryDialog) {
        this.dialog = emailEntryDialog;
    }
}
