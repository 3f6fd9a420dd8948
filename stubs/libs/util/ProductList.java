// Stand-in for Play Billing 5.0's internal immutable list (of product-details params); the library internals are not served.
package util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductList extends AbstractList<Object> {
    public static final ProductListHelper helper = new ProductListHelper();

    public final List<Object> items;

    public ProductList(List<?> items) {
        this.items = Collections.unmodifiableList(new ArrayList<Object>(items));
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public ProductIterator iterator() {
        return new ProductIterator(items);
    }
}
