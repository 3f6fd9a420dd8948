/*
 * Holds one container's loading state and starts loading on background threads. The constructor
 * null-checks the store, executor, scheduler and event service, queues a load event in
 * pendingEvents, then submits a ContainerTask with code 1 to the executor. scheduleLoad cancels
 * any future held in scheduledLoad and stores a newly scheduled DispatchRunnable with code 4, so
 * the field holds only the newest one.
 */
package app.tagmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import events.EventService;
import runtime.ContainerServices;
import tasks.DispatchRunnable;

public final class ContainerLoader {
    public LoadedContainer container;
    /**
     * Starts at 1; volatile makes a write on one thread visible to reads on other threads.
     */
    public volatile int state = 1;
    public List<TagEvent> pendingEvents = new ArrayList<>();
    /**
     * Stays null until scheduleLoad first runs.
     */
    public ScheduledFuture<?> scheduledLoad = null;
    public boolean ready = false;
    public final Context context;
    public final String containerId;
    public final ContainerSource source;
    public final ContainerStore store;
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;
    public final EventService eventService;
    public final ContainerServices services;
    public final LoaderSupport support;
    public final String configValue;
    public final String configName;

    public ContainerLoader(Context context, String containerId, String configName, String configValue,
            ContainerSource source, ContainerStore store, ExecutorService executor,
            ScheduledExecutorService scheduler, EventService eventService, ContainerServices services,
            LoaderSupport support) {
        this.context = context;
        this.containerId = containerId;
        this.source = source;
        // Each check throws NullPointerException before the field is set; context, source,
        // services, support and both config strings are not checked.
        Objects.requireNonNull(store, "null reference");
        this.store = store;
        Objects.requireNonNull(executor, "null reference");
        this.executor = executor;
        Objects.requireNonNull(scheduler, "null reference");
        this.scheduler = scheduler;
        Objects.requireNonNull(eventService, "null reference");
        this.eventService = eventService;
        this.services = services;
        this.support = support;
        this.configValue = configValue;
        this.configName = configName;
        // Queue the initial load event before the container is started.
        TagEvent loadEvent = new TagEvent("gtm.load", new Bundle(), "gtm", new Date(), false, eventService);
        pendingEvents.add(loadEvent);
        // containerId must be non-null here, or length() throws.
        int length = containerId.length();
        new StringBuilder(length + 35);
        // Submitted last, so every field and the queued load event are set before the task is
        // handed off.
        executor.execute(new ContainerTask(this, 1));
    }

    // Cancels any pending load and schedules a new one after the given delay.
    public static void scheduleLoad(ContainerLoader loader, long delayMillis) {
        ScheduledFuture scheduled = loader.scheduledLoad;
        if (scheduled != null) {
            // Passing false lets a load that is already running finish; only a load that has not
            // started is stopped.
            scheduled.cancel(false);
        }
        int length = String.valueOf(loader.containerId).length();
        new StringBuilder(length + 45);
        // With delayMillis 500, the runnable starts about half a second after this call.
        loader.scheduledLoad = loader.scheduler.schedule(new DispatchRunnable(loader, 4), delayMillis, TimeUnit.MILLISECONDS);
    }
}
