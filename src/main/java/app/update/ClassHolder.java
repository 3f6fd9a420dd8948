/*
 * Wraps a Class so it can travel in a Parcel: writeToParcel writes only the class name, and
 * CREATOR resolves that name back with Class.forName. A name that cannot be resolved yields null
 * instead of a holder, so readers must handle null.
 */
package app.update;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassHolder implements Parcelable {
    public static final String tag = ClassHolder.class.getSimpleName();
    public final Class<?> type;

    public ClassHolder(Class<?> type) {
        this.type = type;
    }

    // - parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelFlags) {
        // type must be non-null, since getName is called on it.
        parcel.writeString(type.getName());
    }

    public static final Parcelable.Creator<ClassHolder> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            Class<?> cls = null;
            try {
                cls = Class.forName(in.readString());
                return new ClassHolder(cls);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        @Override
        public Object[] newArray(int size) {
            return new ClassHolder[size];
        }
    };
}
