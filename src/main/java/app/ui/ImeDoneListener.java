/*
 * Validates the owning form's email when the keyboard's next action fires, leaving the action
 * itself unhandled.
 */
package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Objects;

public final class ImeDoneListener implements TextView.OnEditorActionListener {
    public final AuthFormFragment owner;

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        AuthFormFragment owner = this.owner;
        Objects.requireNonNull(owner);
        // 5 is EditorInfo.IME_ACTION_NEXT
        if (actionId == 5) {
            owner.validateEmail(false);
        }

        // Returning false lets the default editor action still run after validation.
        return false;
    }

    public ImeDoneListener(AuthFormFragment owner) {
        this.owner = owner;
    }
}
