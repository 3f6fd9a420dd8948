/*
 * Models a media item read from JSON, with an id, a media URL and a feature flag. parseField maps
 * each JSON key to a MediaKey and stores the value in the matching field. It either reads that
 * value from a JsonReader or takes a value that is already supplied. getName always returns null.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class MediaContent extends CachedModel {
    public static final Parcelable.Creator<MediaContent> CREATOR = new BaseModel.ModelCreator<>(MediaContent.class);
    public boolean feature;
    public String mediaUrl;

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> map, boolean create, boolean force) throws IOException, InstantiationException, IllegalAccessException {
        // Keys not in MediaKey return false and change nothing.
        MediaKey key = MediaKey.lookup.get(tag);
        if (key == null) {
            Objects.toString(key);
            return false;
        }
        // Ordinals follow MediaKey declaration order: 0 is contentId, 1 is mediaUrl and 2 is
        // isFeature.
        switch (key.ordinal()) {
            case 0:
                // With a reader, the value comes from the JSON stream; otherwise the passed value
                // is used as is.
                if (reader != null) {
                    value = BaseModel.readString(reader, this.id);
                }
                this.id = (String) value;
                break;
            case 1:
                if (reader != null) {
                    value = BaseModel.readString(reader, this.mediaUrl);
                }
                this.mediaUrl = (String) value;
                break;
            case 2:
                if (reader != null) {
                    value = BaseModel.readBooleanValue(reader, this.feature);
                }
                // Unboxing means a null value here throws NullPointerException.
                this.feature = ((Boolean) value).booleanValue();
                break;
            default:
                return false;
        }
        // When a map is given, the stored value is also recorded there under its JSON key.
        if (map != null) {
            map.put(key.tag, value);
        }
        return true;
    }

    @Override
    public String getName() {
        return null;
    }

    public enum MediaKey implements BaseModel.Tagged {
        ID("contentId"),
        MediaURL("mediaUrl"),
        IsFeature("isFeature");

        /**
         * Maps each JSON key to its constant for the lookups in parseField.
         */
        public static final Map<String, MediaKey> lookup = BaseModel.buildTagMap(values());
        public final String tag;

        MediaKey(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return this.tag;
        }
    }
}
