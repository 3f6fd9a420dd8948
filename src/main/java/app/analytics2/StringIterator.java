/*
 * Iterator over a LazyStringList that walks its delegate directly and casts each element to
 * String; remove always throws UnsupportedOperationException, so iteration cannot change the list.
 */
package app.analytics2;

import java.util.Iterator;

public final class StringIterator implements Iterator {
    public final Iterator<String> delegate;

    public StringIterator(LazyStringList list) {
        this.delegate = list.delegate.iterator();
    }

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final Object next() {
        return (String)delegate.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
