/*
 * Holds the PinDialog that a PIN digit field's back-press listener refers to.
 */
package app.dialog2;

import com.alroto.handheld.ui.view.PINDigitEditText;

public class PinBackPressedListener implements PINDigitEditText.OnBackPressedListener {
    public final PinDialog dialog;

    public PinBackPressedListener(PinDialog pinDialog) {
        this.dialog = pinDialog;
    }
}
