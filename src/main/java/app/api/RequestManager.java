package app.api;

import android.content.Context;

import com.alroto.android.starzcommon.util.AppUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * BaseApiRequests holding a cache go to cachedQueue, other BaseApiRequests to mainQueue, and
 * anything else to genericQueue; each queue's finisher removes requests from its matching set.
 */
public class RequestManager {

    public final Set<BaseApiRequest<?>> pendingRequests = new HashSet<>();
    public final Set<BaseApiRequest<?>> pendingCachedRequests = new HashSet<>();
    public final Set<u1.j_2<?>> pendingGenericRequests = new HashSet<>();
    public final u1.k_2 mainQueue;
    public final u1.k_2 cachedQueue;
    public final u1.k_2 genericQueue;
    public static RequestManager instance;

    public RequestManager() {
        mainQueue = createRequestQueue(AppUtils.appContext);
        mainQueue.b(new PendingRequestFinisher(this));
        cachedQueue = createRequestQueue(AppUtils.appContext);
        cachedQueue.b(new CachedRequestFinisher(this));
        genericQueue = createRequestQueue(AppUtils.appContext);
        genericQueue.b(new GenericRequestFinisher(this));
    }

    /**
     * Every queue built here uses the same "volley" folder under the app cache dir.
     */
    public static u1.k_2 createRequestQueue(final Context context) {
        final u1.k_2 queue = new u1.k_2(new v1.d_2(new VolleyCacheDirProvider(context)),
                new v1.b_2(new ApiHttpStack()), 4);
        queue.d();
        return queue;
    }

    /**
     * Returns false for a null request, when x() is true, or when the validity or repetition check
     * fails; otherwise returns true.
     */
    public boolean enqueue(final String cacheDir, final u1.j_2<?> request) {
        if (request == null) {
            return false;
        }
        if (request.x()) {
            return false;
        }
        request.z = new u1.d_2(30000, 1, 1f);

        final BaseApiRequest<?> apiRequest;
        if (request instanceof BaseApiRequest)
            apiRequest = (BaseApiRequest<?>) request;
        else
            apiRequest = null;
        if (apiRequest != null) {
            if (apiRequest.interrupted) {
                apiRequest.toString();
                // An interrupted request counts as handled: true is returned without queueing or
                // tracking it.
                return true;
            }
            // requests holding a cache go through their own queue
            final boolean prioritize = apiRequest.cache != null;

            if (prioritize) {
                // The checks and the add share one lock on the set, so no other enqueue or
                // finisher removal can run between them.
                synchronized (pendingCachedRequests) {
                    Collection<?> dependents = apiRequest.getDependents(pendingCachedRequests);
                    if (!dependents.isEmpty()) {
                        apiRequest.toString();
                        dependents.toString();
                    }
                    if (apiRequest.checkValidity(AppUtils.appContext) && !apiRequest.checkRepetitive(AppUtils.appContext)) {
                        request.w = false;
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
                        request.w = false;
                        pendingRequests.add(apiRequest);
                    } else {
                        apiRequest.toString();
                        return false;
                    }
                }
            }
            // The request joins its set before it reaches a queue, so the finisher's removal
            // cannot come before the add.
            if (prioritize) {
                cachedQueue.a(request);
            } else {
                mainQueue.a(request);
            }
        } else {
            genericQueue.a(request);
        }
        request.toString();
        Objects.toString(apiRequest);
        if (apiRequest != null)
            apiRequest.markCancelled();
        return true;
    }

    public boolean add(final u1.j_2<?> request) {
        return enqueue(null, request);
    }

    /**
     * Matches the exact class only, not subclasses; excludePriority leaves out cached requests.
     * Each set is read under its own lock, so the two sets are not read atomically together.
     */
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
