/*
 * Holds mutable state for one cast device connection: the device, a status listener, volume,
 * application status, request counter, session state, metadata and progress flags, plus a shared
 * logger and two lock objects created once at class load. DispatchRunnable type 0 reads
 * statusListener and updates applicationStatus and firstStatusUpdate on each application status
 * update.
 */
package app.cast;

import app.castapi.ApplicationMetadata;
import app.castapi.CastApi;
import app.castapi.CastDevice;
import app.client.BaseClient;

public final class CastClient extends BaseClient<CastDeviceControllerProxy> {
    public static final TaggedLogger LOGGER;
    public static final Object SESSION_LOCK;
    public static final Object LAUNCH_LOCK;
    public CastDevice castDevice;
    public CastApi.Listener statusListener;
    public double volume;
    public boolean applicationStopping;
    public String applicationStatus;
    public int requestCounter;
    public int sessionState;
    public ApplicationMetadata applicationMetadata;
    public boolean connectionInProgress;
    public boolean firstStatusUpdate;

    protected CastClient() {
        super(null, null, 0, null, null, null);
    }

    static {
        LOGGER = new TaggedLogger("CastClientImpl");
        SESSION_LOCK = new Object();
        LAUNCH_LOCK = new Object();
    }
}
