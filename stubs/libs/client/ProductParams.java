// Stand-in for Play Billing 5.0's per-product query entry; the library internals are not served.
package client;

public class ProductParams {
    public final String productId;

    public ProductParams(String productId) {
        this.productId = productId;
    }
}
