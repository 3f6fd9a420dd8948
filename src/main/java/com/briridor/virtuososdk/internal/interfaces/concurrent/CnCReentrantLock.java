/*
 * Extends ReentrantLock so that every condition it creates is a GuardedConditionImpl wrapping one
 * of the lock's own conditions. Such a condition can make a waiter loop on an optional predicate
 * before it returns. newCondition routes through newGuardedCondition with a null predicate, so a
 * plain await becomes a single wait on the wrapped condition. Timed, uninterruptible and signal
 * calls pass straight through to the wrapped condition. releaseAndSignal runs an optional cleanup
 * hook before it signals one waiter.
 */
package com.briridor.virtuososdk.internal.interfaces.concurrent;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CnCReentrantLock extends ReentrantLock {

    public interface Releasable {
        public void release();
    }
    
    public static final OwnerSource NO_OWNER = new NoOwnerSource(); 
    
    public CnCReentrantLock.GuardedCondition newGuardedCondition(CnCReentrantLock.GuardPredicate predicate) {
        // The cleanup comes from NO_OWNER, whose getReleasable returns null. Conditions built here
        // therefore carry no cleanup, and releaseAndSignal on them only signals.
        return new GuardedConditionImpl<>(super.newCondition(), predicate, ((NoOwnerSource) NO_OWNER).getReleasable());
    }

    @Override
    public Condition newCondition() {
        return this.newGuardedCondition((GuardPredicate)null);
    }

    public class GuardedConditionImpl<T> implements GuardedCondition<T> {
        public final Releasable cleanup;
        public final CnCReentrantLock.GuardPredicate<T> predicate;
        public final Condition condition;

        public GuardedConditionImpl(Condition condition, CnCReentrantLock.GuardPredicate predicate, Releasable cleanup) {
            this.condition = condition;
            this.predicate = predicate;
            this.cleanup = cleanup;
        }

        /**
         * Waits until the predicate holds for the given value, or for a single
         * signal when there is no predicate.
         */
        public void awaitWhen(GuardPredicate predicate, T obj) throws InterruptedException {
            // The predicate argument decides the wait, not the field of the same name. It is
            // re-tested after each wakeup, so an early or spurious signal leads to another wait
            // instead of a return. The caller must hold the lock, as Condition.await requires.
            while(predicate != null && !predicate.test(obj)) {
                CnCLogger.Log.v("Waiting to safe to enter predcate, %s = ? ", new Object[]{predicate});
                this.condition.await();
            }

            // With no predicate there is nothing to re-test, so exactly one await is made and any
            // wakeup, spurious or not, returns.
            if(predicate == null) {
                CnCLogger.Log.v("Waiting for a signal to wake up", new Object[0]);
                this.condition.await();
            } else {
                CnCLogger.Log.v("Waking up before predicate %s = true", new Object[]{predicate});
            }

        }

        @Override
        public void await() throws InterruptedException {
            // Passes null as the tested value, so a stored predicate is evaluated against null.
            this.awaitWhen(this.predicate, null);
        }

        @Override
        public long awaitNanos(long nanosTimeout) throws InterruptedException {
            return this.condition.awaitNanos(nanosTimeout);
        }

        @Override
        public void awaitUninterruptibly() {
            this.condition.awaitUninterruptibly();
        }

        @Override
        public boolean awaitUntil(Date deadline) throws InterruptedException {
            return this.condition.awaitUntil(deadline);
        }

        /**
         * Like signal, this must be called with the lock held. The cleanup runs before the signal,
         * so it has finished before any waiter can wake.
         */
        public void releaseAndSignal() {
            if(this.cleanup != null) {
                CnCLogger.Log.v("releaseAndSignal Calling the release func.", new Object[0]);
                this.cleanup.release();
            } else {
                CnCLogger.Log.v("releaseAndSignal no release for you.", new Object[0]);
            }

            this.condition.signal();
        }

        @Override
        public void signal() {
            this.condition.signal();
        }

        @Override
        public void signalAll() {
            this.condition.signalAll();
        }

        @Override
        public boolean await(long time, TimeUnit unit) throws InterruptedException {
            return this.condition.await(time, unit);
        }

    }

    public interface GuardedCondition<T> extends Condition, OwnerSource {

    }

    public interface GuardPredicate<T> {
        boolean test(T value);
    }

    public interface OwnerSource {
    }

    /**
     * Owner source that supplies no releasable.
     */
    static class NoOwnerSource implements OwnerSource {
        public Releasable getReleasable() {
            return null;
        }
    }
}
