/*
 * Rebuilds an EventTracker from a parcel. It reads fields with ids 2, 3 and 4 into ints, passes
 * any other id to r, and passes the three values to the tracker's constructor in id order.
 */
package app.cast.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ItemIdsCreator implements Parcelable.Creator 
{
    public final Object createFromParcel(final Parcel parcel) {
        final int end  =  SafeParcelReader.s(parcel);
                
        // A field missing from the parcel leaves its value at 0.
        int field2Value    = 0;
        int field3Value    = 0;
        int field4Value    = 0;
        // The loop ends when the parcel position reaches end; all reads go through the same
        // parcel.
        while (parcel.dataPosition() < end) {
            final int header = parcel.readInt();
            // The char cast keeps the low 16 bits of the header as the field id, e.g. header
            // 0x00080003 gives id 3.
            final char fieldId = (char)header;
            
            switch (fieldId) {
              case 2 :
                field2Value = SafeParcelReader.o(parcel, header);
                break;
                
              case 3 :
                field3Value = SafeParcelReader.o(parcel, header);
                break;
                
              case 4 :
                field4Value = SafeParcelReader.o(parcel, header);
                break;
                
              default :
                SafeParcelReader.r(parcel, header);
                break;
            }
        }
        
        // Runs once after the loop, with the same end value the loop stopped at.
        SafeParcelReader.i(parcel, end);
        final EventTracker tracker = new EventTracker(field2Value, field3Value, field4Value);
        return tracker;
    }
    
    /**
     * Only sizes the array; every slot starts as null.
     */
    public final Object[] newArray(final int size) {
        return new EventTracker[size];
    }
}
