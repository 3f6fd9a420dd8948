/*
 * Keeps one shared StoreKey per normalized key and group pair in a static registry, so equal keys
 * from JSON or from a parcel resolve to the same instance. intern strips hyphens and underscores
 * and lowercases both parts before searching, and the parcel form carries only the normalized code
 * and group, which re-intern to the same entry.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.content.ContentRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * A key within a group, interned so that each normalized key and group pair exists once.
 */
public class StoreKey implements ContentRequest.QueryKey.QueryValue,Parcelable{

    /**
     * Returned for empty input and by the parcel creator for the NA pair; intern never adds it to
     * the registry and does not set its label.
     */
    public static final StoreKey UNKNOWN = new StoreKey("NA", "NA", "NA");

    public static final List<StoreKey> registry = new ArrayList<>();

    /**
     * String value associated with this category.
     */
    public final  String code;
    public  String group;
    public String rawName;
    public int rank;
    public String label;

    public String getPath() {
        return group + ">" + code;
    }

    public StoreKey(String key, String group, String rawName) {
        this.code = key;
        this.group = group;
        this.rawName = rawName;
    }

    /**
     * Example: key Hip-Hop in group genre becomes code hiphop and group genre, and rawName keeps
     * the raw group, not the raw key. A linear scan under the registry lock finds an existing
     * match or adds a new entry.
     */
    public static StoreKey intern(String key, String group) {
        StoreKey sk = UNKNOWN;
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(group)) {
            String searchKey = key.replace("-", "").replace("_", "").toLowerCase();
            String searchGroup = group.replace("-", "").replace("_", "").toLowerCase();
            sk = null;
            synchronized (registry) {
                ArrayList<StoreKey> list = (ArrayList<StoreKey>) registry;
                for (StoreKey test : list) {
                    if (test.code.equalsIgnoreCase(searchKey) && test.group.equalsIgnoreCase(searchGroup)) {
                        sk = test;
                    }
                }
                if (sk == null) {
                    sk = new StoreKey(searchKey, searchGroup, group);
                    list.add(sk);
                }
                // The label is set on first use, and later only when the raw key differs from its
                // normalized form, so a later intern of hiphop keeps the label Hip-Hop.
                if (TextUtils.isEmpty(sk.label) || !searchKey.equalsIgnoreCase(key)) {
                    sk.label = key;
                }
            }
        }
        return sk;
    }

    @Override
    public String asQueryValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public static final Creator<StoreKey> CREATOR = new Creator<StoreKey>() {

        @Override
        public StoreKey createFromParcel(Parcel in) {
            String key = in.readString();
            String cat = in.readString();
            // Only the exact NA and NA pair maps back to UNKNOWN; any other pair goes through
            // intern again.
            if (UNKNOWN.code.equals(key) && UNKNOWN.group.equals(cat)) {
                return UNKNOWN;
            }
            StoreKey sk = StoreKey.intern(key, cat);
            return sk;
        }

        @Override
        public StoreKey[] newArray(int size) {
            return new StoreKey[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(group);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
