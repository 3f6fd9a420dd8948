package app.config;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.alroto.android.starzcommon.util.AppUtils;

import app.api.BaseApiRequest;
import app.api.RequestManager;
import app.api.ResponseListener;

/**
 * One remote resource and its load state. Subclasses say how to build the request and where the
 * loaded data lives (getData); the state publishes a Result to its observers on every change:
 * loading, loaded (fresh or cached) and failed.
 *
 * @param <D> the data the state holds
 * @param <R> the request that loads it
 */
public abstract class ContentState<D, R> extends MutableLiveData<ContentState.Result> {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOADED = 2;
    public static final int STATUS_FAILED = 3;

    /** Default age after which loaded data is stale: 30 minutes. */
    public static final long DEFAULT_MAX_AGE = 30L * 60L * 1000L;

    public final String tag;

    /** Set by getData overrides that find stored data. */
    public boolean hasData;

    /** The data of the last load, for states whose getData is not overridden. */
    public D value;

    public volatile boolean active = true;
    public volatile boolean loading;
    public volatile boolean refreshRequested;
    public volatile VolleyError error;
    /** Time in ms of the last successful load, 0 when never loaded or cleared. */
    public volatile long loadedAt;

    /** Listener of the request in flight; results of older requests are dropped. */
    public ResponseListener<D> currentListener;
    public BaseApiRequest<?> currentRequest;
    /** The key of the last request's params as it was when sent (keys may read shared state). */
    public String requestKey;

    public ContentState(String tag) {
        this.tag = tag;
    }

    // ----------------------------------------------------------------------------------------
    // hooks for subclasses

    public D getData() {
        return value;
    }

    /**
     * Builds the asynchronous request that loads this state; listener gets the result.
     */
    public ContentRequest createRequest(ResponseListener<D> listener, BaseApiRequest.RequestParams params, ContentRequest<D> prev) {
        return null;
    }

    /**
     * Builds the request that delivers its result to the given future.
     */
    public ContentRequest createRequest(RequestFuture builder, BaseApiRequest.RequestParams params) {
        return null;
    }

    /**
     * Called after every successful load, with the data now held and the request result.
     */
    public void onLoaded(Object data, Object result, BaseApiRequest.RequestParams params, boolean fromCache) {
    }

    /**
     * Called after every successful load, with the value held before and the one now held.
     */
    public void onValueChanged(D oldValue, D value, BaseApiRequest.RequestParams params, boolean fromCache) {
    }

    /**
     * Called on a failed load. Returning false handles the error: the state counts as loaded
     * (with whatever value the hook left) instead of failed.
     */
    public boolean onLoadError(VolleyError error, BaseApiRequest.RequestParams params) {
        return true;
    }

    public void logLoadError(VolleyError error, BaseApiRequest.RequestParams params) {
    }

    public void onRefreshRequested() {
    }

    public boolean isAsynchronous() {
        return true;
    }

    public long getMaxAge() {
        return DEFAULT_MAX_AGE;
    }

    /** Whether the loaded data survives clear() / setActive(false). */
    public boolean isPersistent() {
        return false;
    }

    /** Whether the last value is kept when the state is invalidated. */
    public boolean isRetained() {
        return false;
    }

    // An inactive state still loads when asked (a debug start deactivates the content loaders, then requests the
    // category list; a series' history is loaded again after its detail deactivated it); active gates refreshes.
    public boolean canLoad() {
        return !loading;
    }

    public boolean canRefresh() {
        return active;
    }

    public boolean shouldLoad() {
        return !isLoaded() || isExpired() || refreshRequested;
    }

    // ----------------------------------------------------------------------------------------
    // state

    public boolean isLoading() {
        return loading;
    }

    public boolean isPending() {
        return loading;
    }

    public boolean isLoaded() {
        return loadedAt > 0 && !loading;
    }

    public boolean isFailed() {
        return !loading && error != null;
    }

    public boolean isExpired() {
        return loadedAt <= 0 || System.currentTimeMillis() - loadedAt > getMaxAge();
    }

