/*
 * Moves focus forward from a PIN field of CreatePinFragment. After any non-empty edit, focus goes
 * to the given target while at least one of the four fields does not hold exactly one character.
 * With a null target, or once all four fields are filled, it does nothing and leaves submission to
 * the submit button.
 */
package app.dialog2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class PinFocusWatcher implements TextWatcher {

    public final CreatePinFragment pinFragment;
    public final View focusTarget;

    public PinFocusWatcher(CreatePinFragment createPinFragment, View nextFocusView) {
        this.pinFragment = createPinFragment;
        this.focusTarget = nextFocusView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Clearing a field gives empty text and is ignored, so deleting a digit never moves focus.
        if(!editable.toString().equalsIgnoreCase("")) {
            // Example: typing into pin1 while pin2 is still empty moves focus to the target.
            if(focusTarget != null && ((pinFragment.pin1.getText().length() != 1)||
                    (pinFragment.pin2.getText().length() != 1)||
                        (pinFragment.pin3.getText().length() != 1)||
                            (pinFragment.pin4.getText().length() != 1))) {
                focusTarget.requestFocus();
            }
        }
    }
}
