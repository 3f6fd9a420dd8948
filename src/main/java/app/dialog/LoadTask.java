/*
 * Runs one load for a BaseViewModel: records the current thread as the active load, builds items
 * outside any lock, then, under the lock on loader.items, replaces the items and moves the state
 * machine on only if this thread is still the active load and was not interrupted. The constructor
 * only captures the inputs, and run is meant to be executed once per load on a worker thread.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.util.List;
import java.util.Objects;

public final class LoadTask implements Runnable {
        public final Activity activity;
        public final Resources resources;
        public final androidx.lifecycle.LifecycleOwner lifecycleOwner;
        public final boolean forceRefresh;
        public final BaseViewModel loader;



        public LoadTask(BaseViewModel loader, boolean forceRefresh, androidx.lifecycle.LifecycleOwner lifecycleOwner, Activity activity, Resources resources) {
            this.loader = loader;
            this.forceRefresh = forceRefresh;
            this.lifecycleOwner = lifecycleOwner;
            this.activity = activity;
            this.resources = resources;
        }

        @Override
        public final void run() {
            BaseViewModel loader = this.loader;
            boolean forceRefresh = this.forceRefresh;
            androidx.lifecycle.LifecycleOwner lifecycleOwner = this.lifecycleOwner;
            final Activity activity = this.activity;
            final Resources resources = this.resources;
            // The thread id acts as a token for this run; a later run writes its own id here, and
            // the checks under the lock then drop this run's results.
            loader.startTime = Thread.currentThread().getId();
            loader.loadThread = Thread.currentThread();

            Thread.currentThread().getId();
            Objects.toString(lifecycleOwner);
            Objects.toString(activity);
            Objects.toString(resources);
            // Called outside the lock, so loading does not block readers of loader.items.
            final List<WidgetSpec> list = loader.createItems(activity, resources, forceRefresh);
            Thread.currentThread().getId();
            Objects.toString(lifecycleOwner);
            Objects.toString(activity);
            Objects.toString(resources);
            // A null or empty result still clears the items and advances the state, but only for
            // the active, uninterrupted run; unlike the success path it leaves startTime,
            // loadThread and loadedAt untouched.
            if (list == null || list.isEmpty()) {
                // loader.items is the shared lock for the token check and the item replacement, so
                // another run cannot change startTime between the check and the write.
                synchronized (loader.items) {
                    if (loader.startTime != Thread.currentThread().getId() || Thread.currentThread().isInterrupted()) {
                        Thread.currentThread().getId();
                        Thread.currentThread().isInterrupted();
                        Objects.toString(lifecycleOwner);
                        Objects.toString(activity);
                        Objects.toString(resources);
                        Objects.toString(list);
                    } else {
                        Thread.currentThread().getId();
                        Thread.currentThread().isInterrupted();
                        Objects.toString(lifecycleOwner);
                        Objects.toString(activity);
                        Objects.toString(resources);
                        Objects.toString(list);
                        loader.items.clear();
                        BaseViewModel.StateMachine state = loader.state;
                        // A refresh requested while loading moves the state to
                        // specialRefreshNeeded instead of populateNeeded, and the request is
                        // consumed by resetting refreshPending.
                        state.transition(null, loader.refreshPending ? state.specialRefreshNeeded : state.populateNeeded, false);
                        loader.refreshPending = false;
                    }
                }
                return;
            }

            synchronized (loader.items) {
                if (loader.startTime == Thread.currentThread().getId() && !Thread.currentThread().isInterrupted()) {
                    // loadedAt null counts as zero elapsed time, so the formatting step is
                    // skipped.
                    long elapsed = loader.loadedAt == null ? 0 : System.currentTimeMillis() - loader.loadedAt.longValue();
                    Thread.currentThread().getId();
                    Thread.currentThread().isInterrupted();
                    Objects.toString(lifecycleOwner);
                    Objects.toString(activity);
                    Objects.toString(resources);
                    if (elapsed > 0) {
                        DateUtils.formatElapsedTime(elapsed / 1000);
                    }
                    loader.loadedAt = null;
                    // Clearing the token and thread marks that no load is active any more.
                    loader.startTime = 0;
                    loader.loadThread = null;
                    loader.items.clear();


                    // Only items that pass the loader's filterItems are kept, after the old ones
                    // are removed, so readers holding the lock never see a mix of old and new
                    // items.
                    loader.items.addAll(loader.filterItems(list, activity, resources));

                    BaseViewModel.StateMachine state = loader.state;
                    state.transition(null, loader.refreshPending ? state.specialRefreshNeeded : state.populateNeeded, false);
                    loader.refreshPending = false;
                } else {
                    Thread.currentThread().getId();
                    Thread.currentThread().isInterrupted();
                    Objects.toString(lifecycleOwner);
                    Objects.toString(activity);
                    Objects.toString(resources);
                }
            }

        }
}
