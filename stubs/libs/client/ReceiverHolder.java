// Stand-in for Play Billing 5.0's broadcast-manager holder (receiver, context, purchases listener); the library internals are not served.
package client;

import android.content.Context;

public class ReceiverHolder {
    public final Context context;
    public final PurchasesListener listener;
    public final PurchaseReceiver receiver;

    public ReceiverHolder(Context context, PurchasesListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchaseReceiver(this);
    }

    public void unregister() {
        if (receiver.registered) {
            context.unregisterReceiver(receiver);
            receiver.registered = false;
        }
    }
}
