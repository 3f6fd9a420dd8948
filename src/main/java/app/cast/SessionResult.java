/*
 * Implements Cast.ApplicationConnectionResult purely by storing its constructor arguments, with no
 * validation, so any of them may be null.
 */
package app.cast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.api.Status;

/**
 * Immutable holder of a status, application metadata, session id, application name and launched
 * flag; each accessor returns one of these fields unchanged.
 */
public final class SessionResult implements Cast.ApplicationConnectionResult {

    public final Status status;
    /**
     * Despite the name, this holds the ApplicationMetadata returned by getApplicationMetadata, not
     * a device.
     */
    public final ApplicationMetadata device;
    public final String sessionId;
    public final String applicationName;
    public final boolean launched;

    public SessionResult(
        Status status, 
        ApplicationMetadata castDevice, 
        String sessionId, 
        String applicationName, 
        boolean launched) {
            this.status = status;
            this.device = castDevice;
            this.sessionId = sessionId;
            this.applicationName = applicationName;
            this.launched = launched;
        }

    @Override
    public final ApplicationMetadata getApplicationMetadata() {
        return this.device;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }

    @Override
    public final String getApplicationStatus() {
        // The application status reported to callers is the value passed as applicationName.
        return this.applicationName;
    }

    @Override
    public final String getSessionId() {
        return this.sessionId;
    }

    @Override
    public final boolean getWasLaunched() {
        // Reports only the flag given at construction; nothing here checks it against the status.
        return this.launched;
    }
    
}
