/*
 * Parcelable snapshot of a cast device's status: volume, mute flag, active input and standby
 * states, the device, application metadata and volume increment. writeToParcel emits each field
 * under a numbered header with ids 2 to 8, and DeviceStatusCreator reads them back by those ids
 * into the seven-argument constructor, so the ids on both sides must stay in step. equals and
 * hashCode cover the same seven fields.
 */
package app.cast;

import android.os.Parcel;
import android.os.Parcelable;

import app.castapi.ApplicationMetadata;
import app.castapi.CastDevice;
import app.parcelio.ParcelWriter;
import app.safeparcel.SafeParcelableBase;

import java.util.Arrays;

public final class DeviceStatus extends SafeParcelableBase {
    public static final Parcelable.Creator<DeviceStatus> CREATOR;
    public double volume;
    public boolean muted;
    public int activeInputState;
    public CastDevice castDevice;
    public int standbyState;
    public ApplicationMetadata applicationMetadata;
    public double volumeIncrement;

    /**
     * NaN and -1 are the defaults here for volume, increment, input and standby; a parcel lacking
     * those fields yields 0 instead, taken from the creator's own defaults.
     */
    public DeviceStatus() {
        super();
        this.volume = 0.0 / 0.0;
        this.muted = false;
        this.activeInputState = -1;
        this.castDevice = null;
        this.standbyState = -1;
        this.applicationMetadata = null;
        this.volumeIncrement = 0.0 / 0.0;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;
        if(o == this) {
            return isEqual;
        }
        if(!(o instanceof DeviceStatus)) {
            return false;
        }
        // castDevice and applicationMetadata are compared through AnalyticsHelper.areEqual, while
        // the doubles, ints and boolean compare with ==.
        if(this.volume == ((DeviceStatus)o).volume && this.muted == ((DeviceStatus)o).muted && this.activeInputState == ((DeviceStatus)o).activeInputState && AnalyticsHelper.areEqual(this.castDevice,((DeviceStatus)o).castDevice) && this.standbyState == ((DeviceStatus)o).standbyState && AnalyticsHelper.areEqual(this.applicationMetadata,((DeviceStatus)o).applicationMetadata) && this.volumeIncrement == ((DeviceStatus)o).volumeIncrement) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.volume, this.muted, this.activeInputState, this.castDevice, this.standbyState, this.applicationMetadata, this.volumeIncrement});
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // finishHeader at the end uses the position returned here, so every field write must sit
        // between the two calls.
        int headerStart = ParcelWriter.beginHeader(dest,20293);
        // each field header is (size << 16) | field id
        double volumeValue = this.volume;
        // 0x80002 splits as size 8, the bytes of one double, and field id 2; likewise 0x40003
        // below is size 4 for an int and id 3.
        dest.writeInt(0x80002);
        dest.writeDouble(volumeValue);
        int mutedValue = this.muted ? 1 : 0;
        dest.writeInt(0x40003);
        dest.writeInt(mutedValue);
        int inputStateValue = this.activeInputState;
        dest.writeInt(0x40004);
        dest.writeInt(inputStateValue);
        // Device and metadata go through ParcelWriter with field ids 5 and 7 instead of a
        // hand-written header.
        ParcelWriter.writeParcelable(dest,5,this.castDevice,flags,false);
        int standbyValue = this.standbyState;
        dest.writeInt(0x40006);
        dest.writeInt(standbyValue);
        ParcelWriter.writeParcelable(dest,7,this.applicationMetadata,flags,false);
        double incrementValue = this.volumeIncrement;
        dest.writeInt(0x80008);
        dest.writeDouble(incrementValue);
        ParcelWriter.finishHeader(dest,headerStart);
    }

    public DeviceStatus(double paramDouble1, boolean paramBoolean, int paramInt1, CastDevice paramCastDevice, int paramInt2, ApplicationMetadata paramApplicationMetadata, double paramDouble2) {
        super();
        this.volume = paramDouble1;
        this.muted = paramBoolean;
        this.activeInputState = paramInt1;
        this.castDevice = paramCastDevice;
        this.standbyState = paramInt2;
        this.applicationMetadata = paramApplicationMetadata;
        this.volumeIncrement = paramDouble2;
    }

    static {
        CREATOR = new DeviceStatusCreator();
    }
}
