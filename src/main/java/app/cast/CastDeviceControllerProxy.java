/*
 * Client side of the ICastDeviceController binder interface.
 */
package app.cast;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.analytics2.ProxyBase;

public final class CastDeviceControllerProxy extends ProxyBase {

    public CastDeviceControllerProxy(IBinder binder) {
        super(binder,"com.google.android.gms.cast.internal.ICastDeviceController");
    }

    /**
     * Sends transaction code 1 with only what obtainRequest put in the parcel; no arguments are
     * added.
     */
    public final void requestStatus() throws RemoteException {
        Parcel request = this.obtainRequest();
        sendRequest(1, request);
    }
}
