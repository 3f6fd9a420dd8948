// Stand-in for Play Billing 5.0's SkuDetailsResponseListener; the library internals are not served.
package client;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface ProductsResponseListener {
    void onResponse(ResultInfo result, List<SkuDetails> details);
}
