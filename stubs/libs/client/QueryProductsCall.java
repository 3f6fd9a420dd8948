// Stand-in for Play Billing 5.0's product-details query; the store stand-in (PlayStore) answers with the products it sells.
package client;

import com.android.billingclient.api.b_2;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Answers OK at once from the stub store's product table instead of calling the billing service.
 */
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
        try {
            listener.onResponse(ResponseCode.OK, PlayStore.details(productType, products));
        } catch (org.json.JSONException e) {
            listener.onResponse(ResponseCode.INTERNAL_ERROR, null);
        }
        return null;
    }
}
