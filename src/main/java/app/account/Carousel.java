/*
 * Models a carousel as an authorized flag plus an ordered list of CarouselEntity items, filled by
 * parseField one JSON key at a time. Each call either reads the value from the JsonReader or, when
 * the reader is null, applies a value the caller already holds. When a fieldsFound map is given,
 * the tag and value are then recorded in it. getName builds the model's name from the flag alone.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Carousel extends CachedModel {

    public static final Parcelable.Creator<Carousel> CREATOR =
            new ModelCreator<>(Carousel.class);

    public boolean authorized;
    /**
     * Final and owned by this object: a parsed array replaces the list's contents, never the list
     * itself.
     */
    public final List<CarouselEntity> items = new ArrayList<>();

    @Override
    public String getName() {
        // The name depends only on the flag, for example "isForAuthorized?false" for a carousel
        // that is not authorized.
        return "isForAuthorized?" + authorized;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        CarouselField field = CarouselField.byTag.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            default:
                return false;

            case ID:
                if (reader != null) {
                    value = readString(reader, id);
                }
                id = (String) value;
                break;
            case AUTH_MODE:
                if (reader != null) {
                    value = readBooleanValue(reader, authorized);
                }
                authorized = (Boolean) value;
                break;
            case ARRAY:
                // With a reader, the array is parsed into CarouselEntity objects under the label
                // "Carousel". Without one, the caller's value must already be a
                // List<CarouselEntity>.
                value = reader == null ? (List<CarouselEntity>) value :
                        readList(reader, CarouselEntity.class, "Carousel", false, false);
                // A null list leaves items untouched; otherwise the old entries are cleared first,
                // so items holds only the latest array.
                if (value != null) {
                    items.clear();
                    items.addAll((List<CarouselEntity>) value);
                }
                break;
        }

        if (fieldsFound != null) {
            // Stores the value under its JSON key, for example "carouselItems" mapped to the list,
            // in the same form parseField accepts as value when the reader is null.
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        return "[" + super.toString()
                + ",auth?" + authorized
                + ",count:" + items.size()
                + "]";
    }

    //=================================================================================
    // JSON parsing

    public enum CarouselField implements BaseModel.Tagged {

        ID("id"),
        AUTH_MODE("authorized"),
        ARRAY("carouselItems");

        public static final Map<String, CarouselField> byTag = BaseModel.buildTagMap(CarouselField.values());

        public final String tag;

        CarouselField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
