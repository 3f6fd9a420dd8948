/*
 * Read-only list view over a RawStringList: size, raw access and the raw list pass straight to the
 * delegate, element reads go through it as a ListOfStrings, and iteration uses StringIterator or
 * StringListIterator.
 */
package app.analytics2;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public final class LazyStringList extends AbstractList implements RandomAccess, RawStringList {
    public final RawStringList delegate;

    public LazyStringList(RawStringList delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get(int index) {
        // The delegate must also be a ListOfStrings, or this cast throws ClassCastException.
        return ((ListOfStrings)this.delegate).get(index);
    }

    @Override
    public final Object getRaw(int index) {
        return this.delegate.getRaw(index);
    }

    @Override
    public final Iterator<String> iterator() {
        return new StringIterator(this);
    }

    @Override
    public final ListIterator<String> listIterator(int index) {
        return new StringListIterator(this, index);
    }

    @Override
    public final List<?> getRawList() {
        return this.delegate.getRawList();
    }

    @Override
    public final int size() {
        return this.delegate.size();
    }

    @Override
    public final RawStringList toLazyStringList() {
        // The list is already lazy, so no new wrapper is made.
        return this;
    }
}