    /**
     * The data when loaded, and (unless allowExpired) not stale; null otherwise.
     */
    public D getCached(boolean allowExpired) {
        if (loadedAt <= 0) {
            D data = getData();
            return hasData ? data : null;
        }
        if (!allowExpired && isExpired()) {
            return null;
        }
        return getData();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active && !isPersistent()) {
            loadedAt = 0;
        }
    }

    public void setRefreshRequested(boolean requested) {
        refreshRequested = requested;
        if (requested) {
            onRefreshRequested();
        }
    }

    /**
     * Forgets the loaded state; the next load goes to the network. Returns whether it was loaded.
     */
    public boolean clear() {
        final boolean wasLoaded = loadedAt > 0;
        loadedAt = 0;
        error = null;
        hasData = false;
        loading = false;
        currentListener = null;
        return wasLoaded;
    }

    public void invalidate() {
        invalidate(false);
    }

    /**
     * Marks the data stale. With reload, the state loads again at once.
     */
    public void invalidate(boolean reload) {
        loadedAt = 0;
        if (!isRetained()) {
            error = null;
        }
        if (reload && active) {
            load(null, null, true);
        }
    }

    public boolean refresh() {
        return load(null, null, true);
    }

    public boolean refresh(boolean force) {
        return load(null, null, force);
    }

    /**
     * Subscribes the observer (for the owner's lifecycle when given) and loads.
     */
    public boolean refresh(Observer<Result> observer, LifecycleOwner owner, boolean force) {
        if (owner != null) {
            subscribe(owner, observer);
            return load(null, null, force);
        }
        return load(observer, null, force);
    }

    /**
     * Observes for the owner's lifecycle and loads when the data is missing or stale; with force,
     * loads again in any case (a screen's regenerate/retry).
     */
    public void observe(Observer<Result> observer, LifecycleOwner owner, boolean force) {
        subscribe(owner, observer);
        load(null, null, force);
    }

    /** The data, as getData. */
    public D get() {
        return getData();
    }

    public boolean reload() {
        clear();
        return load(null, null, true);
    }

    public void flush() {
        if (isExpired()) {
            clear();
        }
    }

    // ----------------------------------------------------------------------------------------
    // observing

    /**
     * Observes without a lifecycle; the observer must be removed with removeObserver.
     */
    public void addObserver(final Observer<Result> observer) {
        if (observer == null) {
            return;
        }
        if (AppUtils.isMainThread()) {
            observeForever(listenerFor(observer));
        } else {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    observeForever(listenerFor(observer));
                }
            });
        }
    }

    /** An added observer hears the results that come after it, not the one already held. */
    private final java.util.Map<Observer<? super Result>, Observer<Result>> listeners = new java.util.IdentityHashMap<>();

    private Observer<Result> listenerFor(final Observer<Result> observer) {
        Observer<Result> listener = listeners.get(observer);
        if (listener == null) {
            final Result held = getValue();
            listener = result -> {
                if (result != held) {
                    observer.onChanged(result);
                }
            };
            listeners.put(observer, listener);
        }
        return listener;
    }

    @Override
    public void removeObserver(final Observer<? super Result> observer) {
        final Observer<Result> listener = listeners.remove(observer);
        listeners.values().remove(observer);
        super.removeObserver(listener != null ? listener : observer);
    }

    public void subscribe(LifecycleOwner owner, Observer<Result> observer) {
        if (observer == null) {
            return;
        }
        if (owner == null) {
            addObserver(observer);
        } else {
            // a subscriber too hears the results that come after it, not the one already held
            super.observe(owner, listenerFor(observer));
        }
    }

    /** An observer that subscribed before keeps its subscription (and hears no held result again). */
    @Override
    @SuppressWarnings("unchecked")
    public void observe(LifecycleOwner owner, Observer<? super Result> observer) {
        final Observer<Result> listener = listeners.get(observer);
        super.observe(owner, listener != null ? listener : (Observer<Result>) observer);
    }

    public void publish(Result result) {
        if (AppUtils.isMainThread()) {
            setValue(result);
        } else {
            postValue(result);
        }
    }

    /**
     * Runs the task on a worker thread.
     */
    public void submit(final Task task) {
        AppUtils.backgroundExecutor.execute(task);
    }

    // ----------------------------------------------------------------------------------------
    // loading

    /**
     * Starts a load. Without force, data that is loaded and not stale for the same params is delivered from memory.
     * Returns true when a request was sent.
     */
    public boolean load(Observer<Result> observer, BaseApiRequest.RequestParams params, boolean force) {
        addObserver(observer);
        // data loaded for other request params (e.g. another provider's activation) is not reused
        final boolean sameParams = params == null || currentRequest != null && (params instanceof BaseApiRequest.Keyed
                ? ((BaseApiRequest.Keyed) params).getKey().equals(requestKey) : params.equals(currentRequest.params));
        if (!force && !shouldLoad() && sameParams) {
            publish(new Result(this, STATUS_LOADED, null, true));
            return false;
        }
        // a synchronous state (isAsynchronous false) loaded off the main thread waits for its result
        final RequestFuture<D> waiter = isAsynchronous() || AppUtils.isMainThread() ? null : RequestFuture.newFuture();
        synchronized (this) {
            if (!canLoad()) {
                return false;
            }
            final ConfigListener<D, ContentRequest<D>> listener = new ConfigListener<>((ContentState) this);
            final ContentRequest request = createRequest(listener, params, (ContentRequest<D>) currentRequest);
            if (request == null) {
                return false;
            }
            request.syncWaiter = waiter;
            loading = true;
            error = null;
            currentListener = listener;
            currentRequest = request;
            requestKey = params instanceof BaseApiRequest.Keyed ? ((BaseApiRequest.Keyed) params).getKey() : null;
        }
        publish(new Result(this, STATUS_LOADING, null, false));
        RequestManager.instance.enqueue(null, currentRequest);
        if (waiter != null) {
            try {
                waiter.get(60, java.util.concurrent.TimeUnit.SECONDS);
            } catch (Exception e) {
                // a failure reached the listener
            }
        }
        return true;
    }

    public void onRequestFailed(ResponseListener<D> listener, VolleyError error) {
        if (listener != currentListener) {
            return;
        }
        loading = false;
        currentListener = null;
        logLoadError(error, currentRequest == null ? null : currentRequest.params);
        final boolean failed = onLoadError(error, currentRequest == null ? null : currentRequest.params);
        if (failed) {
            this.error = error;
            publish(new Result(this, STATUS_FAILED, error, false));
        } else {
            this.error = null;
            loadedAt = System.currentTimeMillis();
            publish(new Result(this, STATUS_LOADED, null, false));
        }
    }

    public void onRequestSucceeded(ResponseListener<D> listener, D result, boolean isCached, long parseTime, long networkTime, long totalTime, boolean background) {
        if (listener != currentListener) {
            return;
        }
        loading = false;
        currentListener = null;
        error = null;
        refreshRequested = false;
        final D oldValue = value;
        if (result != null) {
            value = result;
        }
        loadedAt = System.currentTimeMillis();
        final BaseApiRequest.RequestParams params = currentRequest == null ? null : currentRequest.params;
        onLoaded(getData(), result, params, isCached);
        // the hook gets a copy of a list, not the state's own data: it may change what it is handed
        final D data = getData();
        onValueChanged(oldValue, data instanceof java.util.List ? (D) new java.util.ArrayList<>((java.util.List<?>) data) : data, params, isCached);
        publish(new Result(this, STATUS_LOADED, null, isCached));
    }

    @Override
    public String toString() {
        return "ContentState[" + tag + ",loading:" + loading + ",loadedAt:" + loadedAt + ",error:" + error + "]";
    }

    // ----------------------------------------------------------------------------------------

    /**
     * What observers receive: the state that changed, its status and the error of a failure.
     */
    public static class Result {
        public final ContentState<?, ?> loader;
        public final ContentState<?, ?> state;
        public final int status;
        public final VolleyError error;
        public final boolean fromCache;

        public Result(ContentState<?, ?> loader, int status, VolleyError error, boolean fromCache) {
            this.loader = loader;
            this.state = loader;
            this.status = status;
            this.error = error;
            this.fromCache = fromCache;
        }

        public boolean isLoading() {
            return status == STATUS_LOADING;
        }

        public boolean isPending() {
            return status == STATUS_LOADING;
        }

        public boolean isLoaded() {
            return status == STATUS_LOADED;
        }

        public boolean isSuccess() {
            return status == STATUS_LOADED;
        }

        public boolean isFailed() {
            return status == STATUS_FAILED;
        }

        public boolean isFailure() {
            return status == STATUS_FAILED;
        }

        public boolean hasError() {
            return error != null;
        }

        @Override
        public String toString() {
            return "Result[" + (loader == null ? null : loader.tag) + "," + status + "," + error + "]";
        }
    }

    /**
     * Work to run off the main thread with a load result.
     */
    public abstract static class Task implements Runnable {
        public final String name;

        public Task(String name) {
            this.name = name;
        }

        public abstract Result getResult();

        public abstract void execute(Result result);

        @Override
        public void run() {
            execute(getResult());
        }
    }
}
