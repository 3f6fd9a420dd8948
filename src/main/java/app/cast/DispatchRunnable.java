/*
 * Runnable that performs one of several unrelated tasks chosen by its type, casting left and right
 * to the types that task expects. Type 0 passes an application status update to a CastClient, type
 * 1 adopts a late service binder, type 2 fans a request out to every container loader, type 3
 * applies or clears a service record, and any other type sends consent settings to a service.
 * Objects of the wrong types make the casts throw ClassCastException.
 */
package app.cast;

import android.os.RemoteException;

import app.castapi.CastApi;

import app.measurement.ClientHolder;
import app.measurement.ConsentClient;
import app.measurement.ConsentService;
import app.measurement.ServiceManager;
import app.measurement.ServiceRecord;
import app.measurement.ServiceRequest;
import app.measurement.TelemetryHost;

import app.tagmanager.ContainerLoader;
import app.tagmanager.LoaderMap;
import app.tagmanager.LoaderRequest;
import app.tagmanager.ServiceBinder;
import app.tagmanager.ServiceSession;
import app.tagmanager.ServiceState;
import app.tagmanager.SettingsConstantsSource;

import app.threading.ThreadChecker;

import signin.internal.DispatchTask;

import java.util.Objects;

public final class DispatchRunnable implements Runnable {
    public final Object left;
    public final Object right;
    public final int type;

    /**
     * Stores left and right as given; the four-argument constructor takes them in the reverse
     * order.
     */
    public DispatchRunnable(Object left, Object right, int type) {
        super();
        this.type = type;
        this.left = left;
        this.right = right;
    }

    @Override
    public final void run() {
        switch(this.type) {
            case 0: {
                // The listener fires when the incoming appId differs from the stored one or on the
                // first update; e.g. stored "A", incoming "A" and firstStatusUpdate false gives
                // hasChanged false and no call. firstStatusUpdate is cleared afterwards whether or
                // not a listener exists.
                CastClient client = (CastClient) left;
                CastAppId status = (CastAppId) right;
                TaggedLogger logger = CastClient.LOGGER;
                String appId = status.appId;
                boolean hasChanged = false;
                if(!AnalyticsHelper.areEqual(appId,client.applicationStatus)) {
                    client.applicationStatus = appId;
                    hasChanged = true;
                }
                TaggedLogger statusLogger = CastClient.LOGGER;
                Object[] logArgs = new Object[]{Boolean.valueOf(hasChanged), Boolean.valueOf(client.firstStatusUpdate)};
                if(statusLogger.isLoggable()) {
                    statusLogger.format("hasChanged=%b, mFirstApplicationStatusUpdate=%b", logArgs);
                }

                CastApi.Listener listener = client.statusListener;
                if(listener != null) {
                    if(hasChanged || client.firstStatusUpdate) {
                        listener.onApplicationStatusChanged();
                    }
                }

                client.firstStatusUpdate = false;
                break;

            }
            case 1: {
                SettingsConstantsSource source = (SettingsConstantsSource)left;
                // a connection arriving after a timeout is only adopted when none is active
                if(!source.session.isConnected()) {
                    source.session.log("Connected to service after a timeout");
                    ServiceSession servicesession = source.session;
                    // The binder is stored before onConnected and getState run, and the state's
                    // dispatcher runs only after onConnected returns; a null state makes
                    // requireNonNull throw.
                    ServiceBinder binderWrapper = (ServiceBinder)right;
                    ThreadChecker.check();
                    servicesession.binder = binderWrapper;
                    servicesession.onConnected();
                    ServiceState state = servicesession.getState();
                    Objects.requireNonNull(state);
                    ThreadChecker.check();
                    state.dispatcher.dispatch();
                }
                break;
            }
            case 2: {
                // Each loader gets its own DispatchTask for the same LoaderRequest, with a third
                // argument of 1, run on that loader's executor; an empty map schedules nothing.
                if(!((LoaderMap)right).loaders.isEmpty()) {
                    for(Object loader: ((LoaderMap)right).loaders.values()) {
                        ((ContainerLoader)loader).executor.execute(new DispatchTask(((ContainerLoader)loader), ((LoaderRequest)left),1));
                    }
                }
                break;
            }
            case 3: {
                ((ClientHolder)right).manager.prepare();
                // After prepare, a null property value clears the record and any other value
                // applies it; e.g. value "x" with a matching record calls apply. In both branches
                // a null request id throws NullPointerException, and a missing record means
                // nothing happens.
                Object value = ((ServiceRequest)left).property.getValue();
                if(value == null) {
                    ServiceManager manager = ((ClientHolder)right).manager;
                    ServiceRequest request = (ServiceRequest)left;
                    Objects.requireNonNull(manager);
                    String id = request.id;
                    Objects.requireNonNull(id, "null reference");
                    ServiceRecord record = manager.findRecord(id);
                    if(record != null) {
                        manager.clear(request, record);
                    }
                }
                else {
                    ServiceManager manager = ((ClientHolder)right).manager;
                    ServiceRequest request = (ServiceRequest)left;
                    Objects.requireNonNull(manager);
                    String id = request.id;
                    Objects.requireNonNull(id, "null reference");
                    ServiceRecord record = manager.findRecord(id);
                    if(record != null) {
                        manager.apply(request, record);
                    }
                }
                break;
            }
            default: {
                ConsentClient consentClient = (ConsentClient)this.right;
                ConsentService service = consentClient.service;
                // Reached by any type other than 0 to 3. With no service, the error is logged and
                // nothing is sent. onServiceUsed runs only after a send that did not throw; a
                // RemoteException is logged, while a null left throws NullPointerException out of
                // run.
                if(service == null) {
                    ((TelemetryHost)consentClient.host).getLog().error.log("Failed to send consent settings to service");
                }
                else {
                    try {
                        Objects.requireNonNull((ServiceRecord)this.left, "null reference");
                        service.sendConsentSettings((ServiceRecord)this.left);
                        ((ConsentClient)this.right).onServiceUsed();
                    }
                    catch(RemoteException e) {
                        ((TelemetryHost)((ConsentClient)this.right).host).getLog().error.logWithArg("Failed to send consent settings to the service", e);
                    }
                }
            }
        }
    }

    /**
     * The first argument becomes right and the second becomes left, the reverse of the
     * three-argument constructor; marker is not stored.
     */
    public DispatchRunnable(Object right, Object left, int type, user.ActivationCodeType marker) {
        super();
        this.type = type;
        this.right = right;
        this.left = left;
    }

}
