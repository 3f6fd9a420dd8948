/*
 * Runnable whose kind selects how target and payload are cast and used, so callers must pass the
 * types that kind expects or run throws ClassCastException. Kind 0 applies a device status to a
 * CastClient and notifies its listener of each change. Kind 1 installs a new tag runtime on a
 * loader, replays queued events and schedules the next load. Kind 2 sends a measurement setting to
 * a connected service. Kind 3 passes the payload to a method on the dynamite service's a field.
 * Any other kind hands the payload to a callback under a lock.
 */
package app.cast;

import android.os.RemoteException;

import app.tagmanager.a2_2;
import app.tagmanager.r6_2;
import app.tagmanager.v1_2;
import app.tagmanager.v2_2;
import app.tagmanager.w2_2;
import app.tagmanager.x1_2;

import c7.w0_2;

import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import i7.b2_2;
import i7.p3_2;
import i7.w5_2;
import i7.z6_2;

import java.util.List;
import java.util.Objects;

public final class DispatchTask implements Runnable {

    /**
     * Values outside 0 to 3 all take the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                CastClient castClient = (CastClient) payload;
                DeviceStatus deviceStatus = (DeviceStatus) target;
                t5.d_2 castDevice = deviceStatus.castDevice;
                if (!AnalyticsHelper.areEqual(castDevice, castClient.castDevice)) {
                    castClient.castDevice = castDevice;
                    castClient.listener.c(castClient.castDevice);
                }
                boolean volumeChanged = false;
                double newVolume = deviceStatus.volume;
                // A NaN volume is ignored, and a change of up to 1e-7 counts as none: 0.5 to
                // 0.50000005 fires nothing, 0.5 to 0.6 does.
                if (!Double.isNaN(newVolume) && Math.abs(newVolume - castClient.volume) > 1.0E-7d) {
                    castClient.volume = newVolume;
                    volumeChanged = true;
                }
                boolean muted = deviceStatus.muted;
                // The muted flag is stored in connectionInProgress, and a change also sets
                // volumeChanged, so a mute toggle uses the same listener.f notification.
                if (muted != castClient.connectionInProgress) {
                    castClient.connectionInProgress = muted;
                    volumeChanged = true;
                }
                Double.isNaN(deviceStatus.volumeIncrement);
                TaggedLogger taggedLogger = CastClient.LOGGER;
                Object[] args = {Boolean.valueOf(volumeChanged), Boolean.valueOf(castClient.applicationStopping)};
                if (taggedLogger.isLoggable()) {
                    taggedLogger.format("hasVolumeChanged=%b, mFirstDeviceStatusUpdate=%b", args);
                }
                t5.e_2.c_2 listener = castClient.listener;
                // applicationStopping is logged as mFirstDeviceStatusUpdate; while it is true, f,
                // a and e fire even when nothing changed.
                if (listener != null && (volumeChanged || castClient.applicationStopping)) {
                    listener.f();
                }
                Integer activeInput = Integer.valueOf(deviceStatus.activeInputState);
                // The stored value is overwritten whether or not it changed, so the next status is
                // compared against this one.
                boolean activeInputChanged = activeInput.intValue() != castClient.sessionState;
                castClient.sessionState = activeInput.intValue();
                Object[] args2 = {Boolean.valueOf(activeInputChanged), Boolean.valueOf(castClient.applicationStopping)};
                if (taggedLogger.isLoggable()) {
                    taggedLogger.format("hasActiveInputChanged=%b, mFirstDeviceStatusUpdate=%b", args2);
                }
                t5.e_2.c_2 listener2 = castClient.listener;
                if (listener2 != null && (activeInputChanged || castClient.applicationStopping)) {
                    listener2.a(castClient.sessionState);
                }
                Integer standbyState = Integer.valueOf(deviceStatus.standbyState);
                // requestCounter holds the last standby state and is compared and overwritten the
                // same way.
                boolean standbyChanged = standbyState.intValue() != castClient.requestCounter;
                castClient.requestCounter = standbyState.intValue();
                Object[] args3 = {Boolean.valueOf(standbyChanged), Boolean.valueOf(castClient.applicationStopping)};
                if (taggedLogger.isLoggable()) {
                    taggedLogger.format("hasStandbyStateChanged=%b, mFirstDeviceStatusUpdate=%b", args3);
                }
                t5.e_2.c_2 listener3 = castClient.listener;
                if (listener3 != null && (standbyChanged || castClient.applicationStopping)) {
                    listener3.e(castClient.requestCounter);
                }
                if (!AnalyticsHelper.areEqual(castClient.applicationMetadata, deviceStatus.applicationMetadata)) {
                    castClient.applicationMetadata = deviceStatus.applicationMetadata;
                }
                // Cleared only after all three notifications, so each of them sees the flag for
                // this update.
                castClient.applicationStopping = false;
                return;
            case 1:
                r6_2 result = (r6_2) this.payload;
                u5.c0 settingsSource = result.c.d;
                androidx.appcompat.widget.m_2 fetcher = result.d;
                v1_2 loader = (v1_2) this.target;
                v2_2 oldRuntime = loader.l;
                w2_2 settings = loader.e;
                // The previous runtime is kept in oldRuntime because whether one existed decides
                // the scheduling at the end.
                loader.l = new v2_2(settings.a, settings.b, settingsSource, fetcher, settings.c, settings.d);
                ((v1_2) this.target).m = 2;
                int length = String.valueOf(((v1_2) this.target).b).length();
                new StringBuilder(length + 48);
                List<a2_2> events = ((v1_2) this.target).n;
                // Events queued before the runtime existed go to the new runtime in list order,
                // then the queue is set to null so they are not replayed again.
                if (events != null) {
                    for (a2_2 event : events) {
                        String eventName = String.valueOf(event.b);
                        if (eventName.length() != 0) {
                            "Evaluating tags for pending event ".concat(eventName);
                        }
                        ((v1_2) this.target).l.c(event);
                    }
                    ((v1_2) this.target).n = null;
                }
                ((v1_2) this.target).l.b();
                String containerId = String.valueOf(((v1_2) this.target).b);
                if (containerId.length() != 0) {
                    "Runtime initialized successfully for container ".concat(containerId);
                }
                long timestamp = ((r6_2) this.payload).c.b;
                // Refresh time is the result timestamp plus 43200000 ms (12 hours) plus
                // k.a(7200000, 259200000), whose arguments are 2 hours and 72 hours in ms.
                long refreshTime = ((v1_2) this.target).k.a(7200000L, 259200000L) + 43200000L + timestamp;
                if (oldRuntime == null) {
                    v1_2 pending = (v1_2) this.target;
                    // Only for the first runtime, when p is set, the result's b is 1 and the
                    // refresh time has passed: the loader is rescheduled with delay 0 if no
                    // FORBIDDEN_COUNT is stored, else k.a(10000, 600000) + 10000 ms.
                    if (pending.p && ((r6_2) this.payload).b == 1 && refreshTime < pending.j.currentTimeMillis()) {
                        v1_2 retrying = (v1_2) this.target;
                        x1_2 retryHandler = retrying.k;
                        v1_2.a(retrying,
                                Math.max(0L, retryHandler.b().getLong("FORBIDDEN_COUNT", 0L)) != 0L
                                ? retryHandler.a(10000L, 600000L) + 10000L : 0L);
                        return;
                    }
                }
                v1_2 scheduled = (v1_2) this.target;
                // Otherwise the next load waits until the refresh time but never less than 900000
                // ms (15 minutes), so a refresh time already past yields exactly 15 minutes.
                v1_2.a(scheduled, Math.max(900000L, refreshTime - scheduled.j.currentTimeMillis()));
                return;
            case 2:
                w5_2 connection = (w5_2) this.target;
                b2_2 service = connection.d;
                // With no bound service the setting is not sent; only an error is logged.
                if (service == null) {
                    ((p3_2) connection.a).b().f.a("Failed to send measurementEnabled to service");
                    return;
                }
                try {
                    // A null payload throws NullPointerException here, which the RemoteException
                    // handler below does not catch.
                    Objects.requireNonNull((z6_2) this.payload, "null reference");
                    service.X((z6_2) this.payload);
                    ((w5_2) this.target).t();
                    return;
                } catch (RemoteException e) {
                    ((p3_2) ((w5_2) this.target).a).b().f.b("Failed to send measurementEnabled to the service", e);
                    return;
                }
            case 3:
                ((AppMeasurementDynamiteService) this.target).a.A().C((w0_2) this.payload, ((AppMeasurementDynamiteService) this.target).a.e());
                return;
            default:
                // Holding b makes reading c and calling it atomic with other code that locks b; a
                // null c drops the payload.
                synchronized (((e9.f_2) this.target).b) {
                    e9.a_2 callback = ((e9.f_2) this.target).c;
                    if (callback != null) {
                        callback.a((e9.m_2) this.payload);
                    }
                    return;
                }
        }
    }
}
