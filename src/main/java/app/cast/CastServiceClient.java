/*
 * Client that binds to the Cast device controller service and turns the returned binder into a
 * CastServiceProxy. The constructor passes the fixed value 161 with the looper, settings and both
 * callbacks to the superclass. The overrides return the bind action, the interface descriptor, the
 * shared b0_2.e array and the constant 12451000.
 */
package app.cast;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import c6.d_2;

import com.google.android.gms.common.api.GoogleApiClient;

import g6.c_2;
import g6.f_2;

import t5.b0_2;

public final class CastServiceClient extends f_2 {

    public CastServiceClient(
        Context context, 
        Looper looper, 
        c_2 clientSettings, 
        GoogleApiClient.ConnectionCallbacks connectionCallbacks, 
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {

        super(context, looper, 161, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    // Wraps the binder in a local proxy unless it already is the service interface.
    @Override
    public final IInterface o(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        
        // queryLocalInterface returns an interface only for a binder living in this process; if
        // that is not a CastServiceProxy, or the binder is remote, a new proxy wraps the binder.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.cast.internal.ICastService");
        return queryLocalInterface instanceof CastServiceProxy ? (CastServiceProxy) queryLocalInterface : new CastServiceProxy(iBinder);
    }

    @Override
    public final d_2[] r() {
        return b0_2.e;
    }

    @Override
    public final int j() {
        return 12451000;
    }

    @Override
    public final String x() {
        // Must equal the descriptor passed to queryLocalInterface in o, or a local interface is
        // never found.
        return "com.google.android.gms.cast.internal.ICastService";
    }

    @Override
    public final String y() {
        return "com.google.android.gms.cast.service.BIND_CAST_DEVICE_CONTROLLER_SERVICE";
    }
}
