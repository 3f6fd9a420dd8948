/*
 * Holds two untyped references whose meaning depends on which interface method is called. apply
 * copies a UserInfo and adds the category under a string key. get builds a PackServiceWrapper from
 * one source's value and a deferred second source. onComplete removes a task source from a
 * registry's pending tasks. Callers must pick the constructor that matches the role they need,
 * because each method casts first and second and throws ClassCastException on a mismatch.
 */
package signin.internal;

import android.content.Context;

import app.tagmanager.UserInfo;

import base.Checks;

import extraction.CacheItem;
import extraction.PackServiceWrapper;

import inject.Deferred;
import inject.DeferredValue;
import inject.ValueSource;

import tags.CategoryMapper;
import tags.ErrorCategory;

import tasks.CompletionListener;
import tasks.ConfigResult;
import tasks.TaskSource;

public final class CallbackWrapper implements CompletionListener,
        CategoryMapper, ValueSource {
    public final Object first;
    public final Object second;

    public CallbackWrapper(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public CallbackWrapper(Context context) {
        Context applicationContext = context.getApplicationContext();
        Checks.notNull(applicationContext, "Application context can't be null");
        this.first = applicationContext;
        this.second = this.first;
    }

    /**
     * Puts the registry in second and the source in first, which is the order onComplete casts
     * them back in.
     */
    public CallbackWrapper(PendingResultRegistry registry, TaskSource source) {
        this.second = registry;
        this.first = source;
    }

    @Override
    public UserInfo apply(ErrorCategory category) {
        UserInfo info = ((UserInfo) this.first).copy();
        info.put((String) this.second, category);
        return info;
    }

    @Override
    public Object get() {
        Object value = ((ValueSource) this.first).get();
        DeferredValue deferred = Deferred.wrap((ValueSource) this.second);
        return new PackServiceWrapper((CacheItem) value, deferred);
    }

    @Override
    public void onComplete(ConfigResult task) {
        ((PendingResultRegistry) this.second).pendingTasks.remove((TaskSource) this.first);
    }
}
