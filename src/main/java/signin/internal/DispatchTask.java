/*
 * Packs one of seven deferred jobs into a Runnable. The kind field selects the job, and first and
 * second carry its two arguments, which run casts back. Kind 0 finishes sign-in from a response, 1
 * routes a tag event by the container's load state, 2 applies an app's consent setting, 3 clears a
 * conditional property, 4 installs a newly bound measurement service, and 5 reports a task error
 * to a failure listener. Any other kind runs the extraction loop. Callers must pair each kind with
 * the argument types its branch casts to.
 */
package signin.internal;

import android.os.Bundle;
import android.os.RemoteException;

import app.tagmanager.ContainerLoader;
import app.tagmanager.SubsettingsFragment;

import base.AccountAccessor;
import base.AccountResolution;
import base.Checks;
import base.RemoteClient;

import com.google.android.gms.common.api.Scope;

import connection.ConnectionOutcome;

import extraction.ClientSettingsBuilder;
import extraction.CommitTask;
import extraction.ExtractTask;
import extraction.ExtractionException;
import extraction.ExtractionLoop;
import extraction.ExtractionService;
import extraction.MergeTask;
import extraction.PackServiceClient;
import extraction.PatchTask;
import extraction.QueuedTask;
import extraction.SessionRegistry;
import extraction.VerifyTask;

import java.util.Objects;
import java.util.Set;

import logging.TagLogger;

import login.SignInResponse;

import measurement.AppDescriptor;
import measurement.ConditionalEntry;
import measurement.ConsentState;
import measurement.EventRecord;
import measurement.MeasurementBinder;
import measurement.MeasurementEngine;
import measurement.MeasurementRuntime;
import measurement.MeasurementScope;
import measurement.MeasurementService;
import measurement.PropertyValue;
import measurement.RemoteServiceClient;
import measurement.ServiceConnector;

import sessions.SessionUpdate;

import tasks.ConfigResult;
import tasks.ErrorReportTask;
import tasks.FailureListener;

import util.ErrorHandler;

public final class DispatchTask implements Runnable {
    /**
     * Argument whose type depends on kind; in the extraction job it holds the Bundle rather than
     * the service.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * Generic constructor; the caller must make sure first and second match the casts of the
     * chosen kind, or run fails with ClassCastException.
     */
    public DispatchTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kind 0: the sign-in client and the response it got. Every path through this
                // branch ends by disconnecting the client's session, whether sign-in succeeded or
                // failed.
                SignInClient client = (SignInClient) first;
                SignInResponse response = (SignInResponse) second;
                ConnectionOutcome result = response.outcome;
                // Only a successful outer outcome leads on to the account resolution; an outer
                // failure is reported to the callbacks unchanged.
                if (result.isSuccessful()) {
                    AccountResolution resolveAccountResponse = response.resolution;
                    // A successful response must carry a resolution, so a missing one fails fast
                    // here with NullPointerException.
                    Objects.requireNonNull(resolveAccountResponse, "null reference");
                    result = resolveAccountResponse.outcome;
                    // The sign-in itself worked but resolving the account did not, so the inner
                    // outcome is reported and the session is disconnected before the early return.
                    if (!result.isSuccessful()) {
                        String resultText = String.valueOf(result);
                        Exception trace = new Exception();
                        String message = "Sign-in succeeded with resolve account failure: ".concat(resultText);
                        ((ClientConnection) client.callbacks).onSignInFailed(result);
                        ((RemoteClient) client.client).disconnect();
                        return;
                    }

                    SignInCallbacks callbacks = client.callbacks;
                    AccountAccessor accessor = resolveAccountResponse.getAccountAccessor();
                    Set<Scope> scopes = client.scopes;
                    ClientConnection connection = (ClientConnection) callbacks;
                    Objects.requireNonNull(connection);
                    // Both the accessor and the scopes are required. They are stored on the
                    // connection even when it is not yet connected, and are passed to its client
                    // at once only if the connection is already connected.
                    if (accessor != null && scopes != null) {
                        connection.accountAccessor = accessor;
                        connection.scopes = scopes;
                        if (connection.connected) {
                            connection.client.h(accessor, scopes);
                        }
                    } else {
                        Exception trace = new Exception();
                        // A missing accessor or scope set is reported as a failed outcome with
                        // code 4.
                        connection.onSignInFailed(new ConnectionOutcome(4));
                    }
                } else {
                    ((ClientConnection) client.callbacks).onSignInFailed(result);
                }

