// Stand-in for Play Billing 5.0's internal empty immutable list; the library internals are not served.
package util;

import java.util.Collections;

public final class ProductLists {
    public static final ProductList DEFAULT = new ProductList(Collections.emptyList());

    private ProductLists() {
    }
}
