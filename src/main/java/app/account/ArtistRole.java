/*
 * Model for an ID and name pair read from the JSON members key and name. parseField fills the
 * inherited id or the name field and records the value read under its JSON tag in includedKeys.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Associates an ID name pairs.
 */
public class ArtistRole extends CachedModel {

    public String name;
    public static final List<ArtistRole> instances = new ArrayList<>();

    public static final Parcelable.Creator<ArtistRole> CREATOR = new ModelCreator<>(ArtistRole.class);

    public ArtistRole() {

    }

    /**
     * Maps the JSON member names to the two fields parseField handles.
     */
    public enum NameField implements Tagged {
        ID("key"),
        NAME("name");

        public static final Map<String, NameField> byTag = buildTagMap(NameField.values());

        public final String tag;

        NameField(String tag) {
            this.tag = tag;

        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(final String key, final JsonReader reader, Object cacheKeyValue, final Map<String, Object> includedKeys,
        boolean includeKeys, boolean detectInclude) throws IOException,
        InstantiationException, IllegalAccessException {
        // Unknown members return false and leave includedKeys untouched.
        boolean ret = true;
        final NameField nf = NameField.byTag.get(key);
        if (nf == null) {
            ret = false;
        } else {
            switch (nf) {
                case ID:
                    id = readStringOrDefault(reader, cacheKeyValue, id);
                    // The value just read replaces cacheKeyValue so includedKeys gets what was
                    // stored; for example, key 12 records key to 12.
                    cacheKeyValue = id;
                    break;
                case NAME:
                    name = readStringOrDefault(reader, cacheKeyValue, name);
                    cacheKeyValue = name;
                    break;
            }
            if (includedKeys != null) {
                includedKeys.put(nf.getTag(), cacheKeyValue);
            }
        }
        return ret;
    }
}
