/*
 * Owns three started Volley queues, each with a disk cache and four network threads, and routes
 * requests to them. API requests that hold a cache entry go to the cached queue, other API
 * requests go to the main queue, and plain Volley requests go to the generic queue. An API request
 * is admitted only after passing validity and repetition checks. It is then tracked in a pending
 * set, which that queue's finisher listener empties when the request ends. Each pending set serves
 * as its own lock, taken by enqueue, getActiveRequests and the finishers.
 */
package app.api;

import android.content.Context;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class RequestManager {

    /** Receives a request's error. */
    public interface ErrorCallback {
        void onError(com.android.volley.VolleyError error);
    }

    /**
     * API requests admitted to the main queue that have not finished yet; guarded by synchronizing
     * on the set itself.
     */
    public final Set<BaseApiRequest<?>> pendingRequests = new HashSet<>();
    public final Set<BaseApiRequest<?>> pendingCachedRequests = new HashSet<>();
    /**
     * Guarded by synchronizing on itself; GenericRequestFinisher removes finished requests from
     * it.
     */
    public final Set<com.android.volley.Request<?>> pendingGenericRequests = new HashSet<>();
    public final com.android.volley.RequestQueue mainQueue;
    public final com.android.volley.RequestQueue cachedQueue;
    public final com.android.volley.RequestQueue genericQueue;
    /**
     * CookiesRequest enqueues its follow-up requests through this instance, so it must be assigned
     * before any such request is parsed.
     */
    public static RequestManager instance;

    /**
     * Reads AppUtils.appContext, so that must be set before construction. Each queue gets its own
     * finisher listener bound to this manager.
     */
    public RequestManager() {
        mainQueue = createRequestQueue(AppUtils.appContext);
        mainQueue.addRequestEventListener(new PendingRequestFinisher(this));
        cachedQueue = createRequestQueue(AppUtils.appContext);
        cachedQueue.addRequestEventListener(new CachedRequestFinisher(this));
        genericQueue = createRequestQueue(AppUtils.appContext);
        genericQueue.addRequestEventListener(new GenericRequestFinisher(this));
    }

    public static com.android.volley.RequestQueue createRequestQueue(final Context context) {
        final com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.DiskBasedCache(new VolleyCacheDirProvider(context)),
                new com.android.volley.toolbox.BasicNetwork(new ApiHttpStack()), 4);
        queue.start();
        return queue;
    }

    /**
     * Returns false for a null request, when isCanceled() is true, or when the validity or repetition check
     * fails; otherwise returns true.
     */
    public boolean enqueue(final String cacheDir, final com.android.volley.Request<?> request) {
        if (request == null) {
            return false;
        }
        if (request.isCanceled()) {
            return false;
        }
        // 30 s timeout with one retry. Volley adds timeout times multiplier on each retry, so with
        // a multiplier of 1 the retry waits 60 s.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1f));

        final BaseApiRequest<?> apiRequest;
        if (request instanceof BaseApiRequest)
            apiRequest = (BaseApiRequest<?>) request;
        else
            apiRequest = null;
        if (apiRequest != null) {
            // An API request already flagged cancelled is neither tracked nor queued, yet enqueue
            // returns true.
            if (apiRequest.cancelled) {
                apiRequest.toString();
                return true;
            }
            // requests holding a cache go through their own queue
            final boolean prioritize = apiRequest.cacheEntry != null;

            if (prioritize) {
                synchronized (pendingCachedRequests) {
                    Collection<?> dependents = apiRequest.getDependents(pendingCachedRequests);
                    if (!dependents.isEmpty()) {
                        apiRequest.toString();
                        dependents.toString();
                    }
                    // Admission requires checkValidity to be true and checkRepetitive to be false.
                    // A rejected request is neither tracked nor queued, and enqueue returns false.
                    // setShouldCache(false) stops Volley from caching the response.
                    if (apiRequest.checkValidity(AppUtils.appContext) && !apiRequest.checkRepetitive(AppUtils.appContext)) {
                        request.setShouldCache(false);
                        // The request is added to the set before the queue sees it, so the
                        // finisher, which removes under the same lock, cannot run before this add.
                        pendingCachedRequests.add(apiRequest);
                    } else {
                        apiRequest.toString();
                        return false;
                    }
                }
            } else {
                synchronized (pendingRequests) {
                    Collection<?> dependents = apiRequest.getDependents(pendingRequests);
                    if (!dependents.isEmpty()) {
                        apiRequest.toString();
                        dependents.toString();
                    }
                    if (apiRequest.checkValidity(AppUtils.appContext) && !apiRequest.checkRepetitive(AppUtils.appContext)) {
                        request.setShouldCache(false);
                        pendingRequests.add(apiRequest);
                    } else {
                        apiRequest.toString();
                        return false;
                    }
                }
            }
            if (prioritize) {
                cachedQueue.add(request);
            } else {
                mainQueue.add(request);
            }
        } else {
            genericQueue.add(request);
        }
        request.toString();
        Objects.toString(apiRequest);
        if (apiRequest != null)
            apiRequest.markCancelled();
        return true;
    }

    /**
     * Shorthand for enqueue with a null cacheDir.
     */
    public boolean add(final com.android.volley.Request<?> request) {
        return enqueue(null, request);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseApiRequest<?>> Set<T> getActiveRequests(final Class<T> clazz, final boolean excludePriority) {
        final HashSet<T> active = new HashSet<>();

        synchronized (pendingRequests) {
            for (BaseApiRequest<?> req : pendingRequests) {
                if (clazz.equals(req.getClass())) {
                    active.add((T) req);
                }
            }
        }

        if (excludePriority) return active;

        synchronized (pendingCachedRequests) {
            for (BaseApiRequest<?> req : pendingCachedRequests) {
                if (clazz.equals(req.getClass())) {
                    active.add((T) req);
                }
            }
            return active;
        }
    }

}
