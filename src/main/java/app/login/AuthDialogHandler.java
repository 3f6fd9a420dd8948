/*
 * Completes login on the authentication activity with the argument 2 when the email entry dialog
 * is dismissed, without reading anything from the dialog.
 */
package app.login;

import com.alroto.handheld.AuthenticationActivity;

import app.dialog.BaseMessageDialog;
import app.dialog2.EmailEntryDialog;

public final class AuthDialogHandler implements EmailEntryDialog.EmailEntryListener {
    public final AuthenticationActivity activity;

    public AuthDialogHandler(AuthenticationActivity authenticationActivity) {
        activity = authenticationActivity;
    }

    @Override
    public final void onDismissed(EmailEntryDialog dialog) {
        activity.completeLogin(2);
    }
}
