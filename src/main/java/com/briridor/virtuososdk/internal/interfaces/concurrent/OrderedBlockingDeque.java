/*
 * Implements a blocking deque that keeps its items sorted in a LinkedList, with all access guarded
 * by one CnCReentrantLock. Every insertion path, whether named first, last, put, push or offer,
 * funnels into insertSorted, so an item's position comes from comparing it with the others and not
 * from which end was asked for. Removals go through dequeueFirst and dequeueLast, which signal
 * notFull, while insertSorted signals notEmpty. Blocking takes and timed polls wait on notEmpty,
 * and blocking puts and timed offers wait on notFull. insertSorted and the dequeue helpers assume
 * the caller already holds the lock, and the iterators hand out a snapshot copy.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import sdk.core.engine.util.functions.base.Func;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * Class OrderedBlockingDeque<T>
 *
 * A thread-safe blocking deque that keeps its items sorted, using each
 * inserted item as the comparator for its own insertion point.
 *
 */
public class OrderedBlockingDeque<T extends Comparator<? super T> & Comparable<? super T> & Runnable> extends AbstractQueue implements BlockingQueue, BlockingDeque, Serializable {

    public static final long serialVersionUID = -327911658671998398L;
    public final CnCReentrantLock lock;
    public final Condition notEmpty;
    public final Condition notFull;
    /**
     * Fixed at Integer.MAX_VALUE, so insertSorted refuses an item only once the list holds that
     * many; the put and timed-offer waits depend on this bound.
     */
    public final int capacity;
    /**
     * Kept sorted by insertSorted. Every read or write in this class happens while lock is held,
     * either directly or through a helper called from inside a locked section.
     */
    public final LinkedList<T> items;

    public OrderedBlockingDeque() {
        this.lock = new CnCReentrantLock();
        // The lock's overridden newCondition returns a GuardedConditionImpl with no predicate, so
        // await on these conditions is one plain wait. The loops below re-check the list state
        // themselves.
        this.notEmpty = this.lock.newCondition();
        this.notFull = this.lock.newCondition();
        this.capacity = Integer.MAX_VALUE;
        this.items = new LinkedList();
    }

