/*
 * Rebuilds a DeviceStatus from a parcel written by DeviceStatus.writeToParcel. It reads field
 * headers until the end position returned by SafeParcelReader.s, stores each recognized field id 2
 * to 8 in a local, and builds the object only after all headers are consumed, so fields may arrive
 * in any order.
 */
package app.cast;

import android.os.Parcel;
import android.os.Parcelable;

import app.castapi.ApplicationMetadata;
import app.castapi.CastDevice;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DeviceStatusCreator implements Parcelable.Creator {

    @Override
    public Object[] newArray(int size) {
        return new DeviceStatus[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // These defaults survive when a field is absent, so a missing volume becomes 0.0 rather
        // than the NaN the no-arg DeviceStatus constructor uses.
        CastDevice castDevice = null;
        boolean muted = false;
        int activeInputState = 0;
        double volume = 0.0;
        ApplicationMetadata applicationMetadata = null;
        int standbyState = 0;
        double volumeIncrement = 0.0;
        int end = SafeParcelReader.s(parcel);
        while(parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch((char)header) {
                case 2: {
                    volume = SafeParcelReader.l(parcel, header);
                    break;
                }
                case 3: {
                    muted = SafeParcelReader.j(parcel, header);
                    break;
                }
                case 4: {
                    activeInputState = SafeParcelReader.o(parcel, header);
                    break;
                }
                case 5: {
                    // Nested parcelables are built through each type's own CREATOR.
                    castDevice = SafeParcelReader.d(parcel, header, CastDevice.CREATOR);
                    break;
                }
                case 6: {
                    standbyState = SafeParcelReader.o(parcel, header);
                    break;
                }
                case 7: {
                    applicationMetadata = SafeParcelReader.d(parcel, header, ApplicationMetadata.CREATOR);
                    break;
                }
                case 8: {
                    volumeIncrement = SafeParcelReader.l(parcel, header);
                    break;
                }
                default: {
                    // Ids outside 2 to 8 set no field; the header is passed to SafeParcelReader.r
                    // before the loop continues.
                    SafeParcelReader.r(parcel, header);
                }
            }
        }
        SafeParcelReader.i(parcel, end);

        // Argument order must match the constructor: volume, muted, input, device, standby,
        // metadata, increment.
        return new DeviceStatus(volume, muted, activeInputState, castDevice, standbyState, applicationMetadata, volumeIncrement);
    }

    public DeviceStatusCreator() {
        super();
    }
}
