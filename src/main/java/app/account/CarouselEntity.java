/*
 * Models one carousel slide: an id, the kind of item it points to, an entity id, a display name,
 * two image URLs and a deep link. parseField maps JSON keys through the CarouselEntityField tag
 * map, reads each value from the reader or takes a caller-supplied value when the reader is null,
 * and records the tag and value in fieldsFound. Several JSON keys feed the same field, so
 * whichever of them comes last in the object sets it.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;

import app.norvefen.catalog.ItemKind;

import java.io.IOException;
import java.util.Map;

public class CarouselEntity extends CachedModel {

    public static final Parcelable.Creator<CarouselEntity> CREATOR =
            new ModelCreator<>(CarouselEntity.class);

    /**
     * Starts as ItemKind.NA, so type.tags[0] has a value to pass as the default before any type
     * key has been read.
     */
    public ItemKind type = ItemKind.NA;
    public String entityId;
    public String imageUrl = null;
    public String mobileImageUrl = null;
    public String name = null;
    public String deepLink = null;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        CarouselEntityField field = CarouselEntityField.byTag.get(tag);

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
            // Three keys share the name field: contentTitle, curatorName and marketingUrl. If an
            // object holds both contentTitle and curatorName, name keeps whichever was read later.
            case Name_Content:
            case Name_Curator:
            case Name_Marketing:
                if (reader != null) {
                    value = readString(reader, name);
                }
                name = (String) value;
                break;
            // curatorId and contentId both land in entityId; as with name, the later key wins.
            case EntityIdCurator:
            case EntityIdContent:
                if (reader != null) {
                    value = readString(reader, entityId);
                }
                entityId = (String) value;
                break;
            // Here the value passed in must already be an ItemKind, not a tag string, and
            // fieldsFound stores the enum. When reading, the first tag of the current type is
            // passed as the default.
            case Type:
                if (reader != null) {
                    value = ItemKind.fromTag(readString(reader, type.tags[0]));
                }
                type = (ItemKind) value;
                break;
            // The JSON key imageUrl fills imageUrl and mobileImageUrl fills mobileImageUrl;
            // ImageLand and ImageSquare are only the constant names.
            case ImageLand:
                if (reader != null) {
                    value = readString(reader, imageUrl);
                }
                imageUrl = (String) value;
                break;
            case ImageSquare:
                if (reader != null) {
                    value = readString(reader, mobileImageUrl);
                }
                mobileImageUrl = (String) value;
                break;
            case DeepLink:
                if (reader != null) {
                    value = readString(reader, deepLink);
                }
                deepLink = (String) value;
                break;
        }

        if (fieldsFound != null) {
            // The key stored is the JSON tag, for example "curatorName", not the field it set, so
            // replaying that entry with a null reader goes back through the same case.
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        return "[" + super.toString()
            + ",entityId:" + entityId
            + ",type:" + type
            + ",name:" + name
            + "]";
    }

    //=================================================================================
    // JSON parsing

    public enum CarouselEntityField implements BaseModel.Tagged {

        ID("id"),
        EntityIdContent("contentId"),
        EntityIdCurator("curatorId"),
        Type("type"),
        ImageLand("imageUrl"),
        ImageSquare("mobileImageUrl"),
        Name_Content("contentTitle"),
        Name_Curator("curatorName"),
        Name_Marketing("marketingUrl"),
        DeepLink("deepLink");

        /**
         * Built once from values(); a JSON key missing from this map makes parseField return
         * false.
         */
        public static final Map<String, CarouselEntityField> byTag = BaseModel.buildTagMap(CarouselEntityField.values());

        public final String tag;

        CarouselEntityField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }
}
