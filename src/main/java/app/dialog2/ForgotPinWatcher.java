/*
 * Watches one PIN field of ForgotPinFragment. Once all four fields hold exactly one character, it
 * reads and validates the PIN, passes it to the fragment's ForgotPinCallback and dismisses the
 * dialog. Until then, a non-empty edit only moves focus to the next view, when one was given.
 */
package app.dialog2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class ForgotPinWatcher implements TextWatcher {

    public final ForgotPinFragment forgotPin;
    public final View focusTarget;

    public ForgotPinWatcher(ForgotPinFragment frag, View focusTarget) {
        this.forgotPin = frag;
        this.focusTarget = focusTarget;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Clearing a field gives empty text and is ignored, so deleting a digit never submits and
        // never moves focus.
        if(!editable.toString().equalsIgnoreCase("")) {
            if (forgotPin.pin1.getText().length() == 1 && forgotPin.pin2.getText().length() == 1
                    && forgotPin.pin3.getText().length() == 1 && forgotPin.pin4.getText().length() == 1) {
                forgotPin.pinValue = forgotPin.getPin();
                // An invalid PIN only skips the callback and the dismiss here, so the dialog stays
                // open.
                if (forgotPin.isPinValid()) {
                    ((ForgotPinFragment.ForgotPinCallback) forgotPin.listener).onPinComplete(forgotPin, forgotPin.pinValue);
                    forgotPin.dismissPending = true;
                    forgotPin.dismiss();
                }
            } else if (null != focusTarget) {
                focusTarget.requestFocus();
            }
        }
    }
}
