// Stand-in for Play Billing 5.0's product-details query; no store service is served, so no product is returned.
package client;

import com.android.billingclient.api.b_2;

import java.util.List;
import java.util.concurrent.Callable;

public class QueryProductsCall implements Callable<Object> {
    public final b_2 client;
    public final String productType;
    public final List<ProductParams> products;
    public final ProductsResponseListener listener;

    public QueryProductsCall(b_2 client, String productType, List<ProductParams> products, ProductsResponseListener listener) {
        this.client = client;
        this.productType = productType;
        this.products = products;
        this.listener = listener;
    }

    @Override
    public Object call() {
        listener.onResponse(ResponseCode.SERVICE_UNAVAILABLE, null);
        return null;
    }
}
