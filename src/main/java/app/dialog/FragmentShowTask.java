/*
 * A Runnable that shows a BaseMessageDialog when run. With a FragmentManager it shows under the
 * tag and then reports onShown to the callback. Without one it shows through the
 * FragmentTransaction, and no callback is called.
 */
package app.dialog;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class FragmentShowTask implements Runnable {
    public final FragmentManager host;
    /**
     * The name reads as a manager, but the field holds the FragmentTransaction. It is used only
     * when host is null.
     */
    public final FragmentTransaction manager;
    public final BaseMessageDialog target;
    public final String tag;
    public final BaseMessageDialog.DialogCallbacks callback;

    @Override
    public final void run() {
        if (host != null) {
            target.show(host, tag);
            if (callback != null) {
                callback.onShown(target);
            }
        } else {
            // no host given: add the dialog through the transaction and keep its commit id
            target.show(manager, tag);
        }
    }

    /**
     * The transaction comes last in the parameter list, after the callback, unlike the field
     * order.
     */
    public FragmentShowTask(FragmentManager host, BaseMessageDialog target, String tag, BaseMessageDialog.DialogCallbacks callback, FragmentTransaction manager) {
        this.host = host;
        this.target = target;
        this.tag = tag;
        this.callback = callback;
        this.manager = manager;
    }

}
