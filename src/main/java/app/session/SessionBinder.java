/*
 * Implements AnalyticsSdk on top of an AnalyticsCore. Some calls pass straight through to the
 * core; the rest wrap their arguments in a task for the core's executor. Setters return as soon as
 * the task is queued. Getters hand their task a RoleEntry and then block the caller in await or
 * awaitString with a limit. The queuing methods check the core with requireNonNull first, so a
 * null core fails before anything is queued.
 */
package app.session;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;

import measurementcore.AddItemTask;
import measurementcore.AnalyticsCore;
import measurementcore.NameTask;
import measurementcore.NextIdTask;
import measurementcore.OptionsOrDescriptionTask;
import measurementcore.RemoveItemTask;
import measurementcore.RoleEntry;
import measurementcore.SearchNavigator;
import measurementcore.SessionOrInterceptorTask;
import measurementcore.TitleTask;
import measurementcore.VersionTask;

import measurementsdk.AnalyticsSdk;
import measurementsdk.EventCallback;
import measurementsdk.EventInterceptor;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public final class SessionBinder implements AnalyticsSdk {

    public final AnalyticsCore core;

    public SessionBinder(AnalyticsCore service) {
        core = service;
    }

    @Override
    public final void addCallback(EventCallback callback) {
        core.addCallback(callback);
    }

    @Override
    public final List<Bundle> getChildren(String parentId, String extraInfo) {
        // getChildren and getExtras return the core's values directly, with no executor task or
        // wait.
        return core.getChildren(parentId, extraInfo);
    }

    @Override
    public final Map<String, Object> getExtras(String parentId, String mediaIdetc, boolean parentExpandable) {
        return core.getExtras(parentId, mediaIdetc, parentExpandable);
    }

    @Override
    public final void setEventInterceptor(EventInterceptor eventInterceptor) {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        // The caller's interceptor is wrapped in a SearchNavigator before either registration
        // path, so the service and the queued task both receive the wrapper.
        SearchNavigator controller = new SearchNavigator(eventInterceptor);
        // A null service, or any exception in the catch list, leads past this block to the queued
        // registration.
        if (subscriber.service != null) {
            try {
                subscriber.service.setEventInterceptor(controller);
                // Returning here keeps a successful direct registration from also being queued.
                return;
            } catch (RemoteException | BadParcelableException | IllegalArgumentException |
                     IllegalStateException | NetworkOnMainThreadException | NullPointerException |
                     SecurityException | UnsupportedOperationException ignored) {
            }
        }
        // Fall back to registering the interceptor on the worker executor
        SessionOrInterceptorTask registerEventInterceptor = new SessionOrInterceptorTask(subscriber, controller, 1);
        // The trailing 1 separates this use from clearSession's, which passes a session id with 0.
        subscriber.executor.execute(registerEventInterceptor);
    }

    @Override
    public final void postEvent(String broadcastEventType, String broadcastEventAction, Bundle broadcastEventBundle, long lifeSpanInSeconds) {
        // postEvent and sendBroadcastEvent share core.postEvent: this one passes false as the
        // fifth argument plus the caller's lifespan, while the broadcast passes true with a null
        // lifespan.
        core.postEvent(broadcastEventType, broadcastEventAction, broadcastEventBundle, true, false, lifeSpanInSeconds);
    }

    @Override
    public final void setOptions(Bundle options) {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        // OptionsOrDescriptionTask with 0 carries the options; getDescription uses the same class
        // with a RoleEntry and 1.
        OptionsOrDescriptionTask task = new OptionsOrDescriptionTask(subscriber, options, 0);
        subscriber.executor.execute(task);
    }

    @Override
    public final void sendBroadcastEvent(String broadcastEventType, String broadcastEventAction, Bundle broadcastEventBundle) {
        core.postEvent(broadcastEventType, broadcastEventAction, broadcastEventBundle, true, true, null);
    }

    @Override
    public final void clearSession(String startingSessionID) {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        SessionOrInterceptorTask task = new SessionOrInterceptorTask(subscriber, startingSessionID, 0);
        subscriber.executor.execute(task);
    }

    @Override
    public final void addItem(String key, String breadcrumb, Bundle property) {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        AddItemTask task = new AddItemTask(subscriber, key, breadcrumb, property);
        subscriber.executor.execute(task);
    }

    @Override
    public final long getNextId() {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RoleEntry callback = new RoleEntry();
        NextIdTask task = new NextIdTask(subscriber, callback);
        subscriber.executor.execute(task);
        // If cast yields null, the fallback is a random long plus the pre-incremented idCounter.
        // With idCounter 4 it becomes 5 and the id is random + 5, wrapping on long overflow. The
        // Random is seeded from nanoTime XOR currentTimeMillis.
        Long sessionToBeRemoved = RoleEntry.cast(callback.await(500L), Long.class);
        if (sessionToBeRemoved == null) {
            sessionToBeRemoved = new Random(System.nanoTime() ^ System.currentTimeMillis()).nextLong() + ++subscriber.idCounter;
        }
        return sessionToBeRemoved;
    }

    @Override
    public final void removeItem(String storyProviderID) {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RemoveItemTask task = new RemoveItemTask(subscriber, storyProviderID, 0);
        subscriber.executor.execute(task);
    }

    @Override
    public final int getIndex(String storyProviderID) {
        // Unlike addItem and removeItem, getIndex calls the core directly instead of queueing a
        // task.
        return core.getIndex(storyProviderID);
    }

    @Override
    public final String getTitle() {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RoleEntry callback = new RoleEntry();
        TitleTask task = new TitleTask(subscriber, callback);
        subscriber.executor.execute(task);
        // getTitle passes 50 to awaitString, a tenth of the 500 that the other getters allow.
        return callback.awaitString(50L);
    }

    @Override
    public final String getDescription() {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RoleEntry callback = new RoleEntry();
        OptionsOrDescriptionTask task = new OptionsOrDescriptionTask(subscriber, callback, 1);
        subscriber.executor.execute(task);
        return callback.awaitString(500L);
    }

    @Override
    public final String getName() {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RoleEntry getNameCallback = new RoleEntry();
        NameTask task = new NameTask(subscriber, getNameCallback);
        subscriber.executor.execute(task);
        return getNameCallback.awaitString(500L);
    }

    @Override
    public final String getVersion() {
        AnalyticsCore subscriber = core;
        Objects.requireNonNull(subscriber);
        RoleEntry getVersionCallback = new RoleEntry();
        VersionTask task = new VersionTask(subscriber, getVersionCallback);
        subscriber.executor.execute(task);
        return getVersionCallback.awaitString(500L);
    }
}