                ((RemoteClient) client.client).disconnect();
                return;
            }
            case 1:
                // Kind 1: the container's loadState decides the event's fate. State 2 hands the
                // event to the container callback now. State 1 appends it to the container's
                // events list. State 3 logs it directly only when it is passthrough. Any other
                // state drops it without action.
                if (((ContainerLoader) first).loadState == 2) {
                    String eventName = String.valueOf(((SubsettingsFragment) second).name);
                    if (eventName.length() != 0) {
                        String message = "Evaluating tags for event ".concat(eventName);
                    }

                    ((ContainerLoader) first).callback.handleEvent((SubsettingsFragment) second);
                } else if (((ContainerLoader) first).loadState == 1) {
                    ((ContainerLoader) first).events.add((SubsettingsFragment) second);
                    String eventName = String.valueOf(((SubsettingsFragment) second).name);
                    StringBuilder builder = new StringBuilder(eventName.length() + 30);
                } else if (((ContainerLoader) first).loadState == 3) {
                    String eventName = String.valueOf(((SubsettingsFragment) second).name);
                    StringBuilder builder = new StringBuilder(eventName.length() + 61);
                    // In state 3 only passthrough events reach the container's clock, logged with
                    // the literal app as first argument plus the event's own name, params and
                    // timestamp; the rest are discarded.
                    if (((SubsettingsFragment) second).passthrough) {
                        try {
                            ((ContainerLoader) first).clock.logEvent("app", ((SubsettingsFragment) second).name, ((SubsettingsFragment) second).params, ((SubsettingsFragment) second).currentTimeMillis());
                            String loggedName = String.valueOf(((SubsettingsFragment) second).name);
                            StringBuilder loggedBuilder = new StringBuilder(loggedName.length() + 38);
                        } catch (RemoteException e) {
                            // A RemoteException from logging goes to ErrorHandler with the
                            // container's context instead of propagating out of run.
                            ErrorHandler.handle(((ContainerLoader) first).context, e);
                        }
                    } else {
                        String discardedName = String.valueOf(((SubsettingsFragment) second).name);
                        if (discardedName.length() != 0) {
                            String message = "Discarded non-passthrough event ".concat(discardedName);
                        }
                    }
                }

                return;
            case 2: {
                ((MeasurementBinder) first).engine.ensureReady();
                MeasurementEngine engine = ((MeasurementBinder) first).engine;
                AppDescriptor app = (AppDescriptor) second;
                engine.getScheduler().checkOnWorkerThread();
                engine.checkInitialized();
                // An empty or missing package name fails here, before any consent is read or
                // written.
                Checks.notEmpty(app.packageName);
                ConsentState consent = ConsentState.fromString(app.consentSettings);
                // The previous consent is read before the new one is stored, so the two can be
                // compared afterwards.
                ConsentState previousConsent = engine.getConsent(app.packageName);
                engine.getLogger().detail.logWithArgs("Setting consent, package, consent", app.packageName, consent);
                engine.setConsent(app.packageName, consent);
                // The app is refreshed only when differsFrom reports a change from the previous
                // consent, so re-applying an equal setting skips the refresh.
                if (consent.differsFrom(previousConsent)) {
                    engine.refreshApp(app);
                }

                return;
            }
            case 3: {
                // Kind 3: clears the conditional user property described by the bundle's keys; the
                // scope's thread and active checks must pass first.
                MeasurementScope scope = (MeasurementScope) first;
                Bundle bundle = (Bundle) second;
                scope.checkThread();
                scope.checkActive();
                Objects.requireNonNull(bundle, "null reference");
                String name = bundle.getString("name");
                // The property name is required; a missing or empty name fails before anything is
                // built or sent.
                Checks.notEmpty(name);
                // With measurement disabled, the request is only logged and then dropped.
                if (!((MeasurementRuntime) scope.runtime).isEnabled()) {
                    ((MeasurementRuntime) scope.runtime).getLogger().detail.log("Conditional property not cleared since app measurement is disabled");
                } else {
                    // The clearing value is built with timestamp 0 and a null value.
                    PropertyValue property = new PropertyValue(name, 0L, null, "");
                    EventRecord expiredEvent;

                    // The expired event is built from the bundle's app_id, expired_event_name,
                    // expired_event_params and creation_timestamp. If building it throws
                    // IllegalArgumentException, the whole clear is abandoned and nothing is sent.
                    try {
                        expiredEvent = ((MeasurementRuntime) scope.runtime).getUtils().createEvent(bundle.getString("app_id"), bundle.getString("expired_event_name"), bundle.getBundle("expired_event_params"), "", bundle.getLong("creation_timestamp"), true, true);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    // The entry copies app_id, creation_timestamp, active, trigger_event_name,
                    // trigger_timeout and time_to_live straight from the bundle; absent long keys
                    // read as 0 and an absent active reads as false, per Bundle defaults.
                    ConditionalEntry entry = new ConditionalEntry(bundle.getString("app_id"), "", property, bundle.getLong("creation_timestamp"), bundle.getBoolean("active"), bundle.getString("trigger_event_name"), null, bundle.getLong("trigger_timeout"), null, bundle.getLong("time_to_live"), expiredEvent);
                    ((MeasurementRuntime) scope.runtime).getServiceClient().sendConditionalProperty(entry);
                }

                return;
            }
            case 4:
                // Kind 4: works under the connector's monitor, so clearing connecting and
                // installing the service do not interleave with other code synchronized on the
                // same connector.
                synchronized ((ServiceConnector) this.first) {
                    ((ServiceConnector) this.first).connecting = false;
                    // connecting is cleared in every case. If the owner already reports connected,
                    // the new service is ignored, so an existing connection is not replaced.
                    if (!((ServiceConnector) this.first).owner.isConnected()) {
                        ((MeasurementRuntime) ((ServiceConnector) this.first).owner.runtime).getLogger().info.log("Connected to remote service");
                        RemoteServiceClient serviceClient = ((ServiceConnector) this.first).owner;
                        MeasurementService service = (MeasurementService) this.second;
                        serviceClient.checkThread();
                        Objects.requireNonNull(service, "null reference");
                        // The service is assigned before afterConnect and processPending run, so
                        // both see it in place.
                        serviceClient.service = service;
                        serviceClient.afterConnect();
                        serviceClient.processPending();
                    }

                    return;
                }
            case 5:
                // Kind 5: reads the listener under the task's lock. With no listener the error is
                // dropped, and a result without an error fails with NullPointerException.
                synchronized (((ErrorReportTask) this.first).lock) {
                    FailureListener listener = ((ErrorReportTask) this.first).listener;
                    if (listener != null) {
                        Exception error = ((ConfigResult) this.second).getError();
                        Objects.requireNonNull(error, "null reference");
                        listener.onFailure(error);
                    }

                    return;
                }
            default: {
                // Default kind: second is the extraction service and first the bundle, matching
                // the order set by the two-argument constructor.
                ExtractionService service = (ExtractionService) second;

                Bundle bundle = (Bundle) first;

                SessionRegistry registry = service.sessions;
                Objects.requireNonNull(registry);

                // The session update runs through the registry's runGuarded, and the extractor
                // loop starts only when that call yields true.
                if ((Boolean) registry.runGuarded(new SessionUpdate(registry, bundle))) {
                    ExtractionLoop loop = service.looper;
                    Objects.requireNonNull(loop);
                    TagLogger logger = ExtractionLoop.LOG;
                    logger.info("Run extractor loop");
                    // compareAndSet lets only one caller drive the loop at a time. A concurrent
                    // call just logs and returns, leaving the running loop to drain the queue.
                    if (loop.looping.compareAndSet(false, true)) {
                        // Repeats until next yields null, then clears looping. A failure while
                        // fetching leaves task null, so it also ends this run of the loop after
                        // the failure is handled.
                        while (true) {
                            QueuedTask task = null;

                            try {
                                task = loop.taskQueue.next();
                            } catch (ExtractionException e) {
                                ExtractionLoop.LOG.error("Error while getting next extraction task: %s", e.getMessage());
                                // A fetch failure tied to a session, meaning sessionId 0 or more,
                                // is reported to the pack service and fails that session; a
                                // negative id is only logged.
                                if (e.sessionId >= 0) {
                                    PackServiceClient serviceClient = (PackServiceClient) loop.serviceSource.get();
                                    serviceClient.reportFailure(e.sessionId);
                                    loop.failSession(e.sessionId, e);
                                }
                            }

                            if (task == null) {
                                loop.looping.set(false);
                                return;
                            }

                            // Each task type goes to its own handler; an unrecognized type is
                            // logged and skipped, and the loop moves on.
                            try {
                                if (task instanceof ExtractTask) {
                                    loop.extractHandler.handle((ExtractTask) task);
                                } else if (task instanceof ClientSettingsBuilder) {
                                    loop.settingsHandler.handle((ClientSettingsBuilder) task);
                                } else if (task instanceof VerifyTask) {
                                    loop.verifyHandler.handle((VerifyTask) task);
                                } else if (task instanceof MergeTask) {
                                    loop.mergeHandler.handle((MergeTask) task);
                                } else if (task instanceof PatchTask) {
                                    loop.patchHandler.handle((PatchTask) task);
                                } else if (task instanceof CommitTask) {
                                    loop.commitHandler.handle((CommitTask) task);
                                } else {
                                    ExtractionLoop.LOG.error("Unknown task type: %s", task.getClass().getName());
                                }
                            } catch (Exception e) {
                                // An exception from a handler fails only that task's session,
                                // through the pack service report and failSession, and the loop
                                // continues with the next task.
                                ExtractionLoop.LOG.error("Error during extraction task: %s", e.getMessage());
                                PackServiceClient serviceClient = (PackServiceClient) loop.serviceSource.get();
                                serviceClient.reportFailure(task.sessionId);
                                loop.failSession(task.sessionId, e);
                            }
                        }
                    } else {
                        logger.debug("runLoop already looping; return");
                    }
                }
                return;
            }
        }
    }

    /**
     * Convenience constructor for the extraction job: kind 6 lands in the default branch, and the
     * service goes into second and the bundle into first.
     */
    public DispatchTask(ExtractionService service, Bundle bundle) {
        kind = 6;
        second = service;
        first = bundle;
    }
}
