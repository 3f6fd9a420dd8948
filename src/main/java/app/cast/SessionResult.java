package app.cast;

import com.google.android.gms.common.api.Status;

import t5.d_2;
import t5.e_2;

/**
 * Immutable holder of a status, device, session id, application name and launched flag; each
 * single-letter accessor returns one of these fields unchanged.
 */
public final class SessionResult implements e_2.a_2 {

    public final Status status;
    public final d_2 device;
    public final String sessionId;
    public final String applicationName;
    public final boolean launched;

    public SessionResult(
        Status status, 
        d_2 castDevice, 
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
    public final d_2 v() {
        return this.device;
    }

    @Override
    public final Status y() {
        return this.status;
    }

    @Override
    public final String a() {
        return this.applicationName;
    }

    @Override
    public final String h() {
        return this.sessionId;
    }

    @Override
    public final boolean b() {
        return this.launched;
    }
    
}
