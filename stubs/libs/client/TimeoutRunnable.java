// Stand-in for Play Billing 5.0's consume-timeout runnable; the library internals are not served.
package client;

public class TimeoutRunnable implements Runnable {
    public final ErrorListener listener;
    public final int kind;

    public TimeoutRunnable(ErrorListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.notifyPurchaseFailure(ResponseCode.TIMEOUT);
    }
}
