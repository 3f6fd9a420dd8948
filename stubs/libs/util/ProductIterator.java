// Stand-in for Play Billing 5.0's internal immutable-list iterator; the library internals are not served.
package util;

import java.util.Iterator;
import java.util.List;

public class ProductIterator implements Iterator<Object> {
    public final List<Object> items;
    public int position;

    public ProductIterator(List<Object> items) {
        this.items = items;
    }

    @Override
    public boolean hasNext() {
        return position < items.size();
    }

    @Override
    public Object next() {
        return items.get(position++);
    }
}
