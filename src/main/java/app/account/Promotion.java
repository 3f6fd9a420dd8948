/*
 * Models one promotion: a type and a sort order that together set its id, a main catalog item,
 * related catalog items, a category, flags and an image URL. A parse starts with startParse, feeds
 * each JSON key through parseField, and ends with finishParse, which links the category and sorts
 * the related items. parseField either reads from the JsonReader or applies a value the caller
 * passes with a null reader, then records the tag and value in fieldsFound. The images key is
 * always read from the reader.
 */
package app.account;

import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import app.api.BaseApiRequest;
import app.content.PromotedContentRequest;
import app.norvefen.catalog.ContentType;
import models.MediaGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Promotion extends CachedModel {

    public static final Parcelable.Creator<Promotion> CREATOR =
            new ModelCreator<>(Promotion.class);

    public ContentType type = ContentType.NA;
    public String        name    = null;
    /**
     * Together with type, a positive order replaces the id; see the Type and Order cases.
     */
    public long          order;
    public Boolean       stunt;
    public boolean       isNew;

    public CatalogContent mainContent   = null;
    public MediaGroup   category;

    public final List<CatalogContent> relatedContent = new ArrayList<>();

    public String url = null;

    @Override
    public void finishParse() {
        // The category is the MediaGroup registered under this promotion's id, so this lookup runs
        // after parsing has given id its final value.
        category = ContentRegistry.getInstance().getByKey(this.id, MediaGroup.class);
        // Related items are sorted by CatalogContent.popularityComparator and the spare capacity
        // is dropped; the cast holds because the field is always created as an ArrayList.
        Collections.sort(relatedContent, CatalogContent.popularityComparator);
        ((ArrayList)relatedContent).trimToSize();
        super.finishParse();
    }

    @Override
    public void startParse(boolean asCurated) {

        super.startParse(asCurated);

        // A curated parse drops the earlier related and main content so the new data replaces it;
        // otherwise related items pile up across parses.
        if (asCurated) {
            relatedContent.clear();
            mainContent = null;
        }
    }

    @Override
    public <R extends BaseApiRequest<?>> boolean supportsRequest(Class<R> requestClass) {
        return requestClass.equals(PromotedContentRequest.class);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to an object of exactly this class with the same type, id and order; name,
        // content and flags are not compared.
        if (null != obj && obj.getClass().equals(Promotion.class)) {
            Promotion I = (Promotion) obj;
            return type.equals(I.type)
                    && id.equals(I.id)
                    && order == I.order;
        }
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean parseField(String tag, JsonReader reader, Object value, Map<String, Object> fieldsFound, boolean overwriteCurated, boolean keepCached)
            throws IOException, InstantiationException, IllegalAccessException {

        PromotionField field = PromotionField.byTag.get(tag);

        if (field == null) {
            return false;
        }

        switch (field) {
            default:
                return false;

            case MainContent:
                if (reader != null) {
                    value = readObject(reader,
                            CatalogContent.class,
                            overwriteCurated, keepCached);
                }
                mainContent = (CatalogContent) value;
                break;
            case RelatedContent:
                // With a reader, the array is parsed into CatalogContent objects labeled with the
                // tag and the curated and cache flags. Without one, the caller's value must
                // already be a list.
                value = reader == null ? (List<CatalogContent>) value :
                        CachedModel.<CatalogContent>readList(reader,
                        CatalogContent.class,
                        tag,
                        overwriteCurated, keepCached);

                if (value != null) {
                    for (CatalogContent item : (List<CatalogContent>) value) {
                        // Items that contains already finds are skipped, so a repeated
                        // relatedContent array adds only new items.
                        if (!relatedContent.contains(item)) {
                            relatedContent.add(item);
                        }
                    }
                }
                break;
            case IsStunt:
                if (reader != null) {
                    value = readBoolean(reader, stunt);
                }
                stunt = ((Boolean) value).booleanValue();
                break;
            case Name:
                if (reader != null) {
                    // Reads with the id as the default value, but the result is stored in name,
                    // not id.
                    value = readString(reader, id);
                }
                name = (String) value;
                break;
            case Type:
                if (reader != null) {
                    value = readString(reader, type.labels[0]);
                }
                type = ContentType.fromName((String) value);
                // The same check runs after both type and order, so the id is rebuilt whichever
                // key arrives last. A type whose name() is T with sortOrder 3 gives
                // normalizeKey("T+3"). An order of 0 or less leaves id as it was.
                if (type != ContentType.NA && order > 0) {
                    // override id from json
                    id = normalizeKey(type.name() + "+" + order);
                }
                break;
            case Order:
                if (reader != null) {
                    value = readLong(reader, order);
                }
                order = (Long) value;
                if (type != ContentType.NA && order > 0) {
                    // override id from json
                    id = normalizeKey(type.name() + "+" + order);
                }
                break;
            case Images:

                // A null images value returns false before anything is consumed, so the null token
                // is still on the reader.
                if (reader.peek() == JsonToken.NULL) {
                    return false;
                }

                reader.beginArray();
                while(reader.hasNext()) {
                    reader.beginObject();
                    while(reader.hasNext()) {
                        // Only the url key of each image object is kept. Because url is
                        // overwritten for each object, the last image with a url wins: two images
                        // leave the second one's url.
                        String name = reader.nextName();
                        if (name.equalsIgnoreCase("url")) {
                            url = readString(reader, url);
                        }
                        else {
                            // Every other key, nested objects included, is skipped whole, so the
                            // reader stays lined up with the JSON.
                            reader.skipValue();
                        }
                    }
                    while (reader.hasNext()) {
                        reader.skipValue();
                    }
                    reader.endObject();
                }
                while(reader.hasNext()) {
                    reader.skipValue();
                }
                reader.endArray();
                break;
            case NEW:
                if (reader != null) {
                    value = readBooleanValue(reader, isNew);
                }
                isNew = (Boolean) value;
                break;
        }

        if (fieldsFound != null) {
            fieldsFound.put(field.getTag(), value);
        }
        return true;
    }

    @Override
    public String toString() {
        // category prints as linkedCategory and is null until finishParse has run.
        return super.toString()
                + "{id:" + id
                + " ,, type: " + type
                + " ,, mainContent:" + mainContent
                + "  ,, linkedCategory:" + category
                + "}";
    }

    //=================================================================================
    // JSON parsing

    public enum PromotionField implements BaseModel.Tagged {

        Name("name"),
        Type("promotionType"),
        Order("sortOrder"),
        IsStunt("stunt"),
        MainContent("playContent"), // ContentItem
        RelatedContent("relatedContent"), // [ ContentItem ]
        Images("images"),
        NEW("newContent");

        public static final Map<String, PromotionField> byTag = BaseModel.buildTagMap(PromotionField.values());

        public final String tag;

        PromotionField(String tag) {
            this.tag = tag;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

}
