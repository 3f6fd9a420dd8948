/*
 * Read-only ListIterator over the strings of a LazyStringList's delegate list. Movement and index
 * queries pass straight to the delegate's iterator, while add, remove and set throw
 * UnsupportedOperationException.
 */
package app.analytics2;

import java.util.ListIterator;

public final class StringListIterator implements ListIterator {
    public final ListIterator<String> delegate;
    public StringListIterator(LazyStringList list, int i) {
        // Under the ListIterator contract the cursor starts before index i, so next() first
        // returns element i and previous() returns element i-1.
        this.delegate = list.delegate.listIterator(i);
    }

    @Override
    public final void add(Object obj) {
        // The cast runs first, so a non-String argument raises ClassCastException rather than
        // UnsupportedOperationException; set behaves the same way.
        String str = (String) obj;
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final boolean hasPrevious() {
        return this.delegate.hasPrevious();
    }

    @Override
    public final Object next() {return (String)
            this.delegate.next();}

    @Override
    public final int nextIndex() {
        return this.delegate.nextIndex();
    }

    @Override
    public final Object previous() {
        return (String) this.delegate.previous();
    }

    @Override
    public final int previousIndex() {
        return this.delegate.previousIndex();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        String str = (String) obj;
        throw new UnsupportedOperationException();
    }
}
