/*
 * Executor kept as a ViewModel that holds back work while paused and releases it on resume. While
 * paused, execute queues commands as they are; otherwise it runs them on the main thread. post and
 * postDelayed wrap commands in PausableRunnable and hand them to the owner's view, and a wrapper
 * that fires while still paused re-queues itself. pendingWrappers maps each delegate to its
 * wrapper so cancel can remove either form, and reset clears all state and returns to paused.
 */
package app.update;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.alroto.android.starzcommon.util.AppUtils;

import player.BasePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class PausableExecutor extends ViewModel implements Executor {

    public interface PausableExecutorOwner {
        public PausableExecutor getExecutor();
    }

    public String tag;
    public androidx.lifecycle.LifecycleOwner owner;
    public final boolean ownerless;
    public final ArrayList<Runnable> pendingRunnables = new ArrayList<>(1);
    public final Map<Runnable, Runnable> pendingWrappers = new HashMap<>();
    /**
     * Starts paused, so work dispatched before the first resume is held back rather than run.
     */
    public boolean paused = true;
    public boolean allowRun = true;
    public Bundle savedState;

    public PausableExecutor() {
        ownerless = true;
    }

    public PausableExecutor(androidx.lifecycle.LifecycleOwner owner) {
        this.owner = owner;
        this.tag = "PausableExecutor-" + owner.getClass().getSimpleName();
        this.ownerless = false;
    }

    @Override
    public void onCleared() {
        reset(null, false);
    }

    public class PausableRunnable implements Runnable {
        public final Runnable delegate;
        public final String label;

        public PausableRunnable(Runnable runnable, String label) {
            this.delegate = runnable;
            this.label = label;
            // Registering here lets wrap return this same instance, with its first label, when the
            // same delegate is wrapped again.
            synchronized (pendingWrappers) {
                pendingWrappers.put(runnable, this);
            }
        }

        @Override
        public void run() {
            // Unregisters itself first, so once it has fired, wrapping the same delegate again
            // creates a fresh wrapper.
            cancel(this);
            if (AppUtils.isFragmentAlive(owner)) {
                // still paused: queue again until resumed
                if (paused && !BasePlayer.isInPictureInPicture(owner)) {
                    synchronized (pendingRunnables) {
                        pendingRunnables.add(this);
                    }
                    return;
                }

                delegate.run();
            }
        }

        @Override
        public String toString() {
            return "PausableRunnable-"+super.toString() + "-" + label;
        }
    }

    public Runnable wrap(Runnable delegate, String label) {
        synchronized (pendingWrappers) {
            Runnable wrapped = pendingWrappers.get(delegate);
            if (wrapped == null)
                wrapped = new PausableRunnable(delegate, label);
            return wrapped;
        }
    }

    @Override
    public void execute(Runnable command) {
        dispatch(command, owner, false, -1L);
    }

    public void post(Runnable command) {
        dispatch(command, owner, true, -1L);
    }

    public void postDelayed(Runnable command, long delayMillis) {
        dispatch(command, owner, true, delayMillis);
    }

    public final void dispatch(Runnable command, final androidx.lifecycle.LifecycleOwner owner, final boolean wrap, final long delayMillis) {
        AppUtils.isFragmentAlive(owner);
        View targetView = null;
        if (AppUtils.isFragmentAlive(owner)) {
            if (owner instanceof Fragment)
                targetView = ((Fragment) owner).getView();
            else if (owner instanceof Activity)
                targetView = ((Activity) owner).getWindow().getDecorView();
        }
        // Holds work when paused, unless the owner is in picture-in-picture and allowRun is false;
        // then paused dispatches run as if resumed.
        if (paused && (!BasePlayer.isInPictureInPicture(owner) || allowRun)) {
            synchronized (pendingRunnables) {
                if (!wrap) {
                    pendingRunnables.add(command);
                } else if (targetView != null) {
                    if (delayMillis <= 0)
                        targetView.post(wrap(command, "execute-paused-post"));
                    else
                        targetView.postDelayed(wrap(command, "execute-paused-delayed"), delayMillis);
                }
            }
        } else if (wrap && targetView != null) {
            if (delayMillis <= 0)
                targetView.post(wrap(command, "execute-post"));
            else
                targetView.postDelayed(wrap(command, "execute-delayed"), delayMillis);
        } else if (!wrap && targetView != null) {
            // Unwrapped commands also need a live owner view, but they go through
            // AppUtils.runOnMainThread instead of being posted to that view.
            AppUtils.runOnMainThread(command);
        }
    }

    public boolean cancel(Runnable command) {
        // Whichever form is passed, rm ends as the delegate and nw as its wrapper, so both view
        // callbacks and queued entries get removed; returns true if any removal happened.
        Runnable nw = null, rm = command;
        synchronized (pendingWrappers) {
            if (command instanceof PausableRunnable) {
                rm = ((PausableRunnable) command).delegate;
                nw = pendingWrappers.remove(rm);
            } else {
                nw = pendingWrappers.remove(command);
            }
        }

        View targetView = null;
        if (AppUtils.isFragmentAlive(owner)) {
            if (owner instanceof Fragment)
                targetView = ((Fragment) owner).getView();
            else if (owner instanceof Activity)
                targetView = ((Activity) owner).getWindow().getDecorView();
        }
        boolean removeView = false;
        if (targetView != null) {
            boolean removedDelegate = rm != null && targetView.removeCallbacks(rm);
            removeView = (nw != null && targetView.removeCallbacks(nw)) || removedDelegate;
        }
        boolean removePending = false;
        synchronized (pendingRunnables) {
            removePending = (rm != null && pendingRunnables.remove(rm)) || removeView;
            removePending = (nw != null && pendingRunnables.remove(nw)) || removePending;
            return removePending;
        }
    }

    public void resume() {
        ArrayList<Runnable> copy = null;
        paused = false;
        allowRun = false;
        synchronized (pendingRunnables) {
            // Copies and clears the queue under the lock, then runs the copy outside it, so
            // runnables that dispatch or cancel do not touch the list being iterated; entries run
            // on the calling thread.
            copy = new ArrayList<>(pendingRunnables);
            pendingRunnables.clear();
        }
        for (int i = 0; i < copy.size(); i++) {
            copy.get(i).run();
        }
    }

    public void reset(Bundle savedState, boolean inactive) {
        // Drops the owner and every queued entry and wrapper; onCleared calls this with no saved
        // state.
        owner = null;
        allowRun = true;
        paused = true;
        synchronized (pendingWrappers) {
            pendingWrappers.clear();
        }
        synchronized (pendingRunnables) {
            pendingRunnables.clear();
        }
        this.savedState = savedState;
    }
}
