/*
 * Binder stub for the IBundleCallback interface named in the constructor; transaction code 1
 * unparcels a Bundle from the incoming data and passes it to onBundle.
 */
package app.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import app.analytics2.e0_2;
import app.analytics2.n_2;

public abstract class BundleCallbackStub extends n_2 implements BundleCallback {
    public BundleCallbackStub() {
        super("com.google.android.gms.cast.internal.IBundleCallback");
    }

    @Override
    public final boolean f(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 1 is handled; for any other code f returns false and the data parcel is not
        // read.
        if (code == 1) {
            onBundle(e0_2.a(data, Bundle.CREATOR));
            return true;
        }
        return false;
    }
}
