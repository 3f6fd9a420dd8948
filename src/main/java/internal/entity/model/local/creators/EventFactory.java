/*
 * Exposes one static creator whose createFromParcel hands the parcel straight to the
 * VirtuosoIdentifier constructor, so reading depends on the writer's field order. The private
 * constructor keeps the class a holder only.
 */
package internal.entity.model.local.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoIdentifier;

/**
 * Parcelable creator behind IIdentifier.CREATOR: rebuilds an identifier from the fields
 * VirtuosoIdentifier.writeToParcel writes.
 */
public final class EventFactory {

    public static final Parcelable.Creator<IIdentifier> CREATOR = new Parcelable.Creator<IIdentifier>() {
        @Override
        public IIdentifier createFromParcel(Parcel in) {
            return new VirtuosoIdentifier(in);
        }

        @Override
        public IIdentifier[] newArray(int size) {
            // The array slots start as null, for the caller to fill.
            return new IIdentifier[size];
        }
    };

    private EventFactory() {
    }
}
