// Stand-in for Play Billing 5.0's product-query timeout runnable; the library internals are not served.
package client;

public class ProductsTimeoutRunnable implements Runnable {
    public final ProductsResponseListener listener;
    public final int kind;

    public ProductsTimeoutRunnable(ProductsResponseListener listener, int kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.onResponse(ResponseCode.TIMEOUT, null);
    }
}
