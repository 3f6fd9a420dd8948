/*
 * Forwards the keyboard Next action of the email field to EmailEntryDialog.validate, with empty
 * input counted as an error.
 */
package app.dialog2;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final EmailEntryDialog dialog;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EmailEntryDialog emailEntryDialog = this.dialog;
        // Other actions are ignored.
        if (actionId != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        emailEntryDialog.validate(false);
        // Returns false even after validating, so the event is not consumed and the default Next
        // handling, such as moving focus, still runs.
        return false;
    }

    public EditorActionListener(EmailEntryDialog emailEntryDialog) {
        this.dialog = emailEntryDialog;
    }
}
