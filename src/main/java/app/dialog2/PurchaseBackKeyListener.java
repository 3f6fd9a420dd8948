/*
 * Reports a back-key release on the purchase selector to FirebaseTracker and returns false, so the
 * dialog still gets its default back handling. The listener is stateless, which lets the single
 * INSTANCE be shared.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.alroto.android.starzcommon.reporting.firebase.FirebaseTracker;

public final class PurchaseBackKeyListener implements DialogInterface.OnKeyListener {
    public static final PurchaseBackKeyListener INSTANCE = new PurchaseBackKeyListener();

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FirebaseTracker.getInstance().sendPurchaseSelectorBackEvent();
        }
        return false;
    }
}
