package app.dialog2;

import android.view.KeyEvent;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final EmailEntryDialog dialog;

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        EmailEntryDialog emailEntryDialog = this.dialog;
        // 5 is EditorInfo.IME_ACTION_NEXT. Other actions are ignored.
        if (actionId != 5) {
            return false;
        }
        // Here an empty field is an error, unlike on focus loss.
        emailEntryDialog.validate(false);
        // Returning false lets the default action handling, such as moving focus, continue.
        return false;
    }

    public EditorActionListener(EmailEntryDialog emailEntryDialog) {
        this.dialog = emailEntryDialog;
    }
}
