/*
 * Turns incoming binder transactions into calls on the CastDeviceControllerListener methods, which
 * subclasses implement. dispatchTransaction picks the callback by transaction code 1 to 15, reads
 * its arguments from the data parcel and reports whether the code was recognized. The descriptor
 * string given to StubBase names the interface this stub answers for.
 */
package app.cast;

import android.os.Parcel;
import android.os.RemoteException;

import app.analytics2.ParcelUtils;
import app.analytics2.StubBase;

import app.castapi.CastDevice;

public abstract class CastDeviceControllerListenerStub extends StubBase implements CastDeviceControllerListener {
    public CastDeviceControllerListenerStub() {
        super("com.google.android.gms.cast.internal.ICastDeviceControllerListener");
    }

    /**
     * Parcel arguments are read by position, so each case must read the exact types in the exact
     * order the sender wrote them; for code 10 that is a string, then a long, then an int. Unknown
     * codes return false without reading anything, and reply is never written.
     */
    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int marker = 0;
        switch(code) {
            case 1: {
                this.onError(data.readInt());
                break;
            }
            case 2: {
                // CastDevice is rebuilt through its CREATOR, and the trailing int becomes the
                // boolean, nonzero meaning true.
                this.onApplicationConnected(ParcelUtils.readParcelable(data, CastDevice.CREATOR), data.readString(), data.readString(), data.readInt() != 0);
                break;
            }
            case 3: {
                this.onLaunchFailed(data.readInt());
                break;
            }
            case 4: {
                String appId = data.readString();
                double volume = data.readDouble();
                marker = ParcelUtils.MARKER;
                // Volume arrives as a double and the muted flag as an int, where 0 means false.
                this.onVolumeStatus(appId, volume, ((data.readInt()) != 0));
                break;
            }
            case 5: {
                this.onNamespaceMessage(data.readString(), data.readString());
                break;
            }
            case 6: {
                this.onMessageReceived(data.readString(), data.createByteArray());
                break;
            }
            case 7: {
                this.onStandbyChanged(data.readInt());
                break;
            }
            case 8: {
                this.onVolumeChanged(data.readInt());
                break;
            }
            case 9: {
                this.onInputChanged(data.readInt());
                break;
            }
            case 10: {
                this.onResponse(data.readString(), data.readLong(), data.readInt());
                break;
            }
            case 11: {
                this.onRequestTimeout(data.readString(), data.readLong());
                break;
            }
            case 12: {
                this.onStatusUpdated(ParcelUtils.readParcelable(data, CastAppId.CREATOR));
                break;
            }
            case 13: {
                this.onDeviceStatusChanged(ParcelUtils.readParcelable(data, DeviceStatus.CREATOR));
                break;
            }
            case 14: {
                this.onRemoteDisplayStopped(data.readInt());
                break;
            }
            case 15: {
                this.onDisconnected(data.readInt());
                break;
            }
            default:
                return false;
        }

        return true;
    }

}
