package app.dialog;

import androidx.fragment.app.h0_2;
import androidx.fragment.app.y_2;

/**
 * Shows a dialog when run. It goes through host when one is given, and otherwise through manager.
 */
public final class FragmentShowTask implements Runnable {
    public final y_2 host;
    public final h0_2 manager;
    public final BaseMessageDialog target;
    public final String tag;
    public final BaseMessageDialog.DialogCallbacks callback;

    @Override
    public final void run() {
        if (host != null) {
            target.show(host, tag);
            // The shown callback fires only on the host path.
            if (callback != null) {
                callback.onShown(target);
            }
        } else {
            // no host given: add the dialog through the transaction and keep its commit id
            target.isShown = false;
            target.showRequested = true;
            manager.f(0, target, tag, 1);

            // This is cleared after the manager call, so any dismissal recorded during that call
            // is overwritten.
            target.isDismissed = false;

            target.transactionId = manager.d();
        }
    }

    public FragmentShowTask(y_2 host, BaseMessageDialog target, String tag, BaseMessageDialog.DialogCallbacks callback, h0_2 manager) {
        this.host = host;
        this.target = target;
        this.tag = tag;
        this.callback = callback;
        this.manager = manager;
    }

}
