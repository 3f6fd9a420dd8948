/*
 * Binder proxy for the remote image picker interface; its one call sends a request and turns the
 * returned binder into an ObjectHandle.
 */
package app.cast.media;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.analytics2.ProxyBase;
import app.dynamic.ObjectHandle;

public final class ImagePickerProxy extends ProxyBase implements ImagePicker {

    public ImagePickerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.cast.framework.media.IImagePicker");
    }

    @Override
    public final ObjectHandle createResult() throws RemoteException {
        // Transaction code 2. The strong binder is read before recycle, because the reply parcel
        // must not be used once recycled.
        final Parcel reply = this.transact(2, this.obtainParcel());
        final ObjectHandle handle = ObjectHandle.Stub.fromBinder(reply.readStrongBinder());
        reply.recycle();
        return handle;
    }
}
