/*
 * Parcelable value that wraps one application id string, which may be null. It writes that id as
 * field 2 inside an object header, and equals and hashCode both depend only on the id.
 */
package app.cast;

import android.os.Parcel;
import android.os.Parcelable;

import e3.l_2;

import h6.a_2;

import java.util.Arrays;

public final class CastAppId extends a_2 {

    public static final Parcelable.Creator<CastAppId> CREATOR = new CastAppIdCreator();
    public final String appId;

    public CastAppId() {
        appId = null;
    }

    public CastAppId(
        String str) {
            this.appId = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value returned here is handed to J after the fields are written, so the header wraps
        // exactly the field written between these two calls.
        int beginObjectHeader = l_2.E(parcel, 20293);
        l_2.z(parcel, 2, this.appId, false);
        l_2.J(parcel, beginObjectHeader);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CastAppId)) {
            return false;
        }
        return AnalyticsHelper.areEqual(this.appId, ((CastAppId) obj).appId);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash uses only appId, matching equals; a null id gives 31 * 1 + 0 = 31.
        return Arrays.hashCode(new Object[]{this.appId});
    }
}