    /**
     * Must be called with lock held: it changes items and signals notEmpty, and signalling a
     * ReentrantLock condition requires the thread to own the lock.
     */
    public final boolean insertSorted(T e) {
        int insert = 0;
        if(this.items.size() >= this.capacity) {
            return false;
        } else {
            // The new item serves as the comparator for its own search. Collections.binarySearch
            // walks a LinkedList by iterator, so each insert costs time linear in the size. When
            // equal items exist, the returned index is one of theirs, and the new item lands just
            // before that one.
            insert = Collections.binarySearch(this.items, e, e);
            // a negative result encodes the insertion point as -(point) - 1
            if(insert < 0) {
                // Example: for items ordered 1, 3, 5 and a new 4, the search returns -3, which
                // gives insertion point 2, between 3 and 5.
                insert = -insert - 1;
            }
            this.items.add(insert, e);
            // One item was added, so a single signal wakes one waiting taker.
            this.notEmpty.signal();
            CnCLogger.Log.v("After insert count is %s", new Object[]{Integer.valueOf(this.items.size())});
            // Dumping the whole list is linear in its size, so it runs only when verbose logging
            // is on.
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                ListIterator it = this.items.listIterator();

                while(it.hasNext()) {
                    Runnable item = (Runnable)it.next();
                    CnCLogger.Log.v("thread id %d -: %s", new Object[]{Long.valueOf(Thread.currentThread().getId()), item.toString()});
                }

                CnCLogger.Log.v("end object list", new Object[0]);
            }

            return true;
        }
    }

    @Override
    public boolean add(Object t) {
        // Throws instead of returning false, to keep the Collection.add contract when insertSorted
        // refuses the item at capacity.
        if(this.offerLast((T) t)) {
            return true;
        } else {
            throw new IllegalStateException("Deque full");
        }
    }

    @Override
    public void addFirst(Object t) {
        // Despite the name, the item still goes to its sorted position, because offerFirst and
        // offerLast insert the same way.
        if(!this.offerFirst((T) t)) {
            throw new IllegalStateException("Deque full");
        }
    }

    @Override
    public void addLast(Object t) {
        if(!this.offerLast((T) t)) {
            throw new IllegalStateException("Deque full");
        }
    }

    @Override
    public void clear() {
        this.lock.lock();

        try {
            this.items.clear();
            // Emptying the list frees capacity, so every blocked putter is woken.
            this.notFull.signalAll();
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public boolean contains(Object obj) {
        // Every insertion path rejects null, so the list never holds a null and a null query can
        // be answered without locking.
        if(obj == null) {
            return false;
        } else {
            this.lock.lock();

            boolean found;
            try {
                found = this.items.contains(obj);
            } finally {
                this.lock.unlock();
            }

            return found;
        }
    }

    @Override
    public Iterator<T> descendingIterator() {
        // The snapshot order is the sorted order reversed; see lockedSnapshot.
        return this.lockedSnapshot(true);
    }

    @Override
    public int drainTo(Collection c) {
        return this.drainTo(c, (Func)null);
    }

    /**
     * A null filter moves every item. Otherwise only the items the filter accepts are moved, in
     * sorted order, and the rest keep their places. The filter runs while the lock is held, so
     * other threads using this deque wait for it.
     */
    public int drainTo(Collection<? super T> c, Func<Boolean, T> filter) {
        if(c == null) {
            // Refusing null or this deque as the target follows the BlockingQueue.drainTo
            // contract.
            throw new NullPointerException();
        } else if(c == this) {
            throw new IllegalArgumentException();
        } else {
            this.lock.lock();

            int result;
            try {
                int moved = 0;
                Iterator<T> iterator = this.items.iterator();

                while(iterator.hasNext()) {
                    T tx = iterator.next();
                    if(filter == null || ((Boolean)filter.invoke(tx)).booleanValue()) {
                        c.add(tx);
                        iterator.remove();
                        ++moved;
                    }
                }

                // Signalled even when nothing moved, which is harmless because waiters re-check
                // capacity in their loops.
                this.notFull.signalAll();
                result = moved;
            } finally {
                this.lock.unlock();
            }

            return result;
        }
    }

    @Override
    public int drainTo(Collection c, int maxElements) {
        if(c == null) {
            throw new NullPointerException();
        } else if(c == this) {
            throw new IllegalArgumentException();
        } else {
            this.lock.lock();

            int result;
            try {
                int count = 0;
                Iterator<T> iter = this.items.iterator();

                // Takes from the front, where the lowest-ordered items are, and stops after
                // maxElements; a zero or negative limit moves nothing.
                while(count < maxElements && iter.hasNext()) {
                    T t = iter.next();
                    c.add(t);
                    iter.remove();
                    ++count;
                }

                this.notFull.signalAll();
                result = count;
            } finally {
                this.lock.unlock();
            }

            return result;
        }
    }

    public final T dequeueFirst() {
        // The caller holds the lock. On an empty list this returns null instead of waiting, and
        // the blocking and timed callers build their wait loops on that null.
        Runnable t = (Runnable)this.items.pollFirst();
        if(t != null) {
            // Only a real removal frees a slot, so notFull is signalled only when an item came
            // out.
            this.notFull.signal();
            CnCLogger.Log.v("After deque First count is %s, removed -> %s", new Object[]{Integer.valueOf(this.items.size()), t.toString()});
        }

        return (T) t;
    }

    public final T dequeueLast() {
        Comparable t = (Comparable)this.items.pollLast();
        if(t != null) {
            this.notFull.signal();
        }

        return (T) t;
    }

    @Override
    public Object element() {
        // Emptiness is detected through a null from peekFirst, which works because no null item is
        // ever stored.
        Comparable t = this.peekFirst();
        if(t == null) {
            throw new NoSuchElementException();
        } else {
            return t;
        }
    }

    @Override
    public Object getFirst() {
        Comparable t = this.peekFirst();
        if(t == null) {
            throw new NoSuchElementException();
        } else {
            return t;
        }
    }

    @Override
    public Object getLast() {
        Comparable t = this.peekLast();
        if(t == null) {
            throw new NoSuchElementException();
        } else {
            return t;
        }
    }

    @Override
    public boolean offer(Object t) {
        return this.offerLast((T) t);
    }

    public boolean offerFirst(T t) {
        if(t == null) {
            throw new NullPointerException();
        } else {
            this.lock.lock();

            boolean inserted;
            try {
                // The capacity check and the insert happen under one lock hold, so another thread
                // cannot fill the last slot between them.
                inserted = this.insertSorted(t);
            } finally {
                this.lock.unlock();
            }

            return inserted;
        }
    }

    public boolean offerLast(T t) {
        if(t == null) {
            throw new NullPointerException();
        } else {
            this.lock.lock();

            boolean inserted;
            try {
                inserted = this.insertSorted(t);
            } finally {
                this.lock.unlock();
            }

            return inserted;
        }
    }

    @Override
    public boolean offerFirst(Object t) {
        return this.offerFirst((T) t);
    }

    @Override
    public boolean offerLast(Object t) {
        return this.offerLast((T) t);
    }

    @Override
    public Iterator<T> iterator() {
        return this.lockedSnapshot(false);
    }

    /**
     * Walks a copy taken under the lock; remove() takes the lock again to drop the item from the deque.
     */
    private Iterator<T> lockedSnapshot(final boolean descending) {
        final LinkedList<T> copy;
        this.lock.lock();
        try {
            // Copying takes one pass under the lock. After that, iteration runs unlocked and never
            // sees later additions or removals.
            copy = new LinkedList<T>(this.items);
        } finally {
            this.lock.unlock();
        }
        final Iterator<T> it = descending ? copy.descendingIterator() : copy.iterator();
        return new Iterator<T>() {
            private T last;
            public boolean hasNext() { return it.hasNext(); }
            public T next() { return last = it.next(); }
            // Removes from the copy first and then from the deque by equals: the last match for a
            // descending walk, the first for an ascending one. If another thread already removed
            // the item, the deque is left unchanged.
            public void remove() {
                it.remove();
                if(descending) {
                    OrderedBlockingDeque.this.removeLastOccurrence(last);
                } else {
                    OrderedBlockingDeque.this.removeFirstOccurrence(last);
                }
            }
        };
    }

    @Override
    public boolean offer(Object obj, long timeout, TimeUnit unit) throws InterruptedException {
        return this.offerLast((T) obj, timeout, unit);
    }

    @Override
    public boolean offerFirst(Object o, long timeout, TimeUnit unit) throws InterruptedException {
        T obj = (T) o;
        if(obj == null) {
            throw new NullPointerException();
        } else {
            // The timeout is converted to nanoseconds once, then replaced by what each awaitNanos
            // returns, so repeated wakeups cannot stretch the total wait. Example: a 2 second
            // timeout gives 2000000000 nanos, and if a wait returns after 0.5 s, about 1500000000
            // remain.
            long nanos = unit.toNanos(timeout);
            // lockInterruptibly lets an interrupt end the call even while it is still waiting for
            // the lock itself.
            this.lock.lockInterruptibly();

            boolean offered;
            try {
                while(!this.insertSorted(obj)) {
                    // A zero or negative timeout gives one insertion attempt and no wait.
                    if(nanos <= 0L) {
                        offered = false;
                        return offered;
                    }

                    nanos = this.notFull.awaitNanos(nanos);
                }

                offered = true;
            } finally {
                this.lock.unlock();
            }

            return offered;
        }
    }

    public boolean offerLast(T obj, long timeout, TimeUnit unit) throws InterruptedException {
        if(obj == null) {
            throw new NullPointerException();
        } else {
            long nanos = unit.toNanos(timeout);
            this.lock.lockInterruptibly();

            boolean offered;
            try {
                // The same timed loop as offerFirst above, since both ends insert by sorted
                // position.
                while(!this.insertSorted(obj)) {
                    if(nanos <= 0L) {
                        offered = false;
                        return offered;
                    }

                    nanos = this.notFull.awaitNanos(nanos);
                }

                offered = true;
            } finally {
                this.lock.unlock();
            }

            return offered;
        }
    }

    @Override
    public boolean offerLast(Object obj, long timeout, TimeUnit unit) throws InterruptedException {
        return this.offerLast((T) obj, timeout, unit);
    }

    @Override
    public T peekFirst() {
        this.lock.lock();

        Object first;
        try {
            // The explicit size check makes an empty deque return null.
            first = this.items.size() == 0?null:(Comparable)this.items.peekFirst();
        } finally {
            this.lock.unlock();
        }

        return (T) first;
    }

    @Override
    public T peekLast() {
        this.lock.lock();

        Object last;
        try {
            last = this.items.size() == 0?null:(Comparable)this.items.peekLast();
        } finally {
            this.lock.unlock();
        }

        return (T) last;
    }

    @Override
    public Object poll() {
        return this.pollFirst();
    }

    @Override
    public T pollFirst() {
        this.lock.lock();

        Comparable first;
        try {
            first = (Comparable)this.dequeueFirst();
        } finally {
            this.lock.unlock();
        }

        return (T) first;
    }

    @Override
    public T pollLast() {
        this.lock.lock();

        Comparable last;
        try {
            last = (Comparable)this.dequeueLast();
        } finally {
            this.lock.unlock();
        }

        return (T) last;
    }

    @Override
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        return this.pollFirst(timeout, unit);
    }

    @Override
    public T pollFirst(long timeout, TimeUnit unit) throws InterruptedException {
        // The same timed pattern as the offers, but on notEmpty. It returns the first item as soon
        // as one exists, or null once the time is spent. Example: with a timeout of 0 on an empty
        // deque it returns null at once without waiting.
        long nanos = unit.toNanos(timeout);
        this.lock.lockInterruptibly();

        try {
            while(true) {
                Comparable item = (Comparable)this.dequeueFirst();
                if(item != null) {
                    Comparable result = item;
                    return (T) result;
                }

                if(nanos <= 0L) {
                    Object empty = null;
                    return (T) empty;
                }

                nanos = this.notEmpty.awaitNanos(nanos);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Object pollLast(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        this.lock.lockInterruptibly();

        try {
            while(true) {
                // Takes from the back, where the highest-ordered item is.
                Comparable item = (Comparable)this.dequeueLast();
                if(item != null) {
                    return item;
                }

                if(nanos <= 0L) {
                    return null;
                }

                nanos = this.notEmpty.awaitNanos(nanos);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Object peek() {
        return this.peekFirst();
    }

    @Override
    public Object pop() {
        return this.removeFirst();
    }

    @Override
    public void push(Object t) {
        // push places the item by order like every other insert, so a later pop returns the
        // lowest-ordered item, which need not be this one.
        if(!this.offerFirst((T) t)) {
            throw new IllegalStateException("Deque full");
        }
    }

    @Override
    public Object remove() {
        return this.removeFirst();
    }

    @Override
    public T removeFirst() {
        // A null from pollFirst can only mean the deque is empty, since stored items are never
        // null.
        Comparable comp = (Comparable)this.pollFirst();
        if(comp == null) {
            throw new NoSuchElementException();
        } else {
            return (T) comp;
        }
    }

    @Override
    public boolean remove(Object obj) {
        return this.removeFirstOccurrence(obj);
    }

    @Override
    public boolean removeFirstOccurrence(Object obj) {
        // Matching uses obj.equals, not the ordering. An item that merely compares equal to obj is
        // not removed.
        if(obj == null) {
            return false;
        } else {
            this.lock.lock();

            boolean removed;
            try {
                Iterator iterator = this.items.iterator();

                Object t;
                do {
                    if(!iterator.hasNext()) {
                        boolean found = false;
                        return found;
                    }

                    t = iterator.next();
                } while(!obj.equals(t));

                iterator.remove();
                removed = true;
            } finally {
                this.lock.unlock();
            }

            return removed;
        }
    }

    @Override
    public Object removeLast() {
        Comparable comp = (Comparable)this.pollLast();
        if(comp == null) {
            throw new NoSuchElementException();
        } else {
            return comp;
        }
    }

    @Override
    public boolean removeLastOccurrence(Object obj) {
        if(obj == null) {
            return false;
        } else {
            this.lock.lock();

            boolean removed;
            try {
                // Walks from the back so that the last equals match is the one removed.
                Iterator it = this.items.descendingIterator();

                Object t;
                do {
                    if(!it.hasNext()) {
                        boolean found = false;
                        return found;
                    }

                    t = it.next();
                } while(!obj.equals(t));

                it.remove();
                removed = true;
            } finally {
                this.lock.unlock();
            }

            return removed;
        }
    }

    @Override
    public int size() {
        this.lock.lock();

        int count;
        try {
            count = this.items.size();
        } finally {
            this.lock.unlock();
        }

        return count;
    }

    /**
     * Replaces the first item for which the transformer returns a non-null value.
     */
    public boolean transformMatching(T match, Func<Runnable, Runnable> transformer) {
        // Walks the items in sorted order and stops at the first one the transformer maps to
        // non-null. The replacement takes the old item's index without a new binary search, so the
        // list stays sorted only if the replacement orders like the item it replaces. The
        // transformer runs while the lock is held.
        if(match == null) {
            throw new NullPointerException();
        } else {
            this.lock.lock();

            boolean changed;
            try {
                changed = false;

                for(ListIterator it = this.items.listIterator(); it.hasNext(); ) {
                    Runnable t = (Runnable)it.next();
                    Runnable newVal = (Runnable)transformer.invoke(t);
                    if(newVal != null) {
                        it.set(newVal);
                        changed = true;
                        break;
                    }
                }
            } finally {
                this.lock.unlock();
            }

            return changed;
        }
    }

    @Override
    public void put(Object obj) throws InterruptedException {
        this.putLast((T) obj);
    }

    @Override
    public void putFirst(Object o) throws InterruptedException {
        T obj = (T) o;
        if(obj == null) {
            throw new NullPointerException();
        } else {
            // Unlike the timed offers, this takes the lock uninterruptibly. The notFull await can
            // still throw InterruptedException, and in that case nothing has been inserted.
            this.lock.lock();

            try {
                while(true) {
                    if(this.insertSorted(obj)) {
                        break;
                    }

                    this.notFull.await();
                }
            } finally {
                this.lock.unlock();
            }

        }
    }

    @Override
    public void putLast(Object obj) throws InterruptedException {
        // The cast selects the typed putLast overload below, so this call does not recurse into
        // itself.
        this.putLast((T) obj);
    }

    public void putLast(T obj) throws InterruptedException {
        if(obj == null) {
            throw new NullPointerException();
        } else {
            this.lock.lock();

            try {
                while(true) {
                    if(this.insertSorted(obj)) {
                        break;
                    }

                    this.notFull.await();
                }
            } finally {
                this.lock.unlock();
            }

        }
    }

    @Override
    public int remainingCapacity() {
        this.lock.lock();

        int remaining;
        try {
            // With capacity at Integer.MAX_VALUE this is that value minus the count; for example,
            // 2147483645 with two items queued.
            remaining = this.capacity - this.items.size();
        } finally {
            this.lock.unlock();
        }

        return remaining;
    }

    @Override
    public Object take() throws InterruptedException {
        return this.takeFirst();
    }

    @Override
    public T takeFirst() throws InterruptedException {
        // Loops because a wakeup does not guarantee an item: another taker may have removed it
        // first, or the wait may wake spuriously.
        this.lock.lock();

        try {
            Comparable obj;
            do {
                if((obj = (Comparable)this.dequeueFirst()) != null) {
                    Comparable result = obj;
                    return (T) result;
                }

                this.notEmpty.await();
            } while(true);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Object takeLast() throws InterruptedException {
        this.lock.lock();

        try {
            Comparable obj;
            do {
                // Mirrors takeFirst, but takes the highest-ordered item from the back.
                if((obj = (Comparable)this.dequeueLast()) != null) {
                    Comparable result = obj;
                    return result;
                }

                this.notEmpty.await();
            } while(true);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Object[] toArray() {
        this.lock.lock();

        Object[] array;
        try {
            array = this.items.toArray();
        } finally {
            this.lock.unlock();
        }

        return array;
    }

    @Override
    public String toString() {
        this.lock.lock();

        String text;
        try {
            // AbstractCollection.toString walks iterator(), which locks again to take its
            // snapshot; the reentrant lock lets the same thread do that.
            text = super.toString();
        } finally {
            this.lock.unlock();
        }

        return text;
    }

    @Override
    public Object[] toArray(Object[] a) {
        this.lock.lock();

        Object[] array;
        try {
            // Follows the Collection.toArray(T[]) rules: an array that is large enough is filled
            // and returned, otherwise a new array of the same runtime type is made.
            array = this.items.toArray(a);
        } finally {
            this.lock.unlock();
        }

        return array;
    }
}
